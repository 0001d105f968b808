/*
 * Packet carrying one long after Packet's own fields, with no body; the value constructor leaves
 * compressed at Packet's default.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class LongValueCommand extends Packet {

    /**
     * Stays 0 after the empty constructor until readFrom fills it.
     */
    private long value;

    @Override
    protected void readFrom(ByteReader reader) {
        value = reader.readLong();
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);
        byteWriter.writeLong(value);
        return byteWriter.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_23;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    public LongValueCommand(long value) {
        this.value = value;
    }

    public LongValueCommand() {
    }
}
