/*
 * Looks up content by the SHA-256 hex digest of the local file at path, sent as a one-element
 * array to the content Query resource.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.content.Query;
import com.bridato.rest.RESTOperation;

class QueryContentOperation extends DVOperationFactory.DVLCCOperation {
    String path;
    Object body;
    DVOperationFactory factory;

    protected QueryContentOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        // The file is read when run() calls buildOperation, so an IOException here reaches
        // callback.onError unmapped.
        String hash = DVOperationFactory.sha256Hex(factory.p, path);
        Query op = new Query(factory.dispatcher, factory.httpUtils, factory.getDefaultServer(),
                null, null, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, new String[]{hash}, factory.getContentType());
    }
}
