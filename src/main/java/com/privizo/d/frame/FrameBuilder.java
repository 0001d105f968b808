/*
 * Builds the outgoing frames, each returned as a zero-padded 20-byte array. Every builder prepares
 * a content array and passes it to buildFrame. buildFrame writes a 0xFF marker, the content
 * length, a category byte with two optional high bits, a flag byte, a command byte, the content,
 * and a one-byte additive checksum.
 */
package com.privizo.d.frame;

import com.privizo.util.ByteWriter;

public final class FrameBuilder {

    public static final byte CATEGORY_BASE = 0x01;
    public static final byte CATEGORY_RESPONSE = 0x11;
    public static final byte CATEGORY_REQUEST = 0x21;
    public static final byte CATEGORY_NOTIFY = 0x22;
    public static final byte CATEGORY_TIMED = 0x23;
    public static final byte CMD_READ = 0x01;
    public static final byte CMD_WRITE = 0x02;
    public static final byte CMD_QUERY = 0x03;
    public static final byte CMD_ACK = 0x04;
    public static final byte CMD_CONFIG = 0x05;
    public static final byte CMD_RESET = 0x06;
    public static final byte CMD_ID = 0x07;
    public static final byte CMD_MODE = 0x08;
    public static final byte CMD_PING = 0x09;
    public static final byte CMD_DATA = 0x31;
    public static final byte CMD_DATA_ACK = 0x32;
    public static final byte CMD_FIRMWARE = 0x61;
    public static final byte OPTION_NONE = 0x00;
    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_MAX = 3;

    // Layout: 0xFF, content length, category, flag, command, content, checksum; padded to 20 bytes
    public static byte[] buildFrame(byte category, byte command, byte[] content, boolean priority, byte flag, boolean notify) {
        ByteWriter writer = new ByteWriter();
        writer.writeByte((byte) 0xFF);
        // A null content counts as empty, which gives a 6-byte frame before padding.
        content = content == null ? new byte[0] : content;
        writer.writeByte((byte) content.length);
        // The checksum is the wrapping byte sum of every byte written before it, so it starts from
        // the marker and the length.
        byte checksum = (byte) (0xFF + (byte) content.length);
        // Priority sets bit 0x80 of the category and notify sets bit 0x40; FrameParser reads these
        // back as high priority and broadcast.
        if (priority) {
            category = (byte) (category | 0x80);
        }

        if (notify) {
            category = (byte) (category | 0x40);
        }
        writer.writeByte(category);
        writer.writeByte(flag);
        writer.writeByte(command);
        writer.writeBytes(content);
        checksum = (byte) (checksum + category + flag + command);

        for (int i = 0; i < content.length; i++) {
            checksum += content[i];
        }
        writer.writeByte(checksum);
        byte[] result = writer.toByteArray();
        // Content must be at most 14 bytes, because 6 framing bytes plus anything longer makes
        // System.arraycopy throw; shorter frames end in zeros.
        byte[] adjusted = new byte[20];
        System.arraycopy(result, 0, adjusted, 0, result.length);
        return adjusted;
    }

    public static byte[] buildStatusFrame(byte status) {
        return buildFrame(CATEGORY_BASE, CMD_ACK,  new byte[] { status }, true, FLAG_ON, true);
    }

    public static byte[] buildPasswordFrame() {
        ByteWriter writer = new ByteWriter();
        // The content is a fixed run of twelve characters, encoded with the platform default
        // charset.
        writer.writeBytes("111111111111".getBytes());
        return buildFrame(CATEGORY_REQUEST, CMD_READ, writer.toByteArray(), true, FLAG_ON, false);
    }

    public static byte[] buildHeartbeatFrame() {
        // Example: category 0x21 with priority becomes 0xA1, giving FF 00 A1 01 03 with checksum
        // (0xFF+0xA1+0x01+0x03) mod 256 = 0xA4.
        return buildFrame(CATEGORY_REQUEST, CMD_QUERY, new byte[0], true, FLAG_ON, false);
    }

    public static byte[] buildPingFrame() {
        return buildFrame(CATEGORY_BASE, CMD_PING, new byte[0], true, FLAG_ON, true);
    }

    public static byte[] buildCommandFrame(byte command) {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(command);
        // The command goes in as the single content byte, while CATEGORY_REQUEST fills the command
        // position.
        return buildFrame(CATEGORY_BASE, CATEGORY_REQUEST, writer.toByteArray(), true, FLAG_ON, true);
    }

    public static byte[] buildTimedFrame(long value, byte duration) {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(duration);
        writer.writeUnsignedInt(value);
        writer.writeByte((byte) 0);
        writer.writeByte((byte) 0);
        return buildFrame(CATEGORY_BASE, CATEGORY_TIMED, writer.toByteArray(), true, FLAG_ON, true);
    }

    public static byte[] buildDataFrame(byte[] content) {
        // CMD_DATA fills the category position and OPTION_NONE fills the command position.
        return buildFrame(CMD_DATA, OPTION_NONE, content, true, FLAG_ON, true);
    }
}
