/*
 * Converts between bytes and lowercase hex text. With addSpace, a trailing space is trimmed, so
 * {0x0A, 0xFF} becomes "0a ff". The int form keeps only the low byte, so 0x1234 gives "34".
 */
package com.minobex.blepenlib.utils;

public class HexUtil {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String formatHexString(byte[] data) {
        return formatHexString(data, false);
    }

    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
            if (addSpace) {
                sb.append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**低字节的两位十六进制*/
    public static String formatHexString(int value) {
        return formatHexString(new byte[]{(byte) value});
    }

    /**
     * Odd length drops the last character, "0aff" gives {10, -1}, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**每个字符的 ASCII 码, 两位十六进制*/
    public static String stringToAscii(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            sb.append(formatHexString(c));
        }
        return sb.toString();
    }

    /**
     * System.arraycopy throws when begin and count run past src.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        System.arraycopy(src, begin, bs, 0, count);
        return bs;
    }
}
