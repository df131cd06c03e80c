package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.rest.RESTOperation;

class DVOperationFactory$33 extends DVOperationFactory.DVLCCOperation {
    String val$path;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory this$0;

    protected DVOperationFactory$33(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    /**
     * Hashes the file before any request is built. An IOException from reading it is thrown here
     * and reaches callback.onError through run(). The query sends one 64-character digest.
     */
    public final RESTOperation buildOperation() throws Throwable {
        String hash = DVOperationFactory.sha256Hex(this$0.p, val$path);
        Query op = new Query(this$0.dispatcher, this$0.httpUtils, this$0.getDefaultServer(),
                null, null, this$0.clientId);
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, new String[]{hash}, this$0.getContentType());
    }
}
