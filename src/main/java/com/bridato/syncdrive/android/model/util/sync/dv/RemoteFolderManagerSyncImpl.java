/*
 * Routes folder reads between a "non-sync" RemoteFolderManager and the VaultCache, while deletes
 * go only to the non-sync manager. Only getFolder chooses a source, based on whether the
 * parameters mark a shared item.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;

import javax.inject.Inject;
import javax.inject.Named;

public class RemoteFolderManagerSyncImpl implements RemoteFolderManager {

    private final RemoteFolderManager nonSyncFolderManager;
    private final VaultCache vaultCache;

    @Inject
    public RemoteFolderManagerSyncImpl(@Named("non-sync") RemoteFolderManager nonSyncFolderManager, VaultCache vaultCache) {
        this.nonSyncFolderManager = nonSyncFolderManager;
        this.vaultCache = vaultCache;
    }

    @Override
    public final FolderNode getFolder(ItemRepositoryQuery query, FolderDetailQueryParameters params) throws ModelException {
        // Shared items are fetched through the non-sync manager, and any other folder is read from
        // the cache whatever its repository. This differs from the file manager's test, which also
        // sends queries with an empty repository name to the non-sync side.
        return params.isShareItem() ? nonSyncFolderManager.getFolder(query, params) : vaultCache.getFolder(query, params);
    }

    @Override
    public final void deleteFolder(ItemRepositoryQuery query, DeleteQueryParameters queryParameters) throws ModelException {
        nonSyncFolderManager.deleteFolder(query, queryParameters);
    }
}
