package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.model.Repository;
import com.bridato.rest.RESTOperation;

/**
 * PUTs the model Repository repos to the user Repository resource. The two Repository types
 * are different classes, hence the qualified name.
 */
class PutRepositoryOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    Repository repos;
    DVOperationFactory factory;

    protected PutRepositoryOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.Repository op =
                new com.bridato.lcc.dv.user.useruid.Repository(factory.dispatcher,
                        factory.httpUtils, factory.getDefaultServer(), null, null, factory.clientId);
        return op.put(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, repos, factory.getContentType());
    }
}
