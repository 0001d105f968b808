/*
 * A lazily made singleton holds every device seen so far in a map keyed by MAC. startScan feeds
 * each result through addDevice, which creates or updates the entry and reports it to the caller.
 * connect, disconnect and isConnected look a device up by MAC and do nothing or return false when
 * it is unknown. Listener registration fans out to the static lists of the three device classes.
 */
package com.privizo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's BLE devices by MAC: scans for them, creates the class each advertised name stands
 * for, connects and disconnects them, and registers listeners for their events.
 */
public class BleManagement {
    private static BleManagement instance;

    /**
     * Insertion order is kept, so getDevices lists devices in the order they were first seen; no
     * method here removes an entry.
     */
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    /**
     * The main-thread handler runs the scan timeout, so onScanEnd arrives on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Synchronized so that two threads asking at once still share one instance.
     */
    public static synchronized BleManagement getInstance() {
        if (instance == null) {
            instance = new BleManagement();
        }
        return instance;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Scans for devices whose advertised name starts with prefix (any name when it is empty) and
     * stops after timeoutMs, then calls onScanEnd.
     */
    public void startScan(final String prefix, final BleScanCallback callback, long timeoutMs) {
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            // Bluetooth is off: the scan fails and ends at once.
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            callback.onScanEnd();
            return;
        }
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A scan may report the same device many times; each result is passed on as a
                // one-item list.
                BleDevice device = addDevice(result, prefix);
                if (device != null) {
                    callback.onScanResult(Collections.singletonList(device));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                callback.onScanFailed(errorCode);
            }
        };
        scanner.startScan(scanCallback);
        // The stop uses this scan's callback, so it ends this scan and no other; onScanEnd follows
        // the stop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                callback.onScanEnd();
            }
        }, timeoutMs);
    }

    /**
     * The device of a scan result, created on first sight: "Fit" names are FitBleDevice,
     * SlpBleDevice.MODEL_NAME names SlpBleDevice, and "SLP" names (the SLP data type)
     * Spo2BleDevice. The serial number is the advertised manufacturer data.
     */
    private BleDevice addDevice(ScanResult result, String prefix) {
        ScanRecord record = result.getScanRecord();
        // The name in the scan record comes first; the system's name for the device is used only
        // when the record has none.
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        // Nameless results are skipped even with an empty prefix; e.g. the prefix "Fit" drops a
        // name "SLP-1".
        if (name == null || (!TextUtils.isEmpty(prefix) && !name.startsWith(prefix))) {
            return null;
        }
        String mac = result.getDevice().getAddress();
        BleDevice device = devices.get(mac);
        // Only the first sighting creates an object; later results update the same one, so
        // connection state survives new scans.
        if (device == null) {
            // The checks run in this order, so a name matching more than one prefix gets the first
            // matching class; names matching none are neither returned nor stored.
            if (name.startsWith(FitBleDevice.TYPE_FIT)) {
                device = new FitBleDevice(result.getDevice());
            } else if (name.startsWith(SlpBleDevice.MODEL_NAME)) {
                device = new SlpBleDevice(result.getDevice());
            } else if (name.startsWith("SLP")) {
                device = new Spo2BleDevice(result.getDevice());
            } else {
                return null;
            }
            device.setDeviceAddress(mac);
            devices.put(mac, device);
        }
        device.setDeviceName(name);
        device.setRssi(result.getRssi());
        SparseArray<byte[]> data = record != null ? record.getManufacturerSpecificData() : null;
        // Only the first manufacturer entry is used, decoded with the default charset and trimmed,
        // e.g. the bytes of "A12 " give "A12".
        if (data != null && data.size() > 0) {
            device.setSerialNumber(new String(data.valueAt(0)).trim());
        }
        return device;
    }

    public Map<String, BleDevice> getDevices() {
        // Returns the live map, not a copy: callers see later additions, and their own changes
        // reach this manager.
        return devices;
    }

    public void connect(String mac) {
        BleDevice device = devices.get(mac);
        if (device != null) {
            device.connect();
        }
    }

    public void disconnect(String mac) {
        BleDevice device = devices.get(mac);
        if (device != null) {
            device.disconnect();
        }
    }

    public boolean isConnected(String mac) {
        BleDevice device = devices.get(mac);
        // The state is compared with STATE_CONNECTED only, so a device that is connecting or
        // disconnecting counts as not connected.
        return device != null && device.getState() == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Adds a listener to the events of every device class.
     */
    public void registerListener(BleDeviceListener listener) {
        // The same listener goes into all three lists, so it keeps receiving events from every
        // class until unregisterListener removes it.
        FitBleDevice.listeners.add(listener);
        SlpBleDevice.LISTENERS.add(listener);
        Spo2BleDevice.listeners.add(listener);
    }

    public void unregisterListener(BleDeviceListener listener) {
        FitBleDevice.listeners.remove(listener);
        SlpBleDevice.LISTENERS.remove(listener);
        Spo2BleDevice.listeners.remove(listener);
    }
}
