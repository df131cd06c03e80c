package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.UserUid;
import com.bridato.rest.RESTOperation;

/**
 * Queries UserUid. Unlike other paging calls, index and limit are already strings and are passed
 * as given, including null.
 */
class DVOperationFactory$22 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$includeSysAttr;
    String val$order;
    String val$key;
    String val$index;
    String val$limit;
    DVOperationFactory this$0;

    protected DVOperationFactory$22(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        UserUid op = new UserUid(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.query(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$includeSysAttr, val$order, val$key,
                val$index, val$limit, null, this$0.getContentType());
    }
}
