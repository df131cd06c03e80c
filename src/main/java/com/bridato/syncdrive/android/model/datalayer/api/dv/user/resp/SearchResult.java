/*
 * Holds the matching FileNode entries of a search together with a count that is set apart from the
 * list.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;

import java.util.List;

public class SearchResult {
    
    private List<FileNode> results;
    
    /**
     * Not derived from results, so it can differ from results.size().
     */
    private int count;

    public final int getCount() {
        return count;
    }

    public final void setCount(final int count) {
        this.count = count;
    }

    public final List<FileNode> getResults() {
        return results;
    }

    public final void setResults(final List<FileNode> results) {
        this.results = results;
    }
    
}
