/*
 * Reply packet: after Packet's own fields come a one-byte result and a body. StreamClient treats
 * any parsed ResponseCommand as the answer to the packet it is waiting on, and compares getType
 * with that packet's type.
 */
package com.privizo.stream.command;

import com.privizo.stream.Packet;
import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class ResponseCommand extends Packet {

    public ResponseCommand() {

    }

    /**
     * Read element
     * From bytes.
     *
     * @param reader byte reader
     */
    @Override
    protected void readFrom(ByteReader reader) {
        // result must be read before the body, which takes every remaining byte.
        result = reader.readByte();
        payload = reader.readBytes(reader.position(), reader.limit() - (reader.position()));
    }

    /**
     * Final so no subclass can change the value StreamClient matches replies by.
     */
    @Override
    public final byte getType() {
        return this.type;
    }


    @Override
    public byte[] encode() {
        ByteWriter b = new ByteWriter();

        writeTo(b);

        // 回應的結果
        b.writeByte(result);
        b.writeBytes(payload);

        return b.toByteArray();
    }

    /**
     * Builds four bytes by hand, in this order: a zero byte, type, getCode() and result. It does
     * not call writeTo, and the caller appends any body.
     */
    public ByteWriter replyHeader() {
        ByteWriter b = new ByteWriter();
        b.writeByte((byte) 0);
        b.writeByte(type);
        b.writeByte(getCode());
        b.writeByte(result);
        return b;
    }

    @Override
    public byte getCode() {
        return TYPE_CODE_9;
    }

    public byte getResult() {
        return result;
    }

    protected byte result;

    @Override
    public ResponseCommand reply(String packIndex, Packet p) {
        return null;
    }

    /**
     * Sets type directly, so the reply carries the type that StreamClient compares with the
     * waiting packet's.
     */
    public ResponseCommand(byte type, byte result, byte[] content) {
        this.type = type;
        this.result = result;
        this.payload = content;
    }
}
