package com.bridato.lcc.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most max bytes of the stream beneath (all of it when max is negative). close() closes
 * the stream beneath unless setPropagateClose(false) was called.
 */
public class BoundedInputStream extends InputStream {
    private final InputStream in;
    private final long max;
    private long pos;
    private boolean propagateClose = true;

    public BoundedInputStream(InputStream in, long max) {
        this.in = in;
        this.max = max;
    }

    public final void setPropagateClose(boolean propagateClose) {
        this.propagateClose = propagateClose;
    }

    @Override
    public int read() throws IOException {
        if (max >= 0 && pos >= max) {
            return -1;
        }
        int b = in.read();
        if (b >= 0) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (max >= 0 && pos >= max) {
            return -1;
        }
        int n = in.read(b, off, max >= 0 ? (int) Math.min(len, max - pos) : len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        if (propagateClose) {
            in.close();
        }
    }
}
