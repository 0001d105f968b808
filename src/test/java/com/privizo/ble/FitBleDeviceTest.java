/*
 * Robolectric tests that drive a simulated fit patch through BleTest's scan and connect. They
 * cover the connected session's serial, firmware, battery and device-info lookups, packet delivery
 * with a placeholder filling a gap, and the .dat file. They also cover streaming while recording,
 * and a firmware update fed by a HEX image the test builds. All of them read the shared events
 * record: log lines, a write count and the original packets in arrival order.
 */
package com.privizo.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.caldato.BlockingSleep;
import com.privizo.BaseApplication;
import com.privizo.service.AppApi;
import com.privizo.stream.StreamClient;
import com.privizo.stream.command.LongCommand;
import com.privizo.util.DataUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.FitPatch;
import loopback.StreamServer;

public class FitBleDeviceTest extends BleTest {

    /**
     * Hex of the packet the listener receives where patch packets were lost; it must never reach
     * the .dat file.
     */
    private static final String PLACEHOLDER_PACKET = "FF0E01000180008000800080008000800080008F";
    /**
     * A hex run from inside the placeholder packet, looked for in a streamed chunk to show that
     * the gap was filled there too.
     */
    private static final String PLACEHOLDER_DATA = "8000800080008000800080008000";

    /**
     * Scans, connects the patch and lets its six start-up frames (3 s after connecting, on their
     * own thread) go out.
     */
    private BleDevice connectPatch() throws Exception {
        BleDevice fit = scan().get(peripherals.fit.name);
        fit.connect();
        // The frames, each followed by a sleep (of real time under BlockingSleep), leave the main
        // thread free.
        long start = System.currentTimeMillis();
        // Advancing the looper 3.5 s passes the 3 s start-up delay. The wall-clock check shows
        // that the frames' sleeps ran off the main thread.
        idleFor(3500);
        assertTrue(System.currentTimeMillis() - start < 1000);
        // All six start-up frames must have been written before the device is handed back.
        await(() -> events.writes == 6);
        return fit;
    }

    @Test
    @Config(shadows = BlockingSleep.class)
    public void sessionGetsSerialFirmwareBatteryDeviceInfoAndData() throws Exception {
        // Logging in first lets the bind call go through as this user.
        registerAndLogin("13800000008", "secret8");
        FitPatch patch = peripherals.fit;
        Map<String, String> bind = new HashMap<>();
        bind.put("model", "FitPatch-H1");
        bind.put("mac", patch.mac);
        // The serial is bound before connecting, so the device-info lookup by serial finds this
        // model and mac.
        call(cb -> new AppApi().bindDevice(patch.serial, bind, cb));

        BleDevice fit = connectPatch();
        // The pin frame got the serial, the query the firmware version; the serial fetched the info.
        assertEquals(patch.serial, fit.getSn());
        assertEquals("H1.2.7", fit.getFirmwareVersion());
        await(() -> fit.getDevice() != null);
        assertEquals(patch.mac, fit.getDevice().mac);
        assertEquals("FitPatch-H1", fit.getDevice().model);
        assertEquals(Long.valueOf(1), fit.getDevice().currentUserId);

        fit.readBattery();
        idleFor(100);
        assertTrue(events.log.contains(patch.name + " battery 87"));
        assertEquals(87, fit.getBattery());

        // The status frame turned the data on: packets go to the listener and the .dat file.
        idleFor(56 * 3);
        // After about three 56 ms steps the patch drops its next two packets; two more steps bring
        // packets from after the gap.
        patch.lose(2);
        idleFor(56 * 2);
        List<Integer> indexes = new ArrayList<>();
        List<String> payloads = new ArrayList<>();
        // Only "<name> original <index> <hex>" log lines are kept; parts[1] is the word after the
        // device name.
        for (String event : events.log) {
            String[] parts = event.split(" ");
            if (parts[1].equals("original")) {
                indexes.add(Integer.valueOf(parts[2]));
                payloads.add(parts[3]);
            }
        }
        // In sequence up to the gap; one placeholder, numbered as the first lost packet, comes
        // before the packet after the two lost ones.
        int gap = payloads.indexOf(PLACEHOLDER_PACKET);
        // gap > 2 makes sure packets arrived before the loss. Matching first and last positions
        // mean exactly one placeholder stands for the two lost packets.
        assertTrue(gap > 2 && gap == payloads.lastIndexOf(PLACEHOLDER_PACKET));
        // Indexes run 0..gap with no skip, the placeholder included.
        for (int i = 0; i <= gap; i++) {
            assertEquals(i, (int) indexes.get(i));
        }
        // The second lost index gets no placeholder. For example, gap 3 gives indexes 0, 1, 2, 3
        // and then 5.
        assertEquals(gap + 2, (int) indexes.get(gap + 1));

        // Exactly one file ending in _ecg_<serial>.dat must exist in the app's data folder.
        File[] files = new File(Environment.getExternalStorageDirectory(),
                BaseApplication.instance().getAppConfig().getDataFolder())
                .listFiles((dir, name) -> name.endsWith("_ecg_" + patch.serial + ".dat"));
        assertEquals(1, files.length);
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The file must equal all original packets except placeholders, concatenated in arrival
        // order.
        for (byte[] data : events.original) {
            if (!DataUtils.bytesToHex(data).equals(PLACEHOLDER_PACKET)) {
                saved.write(data);
            }
        }
        assertArrayEquals(saved.toByteArray(), Files.readAllBytes(files[0].toPath()));
    }

