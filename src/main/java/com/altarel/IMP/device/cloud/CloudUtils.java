package com.altarel.IMP.device.cloud;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers of the cloud clients: empty checks, the HTTP date format of the signed headers,
 * and the string-to-sign (the header lines joined by newlines).
 */
public final class CloudUtils {

    private CloudUtils() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    /** RFC 1123 date in GMT, as HTTP Date headers carry it. */
    public static String formatHttpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** The lines joined by '\n'; a null line counts as empty. */
    public static String joinLines(String[] lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            if (lines[i] != null) {
                sb.append(lines[i]);
            }
        }
        return sb.toString();
    }
}
