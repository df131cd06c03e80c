/*
 * GETs a folder listing by serverUid and folderUid from the folder List resource, with no auth
 * token. suppressFolderPlayer, index and limit are sent as strings or null, so index 10 becomes
 * "10"; cursor and fields pass through as given.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.folder.List;
import com.bridato.rest.RESTOperation;

class ListSharedFolderOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String serverUid;
    String folderUid;
    Boolean suppressFolderPlayer;
    String cursor;
    Integer index;
    Integer limit;
    String fields;
    DVOperationFactory factory;

    protected ListSharedFolderOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        List op = new List(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        // Replies arrive as LCCResponse objects, and errors are mapped by ThrowableMapper.
        return op.get(false, body, factory.new DVRESTCallback(callback), serverUid, folderUid,
                suppressFolderPlayer == null ? null : String.valueOf(suppressFolderPlayer),
                cursor, index == null ? null : index.toString(),
                limit == null ? null : limit.toString(), fields,
                null, factory.getContentType());
    }
}
