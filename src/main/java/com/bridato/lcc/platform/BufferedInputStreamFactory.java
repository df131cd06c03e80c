package com.bridato.lcc.platform;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Wraps a stream in a buffered stream of the given buffer size.
 */
public interface BufferedInputStreamFactory {
    BufferedInputStream create(InputStream in, int size);

    int lengthOf(byte[] buffer);
}
