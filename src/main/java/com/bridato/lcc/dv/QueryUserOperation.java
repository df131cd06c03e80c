/*
 * Builds a query on UserUid. It sends its string fields in a fixed order, then one unset value and
 * the content type.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.UserUid;
import com.bridato.rest.RESTOperation;

/**
 * Queries UserUid. Unlike other paging calls, index and limit are already strings and are passed
 * as given, including null.
 */
class QueryUserOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String includeSysAttr;
    String order;
    String key;
    /**
     * index and limit are kept as strings, so a value such as "abc" is not checked here and
     * reaches the request as it is.
     */
    String index;
    String limit;
    DVOperationFactory factory;

    protected QueryUserOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        UserUid op = new UserUid(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        // The order of the arguments is includeSysAttr, order, key, index, limit, and query reads
        // them by position; the null after limit is one more value left unset.
        return op.query(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, includeSysAttr, order, key,
                index, limit, null, factory.getContentType());
    }
}
