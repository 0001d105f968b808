// Stand-in for the fit patch (an ECG patch that FitBleDevice talks to): its GATT profile
// (FitBleUuids), and its side of the frame protocol. Frames both ways are 20 bytes, AES-encrypted
// with NextEncrypt, laid out as FrameBuilder writes and FrameParser reads them. It answers the
// pin with its serial number, the query with its firmware version and the battery request with its
// charge; a status frame turns its ECG data packets on or off (option 0x01, status byte counting
// up, one every 56 ms); a data-frame header starts a firmware update, whose pages it requests one
// by one (0x31) and checks against the header's CRC.
package device;

import android.bluetooth.BluetoothGattCharacteristic;

import com.privizo.NextEncrypt;
import com.privizo.ble.FitBleUuids;
import com.privizo.d.frame.FrameBuilder;
import com.privizo.d.frame.FrameParser;
import com.privizo.util.DataUtils;

import java.nio.charset.StandardCharsets;

public final class FitPatch extends Peripheral {

    static final String PIN = "111111111111";
    public String firmware = "H1.2.7";
    public int battery = 87;
    /** Data packets sent (and lost). */
    public int packets;
    private byte index;
    private int lost;
    private int sample;
    /** The firmware image being received: its CRC from the header, and the pages so far. */
    private short checksum;
    private byte[] image;
    /** The image of the last update that passed its CRC. */
    public byte[] installed;

    FitPatch(String name, String mac, String serial) {
        super(name, mac, serial, FitBleUuids.SERVICE_UUID);
        characteristic(FitBleUuids.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(FitBleUuids.READ_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        characteristic(FitBleUuids.STREAM_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        characteristic(FitBleUuids.EXTRA_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(FitBleUuids.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** The next n data packets are lost on the air: their status bytes are skipped. */
    public void lose(int n) {
        lost += n;
    }

    @Override
    void received(byte[] value) {
        FrameParser frame = new FrameParser(NextEncrypt.decryptAes(value));
        if (!frame.isValid()) {
            return;
        }
        byte[] payload = frame.getPayload() == null ? new byte[0] : frame.getPayload();
        if (frame.getCommand() == FrameBuilder.CATEGORY_REQUEST && frame.getOption() == FrameBuilder.CMD_READ) {
            if (PIN.equals(new String(payload, StandardCharsets.US_ASCII))) {
                send(FrameBuilder.CATEGORY_REQUEST, FrameBuilder.CMD_READ, (byte) 1, serial.getBytes(StandardCharsets.US_ASCII));
            }
        } else if (frame.getCommand() == FrameBuilder.CATEGORY_REQUEST && frame.getOption() == FrameBuilder.CMD_QUERY) {
            byte[] text = new byte[14];
            byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(version, 0, text, 0, version.length);
            send(FrameBuilder.CATEGORY_REQUEST, FrameBuilder.CMD_QUERY, (byte) 1, text);
        } else if (frame.getCommand() == FrameBuilder.CATEGORY_REQUEST && frame.getOption() == 0x09) { // battery request
            send(FrameBuilder.CATEGORY_REQUEST, (byte) 0x09, (byte) 1, new byte[]{(byte) battery});
        } else if (frame.getCommand() == FrameBuilder.CATEGORY_BASE && frame.getOption() == FrameBuilder.CMD_ACK) {
            boolean on = payload.length > 0 && payload[0] == 1;
            if (on && !streaming) {
                handler.postDelayed(this::tick, 56);
            }
            streaming = on;
        } else if (frame.getCommand() == FrameBuilder.CMD_DATA && payload.length == 8) {
            // Header: CRC, word count, page count, version, fill byte; 16-bit values low byte first.
            checksum = (short) ((payload[0] & 0xFF) | (payload[1] & 0xFF) << 8);
            image = new byte[((payload[2] & 0xFF) | (payload[3] & 0xFF) << 8) * 4];
            send(FrameBuilder.CMD_DATA, FrameBuilder.OPTION_NONE, (byte) 1, null);
        } else if (frame.getCommand() == FrameBuilder.CMD_DATA && payload.length == 14 && image != null) {
            int page = (payload[0] & 0xFF) << 8 | (payload[1] & 0xFF);
            System.arraycopy(payload, 2, image, page * 12, 12);
            int next = page + 1;
            if ((next + 1) * 12 > image.length) {
                short crc = 0;
                for (int i = 4; i < image.length; i++) {
                    crc = DataUtils.crc16Update(crc, image[i]);
                }
                crc = DataUtils.crc16Update(crc, (byte) 0);
                crc = DataUtils.crc16Update(crc, (byte) 0);
                next = crc == checksum ? 0xFFFF : 0xFFFE;
                installed = crc == checksum ? image : installed;
                image = null;
            }
            send(FrameBuilder.CMD_DATA, (byte) 0x01, (byte) 1, new byte[]{(byte) (next >> 8), (byte) next});
        }
    }

    /** One data packet: seven 16-bit ECG samples, then the next one 56 ms later. */
    private void tick() {
        if (!streaming || !isConnected()) {
            return;
        }
        index += lost;
        packets += lost;
        lost = 0;
        byte[] samples = new byte[14];
        for (int i = 0; i < 7; i++, sample++) {
            short v = (short) (800 * Math.sin(2 * Math.PI * sample / 125.0));
            samples[2 * i] = (byte) (v >> 8);
            samples[2 * i + 1] = (byte) v;
        }
        send(FrameBuilder.CATEGORY_BASE, (byte) 0x01, index++, samples);
        packets++;
        handler.postDelayed(this::tick, 56);
    }

    private void send(byte category, byte option, byte status, byte[] content) {
        notifyApp(NextEncrypt.encryptAes(FrameBuilder.buildFrame(category, option, content, false, status, false)));
    }
}
