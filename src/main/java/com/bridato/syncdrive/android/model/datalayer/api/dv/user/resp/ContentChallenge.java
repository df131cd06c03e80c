package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * The server's challenge for content it already holds: prove the bytes at offset/length of the content with the given checksum.
 */
public class ContentChallenge {

    private String token;

    private String checksum;

    private long offset;

    private long length;

    public final String getToken() {
        return token;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final long getOffset() {
        return offset;
    }

    public final void setOffset(long offset) {
        this.offset = offset;
    }

    public final long getLength() {
        return length;
    }

    public final void setLength(long length) {
        this.length = length;
    }
}
