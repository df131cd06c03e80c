package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the Snapshot resource of repository val$uid, sending val$createdTime and the val$fields
 * array.
 */
class DVOperationFactory$23 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String val$createdTime;
    String[] val$fields;
    DVOperationFactory factory;

    protected DVOperationFactory$23(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Snapshot op = new Snapshot(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        val$uid, factory.clientId);
        return op.post(false, val$body, factory.new DVRESTCallback(val$callback), factory.authToken,
                val$createdTime, val$fields, factory.getContentType());
    }
}