    @Test
    public void recordingStreamsPacketsWithThePlaceholderForAGap() throws Exception {
        BleDevice fit = connectPatch();
        // Packets flow before recording starts, yet the stream server must have received nothing.
        idleFor(56 * 2);
        // Not recording: nothing is streamed.
        assertTrue(StreamServer.INSTANCE.received.isEmpty());

        fit.setRecording(true);
        // The position in events.original of the first packet that arrives while recording.
        int first = events.original.size();
        idleFor(56);
        // The first recorded packet connects the stream.
        await(() -> StreamClient.getInstance().connected);
        // One lost packet during recording puts a placeholder into the stream.
        peripherals.fit.lose(1);
        idleFor(56 * 20);
        await(() -> !StreamServer.INSTANCE.received.isEmpty());
        // The first thing the server receives is a LongCommand with a 250-byte payload.
        LongCommand chunk = (LongCommand) StreamServer.INSTANCE.received.get(0);
        assertEquals(250, chunk.getPayload().length);
        String streamed = DataUtils.bytesToHex(chunk.getPayload());
        assertTrue(streamed.startsWith(DataUtils.bytesToHex(events.original.get(first))));
        assertTrue(streamed.contains(PLACEHOLDER_DATA));
    }

    @Test
    public void firmwareUpdatePagesThroughTheParsedImage() throws Exception {
        BleDevice fit = connectPatch();
        StringBuilder hex = new StringBuilder();
        // Builds three 16-byte data records at 0x0800, 0x0810 and 0x0820, followed by an end
        // record.
        byte[] data = new byte[48];
        for (int line = 0; line < 3; line++) {
            hex.append(String.format(":10%04X00", 0x0800 + line * 16));
            for (int i = 0; i < 16; i++) {
                data[line * 16 + i] = (byte) (line * 37 + i * 11);
                hex.append(String.format("%02X", data[line * 16 + i]));
            }
            hex.append("00\r\n");
        }
        hex.append(":00000001FF\r\n");
        List<Integer> progress = new ArrayList<>();
        List<String> outcome = new ArrayList<>();
        fit.startFirmwareUpdate(hex.toString().getBytes(), new UpdateCallback() {
            @Override
            public void onSuccess() {
                outcome.add("success");
            }

            @Override
            public void onFail(int code) {
                outcome.add("fail " + code);
            }

            @Override
            public void onUpdating(int percent) {
                progress.add(percent);
            }
        });
        // The whole page exchange with the patch must finish within 100 ms of looper time.
        idleFor(100);
        // 48 bytes: 12 words, four pages of 12 bytes; the patch checked them against the header's CRC.
        assertEquals(Arrays.asList(25, 50, 75, 100), progress);
        assertEquals(Arrays.asList("success"), outcome);
        // The patch keeps what it installed, and that must be exactly the 48 data bytes.
        assertArrayEquals(data, peripherals.fit.installed);
    }
}
