/*
 * Decodes a Base64 string with the DEFAULT flags and reads the bytes as UTF-8 text.
 */
package com.minonia.mockable.android.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Base64Util {
    @Inject
    public Base64Util() {
    }

    public static String decode(String str) {
        String result = null;
        try {
            result = new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
}
