package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Trash;
import com.bridato.rest.RESTOperation;

/**
 * GETs the user-level Trash, filtered by val$folders and val$syncId. A null Integer or Boolean is
 * passed as null; for example, index 10 becomes "10".
 */
class DVOperationFactory$27 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String[] val$folders;
    String val$syncId;
    Integer val$index;
    Integer val$limit;
    String val$fields;
    Boolean val$suppressFolderPlayer;
    DVOperationFactory factory;

    protected DVOperationFactory$27(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    protected final RESTOperation buildOperation() throws Throwable {
        Trash op = new Trash(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$folders, val$syncId,
                val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(),
                val$fields,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                null, factory.getContentType());
    }
}
