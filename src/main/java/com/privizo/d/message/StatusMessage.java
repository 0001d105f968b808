/*
 * Status message with an int count, a code and three single bytes, written after a zero byte and
 * the type byte; execute returns null.
 */
package com.privizo.d.message;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class StatusMessage extends BaseMessage implements Executable {

    public int count;
    public short code;
    public byte mode;
    public byte level;
    public byte flags;

    @Override
    public byte getType() {
        return TYPE_STATUS;
    }

    @Override
    public Header execute() {
        return null;
    }

    @Override
    public void parse(byte[] values) {
        ByteReader reader = new ByteReader(values);
        setArgument(reader.readByte());
        reader.readByte();

        this.count = reader.readInt();
        // The code is read unsigned into a short from 0 to 255, and toBytes writes back only its
        // low 8 bits, so the round trip keeps it.
        this.code = reader.readUnsignedByte();
        this.mode = reader.readByte();
        this.level = reader.readByte();
        this.flags = reader.readByte();
    }

    @Override
    public byte[] toBytes() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte((byte) 0);
        writer.writeByte(getType());
        writer.writeInt(count);
        writer.writeByte((byte) code);
        writer.writeByte(mode);
        writer.writeByte(level);
        writer.writeByte(flags);
        return writer.toByteArray();
    }
}
