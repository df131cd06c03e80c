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
    DVOperationFactory this$0;

    protected DVOperationFactory$10(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Folder op = new Folder(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback),
                val$serverUid, val$folderUid,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                null, this$0.getContentType());
    }
}
