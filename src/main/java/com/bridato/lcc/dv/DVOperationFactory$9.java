package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * GETs a folder in repository val$serverUid. A null Boolean or Integer is passed as null;
 * otherwise it is sent as a string. For example, index 20 becomes "20" and suppressFolderPlayer
 * true becomes "true".
 */
class DVOperationFactory$9 extends DVOperationFactory.DVLCCOperation {
    String val$serverUid;
    Object val$body;
    LCCCallback val$callback;
    String val$folderUid;
    String val$isMedia;
    Boolean val$suppressFolderPlayer;
    String val$cursor;
    Integer val$index;
    Integer val$limit;
    String val$fields;
    DVOperationFactory factory;

    protected DVOperationFactory$9(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        val$serverUid, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback), factory.authToken,
                val$folderUid, val$isMedia,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                val$cursor, val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(), val$fields,
                null, factory.getContentType());
    }
}
