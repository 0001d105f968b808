/*
 * Packet carrying a long timestamp ahead of a body. Its only constructor marks it compressed, so
 * when sent with a callback StreamClient queues it and waits for a reply.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class TimestampCommand extends Packet {

    private long timestamp;

    /**
     * readFrom fills timestamp and payload when the packet is parsed.
     */
    public TimestampCommand() {
        compressed = true;
    }

    @Override
    protected void readFrom(ByteReader reader) {
        timestamp = reader.readLong();
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter b = new ByteWriter();
        writeTo(b);
        b.writeLong(timestamp);
        b.writeBytes(getPayload());
        return b.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_32;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }

}
