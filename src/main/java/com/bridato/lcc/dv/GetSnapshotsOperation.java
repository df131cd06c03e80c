/*
 * Builds the GET that lists a repository's snapshots. Only uid picks the resource, and the token
 * and content type come from the factory at build time.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.Snapshot;
import com.bridato.rest.RESTOperation;

/**
 * GETs the Snapshot resource of repository uid. The query value before the content type is
 * always null.
 */
class GetSnapshotsOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    DVOperationFactory factory;

    protected GetSnapshotsOperation(DVOperationFactory factory) {
        // The qualified super call is required because DVLCCOperation is an inner class of
        // DVOperationFactory.
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        // A new resource is built for each operation and is not shared with PostSnapshotOperation,
        // which uses the same Snapshot type.
        Snapshot op = new Snapshot(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, uid, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, null, factory.getContentType());
    }
}
