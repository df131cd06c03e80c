/*
 * Declares the search calls; each takes query parameters and returns a result holder, or throws
 * ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.SearchQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SummaryResultHolder;

/**
 * Searches the user's files, on the storage server or in the local copy of its index.
 */
public interface SearchManager {

    SearchResult getSearchResult(ItemRepositoryQuery query, FolderDetailQueryParameters queryDetails) throws ModelException;

    /**
     * This is the only call that takes SearchQueryParameters, and it returns a summary holder
     * instead of a SearchResult.
     */
    SummaryResultHolder getSummaryResult(ItemRepositoryQuery query, SearchQueryParameters queryDetails) throws ModelException;

    /**
     * Unlike the other calls, this one takes no repository query, only the folder detail
     * parameters.
     */
    SearchResult getFolderSearchResult(FolderDetailQueryParameters queryDetails) throws ModelException;

    SearchResult loadSearchResults(ItemRepositoryQuery query, FolderDetailQueryParameters queryDetails) throws ModelException;
}
