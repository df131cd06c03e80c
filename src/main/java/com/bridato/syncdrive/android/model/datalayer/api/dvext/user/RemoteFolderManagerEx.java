/*
 * One-method contract that turns a repository item query plus folder detail parameters into a
 * FolderNode, reporting failure as ModelException.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;

/**
 * Reads folders of the storage server by repository path.
 */
public interface RemoteFolderManagerEx {

    FolderNode getFolderNode(ItemRepositoryQuery query, FolderDetailQueryParameters queryParams) throws ModelException;
}
