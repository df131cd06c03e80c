/*
 * Builds the POST that creates a repository under the user. username and sha1Pass go to
 * Repository.post along with the factory's auth token.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Repository;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the user Repository resource with username and sha1Pass. The reply goes to
 * callback through DVRESTCallback.
 */
class PostRepositoryOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String username;
    /**
     * sha1Pass is sent exactly as it is stored, and no hashing happens in this class, so callers
     * must supply the value ready to send.
     */
    String sha1Pass;
    DVOperationFactory factory;

    protected PostRepositoryOperation(DVOperationFactory factory) {
        // The qualified super call binds the operation to factory, whose dispatcher, token and
        // server it reads later.
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.post(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, username, sha1Pass, factory.getContentType());
    }
}
