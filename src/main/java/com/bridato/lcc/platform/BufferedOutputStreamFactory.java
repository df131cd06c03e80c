package com.bridato.lcc.platform;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * Wraps a stream in a buffered stream of the given buffer size.
 */
public interface BufferedOutputStreamFactory {
    BufferedOutputStream create(OutputStream out, int size);
}
