/*
 * Works out a repository name from a Path by taking the segment after "/repository/", or accepts
 * one set directly.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;

public class ItemRepositoryQuery {
    private static final String REPOSITORY = "/repository/";
    private String repository;

    public final String getRepository() {
        return this.repository;
    }

    public final void setRepositoryFromPath(Path path) throws ModelException {
        if (path == null || path.getPath() == null) {
            // A null Path, or a Path with null text, fails with code ERR_DL_0002 before any
            // parsing.
            throw new ModelException("ERR_DL_0002", "Parameters of repository are not correct");
        }
        String key = path.getPath();
        int pos = key.indexOf(REPOSITORY);
        int iStart = REPOSITORY.length() + pos;
        // The segment runs from the end of the marker to the next character 47, or to the end of
        // the string. When the marker is missing or at index 0, the previous repository value is
        // kept.
        if (pos > 0) {
            int iEnd = key.indexOf(47, iStart);
            this.repository = key.substring(iStart, iEnd < 0 ? key.length() : iEnd);
        }
    }

    public final void setRepository(String repository2) {
        this.repository = repository2;
    }
}
