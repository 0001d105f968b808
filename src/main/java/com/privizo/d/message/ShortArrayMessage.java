/*
 * Message carrying a long timestamp followed by an array of shorts, written after a zero byte and
 * the type byte; execute returns null.
 */
package com.privizo.d.message;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class ShortArrayMessage extends BaseMessage implements Executable {

    public long timestamp;
    public short[] values;

    @Override
    public byte getType() {
        return TYPE_SHORT_ARRAY;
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

        timestamp = reader.readLong();
        // The array length is half the bytes left after the timestamp, rounded down: 5 leftover
        // bytes give 2 values and the last byte is skipped.
        this.values = new short[(reader.limit() - reader.position()) / 2];

        for (int i = 0; i < this.values.length; i++) {
            this.values[i] = reader.readShort();
        }
    }

    @Override
    public byte[] toBytes() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte((byte) 0);
        writer.writeByte(getType());
        writer.writeLong(timestamp);
        // When values is null, only the two leading bytes and the timestamp are written.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                writer.writeShort(values[i]);
            }
        }
        return writer.toByteArray();
    }
}
