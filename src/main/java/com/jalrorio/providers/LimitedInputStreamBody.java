/*
 * Multipart body part that copies an InputStream to the request in 4096-byte chunks, reports the
 * running byte count to a TransferCallback and aborts when the callback says it is cancelled. The
 * declared length is the caller's total, not a measured one. The stream is closed after a write,
 * so each body is written once.
 */
package com.jalrorio.providers;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class LimitedInputStreamBody extends AbstractContentBody {

    private final InputStream stream;
    private final String filename;
    private final String charset;
    private final long total;

    private long current = 0;
    private TransferCallback callback;
    /**
     * Set when a cancel is seen; a later writeTo whose callback no longer reports cancelled then
     * returns without writing anything.
     */
    private boolean interrupted = false;


    /**
     * A null stream is rejected, a null filename becomes "stream.body", and charset may stay null.
     */
    public LimitedInputStreamBody(final InputStream in, final String filename, final String mimeType, final String charset, long total, TransferCallback callback) {
        super(mimeType);
        if (in == null) {
            throw new IllegalArgumentException("Stream may not be null");
        }
        this.stream = in;
        if (filename != null) {
            this.filename = filename;
        } else {
            this.filename = "stream.body";
        }
        this.charset = charset;
        this.total = total;
        this.callback = callback;
    }

    public LimitedInputStreamBody(final InputStream in, final String mimeType, final String charset,  long total, TransferCallback callback) {
        this(in, null, mimeType, charset, total, callback);
    }

    public LimitedInputStreamBody(final InputStream in, final String mimeType, long total, TransferCallback callback) {
        this(in, mimeType, null, total, callback);
    }

    public LimitedInputStreamBody(final InputStream in, long total, TransferCallback callback) {
        this(in, "application/octet-stream", total, callback);

    }

    public InputStream getInputStream() throws IOException {
        return this.stream;
    }

    /**
     * @deprecated use {@link #writeTo(OutputStream)}
     */
    @Deprecated
    public void writeTo(final OutputStream out, int mode) throws IOException {
        writeTo(out);
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        // Cancellation is signalled with IllegalArgumentException, which the IOException handler
        // below does not catch; this first check runs before the try, so the stream is not closed
        // here.
        if(callback != null && callback.isCancelled()) {
            interrupted = true;
            throw new IllegalArgumentException("interrupted");
        }

        if(interrupted) {
            return;
        }

        InputStream in = this.stream;
        try {
            byte[] tmp = new byte[4096];
            int l;
            while ((l = in.read(tmp)) != -1) {

                if(callback != null && callback.isCancelled()) {
                    interrupted = true;
                    throw new IllegalArgumentException("interrupted");
                }

                out.write(tmp, 0, l);
                current += l;

                if (callback != null)
                    callback.setBytesTransferred(current);
            }
            out.flush();

        }  catch (IOException e) {
            // Read and write IOExceptions are logged and rethrown. The stream is closed in every
            // case.
            Log.d("Error from read-write", e.getMessage());
            throw e;
        }
        finally {
            // Closes the input on success, on IOException and on mid-copy cancellation alike.
            in.close();
        }
    }

    @Override
    public String getTransferEncoding() {
        return MIME.ENC_BINARY;
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public long getContentLength() {
        // Returned unchanged; nothing compares it with the bytes actually written.
        return this.total;
    }

    @Override
    public String getFilename() {
        // Always prefixed with "@", e.g. "@stream.body" when no filename was given.
        return "@" + filename;
    }

}
