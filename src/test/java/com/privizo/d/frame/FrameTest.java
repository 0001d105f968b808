/*
 * Round-trips frames built by FrameBuilder through FrameParser. The checks cover the checksum
 * byte, the priority and broadcast flags, the payload, and the timed and heartbeat frames. Copies
 * of a valid frame with one changed byte, and a three-byte frame, must fail validation.
 */
package com.privizo.d.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameTest {

    @Test
    public void builtFrameParsesBackWithChecksumFlagsAndPayload() {
        byte[] frame = FrameBuilder.buildFrame(FrameBuilder.CATEGORY_REQUEST, FrameBuilder.CMD_QUERY,
                new byte[]{1, 2, 3}, true, FrameBuilder.FLAG_ON, false);
        // A three-byte payload still gives a 20-byte frame.
        assertEquals(20, frame.length);
        // 0xFF + 3 + (0x21 | 0x80) + 1 + 3 + 1 + 2 + 3 = 0x1AD
        assertEquals((byte) 0xAD, frame[8]);

        FrameParser parser = new FrameParser(frame);
        assertTrue(parser.isValid());
        // getCommand returns the builder's category and getOption its command.
        assertEquals(FrameBuilder.CATEGORY_REQUEST, parser.getCommand());
        assertEquals(FrameBuilder.FLAG_ON, parser.getStatus());
        assertEquals(FrameBuilder.CMD_QUERY, parser.getOption());
        assertTrue(parser.isHighPriority());
        assertFalse(parser.isBroadcast());
        assertEquals(3, parser.getLength());
        assertArrayEquals(new byte[]{1, 2, 3}, parser.getPayload());

        FrameParser timed = new FrameParser(FrameBuilder.buildTimedFrame(0xA1B2C3D4L, (byte) 5));
        assertTrue(timed.isValid());
        assertTrue(timed.isBroadcast());
        assertEquals(FrameBuilder.CATEGORY_TIMED, timed.getOption());
        // The timed payload is the byte argument, then the long's low four bytes big-endian, then
        // two zero bytes.
        assertArrayEquals(new byte[]{5, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, 0, 0},
                timed.getPayload());

        FrameParser empty = new FrameParser(FrameBuilder.buildHeartbeatFrame());
        assertTrue(empty.isValid());
        // A frame with no payload parses to null rather than an empty array.
        assertNull(empty.getPayload());
    }

    @Test
    public void corruptedFramesAreRejected() {
        byte[] frame = FrameBuilder.buildPasswordFrame();
        assertTrue(new FrameParser(frame).isValid());

        // Each corrupted case starts from a fresh clone of the valid frame, so only one change is
        // tested at a time.
        byte[] badChecksum = frame.clone();
        badChecksum[5 + 12]++;
        assertFalse(new FrameParser(badChecksum).isValid());

        byte[] badPayload = frame.clone();
        badPayload[6] ^= 0x10;
        assertFalse(new FrameParser(badPayload).isValid());

        byte[] badMarker = frame.clone();
        badMarker[0] = 0x7F;
        assertFalse(new FrameParser(badMarker).isValid());
        // The right marker alone is not enough; three bytes are too short to be valid.
        assertFalse(new FrameParser(new byte[]{(byte) 0xFF, 0, 0}).isValid());
    }
}
