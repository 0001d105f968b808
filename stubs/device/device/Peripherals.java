// Stand-in for the BLE peripherals the app talks to, which cannot be had here: one fit patch
// (FitPatch), one SLP sleep sensor (SlpSensor) and one SpO2 sensor (Spo2Sensor), over
// Robolectric's Bluetooth shadows. install() turns the phone's Bluetooth on and advertises them to
// LE scans; each then accepts the app's GATT connection and speaks its device's protocol.
package device;

import android.bluetooth.BluetoothAdapter;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

public final class Peripherals {

    public final FitPatch fit = new FitPatch("Fit-H1A7", "C4:7F:51:00:00:01", "FP21A0000001");
    public final SlpSensor slp = new SlpSensor("LZ-OTA", "C4:7F:51:00:00:02", "LZ20B0000002");
    public final Spo2Sensor spo2 = new Spo2Sensor("SLP-O2", "C4:7F:51:00:00:03", "SO22C0000003");

    private Peripherals() {
    }

    /** Bluetooth on, the three devices advertising. */
    public static Peripherals install() {
        ShadowBluetoothAdapter adapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        Peripherals peripherals = new Peripherals();
        for (Peripheral p : new Peripheral[]{peripherals.fit, peripherals.slp, peripherals.spo2}) {
            p.advertise();
        }
        return peripherals;
    }
}
