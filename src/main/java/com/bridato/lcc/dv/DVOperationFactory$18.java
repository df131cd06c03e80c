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
    DVOperationFactory factory;

    protected DVOperationFactory$18(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Search op = new Search(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, val$body, factory.new DVRESTCallback(val$callback),
                factory.authToken, val$pattern, val$serverId,
                val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(),
                val$folders, null, factory.getContentType());
    }
}
