/*
 * Builds a Sysattr query. Unlike the GET operations, this calls the resource's query method, and
 * it takes no paging values.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.repository.Sysattr;
import com.bridato.rest.RESTOperation;

/**
 * Queries Sysattr. isForceMetaData is a primitive, so it is always sent as "true" or "false"
 * and never as null.
 */
class QuerySysattrOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String inlineCountType;
    String[] selectSysattr;
    /**
     * Because this is a primitive field, it defaults to false, so an operation that never sets it
     * sends "false".
     */
    boolean isForceMetaData;
    DVOperationFactory factory;

    protected QuerySysattrOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        Sysattr op = new Sysattr(factory.dispatcher, factory.httpUtils,
                factory.getDefaultServer(), null, null, factory.clientId);
        // The boolean is turned into a string with String.valueOf, and selectSysattr is passed as
        // an array without being changed.
        return op.query(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, inlineCountType,
                selectSysattr, String.valueOf(isForceMetaData),
                factory.getContentType());
    }
}
