package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the user Repository resource with val$username and val$sha1Pass. The reply goes to
 * val$callback through DVRESTCallback.
 */
class DVOperationFactory$2 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$username;
    String val$sha1Pass;
    DVOperationFactory this$0;

    protected DVOperationFactory$2(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.post(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$username, val$sha1Pass, this$0.getContentType());
    }
}
