/*
 * A plain holder for one stored content's details, which createContent returns as the content
 * parser fills it; it does no validation.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * Stored content: its token, checksum and size.
 */
public class ContentResponse {

    private String contentToken;

    private String checksum;

    /**
     * Defaults to 0 when never set.
     */
    private long size;

    public final String getContentToken() {
        return contentToken;
    }

    public final void setContentToken(String contentToken) {
        this.contentToken = contentToken;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }
}
