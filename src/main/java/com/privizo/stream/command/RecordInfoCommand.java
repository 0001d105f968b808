/*
 * Packet carrying one SlpRecordInfo, stored as the info object's own byte form after Packet's
 * fields.
 */
package com.privizo.stream.command;

import com.privizo.model.SlpRecordInfo;
import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public final class RecordInfoCommand extends Packet {

    private SlpRecordInfo info;

    /**
     * Leaves info null until readFrom runs.
     */
    public RecordInfoCommand() {
    }

    public RecordInfoCommand(SlpRecordInfo info) {
        this.info = info;
    }

    @Override
    protected void readFrom(ByteReader reader) {
        // All remaining bytes are cut out and handed to SlpRecordInfo as one array, rather than
        // passing the reader on.
        byte[] bytes = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
        info = new SlpRecordInfo(bytes);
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
        return TYPE_CODE_8;
    }

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }
}
