/*
 * Metadata for one file item in a request: title, labels, parent id and size, plus the
 * ContentCreateRequest that carries the file slice to send. All fields start null or 0 and are
 * filled through setters. The labels list and the create request are stored by reference.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import java.util.List;

public class FileRequestItemMetadata extends FileRequestItem {
    private ContentCreateRequest createRequest;
    private List<String> labels;
    private String parentId;
    private long size;
    private String title;

    public final void setSize(long size2) {
        this.size = size2;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title2) {
        this.title = title2;
    }

    public final List<String> getLabels() {
        return this.labels;
    }

    public final void setLabels(List<String> labels2) {
        this.labels = labels2;
    }

    public final String getParentId() {
        return this.parentId;
    }

    public final void setParentId(String parentId2) {
        this.parentId = parentId2;
    }

    public final ContentCreateRequest getCreateRequest() {
        return this.createRequest;
    }

    public final void setCreateRequest(ContentCreateRequest contentRequest) {
        this.createRequest = contentRequest;
    }
}
