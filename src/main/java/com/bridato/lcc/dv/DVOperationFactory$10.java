package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * GETs a folder by val$serverUid and val$folderUid. No auth token is passed here, unlike the
 * repository Folder calls. A null suppressFolderPlayer is passed as null.
 */
class DVOperationFactory$10 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$serverUid;
    String val$folderUid;
    Boolean val$suppressFolderPlayer;
    DVOperationFactory factory;

    protected DVOperationFactory$10(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Folder op = new Folder(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                val$serverUid, val$folderUid,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                null, factory.getContentType());
    }
}
