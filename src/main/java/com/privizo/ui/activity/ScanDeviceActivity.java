/*
 * Lists nearby BLE devices and lets the user bind or unbind one. onCreate reads an optional name
 * prefix from the intent and wires the cancel, retry and row handlers. enableBluetoothAndScan then
 * asks the system to turn Bluetooth on (answered in onActivityResult), asks for permissions
 * (answered in onRequestPermissionsResult), or scans at once. startScan merges each batch of
 * results, plus devices BleManagement already holds, into the shared devices list that ListAdapter
 * draws, and the scanning flag blocks a second scan until onScanEnd. A row tap flips its label,
 * binds or unbinds through AppPrefs, BleManagement and AppApi, then closes the screen.
 */
package com.privizo.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.privizo.BaseApplication;
import com.privizo.R;
import com.privizo.ble.BleDevice;
import com.privizo.ble.BleManagement;
import com.privizo.ble.BleScanCallback;
import com.privizo.net.ResultCallback;
import com.privizo.service.AppApi;
import com.privizo.util.AppPrefs;
import com.privizo.util.ToastUtil;
import com.privizo.ui.control.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanDeviceActivity extends BaseActivity {
    /**
     * Used both as the enable-Bluetooth activity request code and as the permission request code;
     * onRequestPermissionsResult does not look at the code it receives.
     */
    private static final int REQUEST_ENABLE_BT = 0x01;

    /**
     * Intent extra key for the device-name prefix handed to BleManagement.startScan; when the
     * extra is absent, blePrefix is null.
     */
    public static final String KEY_BLE_PREFIX = "ble_prefix";

    private ImageView cancelButton;
    private LinearLayout notFoundLayout;
    private Button findDeviceButton;
    private ListView deviceList;

    /**
     * Rows shown in the list, in first-seen order. Entries are only ever added, after a contains
     * check, so a device equal to one already listed is not added twice.
     */
    private List<BleDevice> devices = new ArrayList<>();
    private ListAdapter adapter = new ListAdapter();

    /**
     * Set before a scan starts and cleared only in onScanEnd. Calls to startScan from the retry
     * button, onActivityResult and onRequestPermissionsResult therefore return early while a scan
     * is running.
     */
    private boolean scanning = false;

    private String blePrefix;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK means the user turned Bluetooth on, so scanning can start. Declining closes
        // the screen, and any other result code is ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_OK) {
                startScan();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }

    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the extra is missing; it is passed unchanged to startScan.
        blePrefix = getIntent().getStringExtra(KEY_BLE_PREFIX);

        Log.i("ScanDeviceActivity", String.format("Scan BLE Device Prefix: %s", blePrefix));

        setContentView(R.layout.activity_scan_device_list);

        cancelButton = findViewById(R.id.bind_device_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Press the cancel button to leave current page.
                finish();
            }
        });

        notFoundLayout = findViewById(R.id.not_find_device_layout);
        findDeviceButton = findViewById(R.id.find_device_btn);
        findDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        deviceList = findViewById(R.id.device_list);
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bind or unbind the device.
                ViewHolder holder = (ViewHolder) view.getTag();
                String state = holder.stateText.getText().toString();
                if (!TextUtils.isEmpty(state)) {
                    if (getString(R.string.txt_bind_device).equals(state)) {
                        holder.stateText.setText(getString(R.string.txt_unbind_device));
                        bindDevice(devices.get(position));
                    } else if (getString(R.string.txt_unbind_device).equals(state)) {
                        holder.stateText.setText(getString(R.string.txt_bind_device));
                        unbindDevice(devices.get(position));
                    }
                }
                // Blocks the thread running this click handler for one second, then closes the
                // screen whichever branch ran, including when the label matched neither string.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                finish();
            }
        });

        // Runs on every creation, so reopening the screen scans again.
        enableBluetoothAndScan();
    }

    /**
     * Reverses bindDevice. It removes the device from the saved map, writing the map back only if
     * an entry was actually removed, then drops the BLE connection. When the device has a serial
     * number it also asks the server to unbind it; the result is not waited for, and onSuccess
     * does nothing.
     */
    private void unbindDevice(BleDevice bleDevice) {
        Map<String, AppPrefs.DeviceInfo> devices = AppPrefs.loadDeviceMap();
        if (devices != null) {
            AppPrefs.DeviceInfo info = devices.remove(bleDevice.getMac());
            if (info != null) {
                AppPrefs.saveDeviceMap(devices);
            }
        }

        // Disconnect runs even if the device was never saved or the map could not be loaded.
        BaseApplication.instance()
                .getBleManagement()
                .disconnect(bleDevice.getMac());

        if (!TextUtils.isEmpty(bleDevice.getSn())) {
            AppApi api = new AppApi();
            api.unbindDevice(bleDevice.getSn(), new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                }

                @Override
                public void onFailure(int status, String message, Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Asks for Bluetooth to be turned on and for the scan permissions, then scans.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void enableBluetoothAndScan() {
        // With Bluetooth off, the scan waits for the user's answer in onActivityResult.
        if (!BaseApplication.instance().getBleManagement().isBluetoothEnabled()) {
            // Request bluetooth enable.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The two Bluetooth permissions and location are checked: BLE scan results on API
                // 23+ depend on location.
                if (this.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                        this.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                        this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.i("ScanDeviceActivity", "Scan BLE Device to request permission");
                    // Coarse location is asked for as well, although only the three permissions
                    // above are checked.
                    requestPermissions(new String[]{
                                    Manifest.permission.BLUETOOTH,
                                    Manifest.permission.BLUETOOTH_ADMIN,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            REQUEST_ENABLE_BT);
                    // 防止在这里申报权限时就开始扫描设备。onRequestPermissionsResult starts it.
                    return;
                }
            }
            startScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The scan held back for permissions starts once location is granted, through this
        // screen's request or the one every screen makes at creation.
        if (BaseApplication.instance().getBleManagement().isBluetoothEnabled()
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void startScan() {
        if (scanning) {
            return;
        }
        scanning = true;

        // The last argument, 2500 * 2, evaluates to 5000 and is passed with the prefix to
        // BleManagement.startScan, which decides how it is used.
        BaseApplication.instance()
                .getBleManagement()
                .startScan(blePrefix, new BleScanCallback() {
                    @Override
                    public void onScanEnd() {
                        Log.e("BLE", "onScanEnd");
                        scanning = false;
                    }

                    @Override
                    public void onScanFailed(int errorCode) {
                        Log.e("BLE", "onScanFailed: " + errorCode);
                        ToastUtil.show(ScanDeviceActivity.this, "请关闭/开启蓝牙再试！");
                    }

                    @Override
                    public void onScanResult(List<BleDevice> devices) {
                        // Each batch is merged, not replaced: devices already listed stay even if
                        // this batch lacks them.
                        for (BleDevice bleDevice : devices) {
                            if (!ScanDeviceActivity.this.devices.contains(bleDevice)) {
                                ScanDeviceActivity.this.devices.add(bleDevice);
                            }
                        }

                        // Devices BleManagement already holds are added too, but only non-null
                        // ones with a non-empty name.
                        Map<String, BleDevice> map = BaseApplication.instance().getBleManagement().getDevices();
                        for (BleDevice bleDevice : map.values()) {
                            if (bleDevice != null && !ScanDeviceActivity.this.devices.contains(bleDevice)) {
                                if (!TextUtils.isEmpty(bleDevice.getName())) {
                                    ScanDeviceActivity.this.devices.add(bleDevice);
                                }
                            }
                        }

                        // The empty-state layout appears only when the merged list has no devices;
                        // otherwise the list is shown.
                        if (ScanDeviceActivity.this.devices.size() == 0) {
                            deviceList.setVisibility(View.GONE);
                            notFoundLayout.setVisibility(View.VISIBLE);
                        } else {
                            deviceList.setVisibility(View.VISIBLE);
                            notFoundLayout.setVisibility(View.GONE);
                        }

                        // Redraws rows through ListAdapter, which reads this same devices list.
                        adapter.notifyDataSetChanged();
                    }
                }, 2500 * 2);

    }

    /**
     * Saves the device in the AppPrefs map keyed by MAC. The entry is created on first bind, and
     * name, mac and model are overwritten each time (model takes the serial number). A device with
     * an empty MAC is ignored entirely.
     */
    private void bindDevice(BleDevice bleDevice) {
        if (TextUtils.isEmpty(bleDevice.getMac())) {
            return;
        }
        Map<String, AppPrefs.DeviceInfo> devices = AppPrefs.loadDeviceMap();
        if (devices != null) {
            AppPrefs.DeviceInfo info = devices.get(bleDevice.getMac());
            if (info == null) {
                info = new AppPrefs.DeviceInfo();
                devices.put(bleDevice.getMac(), info);
            }

            // The family prefix below is tested on the name. A device without a name belongs to
            // no family: String.valueOf reads it as "null".
            info.name = bleDevice.getName();
            info.mac = bleDevice.getMac();
            info.model = bleDevice.getSn();

            // Each family prefix (LZ-OTA, SLP, Fit) keeps one current MAC. The chosen MAC is saved
            // as current, and every device BleManagement holds whose name has that prefix is
            // disconnected; this can include the chosen device, which connect below reopens. A
            // name matching no prefix changes only the map.
            if (String.valueOf(info.name).startsWith("LZ-OTA")) {
                AppPrefs.saveCurrentMac("LZ-OTA", bleDevice.getMac());
                for (BleDevice d : BleManagement.getInstance().getDevices().values()) {
                    if (String.valueOf(d.getName()).startsWith("LZ-OTA")) {
                        BleManagement.getInstance().disconnect(d.getMac());
                    }
                }
            } else {
                if (String.valueOf(info.name).startsWith("SLP")) {
                    AppPrefs.saveCurrentMac("SLP", bleDevice.getMac());
                    for (BleDevice d : BleManagement.getInstance().getDevices().values()) {
                        if (String.valueOf(d.getName()).startsWith("SLP")) {
                            BleManagement.getInstance().disconnect(d.getMac());
                        }
                    }
                } else {
                    if (String.valueOf(info.name).startsWith("Fit")) {
                        AppPrefs.saveCurrentMac("Fit", bleDevice.getMac());
                        for (BleDevice d : BleManagement.getInstance().getDevices().values()) {
                            if (String.valueOf(d.getName()).startsWith("Fit")) {
                                BleManagement.getInstance().disconnect(d.getMac());
                            }
                        }
                    }
                }
            }

            // Saved once after all changes, and only when loadDeviceMap returned a map.
            AppPrefs.saveDeviceMap(devices);
        }

        // Connect runs even when loadDeviceMap returned null.
        BaseApplication.instance()
                .getBleManagement()
                .connect(bleDevice.getMac());

        // The server bind sends model, sn and mac. Here model is bleDevice.getModel(), while
        // info.model above stores the serial number.
        if (!TextUtils.isEmpty(bleDevice.getSn())) {
            AppApi api = new AppApi();
            Map<String, String> params = new HashMap<>();
            params.put("model", bleDevice.getModel());
            params.put("sn", bleDevice.getSn());
            params.put("mac", bleDevice.getMac());

            api.bindDevice(bleDevice.getSn(), params, new ResultCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    Log.i("ScanDeviceActivity", "Bind the device to me." + bleDevice.getSn());
                }

                @Override
                public void onFailure(int status, String message, Throwable e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list and an empty list both give zero rows.
            return devices != null && devices.size() != 0 ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled: each newly inflated view gets its own ViewHolder, and reused views
         * give theirs back through the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ScanDeviceActivity.this)
                        .inflate(R.layout.bind_device_item_layout, null);
                holder.nameText = convertView.findViewById(R.id.device_name_msg);
                holder.stateText = convertView.findViewById(R.id.device_bind_state_msg);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BleDevice device = devices.get(position);

            // String concatenation turns a missing name or serial into the text null.
            String text = device.getName() + "   SN: " + device.getSn();

            holder.nameText.setText(text);

            // The saved map is loaded for every row drawn. A MAC found as a key marks the row
            // bound and shows the unbind label, which the click handler then reads to choose its
            // action.
            Map<String, AppPrefs.DeviceInfo> boundDevices = AppPrefs.loadDeviceMap();
            if (boundDevices.containsKey(device.getMac())) {
                holder.stateText.setText(getString(R.string.txt_unbind_device));
                holder.stateText.setTextColor(getResources().getColor(R.color.device_unbind_color));
            } else {
                holder.stateText.setText(getString(R.string.txt_bind_device));
                holder.stateText.setTextColor(getResources().getColor(R.color.device_bind_color));
            }

            return convertView;
        }
    }

    /**
     * Holds the two text views of one row and is stored as the row view's tag.
     */
    private class ViewHolder {
        TextView nameText;
        TextView stateText;
    }
}
