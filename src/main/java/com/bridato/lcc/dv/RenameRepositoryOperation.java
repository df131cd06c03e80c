/*
 * Builds a POST to the repository with uid as its path id. username is the only value sent besides
 * the token and the content type.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.Repository;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the repository identified by uid with username as the request value.
 */
class RenameRepositoryOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    /**
     * username is sent as it is; this class does no check for null or empty.
     */
    String username;
    DVOperationFactory factory;

    protected RenameRepositoryOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        // The qualified super call binds this operation to the factory that created it.
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Repository op = new Repository(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, uid, factory.clientId);
        // A new Repository is made for each build, using the factory's current default server.
        return op.post(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, username, factory.getContentType());
    }
}
