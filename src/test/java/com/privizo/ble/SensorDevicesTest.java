/*
 * Tests the SLP and SpO2 sensors that scan returns, each as its own BleDevice subclass. Both
 * report firmware version 0.0 until their start command has gone out; after it they report the
 * real version and data. Both helpers pick a device's entries out of the shared events log by
 * prefix.
 */
package com.privizo.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SensorDevicesTest extends BleTest {

    /**
     * Log entries read "<name> <event...>". The result drops the name and its following space, so
     * "x ai [1]" comes back as "ai [1]".
     */
    private List<String> eventsOf(String name, String event) {
        List<String> found = new ArrayList<>();
        for (String e : events.log) {
            if (e.startsWith(name + " " + event)) {
                found.add(e.substring(name.length() + 1));
            }
        }
        return found;
    }

    /** The device's AI data events whose list holds that many numbers. */
    private List<String> aiLists(String name, int values) {
        List<String> found = eventsOf(name, "ai [");
        // The quantifier demands exactly values numbers. For values 3 the pattern is ai \[-?\d+(,
        // -?\d+){2}], and values 1 gives {0}.
        found.removeIf(e -> !e.matches("ai \\[-?\\d+(, -?\\d+){" + (values - 1) + "}]"));
        return found;
    }

    @Test
    public void slpSensorStartsOnCommandAndReportsVersionAndData() {
        BleDevice slp = scan().get(peripherals.slp.name);
        assertTrue(slp instanceof SlpBleDevice);
        // Not connected: no start command goes out.
        assertFalse(slp.sendStartCommand());
        slp.connect();
        idleFor(300);
        // Connected but not started, the version still reads 0.0.
        assertEquals("0.0", slp.getFirmwareVersion());

        assertTrue(slp.sendStartCommand());
        // 1050 ms must cover the version reply and at least ten four-value events.
        idleFor(1050);
        assertEquals("21.0.3", slp.getFirmwareVersion());
        // Command 19: four sample pairs, the first of each reported as four values; command 15:
        // count and breath rate.
        assertTrue(aiLists(slp.getName(), 4).size() >= 10);
        assertEquals("ai [0, 15, 0]", aiLists(slp.getName(), 3).get(0));
    }

    @Test
    public void spo2SensorSyncsOfflineRecordsThenReportsData() {
        Map<String, BleDevice> found = scan();
        BleDevice spo2 = found.get(peripherals.spo2.name);
        assertTrue(spo2 instanceof Spo2BleDevice);
        // Live values the simulated sensor sends. The first three-value list must echo them in
        // this order.
        peripherals.spo2.liveSpo2 = 96;
        peripherals.spo2.livePulse = 135;
        peripherals.spo2.livePerfusion = 14;
        spo2.connect();
        // It sends the start command itself, 3 s after connecting.
        idleFor(2900);
        assertEquals("0.0", spo2.getFirmwareVersion());
        assertTrue(eventsOf(spo2.getName(), "sync").isEmpty());
        idleFor(2000);
        assertEquals("10.2.3", spo2.getFirmwareVersion());
        // Eight minute records (SpO2, pulse, perfusion, motion) kept since 1700000000, in 16-byte packs.
        List<String> sync = eventsOf(spo2.getName(), "sync");
        // 32 is eight records of four bytes, so the sync comes as two 16-byte packs numbered 0 and
        // 1, between begin and end.
        assertEquals("sync begin 1700000000 32", sync.get(0));
        assertEquals("sync pack 1700000000 0 5F3E1400603F15006140160062411700", sync.get(1));
        assertEquals("sync pack 1700000000 1 5F4218006043190061441A00623E1B00", sync.get(2));
        assertEquals("sync end 1700000000", sync.get(3));
        assertEquals(4, sync.size());
        // Live data: type 0x10 sample pairs and type 0x09 SpO2, pulse and perfusion, each one byte.
        assertTrue(aiLists(spo2.getName(), 4).size() >= 5);
        assertEquals("ai [96, 135, 14]", aiLists(spo2.getName(), 3).get(0));
    }
}
