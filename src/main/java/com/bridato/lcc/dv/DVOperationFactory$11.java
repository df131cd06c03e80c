package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the folders listed in val$folders from repository val$uid. A 2xx status reported as an
 * exception reaches the callback as a response, and other errors are mapped.
 */
class DVOperationFactory$11 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String[] val$folders;
    Boolean val$suppressFolderPlayer;
    DVOperationFactory this$0;

    protected DVOperationFactory$11(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        this$0.dispatcher, this$0.httpUtils, this$0.getDefaultServer(), null, null,
                        val$uid, this$0.clientId);
        return op.delete(false, val$body, this$0.new DVRESTDeleteCallback(val$callback),
                this$0.authToken, val$folders,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                this$0.getContentType());
    }
}
