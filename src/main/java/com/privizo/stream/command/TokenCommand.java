/*
 * Packet holding only a token, stored in a fixed 16-byte field after Packet's own fields.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class TokenCommand extends Packet {

    private String token;

    @Override
    protected void readFrom(ByteReader reader) {
        // Reads exactly 16 bytes with no body after them, so further bytes are ignored.
        token = new String(reader.readBytes(reader.position(), 16));
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);
        // The width 16 matches readFrom, so both sides agree on where the token ends.
        byteWriter.writeString(token, 16);
        return byteWriter.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_21;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    public String getToken() {
        return token;
    }

    public TokenCommand(String token) {
        this.token = token;
    }

    public TokenCommand() {
    }
}
