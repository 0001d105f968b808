// Part of the BLE peripheral stand-ins (see Peripherals): the 0xCD commands the app writes to the
// SLP and SpO2 sensors, as PacketEncoder lays them out (magic 0xCD, type, 16-bit payload length,
// payload, CRC32 of what precedes it).
package device;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

final class SensorFrames {

    static final byte TYPE_TRUE = 0x11;
    static final byte TYPE_FALSE = 0x12;

    /** The command's type byte, or 0 when it is no well-formed command. */
    static byte type(byte[] value) {
        if (value.length < 8 || value[0] != (byte) 0xCD) {
            return 0;
        }
        ByteBuffer buf = ByteBuffer.wrap(value);
        int length = buf.getShort(2);
        if (value.length != length + 8) {
            return 0;
        }
        CRC32 crc = new CRC32();
        crc.update(value, 0, length + 4);
        return (int) crc.getValue() == buf.getInt(length + 4) ? value[1] : 0;
    }

    /** The command's 32-bit payload, e.g. the value of a TYPE_TRUE/TYPE_FALSE command. */
    static int intValue(byte[] value) {
        return ByteBuffer.wrap(value).getInt(4);
    }
}
