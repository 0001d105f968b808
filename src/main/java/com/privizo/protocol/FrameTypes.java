/*
 * Byte constants for the frame protocol: magic marker, value type tags and flag values, several
 * matching PacketEncoder's.
 */
package com.privizo.protocol;

public class FrameTypes {

    public static final byte TYPE_INT_INT = 0x14;
    public static final byte FRAME_MAGIC = (byte) 0xcd;
    public static final byte FLAG_NONE = 0x00;
    public static final byte FLAG_SET = 0x01;

    public static final byte TYPE_TRUE = 0x11;
    public static final byte TYPE_FALSE = 0x12;
    public static final byte TYPE_EXTRA = 0x13;

}
