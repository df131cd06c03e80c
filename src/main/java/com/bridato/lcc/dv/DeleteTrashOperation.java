package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Trash;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the Trash of repository uid. A 2xx status reported as an exception reaches the
 * callback as a response.
 */
class DeleteTrashOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    DVOperationFactory factory;

    protected DeleteTrashOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    protected final RESTOperation buildOperation() throws Throwable {
        Trash op = new Trash(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, uid, factory.clientId);
        return op.delete(false, body, factory.new DVRESTDeleteCallback(callback),
                factory.authToken, factory.getContentType());
    }
}
