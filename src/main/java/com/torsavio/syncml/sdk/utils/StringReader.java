package com.torsavio.syncml.sdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * A reader over the characters of UTF-8 encoded bytes.
 */
public class StringReader extends java.io.StringReader {

    public StringReader(byte[] data) {
        super(new String(data, StandardCharsets.UTF_8));
    }

    public StringReader(String s) {
        super(s);
    }
}
