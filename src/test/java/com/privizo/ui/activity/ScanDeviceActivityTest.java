/*
 * Robolectric tests of the device scan screen against the simulated BLE peripherals that the
 * BleTest base provides. Each list row shows a found device with its serial and a Bind or Unbind
 * state. A row tap stores or removes the binding, both locally and on the server, and reconnects
 * or disconnects the device. Scanning waits for location permission and for Bluetooth to be
 * switched on. The helpers read rows as sorted strings, open the screen through the main screen's
 * button, and ask the server for the bound serials through AppApi's callback.
 */
package com.privizo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caldato.ui.activity.MainActivity;
import com.privizo.R;
import com.privizo.ble.BleManagement;
import com.privizo.ble.FitBleDevice;
import com.privizo.ble.BleTest;
import com.privizo.service.AppApi;
import com.privizo.util.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import device.FitPatch;

public class ScanDeviceActivityTest extends BleTest {

    /** The list's rows as "name   SN: serial | state", sorted. */
    static List<String> rows(ListView list) {
        // populateItems makes the ListView create a child view for each adapter item, since no
        // layout pass runs here; without it getChildCount would not count the found devices.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i), R.id.device_name_msg) + " | " + text(list.getChildAt(i), R.id.device_bind_state_msg));
        }
        // Sorting makes the comparison independent of the order in which devices were found.
        Collections.sort(rows);
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The scan activity is built from the intent the main screen started, so the extras the main
     * screen sets take part in the test.
     */
    private ScanDeviceActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.caldato.R.id.main_devices).performClick();
        return Robolectric.buildActivity(ScanDeviceActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Clicks every row whose name starts with the given text, not only the first, and then
     * requires the screen to have finished because of the tap.
     */
    private void tap(ScanDeviceActivity screen, String name) {
        ListView list = screen.findViewById(R.id.device_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.device_name_msg).startsWith(name)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        assertTrue(screen.isFinishing());
    }

    /**
     * The server reply comes on a callback, so it is put into a list that await polls until it is
     * non-empty; a failure adds nothing, so await keeps waiting.
     */
    private List<String> boundSerials() throws Exception {
        List<List<String>> sns = new ArrayList<>();
        new AppApi().fetchBoundDeviceSns(new com.privizo.net.ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> data) {
                sns.add(data);
            }

            @Override
            public void onFailure(int status, String message, Throwable e) {
            }
        });
        await(() -> !sns.isEmpty());
        return sns.get(0);
    }

    @Test
    public void rowTapBindsTheDeviceAndASecondVisitUnbindsIt() throws Exception {
        registerAndLogin("13800000008", "secret8");
        FitPatch fit = peripherals.fit;
        ScanDeviceActivity screen = openFromMain();
        ListView list = screen.findViewById(R.id.device_list);
        // Before anything is stored, every simulated peripheral is listed with Bind.
        assertEquals(Arrays.asList("Fit-H1A7   SN: FP21A0000001 | Bind", "LZ-OTA   SN: LZ20B0000002 | Bind",
                "SLP-O2   SN: SO22C0000003 | Bind"), rows(list));

        // The patch and the SLP sensor are connected from before.
        BleManagement ble = BleManagement.getInstance();
        ble.connect(fit.mac);
        ble.connect(peripherals.slp.mac);
        // A known device without a name belongs to no family.
        FitBleDevice nameless = new FitBleDevice();
        nameless.setDeviceAddress("C4:7F:51:00:00:09");
        ble.getDevices().put(nameless.getMac(), nameless);
        // The idle time lets the connections settle before events.log is cleared, so afterwards
        // the log holds only what the tap caused.
        idleFor(100);
        events.log.clear();
        tap(screen, fit.name);
        idleFor(100);
        // Stored under its MAC with its name and chosen for the "Fit" family; the patch was
        // dropped with its family and connected again.
        AppPrefs.DeviceInfo info = AppPrefs.loadDeviceMap().get(fit.mac);
        assertEquals(fit.name, info.name);
        assertEquals(fit.mac, info.mac);
        assertEquals(fit.serial, info.model);
        assertEquals(fit.serial, AppPrefs.getCurrentDevice("Fit").model);
        // One disconnect and then one connect, for the patch only: the SLP sensor stays connected,
        // and connections counts the first connect plus the reconnect, which gives 2.
        assertEquals(Arrays.asList(fit.name + " disconnect", fit.name + " connect"), events.log);
        assertEquals(2, fit.connections);
        assertTrue(ble.isConnected(fit.mac));
        assertTrue(ble.isConnected(peripherals.slp.mac));
        assertEquals(Arrays.asList(fit.serial), boundSerials());

        // A fresh screen reads the stored devices again, so the Fit row now shows Unbind, and
        // tapping it removes the binding.
        ScanDeviceActivity again = openFromMain();
        assertTrue(rows(again.findViewById(R.id.device_list)).contains("Fit-H1A7   SN: FP21A0000001 | Unbind"));
        tap(again, fit.name);
        assertFalse(AppPrefs.loadDeviceMap().containsKey(fit.mac));
        assertFalse(ble.isConnected(fit.mac));
        // The server may not have applied the unbind when the screen finishes, so its list is
        // polled until it is empty; the checked InterruptedException is rethrown as an
        // AssertionError because the condition lambda cannot throw it.
        await(() -> {
            try {
                return boundSerials().isEmpty();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void withoutLocationTheScanWaitsForItsGrant() {
        // With both location permissions denied, the screen asks for them at start, and a second
        // of idle time shows that no device is listed while the request is open.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScanDeviceActivity.class)
                .putExtra(ScanDeviceActivity.KEY_BLE_PREFIX, "Fit");
        ScanDeviceActivity screen = Robolectric.buildActivity(ScanDeviceActivity.class, open).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        idleFor(1000);
        assertTrue(rows(screen.findViewById(R.id.device_list)).isEmpty());

        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so this reports every
        // requested permission as granted.
        int[] granted = new int[request.requestedPermissions.length];
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idleFor(1000);
        // Only the Fit device is listed, because the screen was opened with the Fit prefix extra.
        assertEquals(Arrays.asList("Fit-H1A7   SN: FP21A0000001 | Bind"), rows(screen.findViewById(R.id.device_list)));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenScansForThePrefix() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off and no always-available BLE scanning, the screen has no way to
        // scan, so it starts the system enable request.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        Intent open = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScanDeviceActivity.class)
                .putExtra(ScanDeviceActivity.KEY_BLE_PREFIX, "Fit");
        ScanDeviceActivity screen = Robolectric.buildActivity(ScanDeviceActivity.class, open).setup().get();
        Intent request = nextStarted(screen);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Only one enable request is started; the next call finds no further intent.
        assertNull(nextStarted(screen));
        // Searching again with Bluetooth still off fails.
        screen.findViewById(R.id.find_device_btn).performClick();
        // This is the toast text the activity shows when a search is tried while Bluetooth is
        // still off.
        assertEquals("请关闭/开启蓝牙再试！", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        // Returning RESULT_OK for the enable request, with the adapter now on, is what starts the
        // scan for the prefix.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("Fit-H1A7   SN: FP21A0000001 | Bind"), rows(screen.findViewById(R.id.device_list)));
    }
}
