package com.bridato.kobjects.isodate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates as the cloud writes them: DATE "2024-05-01", TIME "10:20:30.000Z" and DATE_TIME
 * "2024-05-01T10:20:30.000Z" (fraction and zone optional when read, UTC when written).
 */
public final class IsoDate {
    public static final int DATE = 1;
    public static final int TIME = 2;
    public static final int DATE_TIME = 3;

    private IsoDate() {
    }

    public static String dateToString(Date date, int type) {
        if (date == null) {
            return null;
        }
        String pattern = type == DATE ? "yyyy-MM-dd" : type == TIME ? "HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * Returns null for a null or empty text; a text that is no ISO date throws
     * IllegalArgumentException.
     */
    public static Date stringToDate(String text, int type) {
        if (text == null || text.length() == 0) {
            return null;
        }
        String s = text.trim();
        if (type == DATE) {
            s = s + "T00:00:00Z";
        } else if (type == TIME) {
            s = "1970-01-01T" + s;
        }
        // zone: Z, +hh:mm or +hhmm; none means UTC
        String zone = "+0000";
        int t = s.indexOf('T');
        int z = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
        if (s.endsWith("Z")) {
            s = s.substring(0, s.length() - 1);
        } else if (z > t) {
            zone = s.substring(z).replace(":", "");
            s = s.substring(0, z);
        }
        String millis = "000";
        int dot = s.indexOf('.');
        if (dot >= 0) {
            millis = (s.substring(dot + 1) + "000").substring(0, 3);
            s = s.substring(0, dot);
        }
        if (s.length() == 16) {
            s = s + ":00";
        }
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
            f.setLenient(false);
            return f.parse(s + "." + millis + zone);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO date: " + text);
        }
    }
}
