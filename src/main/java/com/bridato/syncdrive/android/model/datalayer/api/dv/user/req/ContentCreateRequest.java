/*
 * Chunk upload request that wraps a ChunkContentBody over a file slice. setFilename copies the
 * name into that body as well, alongside the name and token kept by ContentRequest.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.nio.channels.FileChannel;

import org.apache.http.entity.mime.content.ContentBody;

public class ContentCreateRequest extends ContentRequest {
    private ContentBody body;
    private String filename;

    public ContentCreateRequest(FileChannel channel, long offset, int length) {
        this.body = new ChunkContentBody(channel, offset, length);
    }

    public final void setFilename(String filename2) {
        this.filename = filename2;
        ((ChunkContentBody) this.body).setFilename(filename2);
    }
}
