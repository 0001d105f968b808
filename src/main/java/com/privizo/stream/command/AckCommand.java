/*
 * Packet whose body is simply the bytes after Packet's own fields. It is marked compressed from
 * construction, so when sent with a callback StreamClient queues it and waits for a reply.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class AckCommand extends Packet {

    public AckCommand() {
        compressed = true;
    }

    @Override
    protected void readFrom(ByteReader reader) {
        // Takes everything from the position to the limit, so the body has no length prefix and
        // must come last.
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter b = new ByteWriter();
        writeTo(b);
        b.writeBytes(getPayload());
        return b.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_25;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }
}
