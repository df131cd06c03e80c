package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the user Repository resource with val$username and val$sha1Pass. The reply goes to
 * val$callback through DVRESTCallback.
 */
class DVOperationFactory$2 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$username;
    String val$sha1Pass;
    DVOperationFactory factory;

    protected DVOperationFactory$2(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.post(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$username, val$sha1Pass, factory.getContentType());
    }
}
