/*
 * Sends a Wi-Fi SSID and password to connected BLE devices. onCreate sets up the title bar and
 * both input fields and routes the back arrow and the OK button to onClick. OK walks every device
 * BleManagement holds and calls configWifi on each one whose state is connected, so several
 * connected devices all get the same credentials. A toast appears only when no device was
 * connected.
 */
package com.privizo.ui.activity;

import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privizo.R;
import com.privizo.ble.BleDevice;
import com.privizo.ble.BleManagement;
import com.privizo.util.ToastUtil;
import com.privizo.ui.control.BaseActivity;

import java.util.Iterator;
import java.util.Map;

public class SetWifiActivity extends BaseActivity implements View.OnClickListener{
    public static final String TAG = SetWifiActivity.class.getSimpleName();
    private TextView titleView;
    private ImageView backButton;
    private EditText ssidInput;
    private EditText wifiPasswordInput;
    private Button okButton;

    private void initTitleBar() {
        backButton = findViewById(R.id.iv_left);
        titleView = findViewById(R.id.tv_title_name);
        titleView.setText(R.string.title_activity_set_wifi);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_left) {
            finish();
        } else if (id == R.id.bt_ok) {
            // Set as soon as any connected device is found, even if its configWifi call then
            // throws.
            boolean hasConnected = false;
            Map<String, BleDevice> bleDeviceList = BleManagement.getInstance().getDevices();
            // Raw iterator over the entries; only the values are used.
            Iterator entries = bleDeviceList.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                BleDevice device = (BleDevice) entry.getValue();
                if (device.getState() == BluetoothProfile.STATE_CONNECTED) {
                    hasConnected = true; // 找到已经连接上的蓝牙设备
                    // A failure on one device is printed, and the loop goes on to the others.
                    try {
                        // Both texts are read again for each device and passed as typed, empty
                        // strings included.
                        device.configWifi(ssidInput.getText().toString(), wifiPasswordInput.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if(!hasConnected){
                // not found bluetooth connected successfully
                ToastUtil.show(this, "设备蓝牙没有成功连接.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_wifi);
        initTitleBar();
        ssidInput = findViewById(R.id.et_wifi_ssid);
        wifiPasswordInput = findViewById(R.id.et_wifi_password);
        okButton = findViewById(R.id.bt_ok);
        okButton.setOnClickListener(this);
    }
}
