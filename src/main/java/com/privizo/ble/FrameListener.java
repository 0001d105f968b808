package com.privizo.ble;

/**
 * Gives a code for a device's frames.
 */
public interface FrameListener {

    int getCode(BleDevice device);
}
