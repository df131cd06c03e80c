package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * GETs a folder in repository serverUid. A null Boolean or Integer is passed as null;
 * otherwise it is sent as a string. For example, index 20 becomes "20" and suppressFolderPlayer
 * true becomes "true".
 */
class GetFolderOperation extends DVOperationFactory.DVLCCOperation {
    String serverUid;
    Object body;
    String folderUid;
    String isMedia;
    Boolean suppressFolderPlayer;
    String cursor;
    Integer index;
    Integer limit;
    String fields;
    DVOperationFactory factory;

    protected GetFolderOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        serverUid, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback), factory.authToken,
                folderUid, isMedia,
                suppressFolderPlayer == null ? null : String.valueOf(suppressFolderPlayer),
                cursor, index == null ? null : index.toString(),
                limit == null ? null : limit.toString(), fields,
                null, factory.getContentType());
    }
}
