package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.rest.RESTOperation;

/**
 * PUTs the model Repository val$repos to the user Repository resource. The two Repository types
 * are different classes, hence the qualified name.
 */
class DVOperationFactory$3 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    Repository val$repos;
    DVOperationFactory this$0;

    protected DVOperationFactory$3(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.Repository op =
                new com.bridato.lcc.dv.user.useruid.Repository(this$0.dispatcher,
                        this$0.httpUtils, this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.put(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$repos, this$0.getContentType());
    }
}
