/*
 * Packet carrying a sequence number and a body. encode writes Packet's own fields, the sequence as
 * a variable-length long, then the body, and readFrom reads them back in that order.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class LongCommand extends Packet {

    private long sequence = 0;

    @Override
    protected void readFrom(ByteReader reader) {
        // The sequence must be read first because the body takes all remaining bytes.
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
    public String toString() {
        return " StreamCommand: " + getPayload().length;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_5;
    }

    /**
     * compressed decides whether a send with a callback is queued and waits for a reply, or goes
     * out at once.
     */
    public LongCommand(long sequence, byte[] payload, boolean compressed) {
        this.sequence = sequence;
        this.payload = payload;
        this.compressed = compressed;
    }

    public LongCommand() {
    }
}
