// Stand-in for the SpO2 sensor (advertised as "SLP-…", the Spo2BleDevice kind): service fff0,
// commands written to fff1, packets notified on fff2 (0xCD, end-of-pack flag, sequence, type,
// 16-bit serial, data). It keeps one record a minute while no app takes its data (SpO2 %, pulse,
// perfusion index, motion). The start command (TYPE_TRUE, with a start time) gets its firmware
// version (type 0x08), then the kept records from that time on as an offline sync (0x0A begin:
// start time and byte count; 0x0B packs of 16 bytes; a 0x0B with end flag 0xFF), then live data:
// every 100 ms four sample pairs (0x10), every second SpO2, pulse and perfusion (0x09).
package device;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public final class Spo2Sensor extends Peripheral {

    public String firmware = "1023";
    /** Live data: SpO2 %, pulse a minute (also the sample wave's), perfusion; tests may set them. */
    public int liveSpo2 = 97, livePulse = 66, livePerfusion = 25;
    /** Minutes of records kept before the first sync; the first record's time in seconds. */
    private int kept = 8;
    private final int firstRecord = 1700000000;
    private short sn;
    private int sample;

    Spo2Sensor(String name, String mac, String serial) {
        super(name, mac, serial, SlpSensor.SERVICE_UUID);
        characteristic(SlpSensor.WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(SlpSensor.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    static byte spo2(int minute) {
        return (byte) (95 + minute % 4);
    }

    static byte pulse(int minute) {
        return (byte) (62 + minute % 7);
    }

    @Override
    void received(byte[] value) {
        byte type = SensorFrames.type(value);
        if (type == SensorFrames.TYPE_TRUE) {
            notifyApp(packet(0, 0x08, 5).put((byte) 4).put(firmware.getBytes()).array());
            sync(SensorFrames.intValue(value));
            if (!streaming) {
                handler.postDelayed(this::tick, 100);
            }
            streaming = true;
        } else if (type == SensorFrames.TYPE_FALSE) {
            streaming = false;
        }
    }

    /** Sends the kept records from time since on; they are then no longer kept. */
    private void sync(int since) {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int start = 0;
        for (int m = 0; m < kept; m++) {
            if (firstRecord + m * 60 >= since) {
                start = records.size() == 0 ? firstRecord + m * 60 : start;
                records.writeBytes(new byte[]{spo2(m), pulse(m), (byte) (20 + m), 0});
            }
        }
        kept = 0;
        if (records.size() == 0) {
            return;
        }
        notifyApp(packet(0, 0x0A, 8).putInt(start).putInt(records.size()).array());
        byte[] data = records.toByteArray();
        int seq = 0;
        for (int i = 0; i < data.length; i += 16, seq++) {
            ByteBuffer pack = packet(seq, 0x0B, 16);
            pack.put(data, i, Math.min(16, data.length - i));
            notifyApp(pack.array());
        }
        ByteBuffer end = packet(seq, 0x0B, 16);
        notifyApp(end.put(1, (byte) 0xFF).array());
    }

    /** Sample pairs (red and infrared light at 40 Hz, at the pulse); SpO2 each second. */
    private void tick() {
        if (!streaming || !isConnected()) {
            return;
        }
        ByteBuffer samples = packet(0, 0x10, 16);
        for (int i = 0; i < 4; i++, sample++) {
            double wave = Math.sin(2 * Math.PI * sample * livePulse / 2400.0);
            samples.putShort((short) (1000 + 300 * wave)).putShort((short) (1200 + 350 * wave));
        }
        notifyApp(samples.array());
        if (sample % 40 == 0) {
            notifyApp(packet(0, 0x09, 3).put((byte) liveSpo2).put((byte) livePulse)
                    .put((byte) livePerfusion).array());
        }
        handler.postDelayed(this::tick, 100);
    }

    /** Header: 0xCD, end flag 0, sequence, type, serial; positioned at the data. */
    private ByteBuffer packet(int seq, int type, int length) {
        return ByteBuffer.allocate(6 + length).put((byte) 0xCD).put((byte) 0).put((byte) seq)
                .put((byte) type).putShort(sn++);
    }
}
