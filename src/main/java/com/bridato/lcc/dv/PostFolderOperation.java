package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * POSTs a folder to a repository Folder resource. username fills the repository id slot.
 * folder and fields are sent as given.
 */
class PostFolderOperation extends DVOperationFactory.DVLCCOperation {
    String username;
    Object body;
    String folder;
    String fields;
    DVOperationFactory factory;

    protected PostFolderOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        username, factory.clientId);
        return op.post(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, folder, fields, null, factory.getContentType());
    }
}
