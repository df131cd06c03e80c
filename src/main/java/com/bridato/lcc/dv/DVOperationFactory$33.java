package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$33 extends DVOperationFactory.DVLCCOperation {
    String val$path;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory factory;

    protected DVOperationFactory$33(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    /**
     * Hashes the file before any request is built. An IOException from reading it is thrown here
     * and reaches callback.onError through run(). The query sends one 64-character digest.
     */
    public final RESTOperation buildOperation() throws Throwable {
        String hash = DVOperationFactory.sha256Hex(factory.p, val$path);
        Query op = new Query(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(),
                null, null, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, new String[]{hash}, factory.getContentType());
    }
}
