package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * POSTs a folder to a repository Folder resource. val$username fills the repository id slot.
 * val$folder and val$fields are sent as given.
 */
class DVOperationFactory$7 extends DVOperationFactory.DVLCCOperation {
    String val$username;
    Object val$body;
    LCCCallback val$callback;
    String val$folder;
    String val$fields;
    DVOperationFactory factory;

    protected DVOperationFactory$7(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        val$username, factory.clientId);
        return op.post(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$folder, val$fields, null, factory.getContentType());
    }
}
