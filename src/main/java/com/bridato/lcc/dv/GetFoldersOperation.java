/*
 * GETs the user-level Folder resource for the folder uids in folders, optionally narrowed by
 * serverUid, and wraps the reply in an LCCResponse through DVRESTCallback. Boolean and Integer
 * fields are sent as strings or null; for example limit 50 becomes "50".
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

class GetFoldersOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String[] folders;
    Boolean suppressFolderPlayer;
    String serverUid;
    Integer index;
    Integer limit;
    String fields;
    DVOperationFactory factory;

    protected GetFoldersOperation(DVOperationFactory factory) {
        // The callback starts as null, and DVRESTCallback wraps whatever callback holds when
        // buildOperation runs, so it must be assigned before run().
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.Folder op =
                new com.bridato.lcc.dv.user.useruid.Folder(factory.dispatcher, factory.httpUtils,
                        factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, folders,
                suppressFolderPlayer == null ? null : String.valueOf(suppressFolderPlayer),
                serverUid,
                index == null ? null : index.toString(),
                limit == null ? null : limit.toString(), fields,
                null, factory.getContentType());
    }
}
