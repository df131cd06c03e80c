/*
 * Lists repositories from the VaultCache, while creation and ensureRepository pass unchanged to
 * the wrapped RepositoryManager.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RepositoryManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;

import java.util.ArrayList;

import javax.inject.Inject;

public class RepositoryManagerSyncImpl implements RepositoryManager {

    /**
     * Handles createRepository and ensureRepository and is never asked for the repository list.
     */
    private final RepositoryManager nonSyncRepositoryManager;
    private final VaultCache vaultCache;

    @Inject
    public RepositoryManagerSyncImpl(RepositoryManager nonSyncRepositoryManager, VaultCache vaultCache) {
        this.nonSyncRepositoryManager = nonSyncRepositoryManager;
        this.vaultCache = vaultCache;
    }

    @Override
    public final RepositoryItem createRepository(ItemRepositoryQuery query) throws ModelException {
        return nonSyncRepositoryManager.createRepository(query);
    }

    @Override
    public final ArrayList<RepositoryItem> getRepositories() throws ModelException {
        // The list comes only from the cache, so a repository made through createRepository
        // appears here only once the cache holds it.
        return vaultCache.listRepositories();
    }

    @Override
    public final void ensureRepository() throws ModelException {
        nonSyncRepositoryManager.ensureRepository();
    }
}
