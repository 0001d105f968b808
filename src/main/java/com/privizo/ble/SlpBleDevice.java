/*
 * Drives one BLE sensor over GATT. connect opens the link, the connection callback starts service
 * discovery, setupProfile finds the write and notify characteristics, and a delayed descriptor
 * write turns notifications on. Each incoming notification is checked for the frame marker and
 * decoded by parsePacket, which either consumes it (samples, AI values, firmware version and
 * several silent commands) or leaves it to be forwarded raw to listeners. Outgoing bytes go
 * through writeWithRetry, which blocks its caller and repeats the write until
 * onCharacteristicWrite reports success. Listener callbacks are posted to the main looper, and the
 * listener list is static, so it is shared by every instance.
 */
package com.privizo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.privizo.BaseApplication;
import com.privizo.d.message.BaseMessage;
import com.privizo.protocol.NullPayloadHandler;
import com.privizo.protocol.PacketEncoder;
import com.privizo.model.Device;
import com.privizo.util.ByteReader;
import com.privizo.util.DataUtils;
import com.privizo.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own GATT callback, so this object receives every connection, discovery, write and
 * notification event for the gatt it opens in connect.
 */
public class SlpBleDevice extends BluetoothGattCallback implements BleDevice {
    static final String TAG = "SlpBleDevice";
    /**
     * A single service carries one characteristic for outgoing commands (WRITE_UUID) and one for
     * incoming notifications (NOTIFY_UUID).
     */
    static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * Standard Client Characteristic Configuration descriptor; the peripheral starts sending
     * notifications only after this descriptor is written.
     */
    static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String AI_UUID = "5f78df94-798c-46f5-990a-b3eb6a065c88";
    public static final String MODEL_NAME = "LZ-OTA";

    int deviceType;
    String deviceName;
    String deviceAddress;
    int rssi;
    /**
     * Holds BluetoothGatt STATE_* values, and 0 is STATE_DISCONNECTED. Connection callbacks set
     * it, disconnect forces it to DISCONNECTED, and setupProfile sets it to CONNECTED once the
     * notify descriptor write is accepted.
     */
    int state = 0;
    private boolean ready;
    private long readyTime;
    private Device device;
    private long connectTime = 0;
    private String serialNumber;
    BluetoothGatt gatt;
    /**
     * Cleared before each write loop and set by onCharacteristicWrite on success; writeWithRetry
     * polls it to know when to stop resending.
     */
    private boolean writeDone = false;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothDevice bluetoothDevice;
    /**
     * Main-looper handler, so listener callbacks and the delayed notification setup run on the UI
     * thread rather than on the thread that delivers GATT events.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reported until a command-14 packet supplies the device's real version.
     */
    private String firmwareVersion = "0.0";
    /**
     * Exists only while samples are being recorded: parsePacket opens it lazily and disconnect
     * closes it and clears it.
     */
    private FileOutputStream logStream;
    /**
     * Read by isRecording and true by default, so sample pairs are written to file until
     * setRecording(false) is called.
     */
    private boolean realtime = true;
    private boolean saveEnabled = true;
    private int battery;

    /**
     * Static, so every device instance reports to the same set of listeners.
     */
    final static List<BleDeviceListener> LISTENERS = new ArrayList<>();

    public SlpBleDevice() {

    }

