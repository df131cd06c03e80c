/*
 * Adapts a java.io.FileOutputStream to the library's FileOutputStream type, forwarding every
 * write, flush and close unchanged to the wrapped stream.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileOutputStream;

import java.io.IOException;

/**
 * A local file written through java.io.
 */
class AndroidFileOutputStream extends FileOutputStream {
    private final java.io.FileOutputStream out;

    AndroidFileOutputStream(String path, boolean append) throws IOException {
        // With append true, bytes go after the existing contents; with false, an existing file is
        // truncated when it is opened.
        out = new java.io.FileOutputStream(path, append);
    }

    @Override
    public final void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public final void flush() throws IOException {
        out.flush();
    }

    @Override
    public final void close() throws IOException {
        out.close();
    }
}
