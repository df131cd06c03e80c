package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the repository identified by val$uid. A 2xx status reported as an exception reaches the
 * callback as a response.
 */
class DVOperationFactory$6 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory factory;

    protected DVOperationFactory$6(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, val$uid, factory.clientId);
        return op.delete(false, val$body, factory.new DVRESTDeleteCallback(val$callback),
                factory.authToken, factory.getContentType());
    }
}
