/*
 * OkHttp counterpart of the chunk request. It wraps a StreamingRequestBody over the given channel,
 * offset and length, exposes that body for sending, and passes the file name on to it.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.io.IOException;
import java.nio.channels.FileChannel;

import okhttp3.RequestBody;

public class ContentCreateRequestOkHttp extends ContentRequest {
    private StreamingRequestBody body;
    private String filename;

    public ContentCreateRequestOkHttp(FileChannel channel, long offset, int length) {
        this.body = new StreamingRequestBody(channel, offset, length);
    }

    public final RequestBody getBody() {
        return this.body;
    }

    public final String getFilename() {
        return this.filename;
    }

    public final void setFilename(String filename2) {
        this.filename = filename2;
        this.body.setFilename(filename2);
    }

    /**
     * Equals the length given to the constructor, as an int widened to long.
     */
    public final long getContentLength() throws IOException {
        return this.body.contentLength();
    }
}
