/*
 * Four public entry points each pick one of two keys and a direction, and all share crypt, which
 * makes a fresh cipher per call. Both directions use the same key and IV, so decrypt applied to an
 * encrypt result gives the input back.
 */
package com.privizo;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encodings of the device link (20-byte BLE frames) and of the stream packets: AES in counter
 * mode with a fixed key for each link, so a frame keeps its length and decrypt undoes encrypt.
 */
public final class NextEncrypt {

    /**
     * 16 bytes, so AES-128; used for the BLE frames.
     */
    private static final byte[] BLE_KEY = {
            0x00, 0x7F, 0x41, 0x46, 0x49, 0x49, 0x2b, 0x65, 0x31, 0x43, 0x44, 0x27, 0x05, 0x42, 0x4C, 0x02
    };
    /**
     * Also 16 bytes; used only by the stream methods.
     */
    private static final byte[] STREAM_KEY = {
            0x53, 0x70, 0x46, 0x4C, 0x57, 0x71, 0x38, 0x2D, 0x7B, 0x55, 0x7b, 0x45, 0x26, 0x10, 0x07, 0x2D
    };
    /**
     * One IV for every call on both links.
     */
    private static final byte[] IV = new byte[16];

    public static byte[] encryptAes(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, BLE_KEY, data);
    }

    public static byte[] decryptAes(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, BLE_KEY, data);
    }

    public static byte[] encryptStream(byte[] data) {
        return crypt(Cipher.ENCRYPT_MODE, STREAM_KEY, data);
    }

    public static byte[] decryptStream(byte[] data) {
        return crypt(Cipher.DECRYPT_MODE, STREAM_KEY, data);
    }

    /**
     * CTR with no padding gives output exactly as long as the input: a 20-byte frame stays 20
     * bytes, and an empty array gives an empty one.
     */
    private static byte[] crypt(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Checked cipher errors become an unchecked IllegalStateException, so callers need no
            // try block.
            throw new IllegalStateException(e);
        }
    }
}
