/*
 * Converts hex-record firmware text into a flat byte image and fills a header describing it.
 * parseHex turns each pair of hex characters into one byte of a record buffer and copies data
 * records into the image. When the input ends it sets the header's word count, CRC and fixed
 * fields, so the header only means something after parseHex returns.
 */
package com.privizo.ble;

import com.privizo.util.DataUtils;

import java.nio.ByteBuffer;

/**
 * hex 固件解析
 */
public class FirmwareParser {
    private static final int TYPE_DATA = 0;
    private static final int TYPE_SKIP = 1;

    public class FirmwareHeader {
        public int magic;
        public int checksum; // 校验码
        public int blankValue; // 填充数据
        public int version;
        public int totalWords;
        public int pageCount;
        public int reserved;
        public int fillByte;
    }

    /**
     * Overwritten by each parseHex call; FitBleDevice reads it afterwards to build the update
     * header frame.
     */
    public FirmwareHeader header = new FirmwareHeader();

    public byte[] parseHex(byte[] firmwareCodes) {
        // Bytes that are never written stay 0xFF, so any gaps left by the alignment step read as
        // 0xFF.
        byte[] data = new byte[128000];
        int index = 0;
        boolean highNibbleRead = false;// 是否已读取高半字节
        boolean parsed = false;
        int value = 0;

        ByteBuffer lineBuf = ByteBuffer.allocate(100);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) 0xFF;
        }

        for (byte hex : firmwareCodes) {
            if (hex == ':' || hex == '\r') { // 行开始
                continue;
            } else if (hex == '\n') {
                // In a record, byte 0 is the data length, bytes 1-2 the address, byte 3 the type,
                // and data starts at byte 4; the record's last byte is buffered but never copied.
                if (lineBuf.get(3) == TYPE_DATA) {
                    if (!parsed) {
                        // The page count is the first data record's address divided by 4, e.g.
                        // 0x0800 gives 512. The address bytes are unsigned.
                        header.pageCount = (((lineBuf.get(1) & 0xFF) << 8)
                                + (lineBuf.get(2) & 0xFF)) / 4;
                        parsed = true;
                    }
                    for (int j = 0; j < lineBuf.get(0); j++) {
                        data[index++] = lineBuf.get(4 + j);
                    }
                } else if (lineBuf.get(3) == TYPE_SKIP) {
                    // Type 1 rounds index up to a multiple of 12, e.g. 25 becomes 36 while 24
                    // stays 24.
                    index += 11; // 对齐到12字节边界
                    index = (index / 12) * 12;
                }
                lineBuf.clear();
                continue;
            }
            if (!highNibbleRead) {
                // Letters convert by subtracting 0x37, so 'A' (0x41) gives 10 and 'F' gives 15.
                if (hex >= '0' && hex <= '9')
                    hex -= '0';
                else
                    hex -= 0x37;
                value = hex;
                highNibbleRead = true;
            } else {
                if (hex >= '0' && hex <= '9')
                    value = (value << 4) + (hex - '0');
                else
                    value = (value << 4) + (hex - 0x37);
                lineBuf.put((byte) value);
                highNibbleRead = false;
            }
        }
        // Words are 4 bytes, so an image index of 1200 gives 300 words; the CRC covers image bytes
        // 4 up to index, then two zero bytes.
        header.totalWords = index / 4;
        short crc = 0;
        for (int i = 4; i < index; i++) {
            crc = DataUtils.crc16Update(crc, data[i]);
        }
        crc = DataUtils.crc16Update(crc, (byte) 0x00);
        crc = DataUtils.crc16Update(crc, (byte) 0x00);
        header.fillByte = 0x0ff;
        header.checksum = crc;
        header.blankValue = 0x0FFFF;
        header.magic = 0x45454545;
        header.reserved = 0x00000000;
        header.version = 1;
        return data;
    }
}
