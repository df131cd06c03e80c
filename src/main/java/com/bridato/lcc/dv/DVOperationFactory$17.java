package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs the files listed in val$files from repository val$uid. A 2xx status reported as an
 * exception reaches the callback as a response, and other errors are mapped.
 */
class DVOperationFactory$17 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    Object val$body;
    LCCCallback val$callback;
    String[] val$files;
    Boolean val$suppressFolderPlayer;
    DVOperationFactory factory;

    protected DVOperationFactory$17(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        com.bridato.lcc.dv.user.useruid.repository.repository.File op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.File(factory.dispatcher,
                        factory.httpUtils, factory.getDefaultServer(), null, null, val$uid,
                        factory.clientId);
        return op.delete(false, val$body, factory.new DVRESTDeleteCallback(val$callback),
                factory.authToken, val$files,
                val$suppressFolderPlayer == null ? null : String.valueOf(val$suppressFolderPlayer),
                factory.getContentType());
    }
}
