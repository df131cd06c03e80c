package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

/**
 * GETs snapshot val$snapshotId in repository val$uid. The query value before the content type is
 * always null.
 */
class DVOperationFactory$26 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    String val$snapshotId;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory factory;

    protected DVOperationFactory$26(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        SnapshotUid op = new SnapshotUid(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null,
                val$uid, val$snapshotId, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, null, factory.getContentType());
    }
}
