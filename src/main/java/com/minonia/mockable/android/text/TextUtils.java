/*
 * Each static method forwards unchanged to android.text.TextUtils, behind an injectable singleton.
 */
package com.minonia.mockable.android.text;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TextUtils {
    @Inject
    public TextUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }

    public static boolean isDigitsOnly(CharSequence str) {
        return android.text.TextUtils.isDigitsOnly(str);
    }

    /**
     * The Iterable is raw; the string form of each element is joined, with the delimiter placed
     * between elements.
     */
    public static String join(CharSequence delimiter, Iterable tokens) {
        return android.text.TextUtils.join(delimiter, tokens);
    }
}
