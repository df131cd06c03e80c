package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;

/**
 * A file of the handset to upload: its path, media type and checksum, and what is known of an upload to resume (null for a new upload).
 */
public class FileRequestItem {

    private String filePath;

    private ContentType contentType;

    private String checksum;

    private Object resumeInfo;

    public final String getFilePath() {
        return filePath;
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public final ContentType getContentType() {
        return contentType;
    }

    public final void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final Object getResumeInfo() {
        return resumeInfo;
    }

    public final void setResumeInfo(Object resumeInfo) {
        this.resumeInfo = resumeInfo;
    }
}
