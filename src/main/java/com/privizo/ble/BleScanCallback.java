package com.privizo.ble;

import java.util.List;

/**
 * Results of BleManagement.startScan, on the main thread.
 */
public interface BleScanCallback {

    /** Devices found or seen again. */
    void onScanResult(List<BleDevice> devices);

    /** The scan timed out and was stopped. */
    void onScanEnd();

    void onScanFailed(int errorCode);
}
