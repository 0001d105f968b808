/*
 * Implemented per device family. BleManagement creates the implementation, keys it by getMac, and
 * fills in the address, name, signal strength and serial number from each scan result before
 * screens call connect, sendStartCommand or the write methods.
 */
package com.privizo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.privizo.d.message.BaseMessage;
import com.privizo.model.Device;

/**
 * One BLE device of any kind (FitBleDevice, SlpBleDevice, Spo2BleDevice), as BleManagement and the
 * screens use it. Events reach the BleDeviceListeners registered through BleManagement.
 */
public interface BleDevice {

    String getName();

    /**
     * BleManagement sets this on every scan result, so a new advertised name replaces the old one.
     */
    void setDeviceName(String name);

    /** The Bluetooth MAC address; BleManagement keys its devices by it. */
    String getMac();

    /**
     * Called once by BleManagement right after creation, with the same MAC it stores the device
     * under.
     */
    void setDeviceAddress(String address);

    void setBluetoothDevice(BluetoothDevice device);

    String getSn();

    /**
     * BleManagement sets it from the first manufacturer-data entry of a scan result, when there is
     * one.
     */
    void setSerialNumber(String serialNumber);

    /** Model name, as sent to the back end on binding. */
    String getModel();

    /** Kind of device, e.g. "Fit". */
    String getDeviceType();

    /** Kind of the data the device sends, e.g. "SLP". */
    String getDataType();

    int getType();

    void setType(int type);

    /** Code of the frame protocol, from a FrameListener. */
    int getProtocolType();

    String getFirmwareVersion();

    Device getDevice();

    BluetoothGatt getGatt();

    /** A BluetoothProfile state, e.g. STATE_CONNECTED (2). */
    int getState();

    long getConnectTime();

    int getRssi();

    /**
     * Updated from every scan result.
     */
    void setRssi(int rssi);

    int getBattery();

    void setBattery(int battery);

    void readBattery();

    boolean isReady();

    void setReady(boolean ready);

    boolean isRecording();

    void setRecording(boolean recording);

    boolean isSaveEnabled();

    void setSaveEnabled(boolean enabled);

    boolean needsBonding();

    /**
     * BleManagement.connect and disconnect forward here for a known MAC.
     */
    void connect();

    void disconnect();

    void reset();

    /** Asks the device to start sending data; false when it is not connected. */
    boolean sendStartCommand();

    /** Writes raw bytes, retried up to retry more times until the write is acknowledged. */
    void writeWithRetry(byte[] data, int retry);

    void writeCommand(BaseMessage message);

    void startFirmwareUpdate(byte[] codes, UpdateCallback callback);

    /** Sends Wi-Fi credentials to the device. */
    int configWifi(String ssid, String password) throws Exception;
}
