/*
 * parse takes the argument and sub-argument from the first two bytes and needs at least two bytes.
 * toBytes writes the argument and type 1, so the sub-argument is not written back.
 */
package com.privizo.d.message;

public class TwoByteMessage extends BaseMessage implements Executable {

    @Override
    public byte getType() {
        return TYPE_TWO_BYTE;
    }

    @Override
    public Header execute() {
        return null;
    }

    @Override
    public void parse(byte[] values) {
        setArgument(values[0]);
        setSubArgument(values[1]);
    }

    @Override
    public byte[] toBytes() {
        return new byte[]{getArgument(), getType()};
    }
}
