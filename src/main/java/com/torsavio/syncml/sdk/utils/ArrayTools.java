package com.torsavio.syncml.sdk.utils;

import java.util.Arrays;

/**
 * Content equality and hash of byte arrays (null-safe).
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    public static int arrayHashCode(byte[] data) {
        return Arrays.hashCode(data);
    }

    public static boolean arraysEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
