// Stand-in for the SLP sleep sensor (advertised as "LZ-OTA", SlpBleDevice's model): service fff0,
// commands written to fff1, packets notified on fff2 (0xCD, command, 16-bit index, data). The
// start command (TYPE_TRUE) gets its firmware version (command 14, four ASCII digits) and turns on
// its data: every 100 ms four breath/heart sample pairs (command 19), every second an AI value
// (command 15: the value's count and the breath rate of the samples); TYPE_FALSE turns it off.
package device;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;

public final class SlpSensor extends Peripheral {

    static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /** Breaths per minute of the breath wave. */
    static final int BREATH_RATE = 15;

    public String firmware = "2103";
    private short index;
    private int sample;
    private byte aiCount;

    SlpSensor(String name, String mac, String serial) {
        super(name, mac, serial, SERVICE_UUID);
        characteristic(WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    void received(byte[] value) {
        byte type = SensorFrames.type(value);
        if (type == SensorFrames.TYPE_TRUE) {
            ByteBuffer version = packet(14, 5).put((byte) 4).put(firmware.getBytes());
            notifyApp(version.array());
            if (!streaming) {
                handler.postDelayed(this::tick, 100);
            }
            streaming = true;
        } else if (type == SensorFrames.TYPE_FALSE) {
            streaming = false;
        }
    }

    /** Samples at 40 Hz: breath at BREATH_RATE per minute, heart at 72 per minute. */
    private void tick() {
        if (!streaming || !isConnected()) {
            return;
        }
        ByteBuffer samples = packet(19, 16);
        for (int i = 0; i < 4; i++, sample++) {
            samples.putShort((short) (500 * Math.sin(2 * Math.PI * sample * BREATH_RATE / 2400.0)));
            samples.putShort((short) (200 * Math.sin(2 * Math.PI * sample * 72 / 2400.0)));
        }
        notifyApp(samples.array());
        if (sample % 40 == 0) {
            notifyApp(packet(15, 2).put(aiCount++).put((byte) BREATH_RATE).array());
        }
        handler.postDelayed(this::tick, 100);
    }

    private ByteBuffer packet(int command, int length) {
        return ByteBuffer.allocate(4 + length).put((byte) 0xCD).put((byte) command).putShort(index++);
    }
}
