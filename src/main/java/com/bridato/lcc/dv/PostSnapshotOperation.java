/*
 * Builds the POST that creates a snapshot in repository uid. createdTime and fields are passed
 * through unchanged, and the reply goes to the inherited callback.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * POSTs to the Snapshot resource of repository uid, sending createdTime and the fields
 * array.
 */
class PostSnapshotOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    /**
     * createdTime is a String and is sent without any parsing or formatting here.
     */
    String createdTime;
    /**
     * The whole array is passed to Snapshot.post, so a null or empty array reaches it as it is.
     */
    String[] fields;
    DVOperationFactory factory;

    protected PostSnapshotOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        // The factory is kept so that buildOperation can read the dispatcher, token and content
        // type.
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Snapshot op = new Snapshot(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        uid, factory.clientId);
        return op.post(false, body, factory.new DVRESTCallback(callback), factory.authToken,
                createdTime, fields, factory.getContentType());
    }
}
