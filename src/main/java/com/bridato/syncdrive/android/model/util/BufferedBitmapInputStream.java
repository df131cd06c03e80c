package com.bridato.syncdrive.android.model.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * A buffered stream whose buffer is kept for reuse: the source can be replaced and the buffered
 * bytes of the previous source dropped, so one buffer serves many decodes.
 */
public class BufferedBitmapInputStream extends BufferedInputStream {

    public BufferedBitmapInputStream(InputStream in, int size) {
        super(in, size);
    }

    public void setInputStream(InputStream in) {
        this.in = in;
    }

    /** Drops what was buffered and any mark, so the next read starts at the source's position. */
    public synchronized void resetPosition() {
        pos = 0;
        count = 0;
        markpos = -1;
        marklimit = 0;
    }
}
