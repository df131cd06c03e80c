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
    DVOperationFactory factory;

    protected DVOperationFactory$32(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Sysattr op = new Sysattr(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.query(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$inlineCountType,
                val$selectSysattr, String.valueOf(val$isForceMetaData),
                factory.getContentType());
    }
}
