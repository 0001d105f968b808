/*
 * Packet with an int id and a short flags value ahead of a body; encode and readFrom keep the
 * order id, flags, body after Packet's own fields.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class ParamCommand extends Packet {
    private int id;
    private short flags;

    public ParamCommand() {
    }

    /**
     * Leaves payload as Packet initialises it.
     */
    public ParamCommand(int id, short flags) {
        this.id = id;
        this.flags = flags;
    }

    @Override
    protected void readFrom(ByteReader reader) {
        id = reader.readInt();
        flags = reader.readShort();
        // The body takes every byte after flags, so id and flags must be read first.
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter b = new ByteWriter();
        writeTo(b);
        b.writeInt(id);
        b.writeShort(flags);
        b.writeBytes(getPayload());
        return b.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_3;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }
}
