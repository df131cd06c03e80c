package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * POSTs a folder to a repository Folder resource. val$username fills the repository id slot.
 * val$folder and val$fields are sent as given.
 */
class DVOperationFactory$7 extends DVOperationFactory.DVLCCOperation {
    String val$username;
    Object val$body;
    LCCCallback val$callback;
    String val$folder;
    String val$fields;
    DVOperationFactory this$0;

    protected DVOperationFactory$7(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        this$0.dispatcher, this$0.httpUtils, this$0.getDefaultServer(), null, null,
                        val$username, this$0.clientId);
        return op.post(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$folder, val$fields, null, this$0.getContentType());
    }
}
