/*
 * One Robolectric test of the Wi-Fi setup screen, opened from the main screen: pressing OK while
 * devices are found but none is connected shows a toast, and once a connected device is present,
 * the typed SSID and password reach its configWifi and no toast appears.
 */
package com.privizo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.caldato.ui.activity.MainActivity;
import com.privizo.R;
import com.privizo.ble.BleManagement;
import com.privizo.ble.BleTest;
import com.privizo.ble.FitBleDevice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SetWifiActivityTest extends BleTest {

    @Test
    public void okSendsTheWifiToConnectedDevicesElseToasts() {
        scan();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(com.caldato.R.id.main_set_wifi).performClick();
        SetWifiActivity wifi = Robolectric.buildActivity(SetWifiActivity.class,
                ScanDeviceActivityTest.nextStarted(main)).setup().get();
        ((EditText) wifi.findViewById(R.id.et_wifi_ssid)).setText("Home-5G");
        ((EditText) wifi.findViewById(R.id.et_wifi_password)).setText("pa55word");

        // Devices found, none connected.
        wifi.findViewById(R.id.bt_ok).performClick();
        assertEquals("设备蓝牙没有成功连接.", ShadowToast.getTextOfLatestToast());

        List<String> sent = new ArrayList<>();
        // This anonymous device overrides getState to return 2 and overrides configWifi to record
        // what it receives, so the send can be checked without a peripheral.
        BleManagement.getInstance().getDevices().put("C4:7F:51:00:00:09", new FitBleDevice() {
            @Override
            public int getState() {
                return 2;
            }

            @Override
            public int configWifi(String ssid, String password) {
                sent.add(ssid + " " + password);
                return 0;
            }
        });
        // The reset lets the null check below see only toasts from the second click, not the
        // earlier failure toast.
        ShadowToast.reset();
        wifi.findViewById(R.id.bt_ok).performClick();
        assertEquals(Arrays.asList("Home-5G pa55word"), sent);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
