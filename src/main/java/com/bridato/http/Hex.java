/*
 * Maps each byte to two digits, high nibble first, taken from the lowercase or uppercase table, so
 * the output is twice the input's length.
 */
package com.bridato.http;

/**
 * Hexadecimal text of bytes.
 */
public final class Hex {
    private static final char[] LOWER = "0123456789abcdef".toCharArray();
    private static final char[] UPPER = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String encode(byte[] bytes, boolean upperCase) {
        char[] digits = upperCase ? UPPER : LOWER;
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask strips the sign bits that the shift brings in, so byte 0xAB gives 'a' and
            // then 'b'.
            out[2 * i] = digits[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = digits[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
