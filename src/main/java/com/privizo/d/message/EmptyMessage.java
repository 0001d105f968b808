/*
 * Message with no content: parse ignores its input and toBytes returns an empty array.
 */
package com.privizo.d.message;

public class EmptyMessage extends BaseMessage {

    @Override
    public byte getType() {
        return TYPE_EMPTY;
    }

    @Override
    public void parse(byte[] values) {

    }

    @Override
    public byte[] toBytes() {
        return new byte[] {};
    }

    /**
     * Inner header whose fields come from Header's three-byte array constructor.
     */
    public class ResponseHeader extends Header{

        public ResponseHeader(byte[] values) {
            super(values);
        }
    }
}
