package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the folders listed in folders from repository uid. A 2xx status reported as an
 * exception reaches the callback as a response, and other errors are mapped.
 */
class DeleteFoldersOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    String[] folders;
    Boolean suppressFolderPlayer;
    DVOperationFactory factory;

    protected DeleteFoldersOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        uid, factory.clientId);
        return op.delete(false, body, factory.new DVRESTDeleteCallback(callback),
                factory.authToken, folders,
                suppressFolderPlayer == null ? null : String.valueOf(suppressFolderPlayer),
                factory.getContentType());
    }
}
