/*
 * Checks PacketEncoder's frame layout: a magic byte, a type byte, a 16-bit payload length, the
 * payload, then a CRC32 over every earlier byte. payloadOf reads a frame in that order, checks
 * each part and returns the payload for comparison.
 */
package com.privizo.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.privizo.util.ByteReader;

import java.util.zip.CRC32;

import org.junit.Test;

public class PacketEncoderTest {

    /** Reads magic, type, length, payload and CRC, and checks the CRC32 of the bytes before it. */
    private static byte[] payloadOf(byte[] frame, byte type) {
        ByteReader reader = new ByteReader(frame);
        assertEquals(PacketEncoder.FRAME_MAGIC, reader.readByte());
        assertEquals(type, reader.readByte());
        short length = reader.readShort();
        // After the payload the reader stands at the CRC, so its position marks the end of the
        // checksummed bytes.
        byte[] payload = reader.readBytes(reader.position(), length);
        CRC32 crc = new CRC32();
        crc.update(frame, 0, reader.position());
        assertEquals((int) crc.getValue(), reader.readInt());
        // Nothing may follow the CRC.
        assertEquals(0, reader.remaining());
        return payload;
    }

    @Test
    public void framesCarryAMatchingCrc32() {
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 0, 2, 3},
                payloadOf(PacketEncoder.encodeIntIntByte(1, 2, (byte) 3), PacketEncoder.TYPE_INT_INT_BYTE));
        // -2 is written as four big-endian two's-complement bytes.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE},
                payloadOf(PacketEncoder.encodeInt(-2), PacketEncoder.TYPE_INT_ALT));
        assertArrayEquals(new byte[]{0, 0, 0, 7},
                payloadOf(PacketEncoder.encodeBoolInt(false, 7), PacketEncoder.TYPE_FALSE));
        assertArrayEquals(new byte[]{0, 0, 0, 9, 0, 0, 0, 0, 0x12, 0x34, 0x56, 0x78},
                payloadOf(PacketEncoder.encodeIntLong(9, 0x7712345678L), PacketEncoder.TYPE_INT_LONG));
        assertArrayEquals(new byte[0], payloadOf(PacketEncoder.encodeNull(), PacketEncoder.TYPE_NULL));
        // An empty payload leaves 1 + 1 + 2 + 4 = 8 bytes.
        assertEquals(8, PacketEncoder.encodeNull().length);
    }
}
