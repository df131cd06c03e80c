package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * PUTs the model Folder folder to the Folder resource of repository uid. The value after
 * the folder is always null.
 */
class PutFolderOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    com.bridato.lcc.dv.model.Folder folder;
    DVOperationFactory factory;

    protected PutFolderOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        uid, factory.clientId);
        return op.put(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, folder, null, factory.getContentType());
    }
}
