/*
 * Manages one BLE GATT connection to a peripheral that exposes the fff0 service. connect opens the
 * link; onConnectionStateChange then starts service discovery and schedules a start command.
 * onServicesDiscovered finds the write and notify characteristics and enables notifications
 * through their client configuration descriptor. Outgoing commands go through writeWithRetry,
 * which blocks its thread and repeats the write until onCharacteristicWrite sets writeSucceeded.
 * Incoming notifications are decoded by parsePacket according to a type byte, and packets it does
 * not recognise are forwarded raw. Every event reaches the static listener list by posting to the
 * main looper.
 */
package com.privizo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Build;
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

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Spo2BleDevice extends BluetoothGattCallback implements BleDevice
{
    static final String TAG = "Spo2BleDevice";
    static final String SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String WRITE_CHAR_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY_CHAR_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final String ALT_CHAR_UUID = "5f78df94-798c-46f5-990a-b3eb6a065c88";

    /**
     * Standard client characteristic configuration descriptor; setNotify writes the enable value
     * into it so the peripheral starts pushing notifications.
     */
    static final String CLIENT_CONFIG_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public static final String DEVICE_TYPE = "Spo2";

    private Device device;
    String deviceName;
    String address;
    BluetoothDevice bluetoothDevice;
    /**
     * Holds a BluetoothProfile state. It is written by onConnectionStateChange, by disconnect and
     * by the delayed notify setup in setupCharacteristics. It is read by connect, writeWithRetry
     * and sendStartCommand.
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    BluetoothGatt gatt;
    /**
     * 日志
     */
    private FileOutputStream logStream;
    /**
     * Changed only through setRecording and reported by isRecording.
     */
    private boolean realTime;
    /**
     * Static, so every instance delivers its events to the same shared set of listeners.
     */
    static final List<BleDeviceListener> listeners = new ArrayList<BleDeviceListener>();
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Start time from the latest 0x0A sync header. Each later 0x0b data packet and the end notice
     * report this stored value, so the header has to arrive before them.
     */
    private int offlineStartTime = 0;
    private long startTime;
    /**
     * 连接时间
     */
    private long connectTime = 0;

    /////////////////////////////////////////

    @Override
    public String getName()
    {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    @Override
    public void connect()
    {
        // connectionState reaches CONNECTING only when onConnectionStateChange reports it, so this
        // guard stops a second attempt while one is in progress.
        if (connectionState == BluetoothProfile.STATE_CONNECTING) return;
        // Any previous gatt is closed first, so each call works with a single fresh GATT client.
        disconnect();

        // Both the device handle and an address are required. Without them the call returns after
        // the old connection has already been torn down.
        if (bluetoothDevice == null || TextUtils.isEmpty(address)) return;

        Log.i(TAG,"Connect Spo2 Device. " + deviceName + " [ "
                + address + " ]");
        // Records when the attempt started, not when the link came up.
        connectTime = System.currentTimeMillis();
        // autoConnect is false, and this object receives every GATT callback for the new link.
        gatt = bluetoothDevice.connectGatt(BaseApplication.instance(), false,
                this);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality is by address against another Spo2BleDevice.
        if (!(obj instanceof Spo2BleDevice)) return false;

        String otherAddress = ((Spo2BleDevice) obj).address;
        // A device whose address is null never compares equal, even to itself.
        if (otherAddress == null) return false;

        return otherAddress.equals(address);
    }

    @Override
    public void writeCommand(BaseMessage pkt) {
        // A loopCount of 0 gives a single write attempt; see writeWithRetry.
        writeWithRetry(pkt.toBytes(), 0);
    }
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    @Override
    public String getDataType() {
        return "SLP";
    }

    @Override
    public String getModel() {
        return DEVICE_TYPE;
    }

    @Override
    public boolean needsBonding() {
        return false;
    }

    @Override
    public String getMac() {
        return address;
    }

    /**
     * Stays "0.0" until the device answers with a type 0x08 packet.
     */
    private String version = "0.0";
    /**
     * 设备版本号
     */
    @Override
    public String getFirmwareVersion() {
        return version;
    }

    @Override
    public BluetoothGatt getGatt()
    {
        return gatt;
    }
    private boolean enabled = true;
    @Override
    public boolean isSaveEnabled()
    {
        return enabled;
    }

    @Override
    public int getState()
    {
        return connectionState;
    }

    @Override
    public void reset() {

    }

    @Override
    public void startFirmwareUpdate(byte[] buf, UpdateCallback callback) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
        super.onCharacteristicChanged(gatt, chara);
        // Only notifications from the notify characteristic are decoded.
        if (NOTIFY_CHAR_UUID.equals(chara.getUuid().toString())) {
            final byte[] buf = chara.getValue();
            ByteReader reader = new ByteReader(buf);
            // The first byte of every notification is skipped; parsePacket starts reading at the
            // second byte.
            reader.readByte();
            // Packets that parsePacket does not consume, because their type byte is unknown, go to
            // listeners as raw bytes.
            if(!parsePacket(reader)) {
                Log.d(TAG, "Read Bytes: " + DataUtils.bytesToHex(buf));

                for (final BleDeviceListener listener : listeners) {
                    // Each listener is called on the main looper. A thrown exception is printed
                    // there rather than escaping the handler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onReadData(Spo2BleDevice.this, buf);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        } else if (ALT_CHAR_UUID.equals(chara.getUuid().toString())) {
        }
    }

    /**
     * Cleared by writeWithRetry before its retries and set by a successful write callback; the retry
     * loop polls it.
     */
    private boolean writeSucceeded = false;

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic chara, final int statusReceipt) {
        super.onCharacteristicWrite(gatt, chara, statusReceipt);
        // Any status other than GATT_SUCCESS leaves writeSucceeded false, so writeWithRetry keeps
        // retrying until its count runs out.
        if (statusReceipt == BluetoothGatt.GATT_SUCCESS) {
            // This ends the retry loop in writeWithRetry.
            writeSucceeded = true;
            Log.d(TAG,
                    "SRC Bytes: " + DataUtils.bytesToHex(chara.getValue())
                            + " [Sent]");
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onWriteSuccess(Spo2BleDevice.this, chara
                                    .getUuid().toString(), chara.getValue());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        } else if (BluetoothGatt.GATT_FAILURE == statusReceipt) {
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onWriteFailed(Spo2BleDevice.this,
                                    statusReceipt, chara.getUuid().toString(),
                                    chara.getValue());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // The previous state is captured before the overwrite, so listeners hear about a change
        // only once, even when the same state is reported again.
        int oldState = connectionState;
        connectionState = newState;

        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // A null name from the system keeps the name set earlier through setDeviceName.
            deviceName = gatt.getDevice().getName() != null ? gatt.getDevice()
                    .getName() : deviceName;
            address = gatt.getDevice().getAddress();
            Log.e(
                    TAG,
                    deviceName + "("
                            + address
                            + ")device connect successfully.");

            if (oldState != newState) {
                Log.i(TAG,"设备蓝牙连接成功." + deviceName + " " + address);

                for (final BleDeviceListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onConnect(Spo2BleDevice.this);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }


                // The start command goes out 3000 ms after connecting, which leaves time for
                // discovery and notify setup. If writeCharacteristic or gatt is still null by
                // then, writeWithRetry returns without writing.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "开启实时数据");
                        // loopCount 0 means one write attempt. This runs on the main looper, so
                        // its 400 ms sleep blocks that thread.
                        writeWithRetry(
                                PacketEncoder.encodeBoolInt(true, 0x00), 0);
                    }
                }, 3000);

            }

            // Discovery is requested on every CONNECTED report, including repeats.
            gatt.discoverServices();
        }

        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.e(
                    TAG,
                    deviceName + "("
                            + address
                            + ")device has lost the connection.");

            if (oldState != newState) {
                Log.i(TAG,"设备蓝牙连接断开." + deviceName + " " + address);

                for (final BleDeviceListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onDisconnect(Spo2BleDevice.this);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
        // A broadcast with the current state goes out for every state callback, including
        // intermediate states and repeats.
        Intent i = new Intent("bleDevice.connectedState");
        i.putExtra("state", connectionState);
        BaseApplication.instance().sendBroadcast(i);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "onMtuChanged: mtu=" + mtu);
    }

    int rssi;

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // A failed read keeps the previous value.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.rssi = rssi;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.e(TAG,
                deviceName + "("
                        + address + ")device onServicesDiscovered");
        if (status == BluetoothGatt.GATT_SUCCESS) {

            BluetoothDevice btDevice = gatt.getDevice();
            // Name, address and device handle are refreshed from the live gatt, so later
            // reconnects use the discovered values.
            deviceName = btDevice.getName() != null ? btDevice.getName()
                    : deviceName;
            address = btDevice.getAddress();
            bluetoothDevice = btDevice;

            // setupCharacteristics returns true only when both characteristics are found. Only
            // then is subscription scheduled, here after 50 ms.
            if (setupCharacteristics(gatt)) {

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setNotify(notifyCharacteristic, true);
                    }
                }, 50);
            }

        } else {
            Log.e(TAG,
                    "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public int getProtocolType()
    {
        // A new handler is created on every call, and this device is passed to it to get the code.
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
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public void setDeviceAddress(String address) {
        this.address = address;
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    @Override
    public boolean isRecording()
    {
        return realTime;
    }

    @Override
    public void disconnect()
    {
        if (null != gatt) {
            // gatt is disconnected before it is closed, then cleared, so a later connect has to
            // build a new gatt.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        // The state is set here directly rather than left to a later callback.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
    }

    @Override
    public void setSaveEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    private String serialNumber;
    int type;
    int battery;
    private boolean ready;
    /**
     * All listener notifications and delayed setup steps are posted through this main-looper
     * handler.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public Spo2BleDevice()
    {

    }



    public Spo2BleDevice(BluetoothDevice bluetoothDevice)
    {
        this();
        this.bluetoothDevice = bluetoothDevice;
    }

    @Override
    public void writeWithRetry(byte[] buf, int loopCount)
    {
        Log.i(TAG, "BLE Write: " + DataUtils.bytesToHex(buf));
        // Counts outside 0..10 fall back to 0. For example, 15 becomes 0 and gives one attempt.
        if (loopCount < 0 || loopCount > 10) loopCount = 0;
        // Nothing is sent before setupCharacteristics has found the write characteristic or after
        // disconnect.
        if (writeCharacteristic == null || gatt == null) return;

        Log.d(TAG, "SRC Bytes: " + DataUtils.bytesToHex(buf));

        // The payload is stored on the characteristic before the flag is cleared, so any earlier
        // success cannot end this new write.
        writeCharacteristic.setValue(buf);
        writeSucceeded = false;

        // Retry the write until the write callback reports success or the retries run out
        while (gatt != null && writeCharacteristic != null && getState() == BluetoothProfile.STATE_CONNECTED) {
            // The post-decrement gives loopCount+1 attempts. With 2: the checks see 2, 1 and 0,
            // each followed by a write, then -1 breaks, so there are three writes.
            if (loopCount-- < 0) break;

            // onCharacteristicWrite may set the flag during the sleep; checking here avoids
            // resending an accepted write.
            if (writeSucceeded) return;

            gatt.writeCharacteristic(writeCharacteristic);

            // Sleeps the calling thread for 400 ms between attempts, so callers block for up to
            // about 4.4 s.
            SystemClock.sleep(400);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    boolean setupCharacteristics(BluetoothGatt gatt)
    {
        // Both the service and the two characteristics must be found for a true result. A missing
        // service also tears down the link.
        if (gatt == null) return false;
        BluetoothGattService service = gatt.getService(UUID
                .fromString(SERVICE_UUID));

        if (service != null) {
            writeCharacteristic = service.getCharacteristic(UUID
                    .fromString(WRITE_CHAR_UUID)); // send
            notifyCharacteristic = service.getCharacteristic(UUID
                    .fromString(NOTIFY_CHAR_UUID)); // read

            if (writeCharacteristic != null
                    && notifyCharacteristic != null
                    && (notifyCharacteristic.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                // Notifications are enabled 200 ms later on the main looper. Only a successful
                // descriptor write request marks the device CONNECTED here.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (setNotify(notifyCharacteristic, true)) {

                            connectionState = BluetoothProfile.STATE_CONNECTED;
                        }
                    }
                }, 200);
                // The delayed notify step has only been scheduled at this point, not performed.
                return true;

            }
        } else {
            Log.e(TAG, "Invalid Device Profile");
            // Only a missing service disconnects. A service lacking either characteristic just
            // returns false and keeps the link open.
            disconnect();
        }

        return false;
    }

    /**
     * Returns false when there is no gatt or the characteristic has no client configuration
     * descriptor. Otherwise it returns whether the descriptor write was accepted for sending.
     */
    private boolean setNotify(BluetoothGattCharacteristic chara, boolean enable) {
        if (gatt == null) {
            return false;
        }

        // Local notification routing alone is not enough; the descriptor write below is what tells
        // the peripheral to send.
        gatt.setCharacteristicNotification(chara, enable);

        BluetoothGattDescriptor descriptor = chara.getDescriptor(UUID
                .fromString(CLIENT_CONFIG_UUID));
        if (null == descriptor) {
            Log.e(TAG,
                    "BluetoothGattDescriptor is null. " + CLIENT_CONFIG_UUID);
            return false;
        }

        // The enable value is written whatever enable is passed in.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    @Override
    public void setSerialNumber(String sn)
    {
        this.serialNumber = sn;
    }

    @Override
    public void setType(int type)
    {
        this.type = type;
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
    public boolean isReady() {
        return ready;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The command the device is sent 3 s after connecting.
     */
    @Override
    public boolean sendStartCommand() {
        // The command is sent only while connected. true means a single write was attempted, not
        // that the device acknowledged it.
        if (getState() == BluetoothProfile.STATE_CONNECTED) {
            writeWithRetry(PacketEncoder.encodeBoolInt(true, 0x00), 0);
            return true;
        }
        return false;
    }

    @Override
    public int configWifi(String code, String message) throws Exception {
        throw new Exception("unimplemented.");
    }

    @Override
    public void setRecording(boolean recording) {
        realTime = recording;
        // startTime is set only when recording starts; stopping keeps the previous value.
        if (recording) {
            startTime = TimeUtils.now();
        }
    }

    /**
     * The header is eop, seq, type and a short sequence number. It returns true when the type is
     * handled here, and false passes the packet on raw to onReadData.
     */
    private boolean parsePacket(ByteReader reader) {
        byte eop = reader.readByte();
        byte seq = reader.readByte();
        byte type = reader.readByte();
        final short sn = reader.readShort(); // sn
        // Type 0x10 holds four pairs of shorts, and only the first of each pair is kept. Pairs
        // (a0,b0)…(a3,b3) give data [a0,a1,a2,a3].
        if (type == 0x10) {
            // Boxed Shorts let Arrays.asList hand listeners a List without copying.
            final Short[] data = new Short[4];
            for (int i=0;i<4;i++) {
                short v1 = reader.readShort();
                short v2 = reader.readShort();
                data[i] = v1;
            }
            Log.d(TAG, String.format("Original Data (%d): %d %d %d %d ", sn, data[0], data[1], data[2], data[3]));
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onReadAiData(Spo2BleDevice.this, sn, Arrays.asList(data));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
            return true;
        } else if (type == 0x09) {
            List<Integer> data = new ArrayList<>();
            // Masking with 0xff makes byte 0xC8 read as 200 instead of -56.
            int x = 0xff & reader.readByte();
            int y = 0xff & reader.readByte();
            int z = 0xff & reader.readByte();

            Log.d(TAG, String.format("AI Data (%d): %d %d %d ", sn, x, y, z));
            data.add(x);
            data.add(y);
            data.add(z);
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onReadAiData(Spo2BleDevice.this, sn, data);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
            return true;
        } else if (type == 0x02) {
            byte child = reader.readByte();
            final int v = reader.readInt();
            Log.d(TAG, String.format("Success. Set Device Time: %d , %d", child, v));
            return true;
        } else if (type == 0x03) {
            byte c = reader.readByte();
            Log.d(TAG, "Success. Enable / Disable RealTime AI Data Over WIFI. ");
            return true;
        } else if (type == 0x0e) {
            byte c = reader.readByte();
            Log.d(TAG, "Success. Open ORG Data. ");
            return true;
        } else if (type == 0x0f) {
            byte c = reader.readByte();
            Log.d(TAG, "Success. Close ORG Data. ");
            return true;
        } else if (type == 0x0A) {
            offlineStartTime = reader.readInt();
            final int n = reader.readInt();
            Log.d(TAG, String.format("Sync Offline AI Data [Begin]：" +
                    " start_time = %d " +
                    ", len = %d ",
                    offlineStartTime,
                    n));
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onSyncOfflineDataBegin(Spo2BleDevice.this, offlineStartTime, n);
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                });
            }
            return true;
        } else if (type == 0x0b) {
            // The 16 bytes after the header are the data block.
            int ch = reader.position();
            // The read starts at the reader's current position.
            final byte[] data = reader.readBytes(ch, 16);
            Log.d(TAG, String.format("Sync Offline AI Data [DataPacket]：" +
                    " start_time = %d " +
                    ", Data => %s ",
                    offlineStartTime,
                    DataUtils.bytesToHex(data)
            ));

            // eop 0xff marks the final packet. It triggers onSyncOfflineDataEnd, and its own 16
            // bytes are not passed to onSyncOfflineDataPack.
            if (eop == (byte) 0xff) {
                for (final BleDeviceListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onSyncOfflineDataEnd(Spo2BleDevice.this, offlineStartTime);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                for (final BleDeviceListener listener : listeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // seq lets listeners order or match the data packets within one
                                // sync.
                                listener.onSyncOfflineDataPack(Spo2BleDevice.this, offlineStartTime, seq, data);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    });
                }
            }
            return true;
        } else if (type == 0x08) {

            // 固件版本: 数据长度 + 4个字节ascii码代表的字符串
            byte ch = reader.readByte();
            char c1 = (char) reader.readByte();
            char c2 = (char) reader.readByte();
            char c3 = (char) reader.readByte();
            char c4 = (char) reader.readByte();
            // Formats the four characters as "c1c2.c3.c4". ASCII bytes '0','1','2','3' give
            // "01.2.3", which getFirmwareVersion then returns.
            version = String.valueOf(c1) + String.valueOf(c2) + "." + String.valueOf(c3) + "." + String.valueOf(c4);
            return true;
        } else if (type == 0x04) {
            // Type 0x04 is consumed without being logged or notified.
            return true;
        }
        return false;
    }

}
