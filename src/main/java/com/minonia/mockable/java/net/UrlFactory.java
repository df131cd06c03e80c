/*
 * Encodes and decodes form-style URL text in UTF-8; for example, a space becomes + and & becomes
 * %26.
 */
package com.minonia.mockable.java.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UrlFactory {
    @Inject
    public UrlFactory() {
    }

    public static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Turns + back into a space and %XX sequences back into characters.
     */
    public static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s,"UTF-8");
    }
}
