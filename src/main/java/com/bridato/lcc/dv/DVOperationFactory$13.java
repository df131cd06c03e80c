package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.folder.List;
import com.bridato.rest.RESTOperation;

/**
 * GETs a folder listing through List, without an auth token. The cursor and string fields pass
 * through as given. A null Integer or Boolean is passed as null, not converted.
 */
class DVOperationFactory$13 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$serverUid;
    String val$folderUid;
    Boolean val$suppressFolderPlayer;
    String val$cursor;
    Integer val$index;
    Integer val$limit;
    String val$fields;
    DVOperationFactory factory;

    protected DVOperationFactory$13(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        List op = new List(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback), val$serverUid, val$folderUid,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                val$cursor, val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(), val$fields,
                null, factory.getContentType());
    }
}
