/*
 * Packet with a variable-length sequence number followed by a body, the same layout LongCommand
 * uses but with a different type code. encode and readFrom keep the order sequence then body after
 * Packet's own fields.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class TimedCommand extends Packet {

    private long sequence;

    @Override
    protected void readFrom(ByteReader reader) {
        // The sequence must be read before the body, which takes all remaining bytes.
        sequence = reader.readVarLong();
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);
        byteWriter.writeVarLong(getSequence());
        byteWriter.writeBytes(getPayload());
        return byteWriter.toByteArray();
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_6;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    /**
     * compressed decides whether a send with a callback is queued and waits for a reply.
     */
    public TimedCommand(long sequence, byte[] payload, boolean compressed) {
        this.sequence = sequence;
        this.payload = payload;
        this.compressed = compressed;
    }

    public TimedCommand() {
    }
}
