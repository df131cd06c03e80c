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
    DVOperationFactory this$0;

    protected DVOperationFactory$26(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        SnapshotUid op = new SnapshotUid(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null,
                val$uid, val$snapshotId, this$0.clientId);
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, null, this$0.getContentType());
    }
}
