package com.bridato.lcc.platform;

/**
 * Encodes text for use in a URL.
 */
public interface Encoder {
    String urlEncode(String value);
}
