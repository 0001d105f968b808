/*
 * Groups nested message types. ReservedMessage serializes itself as a complete frame with the same
 * layout and checksum rule as FrameBuilder.buildFrame. It uses a fixed category 0xA1, flag 1,
 * command 0x09 and the payload from getPayload.
 */
package com.privizo.d.message;

import com.privizo.util.ByteWriter;

public final class Messages {

    public static class ReservedMessage extends BaseMessage {

        private static final byte HEADER = (byte) 0xFF;
        private static final byte SYSTEM = (byte) 0xA1;
        private static final byte MODULE = 1;

        @Override
        public byte getType() {
            return 0x09;
        }

        @Override
        public void parse(byte[] values) {

        }

        /**
         * A subclass can override getPayload; a payload over 14 bytes makes the padding copy
         * throw.
         */
        public byte[] getPayload(){
            return new byte[]{};
        }

        @Override
        public byte[] toBytes() {
            byte checksum = 0;
            ByteWriter writer = new ByteWriter();
            writer.writeByte(HEADER);

            byte[] payload = getPayload();
            byte lengthDescriptor = (byte) payload.length;

            writer.writeByte(lengthDescriptor);
            // Example with the empty payload: FF 00 A1 01 09 and checksum (0xFF+0xA1+0x01+0x09)
            // mod 256 = 0xAA, followed by 14 zero bytes.
            checksum = (byte) (HEADER + lengthDescriptor);
            writer.writeByte(SYSTEM);
            writer.writeByte(MODULE);
            writer.writeByte(getType());
            checksum = (byte) (checksum + SYSTEM + MODULE + getType());
            writer.writeBytes(payload);

            for (int i = 0; i < payload.length; i++) {
                checksum += payload[i];
            }
            writer.writeByte(checksum);
            byte[] result = writer.toByteArray();
            // Frames are always sent padded to 20 bytes
            byte[] adjusted = new byte[20];
            System.arraycopy(result, 0, adjusted, 0, result.length);
            return adjusted;
        }
    }
}
