/*
 * Packet carrying one SlpRealTimeInfo: readFrom builds it straight from the reader, and encode
 * appends what toBytes returns after Packet's own fields.
 */
package com.privizo.stream.command;

import com.privizo.model.SlpRealTimeInfo;
import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public final class RealTimeInfoCommand extends Packet {

    private SlpRealTimeInfo info;

    @Override
    public void readFrom(ByteReader reader) {
        // The info object reads from the reader itself, so SlpRealTimeInfo decides how many bytes
        // it consumes.
        info = new SlpRealTimeInfo(reader);
    }

    @Override
    public byte[] encode() {
        ByteWriter b = new ByteWriter();
        writeTo(b);
        b.writeBytes(info.toBytes());
        return b.toByteArray();
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_7;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }

    public RealTimeInfoCommand(SlpRealTimeInfo info) {
        this.info = info;
    }

    public RealTimeInfoCommand() {
    }
}
