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
    DVOperationFactory factory;

    protected DVOperationFactory$24(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        SnapshotUid op = new SnapshotUid(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null,
                val$uid, val$snapId, factory.clientId);
        return op.delete(false, val$body, factory.new DVRESTDeleteCallback(val$callback),
                factory.authToken, factory.getContentType());
    }
}
