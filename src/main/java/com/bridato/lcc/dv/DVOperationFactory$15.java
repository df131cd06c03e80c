package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.Files;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

/**
 * GETs a file through File without an auth token.
 */
class DVOperationFactory$15 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$serverUid;
    String val$atts;
    Boolean val$lock;
    DVOperationFactory factory;

    protected DVOperationFactory$15(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        File op = new File(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        // A single File result is wrapped in a new Files container under the key "file", so the
        // callback receives a container for that case. Any other result is passed through as a
        // plain LCCResponse.
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback) {
                    @Override
                    public void onResponse(RESTResponse rr) {
                        if (rr.getResult() instanceof com.bridato.lcc.dv.model.File) {
                            Files containerResponse = new Files();
                            containerResponse.add("file", rr.getResult());
                            LCCResponse lr =
                                    new LCCResponse(rr.getStatusCode(), rr.getHeaders(), containerResponse, null);
                            callback.onResponse(lr);
                        } else {
                            callback.onResponse(new LCCResponse(rr));
                        }
                    }
                }, val$serverUid, val$atts,
                val$lock == null ? null : String.valueOf(val$lock.booleanValue()),
                null, factory.getContentType());
    }
}
