/*
 * Checks that message classes write and read back their own bytes. The reserved message's bytes
 * are checked directly, along with how FrameParser reads them. Parsing writes into the receiving
 * object's fields, so each pair uses a fresh object for the way back.
 */
package com.privizo.d.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privizo.d.frame.FrameParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void reservedMessageCarriesTheStatedChecksum() {
        byte[] bytes = new Messages.ReservedMessage().toBytes();
        // The message fills a 20-byte frame.
        assertEquals(20, bytes.length);
        // 0xFF+0+0xA1+1+9 = 0xAA
        assertArrayEquals(new byte[]{(byte) 0xFF, 0, (byte) 0xA1, 1, 9, (byte) 0xAA},
                Arrays.copyOf(bytes, 6));
        FrameParser parser = new FrameParser(bytes);
        assertTrue(parser.isValid());
        // Byte 2 holds 0xA1, which is 0x21 | 0x80 with the high-priority bit that FrameTest also
        // sets; the parser reports the command as 0x21.
        assertEquals(0x21, parser.getCommand());
        assertEquals(0x09, parser.getOption());
    }

    @Test
    public void messagesParseWhatTheyWrite() {
        DeviceInfoMessage info = new DeviceInfoMessage();
        info.setSerialNumber("SN0123456789");
        info.setChannel((byte) 6);
        info.setBattery((byte) 87);
        DeviceInfoMessage infoBack = new DeviceInfoMessage();
        infoBack.parse(info.toBytes());
        assertEquals("SN0123456789", infoBack.getSerialNumber());
        assertEquals(6, infoBack.getChannel());
        assertEquals(87, infoBack.getBattery());
        // Re-encoding the parsed message must reproduce the same bytes.
        assertArrayEquals(info.toBytes(), infoBack.toBytes());

        StatusMessage status = new StatusMessage();
        // 70000 is more than a short holds, so count must round-trip wider than 16 bits.
        status.count = 70000;
        status.code = 200;
        status.flags = 3;
        StatusMessage statusBack = new StatusMessage();
        statusBack.parse(status.toBytes());
        assertEquals(70000, statusBack.count);
        assertEquals(200, statusBack.code);
        assertEquals(3, statusBack.flags);

        RecordListMessage list = new RecordListMessage();
        list.enabled = true;
        list.interval = 300;
        list.readings = new ArrayList<>(Arrays.asList((short) 250, (short) 7));
        list.codes = new ArrayList<>(Arrays.asList((byte) 1, (byte) 2));
        list.levels = new ArrayList<>(Arrays.asList((byte) 3, (byte) 4));
        RecordListMessage listBack = new RecordListMessage();
        // The receiving message's lists are created empty before parse, which is given lists to
        // fill.
        listBack.readings = new ArrayList<>();
        listBack.codes = new ArrayList<>();
        listBack.levels = new ArrayList<>();
        listBack.parse(list.toBytes());
        assertTrue(listBack.enabled);
        assertEquals(300, listBack.interval);
        assertEquals(list.readings, listBack.readings);
        assertEquals(list.codes, listBack.codes);
        assertEquals(list.levels, listBack.levels);

        ShortArrayMessage samples = new ShortArrayMessage();
        samples.timestamp = 1700000000123L;
        // A negative value and Short.MAX_VALUE check sign and range handling.
        samples.values = new short[]{-2, 300, 32767};
        ShortArrayMessage samplesBack = new ShortArrayMessage();
        samplesBack.parse(samples.toBytes());
        assertEquals(1700000000123L, samplesBack.timestamp);
        assertArrayEquals(samples.values, samplesBack.values);
    }
}
