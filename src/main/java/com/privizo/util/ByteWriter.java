package com.privizo.util;

import java.io.ByteArrayOutputStream;

/**
 * Writes big-endian values into a growing byte array; ByteReader reads them back.
 */
public final class ByteWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(byte value) {
        out.write(value);
    }

    public void writeBytes(byte[] values) {
        out.write(values, 0, values.length);
    }

    public void writeShort(short value) {
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public void writeInt(int value) {
        writeShort((short) (value >> 16));
        writeShort((short) value);
    }

    /**
     * The low 32 bits of value as four bytes.
     */
    public void writeUnsignedInt(long value) {
        writeInt((int) value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    /**
     * Seven bits a byte, most significant group first, the top bit set on all but the last byte:
     * 0 to 127 take one byte, 300 gives 82 2C.
     */
    public void writeVarLong(long value) {
        int groups = 1;
        while (groups < 10 && (value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i > 0; i--) {
            writeByte((byte) (0x80 | ((value >>> (7 * i)) & 0x7F)));
        }
        writeByte((byte) (value & 0x7F));
    }

    /**
     * A two-byte length, then the string's bytes.
     */
    public void writeString(String value) {
        byte[] bytes = value.getBytes();
        writeShort((short) bytes.length);
        writeBytes(bytes);
    }

    /**
     * The string's bytes in a field of width bytes: cut when longer, zero-padded when shorter.
     */
    public void writeString(String value, int width) {
        byte[] bytes = value.getBytes();
        byte[] field = new byte[width];
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, width));
        writeBytes(field);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}
