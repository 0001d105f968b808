package com.privizo.ui.dialog;

import android.content.Context;

import com.privizo.BaseApplication;
import com.privizo.R;
import com.privizo.ble.BleDevice;
import com.privizo.ble.BleManagement;
import com.privizo.ble.FitBleDevice;
import com.privizo.ble.UpdateCallback;
import com.privizo.model.AppSoft;

import java.io.File;

/**
 * Shows a newer firmware release; confirm downloads its hex file and updates the connected Fit
 * device with it, showing the progress and the outcome.
 */
public class FirmwareUpgradeDialog extends AppUpgrade implements UpdateCallback {

    public FirmwareUpgradeDialog(Context context, String dataName, AppSoft appSoft) {
        super(context, dataName, appSoft);
    }

    @Override
    protected String fileSuffix() {
        return ".hex";
    }

    @Override
    protected void onDownloaded(File file, byte[] data) {
        BleManagement ble = BaseApplication.instance().getBleManagement();
        for (BleDevice device : ble.getDevices().values()) {
            if (device instanceof FitBleDevice && ble.isConnected(device.getMac())) {
                device.startFirmwareUpdate(data, this);
                return;
            }
        }
        status.setText(R.string.upgrade_no_device);
    }

    // The device reports on its Bluetooth thread: the status is set on the main thread.
    @Override
    public void onSuccess() {
        handler.post(() -> status.setText(R.string.upgrade_success));
    }

    @Override
    public void onFail(int code) {
        handler.post(() -> status.setText(getContext().getString(R.string.upgrade_failed, code)));
    }

    @Override
    public void onUpdating(int percent) {
        handler.post(() -> status.setText(getContext().getString(R.string.upgrade_progress, percent)));
    }
}
