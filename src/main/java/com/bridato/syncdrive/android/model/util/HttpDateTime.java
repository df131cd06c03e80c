package com.bridato.syncdrive.android.model.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.inject.Inject;

/**
 * Parses an HTTP-date (RFC 7231: the IMF-fixdate, the obsolete RFC 850 form and asctime), as a
 * Retry-After header may carry one.
 */
public class HttpDateTime {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

    @Inject
    public HttpDateTime() {
    }

    /**
     * @return the time in milliseconds since the epoch
     * @throws IllegalArgumentException if the value is in none of the three forms
     */
    public long parse(String value) {
        String text = value.trim();
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date.getTime();
            }
        }
        throw new IllegalArgumentException("not an HTTP-date: " + value);
    }
}
