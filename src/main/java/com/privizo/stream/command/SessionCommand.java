/*
 * Packet holding only a session id, stored in a fixed 16-byte field after Packet's own fields.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class SessionCommand extends Packet {

    private String sessionId;

    @Override
    protected void readFrom(ByteReader reader) {
        // Reads exactly 16 bytes; there is no body, so any further bytes are ignored.
        sessionId = new String(reader.readBytes(reader.position(), 16));
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);
        // The width 16 matches readFrom, so both sides agree on where the field ends.
        byteWriter.writeString(sessionId, 16);
        return byteWriter.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_22;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionCommand(String sessionId) {
        this.sessionId = sessionId;
    }

    public SessionCommand() {
    }
}
