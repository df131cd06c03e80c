/*
 * Declares the contract for remote file work: readiness, listing and single-node queries, a
 * content-info lookup against a local cache record, deletion, transfers and a lookup by Status,
 * plus pause, resume and transfer cancellation. Every query and mutation can fail with
 * ModelException, and the interface itself fixes no order of calls.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;

import java.util.List;

public interface RemoteFileManager {

    boolean isReady();

    List<FileNode> queryFileList(final ItemRepositoryQuery pQuery, final FileDetailQueryParameters pParameters)
            throws ModelException;

    FileContentInfo queryFileContentInfo(
            final FileDetailQueryParameters pFileDetailQueryParameters,
            final FileCacheInfo pFileCacheInfo, final long pLogTime
    ) throws ModelException;

    FileNode queryFileNode(final ItemRepositoryQuery pQuery, final FileDetailQueryParameters pParameters)
            throws ModelException;

    void cancelTransfers();

    void deleteFiles(final ItemRepositoryQuery pQuery, final DeleteQueryParameters pParameters) throws ModelException;

    public void pause();

    public void resume();

    /**
     * Progress view handed to transferFiles and getFilesByStatus, exposed as two long counters,
     * getBytesTransferred and getTotalBytes.
     */
    public interface Status {
        long getBytesTransferred();

        long getTotalBytes();
    }

    /**
     * Returns a boxed Boolean, so an implementation can yield null as well as true or false; a
     * caller that unboxes the result must allow for null.
     */
    Boolean updateFileFlag(long llAction, boolean flag, Long requestId) throws ModelException;

    boolean isTransferring(long llFlip);

    public List<FileNode> transferFiles(ItemRepositoryQuery pQuery, FileRequestItem pRequestItem, Status pStatus,
            String pLogCategory, String pLogTag) throws ModelException;

    List<FileNode> getFilesByStatus(Status pStatus) throws ModelException;
}
