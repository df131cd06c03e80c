/*
 * Declares the repository calls on the server; each can fail with ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.RepositoryItem;
import java.util.ArrayList;

/**
 * Lists and creates the user's repositories on the storage server.
 */
public interface RepositoryManager {

    RepositoryItem createRepository(ItemRepositoryQuery pRepository) throws ModelException;

    ArrayList<RepositoryItem> getRepositories() throws ModelException;

    /**
     * It takes no arguments and returns nothing, so a caller sees failure only as an exception.
     */
    void ensureRepository() throws ModelException;
}
