package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs snapshot snapId in repository uid. A 2xx status reported as an exception reaches
 * the callback as a response.
 */
class DeleteSnapshotOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    String snapId;
    Object body;
    DVOperationFactory factory;

    protected DeleteSnapshotOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        SnapshotUid op = new SnapshotUid(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null,
                uid, snapId, factory.clientId);
        return op.delete(false, body, factory.new DVRESTDeleteCallback(callback),
                factory.authToken, factory.getContentType());
    }
}
