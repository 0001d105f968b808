package com.privizo.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.privizo.model.SlpRecordInfo;
import com.privizo.stream.command.AckCommand;
import com.privizo.stream.command.LongCommand;
import com.privizo.stream.command.NamedCommand;
import com.privizo.stream.command.ParamCommand;
import com.privizo.stream.command.PlainCommand;
import com.privizo.stream.command.RawCommand;
import com.privizo.stream.command.RealTimeInfoCommand;
import com.privizo.stream.command.RecordInfoCommand;
import com.privizo.stream.command.ResponseCommand;
import com.privizo.stream.command.SessionCommand;
import com.privizo.stream.command.ShortCommand;
import com.privizo.stream.command.TimedCommand;
import com.privizo.stream.command.TimestampCommand;
import com.privizo.stream.command.TokenCommand;
import com.privizo.stream.command.TypedCommand;
import com.privizo.stream.subtype.SubTypeMessageA;
import com.privizo.stream.subtype.SubTypeMessageB;
import com.privizo.util.ByteWriter;

import java.util.Arrays;

import org.junit.Test;

public class PacketTest {

    /** Uncompressed header for code, then a body every registered class can read. */
    private static byte[] frame(int code, int first) {
        return new byte[]{0, 0, (byte) code, (byte) first, 0, 0, 0, 0, 3, 1, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    }

    @Test
    public void parsePicksTheRegisteredClassAndReencodesTheSameBytes() {
        Object[][] codes = {
                {1, PlainCommand.class}, {2, ShortCommand.class}, {3, ParamCommand.class},
                {5, LongCommand.class}, {6, TimedCommand.class}, {7, RealTimeInfoCommand.class},
                {8, RecordInfoCommand.class}, {9, ResponseCommand.class}, {17, RawCommand.class},
                {21, TokenCommand.class}, {22, SessionCommand.class}, {25, AckCommand.class},
                {32, TimestampCommand.class},
        };
        for (Object[] entry : codes) {
            byte[] bytes = frame((Integer) entry[0], 1);
            Packet packet = Packet.parse(bytes);
            assertSame("code " + entry[0], entry[1], packet.getClass());
            assertEquals(((Integer) entry[0]).byteValue(), packet.getCode());
            assertArrayEquals("code " + entry[0], bytes, packet.encode());
        }
        assertSame(SubTypeMessageA.class, Packet.parse(frame(9, 3)).getClass());
        assertSame(SubTypeMessageB.class, Packet.parse(frame(9, 2)).getClass());
        assertArrayEquals(frame(9, 3), Packet.parse(frame(9, 3)).encode());

        assertNull(Packet.parse(frame(24, 1)));
        assertNull(Packet.parse(null));
        assertNull(Packet.parse(new byte[0]));
    }

    @Test
    public void longCommandRoundTrips() {
        for (long sequence : new long[]{0, 127, 300, 1L << 40, Long.MAX_VALUE}) {
            byte[] payload = {9, 8, 7};
            byte[] bytes = new LongCommand(sequence, payload, false).encode();
            LongCommand back = (LongCommand) Packet.parse(bytes);
            assertEquals(sequence, back.getSequence());
            assertArrayEquals(payload, back.getPayload());
            assertFalse(back.isCompressed());
        }
        // 300 takes two varlong bytes, most significant group first
        assertArrayEquals(new byte[]{0, 0, 5, (byte) 0x82, 0x2C, 1},
                new LongCommand(300, new byte[]{1}, false).encode());

        // compressed packets take the next sequence number as their type
        byte[] compressed = new LongCommand(2, new byte[]{1}, true).encode();
        Packet back = Packet.parse(compressed);
        assertTrue(back.isCompressed());
        assertEquals(compressed[1], back.getType());
        assertTrue(back.getType() >= 1 && back.getType() <= 3);
    }

    @Test
    public void commandsKeepTheirArguments() {
        // A timed command keeps the compressed flag it was given.
        assertFalse(Packet.parse(new TimedCommand(7, new byte[]{1}, false).encode()).isCompressed());
        assertTrue(Packet.parse(new TimedCommand(7, new byte[]{1}, true).encode()).isCompressed());

        // A named command's 16-byte name field carries its time.
        byte[] named = new NamedCommand(1700000000123L, new PlainCommand()).encode();
        assertTrue(new String(named).contains("1700000000123"));

        // A sleep record takes its three-byte entries, all of them, then the sleep depth.
        SlpRecordInfo info = new SlpRecordInfo();
        info.startTime = 1700000000;
        info.recordLen = 3;
        info.lastFlag = 1;
        info.HBE = new byte[]{60, 14, 0, 61, 15, 1, 62, 16, 2};
        info.level = new byte[]{SlpRecordInfo.SlpLevel.LIGHT, SlpRecordInfo.SlpLevel.DEEP};
        RecordInfoCommand back = (RecordInfoCommand) Packet.parse(new RecordInfoCommand(info).encode());
        byte[] bytes = back.encode();
        SlpRecordInfo backInfo = new SlpRecordInfo(Arrays.copyOfRange(bytes, bytes.length - 18, bytes.length));
        assertArrayEquals(info.HBE, backInfo.HBE);
        assertArrayEquals(info.level, backInfo.level);
    }

    @Test
    public void responseCommandRoundTrips() {
        ResponseCommand response = new ResponseCommand((byte) 5, (byte) 1, new byte[]{42, 43});
        ResponseCommand back = (ResponseCommand) Packet.parse(response.encode());
        assertEquals(1, back.getResult());
        assertArrayEquals(new byte[]{42, 43}, back.getPayload());

        // the reply form keeps the type, so it matches the request it answers
        ByteWriter reply = new ResponseCommand((byte) 5, (byte) 1, new byte[0]).replyHeader();
        assertArrayEquals(new byte[]{0, 5, 9, 1}, reply.toByteArray());
        back = (ResponseCommand) Packet.parse(reply.toByteArray());
        assertEquals(5, back.getType());
        assertEquals(1, back.getResult());
    }

    @Test
    public void typeFourFramesCarryIdsFlagAndPayload() {
        ByteWriter writer = new ByteWriter();
        writer.writeBytes(new byte[]{4, 0, 0, 0});
        writer.writeLong(0x0102030405060708L);
        writer.writeByte((byte) 3);
        writer.writeLong(-5);
        writer.writeBytes(new byte[]{7, 7});
        TypedCommand command = (TypedCommand) Packet.parse(writer.toByteArray());
        assertEquals(0x0102030405060708L, command.getId());
        assertEquals(3, command.getCode());
        assertEquals(-5, command.getSequence());
        assertArrayEquals(new byte[]{7, 7}, command.getPayload());

        // with flag 2 no logical id is read: the rest is payload
        byte[] bytes = writer.toByteArray();
        bytes[12] = 2;
        command = (TypedCommand) Packet.parse(bytes);
        assertEquals(0, command.getSequence());
        assertEquals(10, command.getPayload().length);
        assertArrayEquals(new byte[]{7, 7}, Arrays.copyOfRange(command.getPayload(), 8, 10));
    }
}
