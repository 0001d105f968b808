/*
 * Message that holds only a long timestamp. Unlike the other types it reads and writes no argument
 * or type byte, so parse expects the timestamp at offset 0.
 */
package com.privizo.d.message;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class TimestampMessage extends BaseMessage {

    private long timestamp;

    @Override
    public byte getType() {
        return TYPE_TIMESTAMP;
    }

    @Override
    public void parse(byte[] value) {
        ByteReader reader = new ByteReader(value);
        timestamp = reader.readLong();
    }

    @Override
    public byte[] toBytes() {
        ByteWriter writer = new ByteWriter();
        writer.writeLong(timestamp);
        return writer.toByteArray();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Inner header whose fields come from Header's three-byte array constructor.
     */
    public class TimestampHeader extends Header {

        public TimestampHeader(byte[] value) {
            super(value);
        }
    }
}
