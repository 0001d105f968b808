/*
 * Packet that wraps another packet: a 16-byte name field, then the inner packet's full encoding as
 * its body. The inner packet is encoded in the constructor, so changes made to it later are not
 * carried.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class NamedCommand extends Packet {

    private String name;

    @Override
    protected void readFrom(ByteReader reader) {
        // Reads exactly 16 bytes, the width encode passes to writeString, then takes the rest as
        // body.
        name = new String(reader.readBytes(reader.position(), 16));
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);
        byteWriter.writeString(name, 16);
        byteWriter.writeBytes(getPayload());
        return byteWriter.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_20;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    public NamedCommand(long time, Packet command) {
        // The name field carries the time, in decimal.
        this.name = String.valueOf(time);
        // Encoded once here; the wrapped packet is not kept.
        payload = command.encode();
        compressed = true;
    }

    public NamedCommand() {
    }
}
