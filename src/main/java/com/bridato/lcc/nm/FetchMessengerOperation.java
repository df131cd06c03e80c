package com.bridato.lcc.nm;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.nm.api.user.useruid.Messenger;
import com.bridato.rest.RESTOperation;

/**
 * The factory fills these fields before run(). They are read only when createOperation executes.
 */
class FetchMessengerOperation extends NMOperationFactory.NMLCCOperation {
    Object requestArgs;
    LCCCallback callback;
    String[] period;
    String fields;
    String predicate;
    String orderBy;
    String delta;
    NMOperationFactory factory_;

    FetchMessengerOperation(NMOperationFactory factory) {
        // The qualified super call binds the inner NMLCCOperation to this factory instance.
        factory.super();
        factory_ = factory;
    }

    @Override
    public final RESTOperation createOperation() throws Throwable {
        Messenger userUid = new Messenger(factory_.dispatcher, factory_.httpUtils, factory_.configuration.getValue("defaultServer"), null, null, factory_.getServerUrl());
        return userUid.fetchMessenger(false, requestArgs, factory_.new NMRESTCallback(callback), factory_.endpoint, period, fields, predicate, orderBy, delta, "*/*");
    }
}
