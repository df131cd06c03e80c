package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Search;
import com.bridato.rest.RESTOperation;

/**
 * GETs a search for pattern in serverId, limited to folders. Index and limit are sent
 * as strings when not null; for example, limit 25 becomes "25".
 */
class SearchOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String pattern;
    String serverId;
    Integer index;
    Integer limit;
    String[] folders;
    DVOperationFactory factory;

    protected SearchOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Search op = new Search(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, pattern, serverId,
                index == null ? null : index.toString(),
                limit == null ? null : limit.toString(),
                folders, null, factory.getContentType());
    }
}
