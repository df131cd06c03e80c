package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the repository identified by val$uid with val$username as the request value.
 */
class DVOperationFactory$5 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String val$username;
    DVOperationFactory factory;

    protected DVOperationFactory$5(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, val$uid, factory.clientId);
        return op.post(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$username, factory.getContentType());
    }
}
