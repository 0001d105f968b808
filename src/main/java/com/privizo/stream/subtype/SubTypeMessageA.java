package com.privizo.stream.subtype;

import com.privizo.stream.Packet;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.util.ByteReader;

/**
 * Command 9 with sub-type byte 3 after the header. The payload is everything after the header,
 * sub-type byte included, so encode writes the frame back as it came.
 */
public class SubTypeMessageA extends Packet {

    public SubTypeMessageA() {
    }

    @Override
    protected void readFrom(ByteReader reader) {
        payload = reader.readBytes(reader.position(), reader.limit() - reader.position());
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_9;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }
}
