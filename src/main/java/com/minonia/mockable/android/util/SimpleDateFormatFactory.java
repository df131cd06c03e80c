/*
 * Builds a new SimpleDateFormat for each call, fixed to Locale.US so that month names and digits
 * do not change with the device locale.
 */
package com.minonia.mockable.android.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SimpleDateFormatFactory {
    @Inject
    public SimpleDateFormatFactory() {
    }

    public static SimpleDateFormat createUsSimpleDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }
}
