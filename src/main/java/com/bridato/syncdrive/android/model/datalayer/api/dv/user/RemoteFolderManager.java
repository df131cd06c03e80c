/*
 * Declares the folder operations on the server; each reports failure by throwing ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;

/**
 * Reads and deletes folders of the user's repositories on the storage server.
 */
public interface RemoteFolderManager {

    /**
     * Returns nothing, so a caller learns that a delete failed only from the exception.
     */
    void deleteFolder(ItemRepositoryQuery pRepository, DeleteQueryParameters pParams) throws ModelException;

    /**
     * The repository query and the detail parameters together choose which folder node is
     * returned.
     */
    FolderNode getFolder(ItemRepositoryQuery pRepository, FolderDetailQueryParameters pParams) throws ModelException;
}
