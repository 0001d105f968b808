/*
 * Drives one fit patch over Bluetooth LE, from connection through data collection and firmware
 * update. connect opens the client, and a CONNECTED callback starts service discovery and, 3 s
 * later, the start-up frames, while onServicesDiscovered picks the characteristics and enables
 * notifications. onCharacteristicChanged routes each notification by command and option to
 * battery, serial, firmware version, update pages, ECG packets in handlePacket, or raw delivery to
 * listeners. The static listener list is shared by every instance, and each callback runs on the
 * main looper. writeWithRetry and onCharacteristicWrite share writeAcknowledged, and a firmware
 * update keeps its parser, image and page buffer in fields between notifications.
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
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.privizo.BaseApplication;
import com.privizo.NextEncrypt;
import com.privizo.d.frame.FrameBuilder;
import com.privizo.d.frame.FrameParser;
import com.privizo.d.frame.NoOpHandler;
import com.privizo.d.message.BaseMessage;
import com.privizo.d.message.Messages;
import com.privizo.model.Device;
import com.privizo.net.ResultCallback;
import com.privizo.service.AppApi;
import com.privizo.stream.ChunkStreamBuffer;
import com.privizo.stream.StreamBuffer;
import com.privizo.stream.StreamClient;
import com.privizo.util.AppPrefs;
import com.privizo.util.ByteReader;
import com.privizo.util.DataUtils;
import com.privizo.util.JsonUtil;
import com.privizo.util.TimeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One connection to a fit patch. It is its own GATT callback, so every Bluetooth event for the
 * client opened in connect() lands here. Outgoing frames are encrypted in writeWithRetry, and
 * incoming notifications are decrypted before parsing.
 */
public class FitBleDevice extends BluetoothGattCallback implements BleDevice {
    static final String TAG = "FitBleDevice";
    public static final String TYPE_FIT = "Fit";

    /**
     * Handed to listeners' onReadOriginalData as a whole packet in place of a lost ECG packet.
     */
    private static final byte[] PLACEHOLDER_PACKET = {
            (byte) 0xFF,
            0x0E,
            0x01,
            0x00,
            0x01,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x8F};
    /**
     * Written to the stream buffer in place of a lost packet's payload while recording.
     */
    private static final byte[] PLACEHOLDER_DATA = {
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
            (byte) 0x80, 0x00,
    };
    /**
     * Static, so every FitBleDevice instance reports to the same listeners; each event posts one
     * runnable per listener to the main thread and catches anything it throws.
     */
    static final List<BleDeviceListener> listeners = new ArrayList<>();
    /**
     * Updated by onConnectionStateChange and disconnect; connect ignores repeat calls while
     * connecting or connected, and writeWithRetry stops once the state leaves STATE_CONNECTED.
     */
    int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    String deviceName;
    String address;
    int rssi;
    int battery;

    BluetoothDevice bluetoothDevice;

    short chunkSize = 3;
    /**
     * Comes from saved prefs on connect, from a CMD_READ notification or from setSerialNumber; it
     * names the ECG file and is passed to the stream buffer.
     */
    private String deviceSerial;

    private long connectTime = 0L;

    /**
     * Null until the server lookup started by a serial notification succeeds.
     */
    private Device device;
    private String deviceFirmware;
    /**
     * Set by onCharacteristicWrite on the GATT callback thread and polled by writeWithRetry on the
     * writing thread; volatile makes the store visible to the loop.
     */
    private volatile boolean writeAcknowledged = false;

    /**
     * Null whenever no client is open; writeWithRetry and setNotification check it before use.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic readCharacteristic;
    /**
     * Found by its properties rather than by UUID in findCharacteristics.
     */
    BluetoothGattCharacteristic notifyCharacteristic;
    BluetoothGattCharacteristic streamCharacteristic;
    BluetoothGattCharacteristic extraCharacteristic;

    /**
     * On by default, so every ECG packet goes to a .dat file unless it is turned off.
     */
    private boolean saveEnabled = true;
    /**
     * Opened lazily by handlePacket and closed on disconnect, so each connection gets its own
     * file.
     */
    private FileOutputStream ecgOutput;

