/*
 * Holds device identity and status bytes and converts them to and from a flat layout: argument, a
 * type byte, a 12-byte serial number, then channel, signal, level and battery. parse stores the
 * second byte as the sub-argument, but toBytes always writes getType there, so a parsed
 * sub-argument is not written back.
 */
package com.privizo.d.message;

import com.privizo.util.ByteReader;
import com.privizo.util.ByteWriter;

public class DeviceInfoMessage extends BaseMessage {

    /**
     * Until set, the serial number is twelve 0xFF bytes decoded with the platform default charset,
     * and the four status bytes are each 0xFF.
     */
    private String serialNumber = new String(new byte[]{
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
            , (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    });
    private byte channel = (byte) 0xFF;
    private byte signal = (byte) 0xFF;
    private byte level = (byte) 0xFF;
    private byte battery = (byte) 0xFF;

    @Override
    public byte getType() {
        return TYPE_DEVICE_INFO;
    }

    @Override
    public void parse(byte[] value) {
        ByteReader reader = new ByteReader(value);
        setArgument(reader.readByte());
        setSubArgument(reader.readByte());
        // The serial number is read as 12 raw bytes from the reader's current position and decoded
        // with the platform default charset.
        setSerialNumber(new String(reader.readBytes(reader.position(), 12)));
        setChannel(reader.readByte());
        setSignal(reader.readByte());
        setLevel(reader.readByte());
        setBattery(reader.readByte());
    }

    @Override
    public byte[] toBytes() {
        ByteWriter writer = new ByteWriter();
        writer.writeByte(getArgument());
        writer.writeByte(getType());
        // writeString places the serial number in a 12-byte field.
        writer.writeString(getSerialNumber(), 12);
        writer.writeByte(getChannel());
        writer.writeByte(getSignal());
        writer.writeByte(getLevel());
        writer.writeByte(getBattery());
        return writer.toByteArray();
    }

    public byte getLevel() {
        return level;
    }

    public void setChannel(byte channel) {
        this.channel = channel;
    }

    public byte getChannel() {
        return channel;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public byte getSignal() {
        return signal;
    }

    public void setBattery(byte battery) {
        this.battery = battery;
    }

    public byte getBattery() {
        return battery;
    }

    public void setSignal(byte signal) {
        this.signal = signal;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setLevel(byte level) {
        this.level = level;
    }
}
