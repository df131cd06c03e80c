/*
 * GETs the usage resource for the current user with the factory's auth token and client id, and
 * hands the reply to the callback as an LCCResponse or a mapped error.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Usage;
import com.bridato.rest.RESTOperation;

class GetUsageOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    DVOperationFactory factory;

    protected GetUsageOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Usage op = new Usage(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, null, factory.getContentType());
    }
}
