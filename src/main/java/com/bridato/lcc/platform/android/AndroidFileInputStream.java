/*
 * Adapts a java.io.FileInputStream to the library's FileInputStream type. Each override passes its
 * call straight to the wrapped stream, so results (including -1 at end of stream) and IOExceptions
 * come back exactly as java.io gives them.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.FileInputStream;

import java.io.IOException;

/**
 * A local file read through java.io.
 */
class AndroidFileInputStream extends FileInputStream {
    private final java.io.FileInputStream in;

    /**
     * Opens the file at once, so a missing or unreadable path fails here with an IOException
     * rather than on the first read.
     */
    AndroidFileInputStream(String path) throws IOException {
        in = new java.io.FileInputStream(path);
    }

    @Override
    public final int read() throws IOException {
        return in.read();
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public final long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public final int available() throws IOException {
        return in.available();
    }

    @Override
    public final void close() throws IOException {
        in.close();
    }
}
