/*
 * Checks that both encryption paths round-trip. The AES path for BLE frames keeps the 20-byte
 * frame size. The stream path keeps a packet's length, so Packet.parse reads the decrypted bytes
 * back into the same command.
 */
package com.privizo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privizo.d.frame.FrameBuilder;
import com.privizo.d.frame.FrameParser;
import com.privizo.stream.Packet;
import com.privizo.stream.command.LongCommand;

import java.util.Arrays;

import org.junit.Test;

public class NextEncryptTest {

    @Test
    public void bleFramesStayTwentyBytesAndDecryptBack() {
        byte[] frame = FrameBuilder.buildPasswordFrame();
        byte[] sent = NextEncrypt.encryptAes(frame);
        assertEquals(20, sent.length);
        assertFalse(Arrays.equals(frame, sent));
        // Encrypted, the frame fails FrameParser's check; only the decrypted bytes pass.
        assertFalse(new FrameParser(sent).isValid());

        byte[] received = NextEncrypt.decryptAes(sent);
        assertArrayEquals(frame, received);
        assertTrue(new FrameParser(received).isValid());
    }

    @Test
    public void streamPacketsDecryptBackToTheSamePacket() {
        byte[] payload = new byte[300];
        Arrays.fill(payload, (byte) 0x5A);
        byte[] encoded = new LongCommand(77, payload, false).encode();
        byte[] sent = NextEncrypt.encryptStream(encoded);
        // The stream cipher adds nothing, so the output length equals the encoded packet's.
        assertEquals(encoded.length, sent.length);
        assertFalse(Arrays.equals(encoded, sent));
        // the two links do not share a key
        assertFalse(Arrays.equals(sent, NextEncrypt.encryptAes(encoded)));

        LongCommand back = (LongCommand) Packet.parse(NextEncrypt.decryptStream(sent));
        assertEquals(77, back.getSequence());
        assertArrayEquals(payload, back.getPayload());
    }
}
