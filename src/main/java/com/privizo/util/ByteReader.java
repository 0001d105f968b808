package com.privizo.util;

/**
 * Reads big-endian values from a byte array, from position 0 on; ByteWriter writes them.
 */
public final class ByteReader {

    private final byte[] data;
    private int position;

    /**
     * A null array gives an empty reader.
     */
    public ByteReader(byte[] data) {
        this.data = data;
    }

    public byte readByte() {
        return data[position++];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 0xFF);
    }

    public short readShort() {
        return (short) ((readUnsignedByte() << 8) | readUnsignedByte());
    }

    /**
     * A sensor sample: a two-byte short.
     */
    public short readSample() {
        return readShort();
    }

    public int readInt() {
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    /**
     * A one-byte length, 0 to 255.
     */
    public int readLength() {
        return readUnsignedByte();
    }

    /**
     * Seven bits a byte, most significant group first; a set top bit means more bytes follow.
     */
    public long readVarLong() {
        long value = 0;
        byte b;
        do {
            b = readByte();
            value = (value << 7) | (b & 0x7F);
        } while (b < 0);
        return value;
    }

    /**
     * An 8-byte long, or null when fewer than 8 bytes are left.
     */
    public Long readNullableLong() {
        return remaining() < 8 ? null : readLong();
    }

    /**
     * Copies length bytes from offset; the position moves to just after them.
     */
    public byte[] readBytes(int offset, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, offset, result, 0, length);
        position = offset + length;
        return result;
    }

    public void skip() {
        position++;
    }

    /**
     * Skips a payload of the given length; index is the packet index it belongs to.
     */
    public void skipPayload(int length, int index) {
        position += length;
    }

    public int position() {
        return position;
    }

    public int limit() {
        return data == null ? 0 : data.length;
    }

    public int remaining() {
        return limit() - position;
    }
}
