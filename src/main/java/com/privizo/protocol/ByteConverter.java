/*
 * Converts integral values to big-endian byte arrays, most significant byte first.
 */
package com.privizo.protocol;

public final class ByteConverter {

    // Only the low 32 bits of the value are kept; the upper four bytes are always zero.
    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        long mask = 0xffffffffL;
        // Example: 0x100000005L masks to 5, giving 00 00 00 00 00 00 00 05.
        long longVal = value & mask;
        result[0] = (byte) ((longVal >> 56) & 0xFF);
        result[1] = (byte) ((longVal >> 48) & 0xFF);
        result[2] = (byte) ((longVal >> 40) & 0xFF);
        result[3] = (byte) ((longVal >> 32) & 0xFF);
        result[4] = (byte) ((longVal >> 24) & 0xFF);
        result[5] = (byte) ((longVal >> 16) & 0xFF);
        result[6] = (byte) ((longVal >> 8) & 0xFF);
        result[7] = (byte) ((longVal >> 0) & 0xFF);
        return result;
    }

    public static byte[] shortToBytes(short value) {
        // Masking widens without sign extension; 0x1234 gives {0x12, 0x34} and -1 gives {0xFF,
        // 0xFF}.
        int intVal = value & 0xffff;
        byte[] result = new byte[2];
        result[0] = (byte) ((intVal >> 8) & 0xFF);
        result[1] = (byte) ((intVal >> 0) & 0xFF);
        return result;
    }

    public static byte[] intToBytes(int value) {
        byte[] result = new byte[4];
        long mask=0xffffffffL;
        // Example: 258 gives 00 00 01 02; -1 masks to 0xFFFFFFFF and gives FF FF FF FF.
        long intVal  = value & mask;
        result[0] = (byte) ((intVal >> 24) & 0xFF);
        result[1] = (byte) ((intVal >> 16) & 0xFF);
        result[2] = (byte) ((intVal >> 8) & 0xFF);
        result[3] = (byte) ((intVal >> 0) & 0xFF);
        return result;
    }

}
