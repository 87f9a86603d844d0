package com.lorrenix.core.util;

public class TGTUtil {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two upper-case hex digits per byte, e.g. {0x0f, (byte)0xa0} gives "0FA0".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(HEX_DIGITS[(b >> 4) & 0x0f]);
            hex.append(HEX_DIGITS[b & 0x0f]);
        }
        return hex.toString();
    }
}
