/*
 * Checks that FirmwareParser turns Intel HEX text into a flat byte image padded with 0xFF and
 * fills its header with the page count, word count, CRC and fill byte. A second parse on the same
 * parser checks the address arithmetic for high address bytes.
 */
package com.privizo.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FirmwareParserTest {

    @Test
    public void parseHexGivesImagePagesWordsAndCrc() {
        String hex = ":0C08000012345678313233343536373834\r\n"
                + ":05080C00A0B1C2D3E41D\r\n"
                + ":00000001FF\r\n";
        FirmwareParser parser = new FirmwareParser();
        byte[] image = parser.parseHex(hex.getBytes());

        // The two records' 17 data bytes must sit back to back from the start of the image, with
        // the rest of the first 26 bytes left at the 0xFF fill.
        byte[] expected = new byte[26];
        Arrays.fill(expected, (byte) 0xFF);
        System.arraycopy(new byte[]{0x12, 0x34, 0x56, 0x78, '1', '2', '3', '4', '5', '6', '7', '8',
                (byte) 0xA0, (byte) 0xB1, (byte) 0xC2, (byte) 0xD3, (byte) 0xE4}, 0, expected, 0, 17);
        assertArrayEquals(expected, Arrays.copyOf(image, 26));
        // first data address 0x0800 / 4
        assertEquals(512, parser.header.pageCount);
        // 17 data bytes, the end record aligns to 24: 6 words
        assertEquals(6, parser.header.totalWords);
        // CRC-16/XMODEM of image bytes 4..23
        assertEquals((short) 0xB0E8, (short) parser.header.checksum);
        assertEquals(0xFF, parser.header.fillByte);

        // Address bytes of 0x80 and up count as unsigned: 0x0880 / 4.
        parser.parseHex(":0108800012FF\r\n".getBytes());
        // The same parser is reused, so this expects the header to follow the latest parseHex
        // call.
        assertEquals(544, parser.header.pageCount);
    }
}
