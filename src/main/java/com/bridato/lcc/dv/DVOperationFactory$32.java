package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.rest.RESTOperation;

/**
 * Queries Sysattr. val$isForceMetaData is a primitive, so it is always sent as "true" or "false"
 * and never as null.
 */
class DVOperationFactory$32 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$inlineCountType;
    String[] val$selectSysattr;
    boolean val$isForceMetaData;
    DVOperationFactory this$0;

    protected DVOperationFactory$32(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Sysattr op = new Sysattr(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.query(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$inlineCountType,
                val$selectSysattr, String.valueOf(val$isForceMetaData),
                this$0.getContentType());
    }
}
