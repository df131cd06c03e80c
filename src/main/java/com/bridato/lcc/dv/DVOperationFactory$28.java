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
    DVOperationFactory factory;

    protected DVOperationFactory$28(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    protected final RESTOperation buildOperation() throws Throwable {
        Trash op = new Trash(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, val$uid, factory.clientId);
        return op.delete(false, val$body, factory.new DVRESTDeleteCallback(val$callback),
                factory.authToken, factory.getContentType());
    }
}
