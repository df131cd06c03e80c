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
    DVOperationFactory this$0;

    protected DVOperationFactory$27(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    protected final RESTOperation buildOperation() throws Throwable {
        Trash op = new Trash(this$0.dispatcher,
                this$0.httpUtils, this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$folders, val$syncId,
                val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(),
                val$fields,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                null, this$0.getContentType());
    }
}
