package com.altarel.util;

import java.io.UnsupportedEncodingException;

/**
 * Encodes a string for use in a URL query: the counterpart of {@link UrlDecoder}. Letters, digits
 * and ".-*_" stay as they are, a space becomes "+" and every other character becomes the "%xx"
 * escapes of its UTF-8 bytes.
 */
public final class UrlEncoder {

    private UrlEncoder() {
    }

    public static String encode(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
