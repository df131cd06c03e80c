package com.bridato.syncdrive.android.model.appenrich.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date utilities.
 * 
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * Formats Date as yyyy-MM-dd HH:mm:ss.SSSZ
     * 
     * @param millis milliseconds since the epoch
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(long millis) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe; "Z"
        // appends the default zone's offset, e.g. "+0000".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        return sdf.format(new Date(millis));
    }

    /**
     * Returns current time in milliseconds.
     */
    public static long currentTime() {
        return System.currentTimeMillis();
    }
}
