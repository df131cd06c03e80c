/*
 * Parses text into a boxed Float with Float.valueOf; malformed text throws NumberFormatException.
 */
package com.minonia.mockable.android.util;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FloatUtil {
    @Inject
    public FloatUtil() {
    }

    public static Float parseFloat(String str) {
        return Float.valueOf(str);
    }
}
