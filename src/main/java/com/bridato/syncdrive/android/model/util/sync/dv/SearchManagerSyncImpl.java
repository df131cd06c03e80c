/*
 * Answers every SearchManager call from the VaultCache, with nothing sent to a non-sync manager.
 * Each method drops its ItemRepositoryQuery and passes null as the first argument, so only the
 * parameter object from the caller reaches the cache.
 */
package com.bridato.syncdrive.android.model.util.sync.dv;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;

import javax.inject.Inject;

public class SearchManagerSyncImpl implements SearchManager {

    /**
     * The single data source for all four search methods.
     */
    private final VaultCache vaultCache;

    @Inject
    public SearchManagerSyncImpl(VaultCache vaultCache) {
        this.vaultCache = vaultCache;
    }

    @Override
    public final SearchResult getSearchResult(ItemRepositoryQuery query,
                                             FolderDetailQueryParameters folderQueryParameters) throws ModelException {
        // getSearchResult and getFolderSearchResult run the same cache search. Only loadSearchResults uses
        // searchDocuments.
        return vaultCache.searchItems(null, folderQueryParameters);
    }

    @Override
    public final SummaryResultHolder getSummaryResult(ItemRepositoryQuery query, SearchQueryParameters searchQueryParameters) throws ModelException {
        // Summaries take SearchQueryParameters rather than folder parameters and go to
        // summarizeItems, with the query dropped as in the other methods.
        return vaultCache.summarizeItems(null, searchQueryParameters);
    }

    @Override
    public final SearchResult getFolderSearchResult(FolderDetailQueryParameters folderQueryParameters) throws ModelException {
        // Has no query parameter at all, so it serves callers that hold only folder parameters.
        return vaultCache.searchItems(null, folderQueryParameters);
    }

    @Override
    public final SearchResult loadSearchResults(ItemRepositoryQuery query,
                                           FolderDetailQueryParameters folderQueryParameters) throws ModelException {
        return vaultCache.searchDocuments(null, folderQueryParameters);
    }
}
