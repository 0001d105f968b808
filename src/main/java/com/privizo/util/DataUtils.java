/*
 * Stateless static helpers for hex and byte conversion, a printable-prefix decode, a CRC-16 built
 * from the per-byte crc16Update, simple phone and email checks, comma joining and a shuffled
 * 16-character code.
 */
package com.privizo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DataUtils {
    public static byte[] hexToBytes(String hex) {
        // An odd-length string drops its last character. "FF" decodes to 255 and is cast to (byte)
        // -1. A non-hex pair throws NumberFormatException.
        byte[] ret = new byte[hex.length() / 2];
        for (int i = 0; i < ret.length; i += 1) {
            ret[i] = (byte) (short) Short.decode("0x" + hex.substring(i * 2, i * 2 + 2));
        }
        return ret;
    }

    public static String bytesToPrintable(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            // Stops at the first byte outside '-'..'}', so negative bytes also end it; for
            // example, "AB" followed by byte 0 gives "AB".
            if (b < '-' || b > '}') break;
            try {
                sb.append(String.format("%c", b));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isPhoneNumber(String phone) {
        // Accepts exactly 11 digits starting with 1.
        return phone != null && phone.length() > 10 && Pattern.matches("^1\\d{10}$", phone);
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i += 1) {
            String hex = Integer.toHexString(bytes[i] & 0xff).toUpperCase();
            // Pads single digits, so {0x0A, -1} gives "0AFF".
            if (hex.length() == 1) hex = "0" + hex;
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String joinInts(int[] ints) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < ints.length; i++) {
            // Each value is followed by a comma, including the last one: {1,2} gives "1,2,", and
            // an empty array gives "".
            stringBuilder.append(ints[i]).append(",");
        }
        return stringBuilder.toString();
    }

    public static String joinFloats(float[] floats) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < floats.length; i++) {
            stringBuilder.append(floats[i]).append(",");
        }
        return stringBuilder.toString();
    }

    public static short crc16(byte[] bytes) {
        short crc = 0;
        for (int i = 0; i < bytes.length; ++i) {
            // Starting from 0, one byte yields itself: crc16({0x12}) is 0x0012, because no 1 bit
            // reaches bit 15 within eight shifts.
            crc = crc16Update(crc, bytes[i]);
        }
        return crc;
    }

    public static short crc16Update(short crc, byte b) {
        // 逐位移入数据字节，最高位溢出时异或多项式 0x1021
        for (int i = 0; i < 8; ++i) {
            int t = (crc & 0x8000);
            // The compound shift narrows back to short, dropping bit 15, which t has already
            // saved.
            crc <<= 1;
            if ((b & 0x80) != 0) {
                crc |= 1;
            }
            if (t != 0) {
                crc ^= 0x1021;
            }
            // The byte is narrowed again, so b & 0x80 tests the data bits from most significant to
            // least.
            b <<= 1;
        }
        return crc;
    }

    public static boolean isEmail(String email) {
        // The length must exceed 6. The domain part is one alphanumeric label followed by one of
        // the listed suffixes.
        return email != null && email.length() > 6 && Pattern.matches("[a-zA-Z0-9_\\-\\.]+@[a-zA-Z0-9]+(\\.(com|cn|net|gov|edu|org|com.cn|edu.cn))", email);
    }

    /**
     * 生成一个由随机数字组成的验证码
     *
     * @return 返回生成的随机验证码
     */
    public static String randomCode() {
        //获取系统时间和一个随机UUID的哈希码
        long milliSecond = System.currentTimeMillis();
        String str = milliSecond + "";
        int v = UUID.randomUUID().toString().hashCode();
        if (v < 0) {
            v = -v;
        }
        //截取时间中的最低5个字符用于作为随机字符使用
        str = str.substring(str.length() - 5, str.length());
        //拼接11位的哈希码数字
        str += String.format("%011d", v);
        char[] charArray = str.toCharArray();
        List<Character> chars = new ArrayList<>();
        for (int i = 0; i < charArray.length; i++) {
            chars.add(charArray[i]);
        }
        //打乱排序
        Collections.shuffle(chars);
        //生成返回值
        String result = "";
        for (int i = 0; i < chars.size(); i++) {
            result += chars.get(i);
        }
        return result;
    }
}
