/*
 * Frame listener that reports code 0 for every device it is asked about.
 */
package com.privizo.protocol;

import com.privizo.ble.BleDevice;
import com.privizo.ble.FrameListener;

public final class NullPayloadHandler implements FrameListener {

    @Override
    public int getCode(BleDevice device) {
        return 0;
    }


}
