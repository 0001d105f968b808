/*
 * Shared setup for BLE tests under Robolectric. Each test gets freshly installed Peripherals, an
 * empty device table in the BleManagement singleton and its own Events listener, which is removed
 * afterwards. Subclasses call scan to find devices through the same startScan path the screens
 * use. They call idleFor to let the main looper run connections, callbacks and timeouts. Events
 * turns every callback into one line of text, so a test can compare the whole sequence with an
 * expected log.
 */
package com.privizo.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.caldato.AppTest;
import com.privizo.BaseApplication;
import com.privizo.util.DataUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.Peripherals;

/**
 * Base of the BLE tests: the device stand-in advertises its three devices, BleManagement knows
 * none yet, and a registered listener records the devices' events.
 */
public abstract class BleTest extends AppTest {

    protected Peripherals peripherals;
    protected final Events events = new Events();

    @Before
    public void installDevices() {
        peripherals = Peripherals.install();
        // The singleton outlives a test, so devices known from an earlier test are dropped first.
        BleManagement.getInstance().getDevices().clear();
        BleManagement.getInstance().registerListener(events);
        // Normal permissions, which Android grants on install, and location, which the user
        // granted when first asked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The data folders, as AppStartActivity makes them.
        new File(Environment.getExternalStorageDirectory(),
                BaseApplication.instance().getAppConfig().getStorageFolder()).mkdirs();
    }

    @After
    public void removeListener() {
        // Without this, the singleton would keep calling an earlier test's listener.
        BleManagement.getInstance().unregisterListener(events);
    }

    /** Scans as the screens do and returns the devices found by name. */
    protected static Map<String, BleDevice> scan() {
        Map<String, BleDevice> found = new HashMap<>();
        // Results arrive only as the looper runs, so the idle below covers the whole 1000 ms scan
        // before found is returned.
        BleManagement.getInstance().startScan("", new BleScanCallback() {
            @Override
            public void onScanResult(List<BleDevice> devices) {
                for (BleDevice device : devices) {
                    // Keyed by name: a repeated report, or another device with the same name,
                    // replaces the earlier entry.
                    found.put(device.getName(), device);
                }
            }

            @Override
            public void onScanEnd() {
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        }, 1000);
        idleFor(1000);
        return found;
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Every event but write acknowledgements (counted), as "name event details". */
    public static final class Events implements BleDeviceListener {
        /**
         * Lines are added in callback order, so tests compare the full sequence.
         */
        public final List<String> log = new ArrayList<>();
        /** Payloads of onReadOriginalData, in order. */
        public final List<byte[]> original = new ArrayList<>();
        /** Write acknowledgements. */
        public int writes;

        private void add(BleDevice device, String event) {
            log.add(device.getName() + " " + event);
        }

        @Override
        public void onConnect(BleDevice device) {
            add(device, "connect");
        }

        @Override
        public void onDisconnect(BleDevice device) {
            add(device, "disconnect");
        }

        @Override
        public void onBatteryValue(BleDevice device, int battery) {
            add(device, "battery " + battery);
        }

        @Override
        public void onReadData(BleDevice device, byte[] data) {
            // Bytes are logged as hex so payloads compare as plain strings.
            add(device, "data " + DataUtils.bytesToHex(data));
        }

        @Override
        public void onReadOriginalData(BleDevice device, int index, byte[] data) {
            add(device, "original " + index + " " + DataUtils.bytesToHex(data));
            // The array itself is kept too, for checks on raw bytes.
            original.add(data);
        }

        @Override
        public void onReadAiData(BleDevice device, short index, List<?> data) {
            // The list prints through its own toString.
            add(device, "ai " + data);
        }

        @Override
        public void onWriteSuccess(BleDevice device, String uuid, byte[] value) {
            writes++;
        }

        @Override
        public void onWriteFailed(BleDevice device, int status, String uuid, byte[] value) {
            add(device, "write failed " + status);
        }

        @Override
        public void onSyncOfflineDataBegin(BleDevice device, int startTime, int length) {
            add(device, "sync begin " + startTime + " " + length);
        }

        @Override
        public void onSyncOfflineDataPack(BleDevice device, int startTime, int seq, byte[] data) {
            add(device, "sync pack " + startTime + " " + seq + " " + DataUtils.bytesToHex(data));
        }

        @Override
        public void onSyncOfflineDataEnd(BleDevice device, int startTime) {
            add(device, "sync end " + startTime);
        }
    }
}
