/*
 * Implements FrameListener by reporting code 0 for every device.
 */
package com.privizo.d.frame;

import com.privizo.ble.BleDevice;
import com.privizo.ble.FrameListener;

public final class NoOpHandler implements FrameListener {

    @Override
    public int getCode(BleDevice device) {
        return 0;
    }
}
