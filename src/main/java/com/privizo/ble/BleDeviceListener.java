/*
 * BleManagement.registerListener adds each implementation to the static listener lists of all
 * three device classes at once, so one listener hears every device and must tell them apart by the
 * device argument.
 */
package com.privizo.ble;

import java.util.List;

/**
 * Events of every BleDevice, posted on the main thread; the first argument is the device.
 */
public interface BleDeviceListener {

    void onConnect(BleDevice device);

    void onDisconnect(BleDevice device);

    void onBatteryValue(BleDevice device, int battery);

    /** A frame the device class does not parse itself. */
    void onReadData(BleDevice device, byte[] data);

    /** A data packet (payload) and its index. */
    void onReadOriginalData(BleDevice device, int index, byte[] data);

    void onReadAiData(BleDevice device, short index, List<?> data);

    void onWriteSuccess(BleDevice device, String uuid, byte[] value);

    void onWriteFailed(BleDevice device, int status, String uuid, byte[] value);

    void onSyncOfflineDataBegin(BleDevice device, int startTime, int length);

    void onSyncOfflineDataPack(BleDevice device, int startTime, int seq, byte[] data);

    void onSyncOfflineDataEnd(BleDevice device, int startTime);
}
