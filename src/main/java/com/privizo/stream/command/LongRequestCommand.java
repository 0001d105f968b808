/*
 * Packet carrying a single long after Packet's own fields, with no body. The value constructor
 * marks it not compressed, so StreamClient sends it at once even with a callback.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class LongRequestCommand extends Packet {

    private long value;

    @Override
    protected void readFrom(ByteReader reader) {
        // Mirrors writeLong in encode; nothing after the long is read.
        value = reader.readLong();
    }

    @Override
    public byte[] encode() {
        ByteWriter bw = new ByteWriter();
        writeTo(bw);
        bw.writeLong(value);
        return bw.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_24;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    public LongRequestCommand(long value) {
        this.value = value;
        this.compressed = false;
    }

    public LongRequestCommand() {
    }
}
