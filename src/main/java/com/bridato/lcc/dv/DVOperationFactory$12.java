package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * GETs from the user-level Folder resource with a folder list, server uid and paging. For example,
 * index 0 and limit 50 are sent as "0" and "50"; a null is passed as null.
 */
class DVOperationFactory$12 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String[] val$folders;
    Boolean val$suppressFolderPlayer;
    String val$serverUid;
    Integer val$index;
    Integer val$limit;
    String val$fields;
    DVOperationFactory factory;

    protected DVOperationFactory$12(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.Folder op =
                new com.bridato.lcc.dv.user.useruid.Folder(factory.dispatcher, factory.httpUtils,
                        factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$folders,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                val$serverUid,
                val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(), val$fields,
                null, factory.getContentType());
    }
}
