package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.SnapshotUid;
import com.bridato.rest.RESTOperation;

/**
 * DELETEs snapshot val$snapId in repository val$uid. A 2xx status reported as an exception reaches
 * the callback as a response.
 */
class DVOperationFactory$24 extends DVOperationFactory.DVLCCOperation {
    String val$uid;
    String val$snapId;
    Object val$body;
    LCCCallback val$callback;
    DVOperationFactory this$0;

    protected DVOperationFactory$24(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        SnapshotUid op = new SnapshotUid(this$0.dispatcher,
                this$0.httpUtils, this$0.getDefaultServer(), null, null,
                val$uid, val$snapId, this$0.clientId);
        return op.delete(false, val$body, this$0.new DVRESTDeleteCallback(val$callback),
                this$0.authToken, this$0.getContentType());
    }
}
