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
    DVOperationFactory factory;

    protected DVOperationFactory$22(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        UserUid op = new UserUid(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.query(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$includeSysAttr, val$order, val$key,
                val$index, val$limit, null, factory.getContentType());
    }
}
