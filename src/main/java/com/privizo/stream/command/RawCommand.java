/*
 * Wraps caller bytes for StreamClient.sendBytes and sendBytesWithCallback; compressed chooses
 * between queued-with-reply and immediate sending.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class RawCommand extends Packet implements Packet.PacketMarker {

    /**
     * sendBytes passes false and sendBytesWithCallback passes true.
     */
    public RawCommand(byte[] payload, boolean compressed) {
        this.compressed = compressed;
        this.payload = payload;
    }

    @Override
    protected void readFrom(ByteReader reader) {
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    @Override
    public byte[] encode() {
        ByteWriter byteWriter = new ByteWriter();
        writeTo(byteWriter);

        // A null or empty payload writes nothing more, so the encoding is just Packet's own
        // fields.
        if (payload != null && payload.length > 0) {
            byteWriter.writeBytes(payload);
        }

        return byteWriter.toByteArray();
    }

    public RawCommand() {
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet current) {
        return null;
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_17;
    }

}
