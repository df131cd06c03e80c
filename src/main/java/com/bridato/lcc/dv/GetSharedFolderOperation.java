package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * GETs a folder by serverUid and folderUid. No auth token is passed here, unlike the
 * repository Folder calls. A null suppressFolderPlayer is passed as null.
 */
class GetSharedFolderOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String serverUid;
    String folderUid;
    Boolean suppressFolderPlayer;
    DVOperationFactory factory;

    protected GetSharedFolderOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Folder op = new Folder(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                serverUid, folderUid,
                suppressFolderPlayer == null ? null : String.valueOf(suppressFolderPlayer),
                null, factory.getContentType());
    }
}
