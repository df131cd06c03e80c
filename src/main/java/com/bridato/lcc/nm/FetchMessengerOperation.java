/*
 * Fetches a user's messenger resource as an NM operation. The inherited run() calls
 * createOperation, which passes the stored fields to Messenger.fetchMessenger and wraps the
 * caller's callback in NMRESTCallback.
 */
package com.bridato.lcc.nm;

import com.bridato.lcc.nm.api.user.useruid.Messenger;
import com.bridato.rest.RESTOperation;

class FetchMessengerOperation extends NMOperationFactory.NMLCCOperation {
    Object requestArgs;
    String[] period;
    String fields;
    String predicate;
    String orderBy;
    String delta;
    NMOperationFactory factory;

    FetchMessengerOperation(NMOperationFactory factory) {
        // The superclass is an inner class of NMOperationFactory, so it needs this enclosing
        // factory instance.
        factory.super();
        this.factory = factory;
    }

    @Override
    public final RESTOperation createOperation() throws Throwable {
        Messenger messenger = new Messenger(factory.dispatcher, factory.httpUtils, factory.configuration.getValue("defaultServer"), null, null, factory.getServerUrl());
        return messenger.fetchMessenger(false, requestArgs, factory.new NMRESTCallback(callback), factory.endpoint, period, fields, predicate, orderBy, delta, "*/*");
    }
}
