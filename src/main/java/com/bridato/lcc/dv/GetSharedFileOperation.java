/*
 * GETs a File resource by serverUid with no auth token, sending atts and the lock flag as "true",
 * "false" or null. A result that is a single model File is put into a new Files container under
 * the key "file" before it reaches the callback. Any other result passes through as a plain
 * LCCResponse.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.dv.model.Files;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

class GetSharedFileOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String serverUid;
    String atts;
    Boolean lock;
    DVOperationFactory factory;

    protected GetSharedFileOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        File op = new File(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        // Only onResponse is overridden, so errors still go through ThrowableMapper in
        // DVRESTCallback.
        return op.get(false, body, factory.new DVRESTCallback(callback) {
                    @Override
                    public void onResponse(RESTResponse rr) {
                        if (rr.getResult() instanceof com.bridato.lcc.dv.model.File) {
                            Files containerResponse = new Files();
                            containerResponse.add("file", rr.getResult());
                            // The container response keeps the status code and headers of the REST
                            // response.
                            LCCResponse lr =
                                    new LCCResponse(rr.getStatusCode(), rr.getHeaders(), containerResponse, null);
                            callback.onResponse(lr);
                        } else {
                            callback.onResponse(new LCCResponse(rr));
                        }
                    }
                }, serverUid, atts,
                lock == null ? null : String.valueOf(lock.booleanValue()),
                null, factory.getContentType());
    }
}
