/*
 * Three-byte header made of a reserved zero, a kind and an index; it is built from fields or from
 * an array and written back by toBytes.
 */
package com.privizo.d.message;

public class Header {

    private byte kind;
    private byte index;

    public Header(byte kind, byte index) {
        this.kind = kind;
        this.index = index;
    }

    public byte getReserved() {
        return 0;
    }

    public byte getKind() {
        return this.kind;
    }

    public byte getIndex() {
        return index;
    }

    public byte[] toBytes() {
        return new byte[]{
                getReserved(),
                getKind(),
                getIndex()
        };
    }

    /**
     * Only a 3-byte array is read, and its first byte is ignored; any other length leaves kind and
     * index at 0.
     */
    public Header(byte[] value) {
        if (value.length != 3) {
            return;
        }

        kind = value[1];
        index = value[2];
    }
}
