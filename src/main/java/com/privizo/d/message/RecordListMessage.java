/*
 * Holds an enabled flag, an int interval and a series of three-byte records split across three
 * parallel lists. parse appends to the lists and toBytes reads them, so all three lists must be
 * set before either is called. execute returns a header with kind TYPE_RECORD_LIST and index 1.
 */
package com.privizo.d.message;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;
import java.util.List;

public class RecordListMessage extends BaseMessage implements Executable {

    public boolean enabled;
    public int interval;
    public List<Byte> codes;
    public List<Byte> levels;
    public List<Short> readings;

    @Override
    public byte getType() {
        return TYPE_RECORD_LIST;
    }

    @Override
    public Header execute() {
        return new Header(TYPE_RECORD_LIST, (byte) 0x01);
    }

    @Override
    public void parse(byte[] value) {
        ByteReader reader = new ByteReader(value);
        setArgument(reader.readByte());
        reader.readByte();

        enabled = reader.readByte() == 1;
        interval = reader.readInt();
        // Each record takes three bytes: reading, code, level
        while (reader.limit() - reader.position() >= 3) {
            // readUnsignedByte gives 0 to 255; toBytes writes byteValue, so a reading of 200 goes
            // out as 0xC8 and reads back as 200.
            readings.add(reader.readUnsignedByte());
            codes.add(reader.readByte());
            levels.add(reader.readByte());
        }
    }

    @Override
    public byte[] toBytes() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte((byte) 0);
        writer.writeByte(getType());
        writer.writeByte((byte) (enabled ? 1 : 0));
        writer.writeInt(interval);
        // codes and levels must be at least as long as readings.
        for (int i = 0; i < readings.size(); i++) {
            writer.writeByte(readings.get(i).byteValue());
            writer.writeByte(codes.get(i));
            writer.writeByte(levels.get(i));
        }

        return writer.toByteArray();
    }
}
