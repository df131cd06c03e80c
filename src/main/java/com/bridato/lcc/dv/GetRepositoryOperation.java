/*
 * Builds the GET for one repository. Callers set uid and body on the instance, then buildOperation
 * makes a Repository resource bound to uid and returns the RESTOperation that its get creates,
 * with the reply routed to the inherited callback.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * GETs the repository identified by uid. The query value before the content type is always
 * null.
 */
class GetRepositoryOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    DVOperationFactory factory;

    protected GetRepositoryOperation(DVOperationFactory factory) {
        // A qualified super call is required because DVLCCOperation is an inner class of
        // DVOperationFactory, so each operation is tied to the factory that made it.
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        // A fresh resource is made on each call, so it uses the factory's current default server
        // and client id.
        Repository op = new Repository(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, uid, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, null, factory.getContentType());
    }
}
