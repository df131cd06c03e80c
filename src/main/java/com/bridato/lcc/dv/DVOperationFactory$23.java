package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the Snapshot resource of repository val$uid, sending val$createdTime and the val$fields
 * array.
 */
class DVOperationFactory$23 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String val$createdTime;
    String[] val$fields;
    DVOperationFactory this$0;

    protected DVOperationFactory$23(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Snapshot op = new Snapshot(
                        this$0.dispatcher, this$0.httpUtils, this$0.getDefaultServer(), null, null,
                        val$uid, this$0.clientId);
        return op.post(false, val$body, this$0.new DVRESTCallback(val$callback), this$0.authToken,
                val$createdTime, val$fields, this$0.getContentType());
    }
}
