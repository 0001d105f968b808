/*
 * On/off message whose bytes are one of two fixed arrays: a zero, the type value 1, and the state
 * 1 or 0; parse does nothing.
 */
package com.privizo.d.message;

public class ToggleMessage extends BaseMessage {

    public static byte[] PAYLOAD_ON = {0, 1, 1};
    public static byte[] PAYLOAD_OFF = {0, 1, 0};
    private boolean on;

    public ToggleMessage(boolean on) {
        this.on = on;
    }

    @Override
    public byte getType() {
        return TYPE_TWO_BYTE;
    }

    @Override
    public byte[] toBytes() {
        // The shared static array itself is returned, so a caller that changes it changes every
        // later result.
        if(on) {
            return PAYLOAD_ON;
        } else {
            return PAYLOAD_OFF;
        }
    }

    @Override
    public void parse(byte[] value) {
    }
}
