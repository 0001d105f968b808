/*
 * Reports firmware-update progress percent, device failure code, or completion from FitBleDevice.
 */
package com.privizo.ble;

public interface UpdateCallback {
    void onSuccess();

    void onFail(int code);

    void onUpdating(int percent);
}
