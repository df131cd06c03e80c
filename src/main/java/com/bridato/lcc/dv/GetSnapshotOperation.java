/*
 * Builds the GET for one snapshot. uid and snapshotId are both path ids for SnapshotUid, and the
 * reply reaches the inherited callback through a DVRESTCallback bound to the same factory.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

/**
 * GETs snapshot snapshotId in repository uid. The query value before the content type is
 * always null.
 */
class GetSnapshotOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    String snapshotId;
    Object body;
    DVOperationFactory factory;

    protected GetSnapshotOperation(DVOperationFactory factory) {
        // The qualified super call binds this operation to factory; the LCCCallback given to the
        // superclass here is null.
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        // uid comes before snapshotId, matching the order of the SnapshotUid constructor's ids;
        // swapping them would address the wrong resource.
        SnapshotUid op = new SnapshotUid(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null,
                uid, snapshotId, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, null, factory.getContentType());
    }
}
