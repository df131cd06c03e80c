package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the repository identified by val$uid. A 2xx status reported as an exception reaches the
 * callback as a response.
 */
class DVOperationFactory$6 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory this$0;

    protected DVOperationFactory$6(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(this$0.dispatcher,
                this$0.httpUtils, this$0.getDefaultServer(), null, null, val$uid, this$0.clientId);
        return op.delete(false, val$body, this$0.new DVRESTDeleteCallback(val$callback),
                this$0.authToken, this$0.getContentType());
    }
}
