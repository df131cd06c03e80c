package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * PUTs the model Folder val$folder to the Folder resource of repository val$uid. The value after
 * the folder is always null.
 */
class DVOperationFactory$8 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    com.bridato.lcc.dv.model.Folder val$folder;
    DVOperationFactory factory;

    protected DVOperationFactory$8(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        val$uid, factory.clientId);
        return op.put(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$folder, null, factory.getContentType());
    }
}
