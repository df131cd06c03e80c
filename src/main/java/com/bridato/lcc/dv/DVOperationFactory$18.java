package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Search;
import com.bridato.rest.RESTOperation;

/**
 * GETs a search for val$pattern in val$serverId, limited to val$folders. Index and limit are sent
 * as strings when not null; for example, limit 25 becomes "25".
 */
class DVOperationFactory$18 extends DVOperationFactory.DVLCCOperation {
    Object val$body;
    LCCCallback val$callback;
    String val$pattern;
    String val$serverId;
    Integer val$index;
    Integer val$limit;
    String[] val$folders;
    DVOperationFactory this$0;

    protected DVOperationFactory$18(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
    }

    public final RESTOperation buildOperation() throws Throwable {
        Search op = new Search(this$0.dispatcher, this$0.httpUtils,
                this$0.getDefaultServer(), null, null, this$0.clientId);
        return op.get(false, val$body, this$0.new DVRESTCallback(val$callback),
                this$0.authToken, val$pattern, val$serverId,
                val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(),
                val$folders, null, this$0.getContentType());
    }
}
