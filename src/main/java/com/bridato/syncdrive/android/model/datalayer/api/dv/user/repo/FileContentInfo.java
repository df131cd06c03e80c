/*
 * Mutable holder that pairs a name and a ContentType with the stream, completion flag, content
 * name and HTTP request that go with that content. The constructor sets only the name and type.
 * The stream and request stay null, and the complete flag stays false, until their setters run.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public class FileContentInfo {
    private ContentType contentType;
    private String contentName;
    private boolean complete;
    /**
     * Null until setInputStream is called. The getter hands back this same stream object, so
     * whoever reads from it shares its position with any other reader.
     */
    private InputStream inputStream;
    private String name;
    private HttpRequestBase request;

    public FileContentInfo(String name2, ContentType contentType2) {
        this.name = name2;
        this.contentType = contentType2;
    }

    public final InputStream getInputStream() {
        return this.inputStream;
    }

    public final void setInputStream(InputStream inputStream2) {
        this.inputStream = inputStream2;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name2) {
        this.name = name2;
    }

    public final ContentType getContentType() {
        return this.contentType;
    }

    public final void setContentType(ContentType contentType2) {
        this.contentType = contentType2;
    }

    public final void setContentName(String contentName2) {
        this.contentName = contentName2;
    }

    public final boolean isComplete() {
        return this.complete;
    }

    public final void setComplete(boolean complete2) {
        this.complete = complete2;
    }

    public final void setRequest(HttpRequestBase request2) {
        this.request = request2;
    }
}
