/*
 * Wraps the content stream of an Apache HttpEntity and passes each read, skip, mark and reset
 * straight to it, so callers see an ordinary InputStream. The only added behaviour is in close:
 * the entity consumes its remaining content first, then the underlying stream is closed, with log
 * lines on entry and exit.
 */
package com.bridato.syncdrive.android.model.transport.http;

import com.minonia.android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class EntityInputStream extends InputStream {

    private HttpEntity entity;
    private InputStream inputStream;
    private Log        log;

    public EntityInputStream(Log log, HttpEntity entity) throws IOException {
        this.log = log;
        this.entity = entity;
        // getContent is called once here, so every later call works on this same stream. An
        // IOException from it fails construction.
        this.inputStream = entity.getContent();
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        try {
            log.debug("EntityInputStream", "+close()");
            // The entity's content is consumed before the stream itself is closed. The finally
            // block still writes the exit log line when either step throws.
            entity.consumeContent();
            inputStream.close();
        } finally {
            log.debug("EntityInputStream", "-close()");
        }
    }

    @Override
    public void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return inputStream.read(buffer, offset, length);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return inputStream.skip(byteCount);
    }
}
