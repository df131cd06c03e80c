package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the folders listed in val$folders from repository val$uid. A 2xx status reported as an
 * exception reaches the callback as a response, and other errors are mapped.
 */
class DVOperationFactory$11 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String[] val$folders;
    Boolean val$suppressFolderPlayer;
    DVOperationFactory factory;

    protected DVOperationFactory$11(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.Folder op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Folder(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        val$uid, factory.clientId);
        return op.delete(false, val$body, factory.new DVRESTDeleteCallback(val$callback),
                factory.authToken, val$folders,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                factory.getContentType());
    }
}
