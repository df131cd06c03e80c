package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Trash;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the Trash of repository val$uid. A 2xx status reported as an exception reaches the
 * callback as a response.
 */
class DVOperationFactory$28 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory this$0;

    protected DVOperationFactory$28(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    protected final RESTOperation buildOperation() throws Throwable {
        Trash op = new Trash(this$0.dispatcher,
                this$0.httpUtils, this$0.getDefaultServer(), null, null, val$uid, this$0.clientId);
        return op.delete(false, val$body, this$0.new DVRESTDeleteCallback(val$callback),
                this$0.authToken, this$0.getContentType());
    }
}