    private boolean recording;
    private long recordStartTime; // 记录开始时间
    /**
     * Status byte of the last ECG packet, compared with the next one to spot gaps.
     */
    private byte lastPacketIndex = 0x00;
    /**
     * Set on each new connection so the first packet after it is never counted as a gap.
     */
    boolean awaitingFirstPacket;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    private int type;
    private boolean ready;

    /**
     * Receives ECG payloads only while recording.
     */
    private StreamBuffer dataProcessor = new ChunkStreamBuffer(StreamClient.getInstance(), 250);

    private UpdateCallback updateCallback;
    private FirmwareParser firmwareParser;
    private byte[] firmwareData;
    /**
     * Fourteen bytes once an update starts: a two-byte page index followed by one twelve-byte
     * page.
     */
    private byte[] patchBuffer;

    public FitBleDevice() {
    }

    /**
     * 设置设备的名称
     *
     * @param name 设备的自定义名称
     */
    @Override
    public void setDeviceName(String name) {
        deviceName = name;
    }

    @Override
    public long getConnectTime() {
        return connectTime;
    }

    /**
     * Any earlier client is disconnected and closed first, so only one stays open per instance;
     * without a device or an address nothing is opened. autoConnect is false, so Android makes a
     * direct connection attempt, and every result comes back to this object's callbacks.
     */
    @Override
    public void connect() {
        if (connectionState == BluetoothProfile.STATE_CONNECTING || connectionState == BluetoothProfile.STATE_CONNECTED) {
            return;
        }
        disconnect();
        if (bluetoothDevice == null || TextUtils.isEmpty(address)) {
            return;
        }
        // connectTime marks the attempt, not a successful connection.
        connectTime = System.currentTimeMillis();
        Log.i(TAG, "Connecting Device. " + deviceName + " [ " + address + " ] instance = " + toString());
        gatt = bluetoothDevice.connectGatt(BaseApplication.instance(), false, this);
    }

    /**
     * Two instances match by Bluetooth address only; a null address on the other side never
     * matches.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FitBleDevice)) {
            return false;
        }
        String otherAddr = ((FitBleDevice) o).address;
        if (otherAddr == null) {
            return false;
        }
        return otherAddr.equals(this.address);
    }

    @Override
    public Device getDevice() {
        return device;
    }

    /**
     * Sends the request and returns; the level is taken later from a notification with option
     * 0x09. The write blocks the caller for at least 400 ms while connected.
     */
    @Override
    public void readBattery() {
        byte[] data = new Messages.ReservedMessage().toBytes();
        writeWithRetry(data, 0);
        Log.d(TAG, "发送读取电量指令");
    }

    @Override
    public int getBattery() {
        return battery;
    }

    @Override
    public String getName() {
        return deviceName;
    }

    /**
     * 获取设备的蓝牙地址
     *
     * @return 蓝牙 mac 地址
     */
    @Override
    public String getMac() {
        return address;
    }

    /**
     * 获取型号标识，用于区分各种不同的设备。
     *
     * @return 标识符
     */
    @Override
    public String getDeviceType() {
        return TYPE_FIT;
    }

    /**
     * 获取设备固件版本号。
     *
     * @return 固件版本号
     */
    @Override
    public String getFirmwareVersion() {
        return deviceFirmware;
    }

    /**
     * 获取设备型号。
     *
     * @return 型号
     */
    @Override
    public String getModel() {
        return "FitPatch-H1";
    }

    /**
     * 是否需要请求绑定到设备。
     *
     * @return 请求绑定
     */
    @Override
    public boolean needsBonding() {
        return false;
    }

    /**
     * 向设备发送 Wi-Fi 设置，未实现。
     */
    @Override
    public int configWifi(String ssid, String password) throws Exception {
        throw new Exception("unimplemented.");
    }

    /**
     * @return BluetoothGatt 对象。
     */
    @Override
    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * 如果正在记录会话，那么该函数返回true
     *
     * @return 是否记录中。
     */
    @Override
    public boolean isRecording() {
        return recording;
    }

