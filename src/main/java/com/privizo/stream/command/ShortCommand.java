/*
 * Packet with a short value ahead of a body, both after Packet's own fields.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class ShortCommand extends Packet {

    private short value;

    @Override
    protected void readFrom(ByteReader reader) {
        // value comes first; the body then runs to the frame's end.
        value = reader.readShort();
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);
        byteWriter.writeShort(value);
        byteWriter.writeBytes(getPayload());
        return byteWriter.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_2;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    public ShortCommand() {
    }

    /**
     * Marks the packet compressed, so a send with a callback queues it and waits for a reply;
     * payload stays as Packet initialises it.
     */
    public ShortCommand(short value) {
        this.value = value;
        this.compressed = true;
    }
}
