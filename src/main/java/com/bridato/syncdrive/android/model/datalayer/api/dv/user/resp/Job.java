package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import java.util.List;

/**
 * An asynchronous file creation job of the storage server: its uid, status and poll link, and the files once it is done.
 */
public class Job {

    private String uid;

    private String status;

    private String link;

    private List<FileNode> fileNodes;

    public final String getUid() {
        return uid;
    }

    public final void setUid(String uid) {
        this.uid = uid;
    }

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getLink() {
        return link;
    }

    public final void setLink(String link) {
        this.link = link;
    }

    public final List<FileNode> getFileNodes() {
        return fileNodes;
    }

    public final void setFileNodes(List<FileNode> fileNodes) {
        this.fileNodes = fileNodes;
    }
}
