/*
 * Decodes and checks a received frame in its constructor, using the layout that FrameBuilder
 * produces. Any failed check returns early, which leaves isValid false and the fields at their
 * defaults, so the getters only mean something once isValid is true.
 */
package com.privizo.d.frame;

public final class FrameParser {

    protected static byte FRAME_MARKER = (byte) 0xFE;
    private boolean valid = false;
    private byte[] payload;
    private byte length;
    private Byte status = (byte) 0;
    private byte option;
    private byte command;
    private boolean highPriority;
    private boolean broadcast;
    private int size;
    protected long sequence;

    public FrameParser(byte[] value) {
        size = value.length;

        // A frame needs at least 5 bytes and must start with 0xFF.
        if (size < 5 || (value[0] & 0xff) != 0xff) {
            return;
        }

        this.length = value[1];

        // A length above 127 reads as negative and is rejected; for example, length 3 needs at
        // least 9 bytes, with the checksum at index 8.
        if (this.length < 0 || size < this.length + 6) {
            return;
        }

        // Checksum is the byte sum of the five header bytes and the content
        byte checksum = 0;

        for (int i = 0; i < this.length + 5; i++) {
            checksum += (value[i] & 0xff);
        }

        if (checksum != value[this.length + 5]) {
            return;
        }

        if ((value[2] & 0x80) != 0) {
            highPriority = true;
        }

        if ((value[2] & 0x40) != 0) {
            broadcast = true;
        }

        // The low six bits of the category byte become the command, apart from the two flag bits
        // read above.
        this.command = (byte) (value[2] & 0x3f);

        this.status = (byte) (value[3] & 0xff);
        this.option = (byte) (value[4] & 0xff);
        // With zero length the payload stays null rather than an empty array.
        if (this.length != 0) {
            byte[] payload =  new byte[this.length];
            System.arraycopy(value, 5, payload, 0, this.length);
            this.payload = payload;
        }

        this.valid = true;
    }

    public byte getOption() {
        return option;
    }

    /**
     * Passing null makes a later getStatus throw when it unboxes.
     */
    public void setStatus(Byte status) {
        this.status = status;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getLength() {
        return length;
    }

    public byte getStatus() {
        return status;
    }

    public byte getCommand() {
        return command;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public boolean isValid() {
        return this.valid;
    }

    public boolean isBroadcast() {
        return broadcast;
    }
}
