/*
 * Implements the remote file manager by wrapping a second RemoteFileManager, injected under the
 * "non-sync" name, together with a VaultCache. Every call except queryFileNode passes straight to
 * the wrapped manager with its arguments unchanged, so transfers, deletes, flags and pause/resume
 * state all live there. Only queryFileNode can answer from the cache, which makes single-file
 * lookups for non-shared items in a named repository read from VaultCache instead.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileContentInfo;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.FileRequestItem;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.manager.dto.FileCacheInfo;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

public class RemoteFileManagerSyncImpl implements RemoteFileManager {

    /**
     * Receives every call the cache does not answer, so its own state decides what isReady,
     * isTransferring and pause/resume report through this class.
     */
    private final RemoteFileManager nonSyncFileManager;
    /**
     * Consulted only by queryFileNode, and only for non-shared files in a repository whose name is
     * not empty.
     */
    private final VaultCache vaultCache;

    @Inject
    public RemoteFileManagerSyncImpl(@Named("non-sync") RemoteFileManager nonSyncFileManager, VaultCache vaultCache) {
        this.nonSyncFileManager = nonSyncFileManager;
        this.vaultCache = vaultCache;
    }

    @Override
    public final boolean isReady() {
        return nonSyncFileManager.isReady();
    }

    @Override
    public final void pause() {
        nonSyncFileManager.pause();
    }

    @Override
    public final List<FileNode> transferFiles(ItemRepositoryQuery query, FileRequestItem requestList, Status status, String intentAction, String syncStatus) throws ModelException {
        return nonSyncFileManager.transferFiles(query, requestList, status, intentAction, syncStatus);
    }

    @Override
    public final List<FileNode> getFilesByStatus(Status status) throws ModelException {
        return nonSyncFileManager.getFilesByStatus(status);
    }

    @Override
    public final FileNode queryFileNode(ItemRepositoryQuery query, FileDetailQueryParameters parameters) throws ModelException {
        // Shared items, and queries whose repository is null or empty by TextUtils.isEmpty, go to
        // the wrapped manager. All others read the cache, keyed by the repository and the first
        // entry of getListOfBranches(), so that list must hold at least one entry or get(0)
        // throws. Example: repository "docs", not shared, branches [b1, b2] leads to
        // vaultCache.getFile("docs", b1), and b2 is never looked at.
        return parameters.isShareItem() || TextUtils.isEmpty(query.getRepository()) ? nonSyncFileManager.queryFileNode(query, parameters) : vaultCache.getFile(query.getRepository(), parameters.getListOfBranches().get(0));
    }

    @Override
    public final List<FileNode> queryFileList(ItemRepositoryQuery query, FileDetailQueryParameters parameters) throws ModelException {
        return nonSyncFileManager.queryFileList(query, parameters);
    }

    @Override
    public final void resume() {
        nonSyncFileManager.resume();
    }

    @Override
    public final void cancelTransfers() {
        nonSyncFileManager.cancelTransfers();
    }

    @Override
    public final FileContentInfo queryFileContentInfo(FileDetailQueryParameters parameters, FileCacheInfo fileCacheInfo, long token) throws ModelException {
        // Content info is never served from the cache, even for items whose node queryFileNode
        // read from it.
        return nonSyncFileManager.queryFileContentInfo(parameters, fileCacheInfo, token);
    }

    @Override
    public final void deleteFiles(ItemRepositoryQuery query, DeleteQueryParameters deleteQueryParameters) throws ModelException {
        nonSyncFileManager.deleteFiles(query, deleteQueryParameters);
    }

    @Override
    public final boolean isTransferring(long itemId) {
        return nonSyncFileManager.isTransferring(itemId);
    }

    @Override
    public final Boolean updateFileFlag(long id, boolean flaggedOrDeflagged, Long modifiedDate) throws ModelException {
        return nonSyncFileManager.updateFileFlag(id, flaggedOrDeflagged, modifiedDate);
    }
}
