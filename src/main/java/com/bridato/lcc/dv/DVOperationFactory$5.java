package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the repository identified by val$uid with val$username as the request value.
 */
class DVOperationFactory$5 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String val$username;
    DVOperationFactory this$0;

    protected DVOperationFactory$5(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, val$uid, this$0.clientId);
        return op.post(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$username, this$0.getContentType());
    }
}
