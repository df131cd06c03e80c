/*
 * Serves extended folder lookups only from the VaultCache, with no non-sync manager to fall back
 * on.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;

import javax.inject.Inject;

public class RemoteFolderManagerExSyncImpl implements RemoteFolderManagerEx {

    private final VaultCache vaultCache;

    @Inject
    public RemoteFolderManagerExSyncImpl(VaultCache vaultCache) {
        this.vaultCache = vaultCache;
    }

    @Override
    public final FolderNode getFolderNode(ItemRepositoryQuery query, FolderDetailQueryParameters folderDetailQueryParameters) throws ModelException {
        // Query and parameters reach the cache unchanged. Unlike
        // RemoteFolderManagerSyncImpl.getFolder, shared items take no separate path here, so any
        // ModelException comes from the cache.
        return vaultCache.getFolderEx(query, folderDetailQueryParameters);
    }
}
