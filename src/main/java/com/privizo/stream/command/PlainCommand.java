/*
 * Packet with no fields of its own: the body follows Packet's fields directly and runs to the end
 * of the frame.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class PlainCommand extends Packet {
    public PlainCommand() {
    }

    @Override
    protected void readFrom(ByteReader reader) {
        // There is no length prefix; the reader's limit marks where the body ends.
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
        return TYPE_CODE_1;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }
}
