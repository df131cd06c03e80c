package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * PUTs the model Folder val$folder to the Folder resource of repository val$uid. The value after
 * the folder is always null.
 */
class DVOperationFactory$8 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    com.bridato.lcc.dv.model.Folder val$folder;
    DVOperationFactory this$0;

    protected DVOperationFactory$8(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        this$0.dispatcher, this$0.httpUtils, this$0.getDefaultServer(), null, null,
                        val$uid, this$0.clientId);
        return op.put(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$folder, null, this$0.getContentType());
    }
}