    @Override
    public void setDeviceName(String name){
        this.deviceName = name;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    @Override
    public void connect() {
        // Repeated calls are ignored only while the stack has reported CONNECTING; this method
        // never sets that state itself.
        if (state == BluetoothGatt.STATE_CONNECTING) {
            return;
        }
        // Tears down any earlier gatt first so two connections never share this callback. This
        // also resets state to DISCONNECTED and closes the log file.
        disconnect();
        if(bluetoothDevice != null && !TextUtils.isEmpty(deviceAddress)){
            Log.i(TAG,"Connect Slp Device. " + deviceName +" [ " +deviceAddress + " ]");
            connectTime = System.currentTimeMillis();
            // autoConnect false requests a direct connection attempt. The returned gatt is kept
            // for discovery, writes and teardown.
            gatt = bluetoothDevice.connectGatt(BaseApplication.instance(),false,this);
        }
    }

    @Override
    public boolean sendStartCommand() {
        // Sends only while connected. The call blocks for at least one 400 ms slot inside
        // writeWithRetry.
        if (getState() == BluetoothGatt.STATE_CONNECTED) {
            // A count of 0 means a single write attempt.
            this.writeWithRetry(PacketEncoder.encodeBoolInt(true, 0), 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is the MAC address alone. An object whose address is null never compares equal,
        // not even to itself.
        if (!(obj instanceof SlpBleDevice)) {
            return false;
        }

        SlpBleDevice that = (SlpBleDevice) obj;

        if (that.deviceAddress == null) {
            return false;
        }

        return that.deviceAddress.equals(this.deviceAddress);
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public int getType() {
        return deviceType;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    @Override
    public String getMac() {
        return deviceAddress;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public BluetoothGatt getGatt() {
        return gatt;
    }

    @Override
    public boolean isRecording() {
        return this.realtime;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Only the notify characteristic is decoded; notifications from any other UUID produce
        // nothing.
        if (NOTIFY_UUID.equals(characteristic.getUuid().toString())) {
            final byte[] data = characteristic.getValue();
            // valid packets start with 0xCD
            if (data[0] != PacketEncoder.FRAME_MAGIC) {
                // Any other first byte is dropped without reaching listeners.
                Log.d(TAG, "Read Invalid Bytes: " + DataUtils.bytesToHex(data));
                return;
            }
            ByteReader reader = new ByteReader(data);
            // Steps past the marker byte so that parsePacket starts reading at the command byte.
            reader.readByte();
            // A consumed packet stops here. Anything parsePacket does not recognise reaches
            // listeners as the full raw array, marker byte included.
            if(parsePacket(reader)){

            } else {
                Log.d(TAG, "Read Bytes: " + DataUtils.bytesToHex(data));
                for (final BleDeviceListener listener : LISTENERS) {
                    // Each listener gets its own posted task with its own try/catch, so one
                    // listener that throws does not stop the rest.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onReadData(SlpBleDevice.this, data);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        } else if (AI_UUID.equals(characteristic.getUuid().toString())) {

        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Success releases the retry loop in writeWithRetry through writeDone. GATT_FAILURE only
        // notifies listeners, and any other status does neither, so the loop keeps resending until
        // its count runs out.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            writeDone = true;
            Log.d(TAG, "SRC Bytes: " + DataUtils.bytesToHex(characteristic.getValue()) + " [Sent]");
            for (final BleDeviceListener listener : LISTENERS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onWriteSuccess(SlpBleDevice.this, characteristic.getUuid().toString(), characteristic.getValue());
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } else if (BluetoothGatt.GATT_FAILURE == status) {
            for (final BleDeviceListener listener : LISTENERS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onWriteFailed(SlpBleDevice.this, status, characteristic.getUuid().toString(), characteristic.getValue());
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    //2。连接成功，查询服务以及特征。
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // The previous state is kept so that listeners hear only real transitions; repeated
        // reports of the same state still reach the broadcast below.
        int oldState = state;
        state = newState;
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // Prefers the name reported by the stack and keeps the name already held when the
            // stack reports null.
            deviceName = gatt.getDevice().getName() != null ? gatt.getDevice().getName() : deviceName;
            deviceAddress = gatt.getDevice().getAddress();
            Log.e(TAG, deviceName + "(" + deviceAddress + ")" + "device connect successfully.");
            if (oldState != newState) {
                Log.i(TAG, "设备蓝牙连接成功."+deviceName+" "+deviceAddress);
                for (final BleDeviceListener listener : LISTENERS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onConnect(SlpBleDevice.this);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });

                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG,"开启实时数据");
                    }
                }, 3000);
            }
            // Discovery is requested on every CONNECTED report, repeated ones included; its
            // results arrive in onServicesDiscovered.
            gatt.discoverServices();  //去解析出服务下的特征
        }
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.e(TAG, deviceName + "(" + deviceAddress + ")" + "device has lost the connection.");
            if (oldState != newState) {
                Log.i(TAG, "设备蓝牙连接断开."+deviceName+" "+deviceAddress);
                for (final BleDeviceListener listener : LISTENERS) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onDisconnect(SlpBleDevice.this);
                            } catch (Throwable ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        }

        // Sent on every state report, including reports that change nothing, with the new state
        // value stored under "state".
        Intent intent = new Intent("bleDevice.connectedState");
        intent.putExtra("state", state);
        BaseApplication.instance().sendBroadcast(intent);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "onMtuChanged: mtu=" + mtu);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssiInt, int status) {
        super.onReadRemoteRssi(gatt, rssiInt, status);
        // A failed read leaves the previous RSSI value in place.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            rssi = rssiInt;
            Log.i(TAG, deviceName + "(" + deviceAddress + ") RSSI = " + rssi);
        }
    }

    //3.服务特征的发现。找到写和读的特征。
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.e(TAG, deviceName + "(" + deviceAddress + ")" + "device onServicesDiscovered");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final BluetoothDevice device = gatt.getDevice();
            // Refreshes name, address and device from the gatt, so a device built without
            // setBluetoothDevice can still be reconnected later.
            deviceName = device.getName() != null ? device.getName() : deviceName;
            deviceAddress = device.getAddress();
            this.bluetoothDevice = device;
            // When setupProfile accepts the profile it has already scheduled its own descriptor
            // write at 200 ms. This extra one runs at 50 ms, and only the 200 ms write can move
            // state to CONNECTED.
            if (setupProfile(gatt)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setNotify(notifyCharacteristic, true);
                    }
                }, 50);
            }
        } else {
            Log.e(TAG, "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public int getProtocolType() {
        // A fresh NullPayloadHandler computes the code for this device on every call.
        return new NullPayloadHandler().getCode(this);
    }

    @Override
    public String getSn() {
        return serialNumber;
    }


    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public String getDataType(){
        return "SLP";
    }

    @Override
    public String getModel() {
       return MODEL_NAME;
    }

    @Override
    public String getDeviceType() {
        return MODEL_NAME;
    }

    @Override
    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        this.saveEnabled = enabled;
    }

    @Override
    public boolean needsBonding() {
        return false;
    }

    @Override
    public int getBattery() {
        return battery;
    }

    @Override
    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public void readBattery() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void disconnect() {
        if (gatt != null) {
            // gatt is nulled after close. The write loop checks gatt on each pass, so a disconnect
            // from another thread ends any retries in progress.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // Set directly rather than waiting for a callback, so connect and sendStartCommand see the
        // link as down at once.
        state = BluetoothGatt.STATE_DISCONNECTED;
        // The realtime log ends with the link; the next recording opens a new one.
        try {
            if (logStream != null) {
                logStream.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        logStream = null;
    }

    @Override
    public void startFirmwareUpdate(byte[] data, UpdateCallback callback) {

    }

    @Override
    public boolean isReady() {

        return ready;
    }

    @Override
    public void setRecording(boolean realtime) {
        this.realtime = realtime;
    }

    public SlpBleDevice(BluetoothDevice bluetoothDevice) {
        this();
        this.bluetoothDevice = bluetoothDevice;
    }



    //1.向ble设备发送消息
    @Override
    public void writeWithRetry(byte data[], int count) {
        Log.i(TAG, "BLE Write: " + DataUtils.bytesToHex(data));
        // Out-of-range counts fall back to 0. The loop makes up to count + 1 attempts with a 400
        // ms sleep after each, so count 10 can block the calling thread for about 4.4 s.
        if (count < 0 || count > 10) {
            count = 0;
        }
        if (writeCharacteristic != null && gatt != null) {
            Log.d(TAG, "SRC Bytes: " + DataUtils.bytesToHex(data));
            // The value is set once, so every retry resends the same bytes.
            writeCharacteristic.setValue(data);
            writeDone = false;
            // Uses post-decrement: with count 0 the test passes once (0 >= 0) and then fails at
            // -1. The loop also ends early when the link drops, the gatt is closed, or a
            // successful write callback sets writeDone.
            while (gatt != null && writeCharacteristic != null && getState() == BluetoothGatt.STATE_CONNECTED && count-- >= 0 && !writeDone) {
                gatt.writeCharacteristic(writeCharacteristic);
                SystemClock.sleep(400);
            }
        }
    }


    @Override
    public void writeCommand(BaseMessage baseMessage) {
        // Each message gets a single write attempt with no retries.
        this.writeWithRetry(baseMessage.toBytes(), 0);
    }


    @RequiresApi(api = 18)
    boolean setupProfile(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        UUID serviceId = UUID.fromString(SERVICE_UUID);
        BluetoothGattService service = gatt.getService(serviceId);
        // A missing service means the peripheral does not match, so the link is dropped. Missing
        // characteristics only return false and leave the link open.
        if (service != null) {
            writeCharacteristic = service.getCharacteristic(UUID.fromString(WRITE_UUID));
            notifyCharacteristic = service.getCharacteristic(UUID.fromString(NOTIFY_UUID));
            if (writeCharacteristic != null && notifyCharacteristic != null && ((notifyCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)) {
                // The descriptor write is deferred 200 ms on the main handler, and state becomes
                // CONNECTED only if the stack accepts that write.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (setNotify(notifyCharacteristic, true)) {
                            state = BluetoothGatt.STATE_CONNECTED;
                        }
                    }
                }, 200);
                // Returning true makes onServicesDiscovered schedule its own notification setup as
                // well.
                return true;
            }
        } else {
            Log.e(TAG, "Invalid Device Profile");
            disconnect();
        }
        return false;
    }

    private boolean setNotify(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (gatt == null) {
            return false;
        }
        // Turns on delivery locally; the peripheral sends nothing until the descriptor write below
        // reaches it.
        gatt.setCharacteristicNotification(characteristic, enable);
        UUID descriptorId = UUID.fromString(DESCRIPTOR_UUID);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorId);
        if (descriptor == null) {
            Log.e(TAG, "BluetoothGattDescriptor is null. " + DESCRIPTOR_UUID);
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The result says whether the stack accepted the write request, not whether the peripheral
        // acknowledged it.
        return gatt.writeDescriptor(descriptor);

    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public void setType(int deviceType) {
        this.deviceType = deviceType;

    }

    @Override
    public int configWifi(String command, String args) throws Exception {
        // Wi-Fi configuration is not supported here, and every call throws.
        throw new Exception("unimplemented.");
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
        if (ready) {
            // The time is stamped only when becoming ready; clearing ready keeps the old
            // timestamp.
            this.readyTime = TimeUtils.now();
        }
    }


    // Returns true when the packet was consumed here and needs no raw forwarding.
    private boolean parsePacket(ByteReader reader) {
        // After the marker come one command byte and a 16-bit index, which every reporting branch
        // passes to listeners.
        byte cmd = reader.readByte();
        final short index = reader.readShort();
        // four sample pairs; the first of each pair is reported, both are logged
        if (cmd == 19) {
            // Each slot keeps the first sample of its pair. After the loop, this array feeds both
            // the debug line and the posted listener task.
            Short[] data = new Short[4];
            for (int i = 0; i < data.length; i++) {
                short b0 = reader.readSample();
                short b1 = reader.readSample();
                data[i] = b0;
                if (isRecording()) {
                    // The file is opened on the first sample while recording. If opening fails the
                    // stream stays null and the next sample tries again, so a bad path costs one
                    // attempt per sample.
                    if (this.logStream == null) {
                        try {
                            // The name is a formatted timestamp, then "_slp_", then the serial
                            // number (the text "null" if none was set), then ".txt", inside the
                            // app's storage folder on external storage.
                            String filename = (Environment.getExternalStorageDirectory() + File.separator + BaseApplication.instance().getAppConfig().getStorageFolder() + File.separator +
                                    TimeUtils.formatTime(System.currentTimeMillis()) + "_slp_" + this.serialNumber + ".txt");
                            this.logStream = new FileOutputStream(filename);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (this.logStream != null) {
                        try {
                            // One text line per pair: samples 120 and -4, for example, give "120
                            // -4".
                            String line = b0 + " " + b1 + "\n";
                            this.logStream.write(line.getBytes());
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            Log.d(TAG, String.format("Original Data (%d): %d %d %d %d ", index, data[0], data[1], data[2], data[3]));
            for (final BleDeviceListener listener : LISTENERS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The boxed array gives a list of the four Short values.
                            listener.onReadAiData(SlpBleDevice.this, index, Arrays.asList(data));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return true;
        }
        if (cmd == 15) {
            // Listeners get a three-element list holding the AI index byte, one data byte and a
            // fixed 0.
            List<Byte> aiValue = new ArrayList<>();
            byte aiIndex = reader.readByte();
            byte aiData0 = reader.readByte();
            byte aiData1 = 0;
            aiValue.add(aiIndex);
            aiValue.add(aiData0);
            aiValue.add(aiData1);
            Log.d(TAG, String.format("AI Data (%d): %d %d %d ", index, aiIndex, aiData0, aiData1));
            for (final BleDeviceListener listener : LISTENERS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onReadAiData(SlpBleDevice.this, index, aiValue);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return true;
        }
        // Commands 10 and 20 are consumed without any listener being told.
        if (cmd == 10) {
            reader.skip();
            return true;
        }
        // Commands 11, 17 and 18 consume one byte and report nothing.
        if (cmd == 11) {
            reader.readByte();
            return true;
        } else if (cmd == 17) {
            reader.readByte();
            return true;
        } else if (cmd == 18) {
            reader.readByte();
            return true;
        } else if (cmd == 12) {
            reader.readByte();
            // Commands 12 and 13 read one byte, then a length that skipPayload uses together with
            // the packet index; nothing is reported.
            reader.skipPayload(reader.readLength(), index);
            return true;
        } else if (cmd == 13) {
            reader.readByte();
            reader.skipPayload(reader.readLength(), index);
            return true;
        } else if (cmd == 14) {
            // firmware version as four ASCII characters, formatted "xx.x.x"
            reader.readByte();
            // Bytes '2', '3', '1', '5', for example, become "23.1.5". The variable names do not
            // affect the format.
            char year = (char) reader.readByte();
            char month = (char) reader.readByte();
            char day = (char) reader.readByte();
            char hour = (char) reader.readByte();
            firmwareVersion = String.valueOf(year) + String.valueOf(month) + "." + String.valueOf(day) + "." + String.valueOf(hour);
            return true;
        }else if (cmd == 20) {
            reader.skip();
            reader.skip();
            reader.readByte();
            return true;
        }
        // Unknown commands return false, so onCharacteristicChanged forwards the raw bytes to
        // listeners.
        return false;
    }

}
