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
    DVOperationFactory this$0;

    protected DVOperationFactory$15(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        File op = new File(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        // A single File result is wrapped in a new Files container under the key "file", so the
        // callback receives a container for that case. Any other result is passed through as a
        // plain LCCResponse.
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback) {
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
                null, this$0.getContentType());
    }
}
