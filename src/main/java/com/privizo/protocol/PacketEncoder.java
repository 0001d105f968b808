/*
 * Builds framed byte messages for typed values. Each encode method serialises its arguments
 * big-endian with ByteConverter into a payload and hands it, with a type byte, to buildFrame,
 * which adds the magic byte, a two-byte length and a trailing CRC32. Every call returns a new
 * array and no state is kept between calls.
 */
package com.privizo.protocol;

import java.util.zip.CRC32;

public class PacketEncoder {

    public static final byte TYPE_INT_LONG = 0x0a;
    public static final byte TYPE_BOOL = 0x0b;
    public static final byte TYPE_INT = 0x0c;
    public static final byte TYPE_INT_ALT = 0x0d;
    public static final byte TYPE_NULL = 0x0e;
    public static final byte TYPE_EXTRA_15 = 0x0f;
    static final byte TYPE_EXTRA_16 = 0x10;
    public static final byte TYPE_INT_INT_BYTE = 0x14;
    public static final byte TYPE_TRUE = 0x11;
    public static final byte TYPE_FALSE = 0x12;
    public static final byte TYPE_EXTRA_19 = 0x13;
    public static final byte FRAME_MAGIC = (byte) 0xcd;

    /**
     * Chooses TYPE_TRUE or TYPE_FALSE by the flag and carries the int as a four-byte payload,
     * giving a 12-byte frame.
     */
    public static byte[] encodeBoolInt(boolean flag, int value) {
        if (flag) {
            return buildFrame(TYPE_TRUE, ByteConverter.intToBytes(value));
        } else {
            return buildFrame(TYPE_FALSE, ByteConverter.intToBytes(value));
        }
    }

    /**
     * Writes type byte TYPE_INT (0x0c), while encodeInt below writes TYPE_INT_ALT (0x0d).
     */
    public static byte[] encodeIntAlt(int value) {
        return buildFrame(TYPE_INT, ByteConverter.intToBytes(value));
    }

    /**
     * Encodes the flag as a single payload byte, 1 or 0, giving a 9-byte frame.
     */
    public static byte[] encodeBool(boolean flag) {
        if (flag) {
            return buildFrame(TYPE_BOOL, new byte[]{1});
        } else {
            return buildFrame(TYPE_BOOL, new byte[]{0});
        }
    }

    /**
     * Payload is the int's four bytes followed by longToBytes' eight, whose first four are always
     * zero: 12 bytes in a 20-byte frame.
     */
    public static byte[] encodeIntLong(int intValue, long longValue) {
        int offset = 0;
        byte[] payload = new byte[12];

        byte[] intBytes = ByteConverter.intToBytes(intValue);
        byte[] longBytes = ByteConverter.longToBytes(longValue);

        System.arraycopy(intBytes, 0, payload, offset, intBytes.length);
        offset += intBytes.length;
        System.arraycopy(longBytes, 0, payload, offset, longBytes.length);

        return buildFrame(TYPE_INT_LONG, payload);
    }

    public static byte[] encodeInt(int value) {
        return buildFrame(TYPE_INT_ALT, ByteConverter.intToBytes(value));
    }

    /**
     * Payload is both ints in order, then the single byte at index 8, for a 17-byte frame.
     */
    public static byte[] encodeIntIntByte(int firstInt, int secondInt, byte byteValue) {
        int offset = 0;
        byte[] payload = new byte[9];

        byte[] firstIntBytes = ByteConverter.intToBytes(firstInt);
        byte[] secondIntBytes = ByteConverter.intToBytes(secondInt);

        System.arraycopy(firstIntBytes, 0, payload, offset, firstIntBytes.length);
        offset += firstIntBytes.length;
        System.arraycopy(secondIntBytes, 0, payload, offset, secondIntBytes.length);
        offset += secondIntBytes.length;
        payload[offset] = byteValue;

        return buildFrame(TYPE_INT_INT_BYTE, payload);
    }

    /**
     * A null payload gives a zero length field and an 8-byte frame whose CRC covers only the four
     * header bytes.
     */
    public static byte[] encodeNull() {
        return buildFrame(TYPE_NULL, null);
    }

    // Frame layout: magic (1), type (1), payload length (2), payload, CRC32 of everything before it (4).
    private static byte[] buildFrame(byte type, byte[] payload) {
        CRC32 crc = new CRC32();
        short payloadLength = payload == null ? 0 : (short) payload.length;

        // Four header bytes plus payload plus four CRC bytes. Example: encodeInt(1) gives 4+4+4 =
        // 12 bytes: CD 0D 00 04, then 00 00 00 01, then the CRC32 of those first eight bytes.
        int totalLength = 4 + payloadLength + 4;
        byte[] frame = new byte[totalLength];
        frame[0] = FRAME_MAGIC;
        frame[1] = type;
        System.arraycopy(ByteConverter.shortToBytes(payloadLength), 0, frame, 2, 2);
        if (payloadLength > 0) {
            System.arraycopy(payload, 0, frame, 4, payloadLength);
        }

        crc.update(frame, 0, totalLength - 4);
        int checksum = (int) (crc.getValue() & 0xFFFFFFFFFFFFFFFFL);

        byte[] crcBytes = ByteConverter.intToBytes(checksum);
        System.arraycopy(crcBytes, 0, frame, totalLength - 4, crcBytes.length);
        return frame;
    }

}
