/*
 * Reads from a wrapped stream but stops after a fixed number of bytes. remaining counts down with
 * every byte read or skipped, and at zero the read methods report end of stream even if the
 * wrapped stream holds more. close closes the wrapped stream.
 */
package com.torsavio.syncml.sdk.utils;

import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends InputStream {

    private InputStream in;
    private long remaining;

    public LimitedInputStream(InputStream in, long limit) {
        this.in = in;
        this.remaining = limit;
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }

    public int read() throws IOException {
        int c;
        if (0 != remaining) {
            --remaining;
            c = in.read();
        } else {
            c = -1;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int actual;
        if (0 != remaining) {
            // The request is cut to remaining, so with 10 left and len 4096 only 10 are asked for.
            // The int cast holds because remaining is then no more than len.
            actual = in.read(b, off, (remaining <= len) ? (int) remaining : len);
            if (actual > 0) {
                remaining -= actual;
            }
        } else {
            actual = -1;
        }
        return actual;
    }

    public long skip(long n) throws IOException {
        long actual = in.skip(remaining <= n ? remaining : n);
        remaining -= actual;
        return actual;
    }
}