    /**
     * 设置特定设备型号的默认缓冲区大小。
     *
     * @param chunkSize 分块大小
     */
    public void setChunkSize(short chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * 获取分包大小
     *
     * @return 分包大小
     */
    public short getChunkSize() {
        return chunkSize;
    }

    /**
     * @return 是否开启数据保存
     */
    @Override
    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    /**
     * 开始（或停止）记录信号。
     *
     * @param recording (true:start; false:stop)
     */
    @Override
    public void setRecording(boolean recording) {
        // Starting stamps recordStartTime; stopping leaves it as it is and only halts stream
        // writes in handlePacket.
        this.recording = recording;
        if (recording) {
            recordStartTime = TimeUtils.now();
        }
    }

    /**
     * 开启或关闭数据保存功能
     *
     * @param enabled 是否保存
     */
    @Override
    public void setSaveEnabled(boolean enabled) {
        this.saveEnabled = enabled;
    }

    /**
     * 获取设备蓝牙连接状态
     *
     * @return 连接状态
     */
    @Override
    public int getState() {
        return connectionState;
    }

    /**
     * Only the notify UUID is handled. The checks run in order, so the option 0x01 branch catches
     * packets of any command not matched above, and anything left goes to listeners as the whole
     * decrypted frame.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        if (FitBleUuids.NOTIFY_UUID.equals(characteristic.getUuid().toString())) {
            final byte[] data = NextEncrypt.decryptAes(characteristic.getValue());
            FrameParser frame = new FrameParser(data);
            if (frame.getCommand() == FrameBuilder.CATEGORY_REQUEST && frame.getOption() == 0x09) {
                // Battery is stored before the posts, so getBattery returns the new level right
                // away.
                battery = frame.getPayload()[0];
                for (final BleDeviceListener listener : listeners) {
                    final BleDevice self = this;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onBatteryValue(self, battery);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else if (frame.getCommand() == FrameBuilder.CATEGORY_REQUEST && frame.getOption() == FrameBuilder.CMD_READ) {
                ByteReader byteReader = new ByteReader(frame.getPayload());
                // The payload is made printable and trimmed; only a serial of 8 or more characters
                // starts the server lookup, which runs again for each such notification.
                deviceSerial = DataUtils.bytesToPrintable(byteReader.readBytes(0, byteReader.remaining())).trim();
                if (deviceSerial.length() >= 8) {
                    AppApi.fetchDeviceInfo(deviceSerial, new ResultCallback<String>() {
                        @Override
                        public void onSuccess(String json) {
                            // Replaces any earlier Device parsed from a server reply.
                            device = JsonUtil.fromJson(json, Device.class);
                        }

                        @Override
                        public void onFailure(int code, String message, Throwable cause) {
                            Log.e(TAG, "Failed to get Device Info." + message);
                        }
                    });
                }
            } else if (frame.getCommand() == FrameBuilder.CATEGORY_REQUEST && frame.getOption() == FrameBuilder.CMD_QUERY) {
                ByteReader byteReader = new ByteReader(frame.getPayload());
                byte[] version = byteReader.readBytes(0, byteReader.remaining());
                StringBuilder sb = new StringBuilder(version.length);
                // Characters are taken up to the first zero or negative byte, e.g. '1', '.', '2',
                // 0 gives "1.2".
                for (byte b : version) {
                    if (b > 0) {
                        sb.append(String.format("%c", b));
                    } else {
                        break;
                    }
                }
                deviceFirmware = sb.toString();
                return;
            } else if (frame.getCommand() == FrameBuilder.CMD_DATA) { // 升级数据
                byte[] page = frame.getPayload();
                int pageIndex;
                // Option 0 means page 0; otherwise the page index is big-endian in payload bytes
                // 0-1, e.g. 0x01 0x2C gives 300.
                if (frame.getOption() == 0) {
                    pageIndex = 0x0000;
                } else {
                    if (page == null || page.length < 2) {
                        return;
                    }
                    int i = page[1] & 0x00FF;
                    int h = page[0] & 0x00FF;
                    pageIndex = (h << 8) + i;
                }
                // Update pages are ignored unless startFirmwareUpdate has set a callback.
                if (updateCallback == null) {
                    return;
                }
                // 0xFFFD and 0xFFFE are passed on as failure codes. 0xFFFF ends the update and
                // drops the image and page buffer, so later page requests fall through the null
                // check.
                switch (pageIndex) {
                    case 0xFFFD:
                        updateCallback.onFail(0xFFFD);
                        break;
                    case 0xFFFE:
                        updateCallback.onFail(0xFFFE);
                        break;
                    case 0xFFFF: // 固件更新完成
                        firmwareData = null;
                        patchBuffer = null;
                        updateCallback.onSuccess();
                        break;
                    default:
                        // Pages are 12 bytes, so page 300 needs bytes 3600 to 3611 and an image of
                        // at least 3612 bytes; requests out of range are ignored.
                        if (firmwareData == null || patchBuffer == null || firmwareParser == null
                                || pageIndex * 12 + 12 > firmwareData.length) {
                            break;
                        }
                        // The reply is the requested index, high byte first, followed by the 12
                        // page bytes.
                        patchBuffer[0] = (byte) (pageIndex >> 8); // pageIndex
                        patchBuffer[1] = (byte) pageIndex;
                        System.arraycopy(firmwareData, pageIndex * 12, patchBuffer, 2, 12);
                        // Sent with a single attempt; the call sleeps 400 ms on the thread
                        // delivering this notification.
                        writeWithRetry(FrameBuilder.buildDataFrame(patchBuffer), 0);
                        // Three 4-byte words make a 12-byte page, so totalWords / 3 is the page
                        // count; with 300 words, page 49 reports (50 * 100) / 100 = 50.
                        int progress = (pageIndex + 1) * 100 / (firmwareParser.header.totalWords / 3);
                        updateCallback.onUpdating(progress);
                }
            } else if (frame.getOption() == 0x01) {
                // Option 0x01 marks an ECG data packet.
                handlePacket(this, frame);
            } else {
                for (final BleDeviceListener listener : listeners) {
                    final BleDevice self = this;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onReadData(self, data);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        }
    }

    /**
     * Blocks like writeWithRetry, with a single attempt.
     */
    @Override
    public void writeCommand(BaseMessage cmd) {
        byte[] bytes = cmd.toBytes();
        writeWithRetry(bytes, 0);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // Only GATT_SUCCESS and GATT_FAILURE reach listeners; other statuses are dropped, and
        // writeWithRetry keeps retrying until its count runs out.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            final BleDevice self = this;
            // Ends the retry loop in writeWithRetry for the pending write.
            writeAcknowledged = true;
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onWriteSuccess(self, characteristic.getUuid().toString(), characteristic.getValue());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } else if (BluetoothGatt.GATT_FAILURE == status) {
            final BleDevice self = this;
            for (final BleDeviceListener listener : listeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            listener.onWriteFailed(self, status, characteristic.getUuid().toString(), characteristic.getValue());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * 蓝牙连接状态处理方法, 此方法是手机蓝牙控制器状态变化后对应的回调
     *
     * @param gatt     蓝牙操作对象
     * @param status   返回操作状态,判断其是否操作成功
     * @param newState 操作成功后对应的状态
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        /*
        * BluetoothProfile.STATE_CONNECTED == 2;
        * BluetoothProfile.STATE_DISCONNECTED == 0;
        * */
        int oldState = connectionState;
        // Comparing with oldState keeps repeated CONNECTED or DISCONNECTED callbacks from
        // notifying listeners, or sending start-up frames, a second time.
        connectionState = newState;
        // 连接成功
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The name Android reports is preferred, falling back to the stored one when there is
            // none.
            deviceName = gatt.getDevice().getName() != null ? gatt.getDevice().getName() : deviceName;
            Log.e(TAG, deviceName + "(" + address + ")device connect successfully.");
            try {
                // The serial comes from the saved device map keyed by this MAC; a missing entry
                // throws, is caught, and leaves the previous serial.
                deviceSerial = AppPrefs.loadDeviceMap().get(getMac()).model;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // 状态变化时通知监听器
            if (oldState != newState) {
                Log.i(TAG, "设备蓝牙连接成功." + deviceName + " " + address);
                awaitingFirstPacket = true;
                for (final BleDeviceListener listener : listeners) {
                    final BleDevice self = this;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onConnect(self);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Start-up frames go out 3 s after connecting, giving service discovery and
                // notification setup time to run. They are sent in this order, each with its own
                // retry count, on a thread of their own: writeWithRetry sleeps between attempts,
                // which must not hold up the main thread.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new Thread(() -> {
                            Log.i(TAG, "开启实时数据");
                            writeWithRetry(FrameBuilder.buildPasswordFrame(), 1);
                            writeWithRetry(FrameBuilder.buildPingFrame(), 0);
                            writeWithRetry(FrameBuilder.buildCommandFrame((byte) 0x00), 1);
                            writeWithRetry(FrameBuilder.buildStatusFrame((byte) 0x01), 1);
                            writeWithRetry(FrameBuilder.buildTimedFrame(-1L, (byte) 0x01), 1);
                            writeWithRetry(FrameBuilder.buildHeartbeatFrame(), 1);
                        }).start();
                    }
                }, 3000);
            }
            // Discovery runs on every CONNECTED callback; onServicesDiscovered then picks the
            // characteristics and enables notifications.
            gatt.discoverServices();
        }

        // 连接断开
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.e(TAG, deviceName + " (" + address + ") device has lost the connection. status = " + status + " , newState = " + newState);
            // 状态变化时通知监听器
            if (oldState != newState) {
                Log.i(TAG, "设备蓝牙连接断开." + deviceName + " " + address);
                closeEcgOutput();
                for (final BleDeviceListener listener : listeners) {
                    final BleDevice self = this;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onDisconnect(self);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        }

        // The broadcast goes out on every state callback, including states other than connected
        // and disconnected.
        Intent intent = new Intent("bleDevice.connectedState");
        intent.putExtra("state", connectionState);
        BaseApplication.instance().sendBroadcast(intent);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        Log.i(TAG, "onMtuChanged: mtu=" + mtu);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        // A successful reading updates the stored RSSI and is broadcast with only the rssi extra.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            setRssi(rssi);
            Log.i(TAG, deviceName + "(" + address + ") RSSI = " + getRssi() + ", Battery = " + getBattery());
            Intent intent = new Intent("bleDevice.battery");
            intent.putExtra("rssi", rssi);
            BaseApplication.instance().sendBroadcast(intent);
        }
    }

    /**
     * 发现蓝牙服务的回调方法，当调用BluetoothGatt.discoverServices()执行成功后会回调此方法
     *
     * @param gatt
     * @param status
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Log.e(TAG, deviceName + "(" + address + ")device onServicesDiscovered");
        // On success the name, address and device are refreshed from the client; on failure the
        // characteristic search still runs on whatever services the client reports.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothDevice connectedDevice = gatt.getDevice();
            deviceName = connectedDevice.getName() != null ? connectedDevice.getName() : deviceName;
            address = connectedDevice.getAddress();
            bluetoothDevice = connectedDevice;
        } else {
            Log.e(TAG, "onServicesDiscovered received: " + status);
        }
        if (findCharacteristics(gatt.getServices())) {
            // Notifications are enabled 50 ms later on the main thread, and only when the write,
            // read, stream and extra characteristics were all found.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNotification(notifyCharacteristic, true);
                }
            }, 50);
        }
    }

    @Override
    public int getProtocolType() {

        NoOpHandler handler = new NoOpHandler();

        return handler.getCode(this);
    }

    /**
     * 获取设备序列号。
     *
     * @return 序列号。
     */
    @Override
    public String getSn() {
        return deviceSerial;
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
    public void disconnect() {
        // The client is disconnected and then closed to release it. The state is set here directly
        // rather than through onConnectionStateChange, which a closed client no longer calls, so
        // the data file is closed here too.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            // Clearing gatt ends any writeWithRetry loop still running.
            gatt = null;
        }
        // The state becomes disconnected even when no client was open.
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        closeEcgOutput();
    }

    /**
     * The field is cleared even when close fails, so the next ECG packet opens a fresh file.
     */
    private void closeEcgOutput() {
        try {
            if (ecgOutput != null) {
                ecgOutput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ecgOutput = null;
    }

    /**
     * A retry value outside 0 to 10 is treated as 0. The frame is logged in plain form, encrypted
     * once, and written up to retry + 1 times, with a 400 ms sleep after each write; e.g. retry 1
     * without an acknowledgement means two writes and about 800 ms. The loop also stops when the
     * state leaves connected or when gatt or writeCharacteristic is cleared. Without a write
     * characteristic or a client, nothing is sent.
     */
    @Override
    public void writeWithRetry(byte[] data, int retry) {
        if (retry < 0 || retry > 10) {
            retry = 0;
        }
        Log.i(TAG, deviceName + "[" + address + "] >> Write BLE: " + DataUtils.bytesToHex(data));
        data = NextEncrypt.encryptAes(data);
        if (writeCharacteristic != null && gatt != null) {
            writeCharacteristic.setValue(data);
            // Cleared before the first write, so only an acknowledgement arriving after this point
            // ends the loop.
            writeAcknowledged = false;
            // 连接期间重试，直到写入成功或重试次数用完
            while (gatt != null && writeCharacteristic != null) {
                if (getState() != BluetoothProfile.STATE_CONNECTED) {
                    break;
                }
                if (retry < 0) {
                    break;
                }
                if (writeAcknowledged) {
                    break;
                }
                gatt.writeCharacteristic(writeCharacteristic);
                SystemClock.sleep(400);
                retry--;
            }
        }
    }

    public FitBleDevice(BluetoothDevice device) {
        this();
        bluetoothDevice = device;
    }

    /**
     * Only characteristics inside services that FitBleUuids.findService recognises are taken, and
     * a later match replaces an earlier one. The result is true when write, read, stream and extra
     * are all set; the notify characteristic is not part of that test.
     */
    @RequiresApi(api = 18)
    private boolean findCharacteristics(List<BluetoothGattService> supportedGattServices) {
        boolean flag = false;
        if (supportedGattServices == null) {
            return false;
        }

        for (BluetoothGattService gattService : supportedGattServices) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (FitBleUuids.findService(gattService.getUuid().toString(), null) != null) {
                    if (FitBleUuids.WRITE_UUID.equals(gattCharacteristic.getUuid().toString())) {
                        writeCharacteristic = gattCharacteristic;
                    } else if (FitBleUuids.READ_UUID.equals(gattCharacteristic.getUuid().toString())) {
                        readCharacteristic = gattCharacteristic;
                    } else if (FitBleUuids.STREAM_UUID.equals(gattCharacteristic.getUuid().toString())) {
                        streamCharacteristic = gattCharacteristic;
                    } else if (FitBleUuids.EXTRA_UUID.equals(gattCharacteristic.getUuid().toString())) {
                        extraCharacteristic = gattCharacteristic;
                    }

                    // The exact comparison picks a characteristic whose only property is notify.
                    if (gattCharacteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        notifyCharacteristic = gattCharacteristic;
                    }
                }
            }
        }
        flag = writeCharacteristic != null && readCharacteristic != null && streamCharacteristic != null && extraCharacteristic != null;
        if (!flag) {
            Log.e(TAG, "Invalid Device Profile");
        }

        return flag;
    }

    @Override
    public void setSerialNumber(String serialNo) {
        this.deviceSerial = serialNo;
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice device) {
        bluetoothDevice = device;
    }

    @Override
    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * The patch records ECG, as its .dat files are named.
     */
    @Override
    public String getDataType() {
        return "ECG";
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void reset() {

    }

    /**
     * Turns the device's data on, as the start-up frames do.
     */
    @Override
    public boolean sendStartCommand() {
        // True means the frame was written while connected, not that the device acknowledged it.
        if (getState() == BluetoothProfile.STATE_CONNECTED) {
            writeWithRetry(FrameBuilder.buildStatusFrame((byte) 0x01), 1);
            return true;
        }
        return false;
    }

    /**
     * Both steps are needed: setCharacteristicNotification only enables delivery on the phone, and
     * writing the descriptor's enable or disable value tells the device whether to send.
     */
    @RequiresApi(api = 18)
    private void setNotification(BluetoothGattCharacteristic characteristic, boolean flag) {
        if (gatt == null) {
            Log.e(TAG, "BluetoothAdapter has not be initialized");
        } else {
            gatt.setCharacteristicNotification(characteristic, flag);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(FitBleUuids.DESCRIPTOR_UUID));
            if (flag) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            gatt.writeDescriptor(descriptor);
            Log.d(TAG, "打开读数据通道");
        }
    }

    /**
     * Any earlier update state is replaced. The 8-byte header frame is little-endian: checksum,
     * totalWords and pageCount take two bytes each, followed by the low bytes of version and
     * fillByte. After that the device asks for pages through CMD_DATA notifications, and
     * onCharacteristicChanged answers each one.
     */
    @Override
    public void startFirmwareUpdate(byte[] codes, UpdateCallback callback) {
        patchBuffer = new byte[14];
        updateCallback = callback;
        firmwareParser = new FirmwareParser();
        // codes is hex text: the header below and the pages sent come from the parsed image.
        firmwareData = firmwareParser.parseHex(codes);
        byte[] payload = new byte[8];
        payload[0] = (byte) firmwareParser.header.checksum;
        payload[1] = (byte) (firmwareParser.header.checksum >> 8);
        payload[2] = (byte) firmwareParser.header.totalWords;
        payload[3] = (byte) (firmwareParser.header.totalWords >> 8);
        payload[4] = (byte) firmwareParser.header.pageCount;
        payload[5] = (byte) (firmwareParser.header.pageCount >> 8);
        payload[6] = (byte) firmwareParser.header.version;
        payload[7] = (byte) firmwareParser.header.fillByte;
        writeWithRetry(FrameBuilder.buildDataFrame(payload), 0);
    }

    /**
     * The frame status byte is the packet's sequence number and must be one more than the last,
     * with byte wraparound, e.g. after 0x7F the next expected value is 0x80. A gap of any length
     * is reported as one placeholder to both the stream buffer and the listeners. Each packet is
     * then saved to file if saving is enabled, streamed if recording, and posted to listeners.
     */
    private void handlePacket(final BleDevice bleDevice, final FrameParser frame) {
        boolean sequenceError = false;
        if (frame.getStatus() != (byte) (lastPacketIndex + 1) && !awaitingFirstPacket) {
            sequenceError = true;
        }
        awaitingFirstPacket = false;
        if (sequenceError) {
            Log.e(TAG, "Lost BLE Data Pack. Current Index: " +
                    (int) frame.getStatus() + ", Last Index: " + (int) lastPacketIndex);
        }

        if (isSaveEnabled()) {
            if (ecgOutput == null) {
                try {
                    // The file goes in the app's data folder on external storage, named by the
                    // current time and the serial; if opening fails, the packet is not saved and
                    // the next packet tries again.
                    String fileName = Environment.getExternalStorageDirectory() + File.separator
                            + BaseApplication.instance().getAppConfig().getDataFolder() + File.separator
                            + TimeUtils.formatTime(System.currentTimeMillis())
                            + "_ecg_" + deviceSerial + ".dat";
                    ecgOutput = new FileOutputStream(fileName);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (ecgOutput != null) {
                try {
                    ecgOutput.write(frame.getPayload());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (recording) {
            // start is called with the serial for every recorded packet, not only the first.
            dataProcessor.start(deviceSerial);
            if (sequenceError) {
                // recordStartTime moves on by 56 for each packet, the placeholder included.
                recordStartTime = recordStartTime + 28 * 2;
                dataProcessor.write(PLACEHOLDER_DATA);
            }
            recordStartTime = recordStartTime + 28 * 2;
            dataProcessor.write(frame.getPayload());
        }

        // finalSequenceError is a final copy for the runnable. packetIndex below is an int, so
        // after index 127 the placeholder is reported as 128 rather than wrapping.
        boolean finalSequenceError = sequenceError;
        // The placeholder stands for the first lost packet, the one after the previous packet.
        int packetIndex = lastPacketIndex + 1;
        // Updated even after a gap, so the next packet is checked against this one.
        lastPacketIndex = frame.getStatus();
        for (final BleDeviceListener listener : listeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (finalSequenceError) {
                            listener.onReadOriginalData(bleDevice, packetIndex, PLACEHOLDER_PACKET);
                        }
                        listener.onReadOriginalData(bleDevice, frame.getStatus(), frame.getPayload());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

    }

}
