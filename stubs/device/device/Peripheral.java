// Stand-in for a BLE peripheral the app talks to (see Peripherals): over Robolectric's Bluetooth
// shadows it advertises its name and serial number, accepts the app's GATT connection, offers its
// service, acknowledges what the app writes and hands it to received(), and sends notifications.
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public abstract class Peripheral {

    static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    public final String name;
    public final String mac;
    public final String serial;
    public final BluetoothDevice device;
    final BluetoothGattService service;
    final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGattCharacteristic notifyCharacteristic;
    private Link link;
    /** GATT connections the device accepted. */
    public int connections;
    /** Whether the device sends its samples. */
    boolean streaming;

    Peripheral(String name, String mac, String serial, String serviceUuid) {
        this.name = name;
        this.mac = mac;
        this.serial = serial;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::accept);
        service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** Adds a characteristic to the service; the notify one gets the configuration descriptor. */
    BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(DESCRIPTOR_UUID), 0));
            notifyCharacteristic = c;
        }
        service.addCharacteristic(c);
        return c;
    }

    /** Advertises: flags, complete local name, and the serial number as manufacturer data. */
    void advertise() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.writeBytes(new byte[]{2, 0x01, 0x06, (byte) (name.length() + 1), 0x09});
        adv.writeBytes(name.getBytes());
        adv.writeBytes(new byte[]{(byte) (serial.length() + 3), (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        adv.writeBytes(serial.getBytes());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.toByteArray()), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
    }

    public boolean isConnected() {
        return link != null;
    }

    /** What the app wrote, after the write was acknowledged. */
    abstract void received(byte[] value);

    /** The link dropped: the device stops sending. */
    void disconnected() {
        streaming = false;
    }

    /** Sends a notification, once the app has enabled them. */
    void notifyApp(byte[] value) {
        if (link == null || !link.notifying) {
            return;
        }
        notifyCharacteristic.setValue(value);
        link.app.onCharacteristicChanged(link.gatt, notifyCharacteristic);
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.addDiscoverableService(service);
        Link accepted = new Link(gatt, shadow.getGattCallback());
        shadow.setGattCallback(accepted);
        handler.post(() -> {
            link = accepted;
            connections++;
            shadow.notifyConnection(mac);
        });
    }

    /** Between the app's GATT client and its callback: sees what the app writes. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
                disconnected();
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Set by a write to any descriptor; under the GATT standard only the notify
            // characteristic's 0x2902 client configuration descriptor turns its notifications on
            // or off.
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            handler.post(() -> {
                if (link == this) {
                    received(value);
                }
            });
        }
    }
}
