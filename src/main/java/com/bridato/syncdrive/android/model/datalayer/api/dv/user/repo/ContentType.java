/*
 * Serializable value that carries a content type string, a size and a chunked flag. The
 * constructor fills the type and size, and the flag stays false until setChunked is called.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.Serializable;

public class ContentType implements Serializable {
    /**
     * Defaults to false, and only setChunked changes it.
     */
    protected boolean mIsChunked;
    protected long mSize;
    protected String mType;

    public ContentType(String type, long size) {
        this.mType = type;
        this.mSize = size;
    }

    public String getType() {
        return this.mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public long getSize() {
        return this.mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }

    public boolean isChunked() {
        return this.mIsChunked;
    }

    public void setChunked(boolean isChunked) {
        this.mIsChunked = isChunked;
    }
}
