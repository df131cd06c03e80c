package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the repository identified by uid. A 2xx status reported as an exception reaches the
 * callback as a response.
 */
class DeleteRepositoryOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    DVOperationFactory factory;

    protected DeleteRepositoryOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, uid, factory.clientId);
        return op.delete(false, body, factory.new DVRESTDeleteCallback(callback),
                factory.authToken, factory.getContentType());
    }
}
