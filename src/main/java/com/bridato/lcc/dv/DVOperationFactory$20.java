package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Usage;
import com.bridato.rest.RESTOperation;

/**
 * GETs the user Usage resource. It sends only the auth token, a null query value and the content
 * type.
 */
class DVOperationFactory$20 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory this$0;

    protected DVOperationFactory$20(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Usage op = new Usage(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, null, this$0.getContentType());
    }
}
