/*
 * GETs the UserUid resource for the current user with the factory's auth token and client id; only
 * body comes from this object, and replies reach the callback as an LCCResponse or a mapped error.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.UserUid;
import com.bridato.rest.RESTOperation;

class GetUserOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    DVOperationFactory factory;

    protected GetUserOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        UserUid op = new UserUid(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, null, factory.getContentType());
    }
}
