/*
 * Hex formatting and array joining helpers; toHex on an array concatenates each byte's text, so
 * the result always ends with a space.
 */
package com.quavodex.signage.android;

import java.util.Arrays;

public class ByteUtils {
    /**
     * Byte -1 formats as "FF " because the byte is printed unsigned.
     */
    public static String toHex(byte b) { return String.format("%02X ", b); }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(toHex(b));
        }
        return sb.toString();
    }

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] res = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, res, a.length, b.length);
        return res;
    }
}
