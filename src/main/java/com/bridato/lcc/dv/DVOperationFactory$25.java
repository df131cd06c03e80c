package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * GETs the Snapshot resource of repository val$uid. The query value before the content type is
 * always null.
 */
class DVOperationFactory$25 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory factory;

    protected DVOperationFactory$25(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Snapshot op = new Snapshot(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, val$uid, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, null, factory.getContentType());
    }
}
