/*
 * Builds the GET for the trash listing. Callers fill the optional filters, and buildOperation
 * turns the Integer and Boolean fields into strings and sends them to Trash.get in that method's
 * order.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Trash;
import com.bridato.rest.RESTOperation;

/**
 * GETs the user-level Trash, filtered by folders and syncId. A null Integer or Boolean is
 * passed as null; for example, index 10 becomes "10".
 */
class GetTrashOperation extends DVOperationFactory.DVLCCOperation {
    Object body;
    String[] folders;
    String syncId;
    Integer index;
    Integer limit;
    String fields;
    /**
     * The Boolean is converted with String.valueOf, so true is sent as "true" and false as
     * "false".
     */
    Boolean suppressFolderPlayer;
    DVOperationFactory factory;

    protected GetTrashOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    protected final RESTOperation buildOperation() throws Throwable {
        Trash op = new Trash(factory.dispatcher,
                factory.httpUtils, factory.getDefaultServer(), null, null, factory.clientId);
        // The order here is folders, syncId, index, limit, fields, suppressFolderPlayer, then one
        // unset value and the content type. Trash.get takes these by position, so moving one sends
        // it as the wrong query value.
        return op.get(false, body, factory.new DVRESTCallback(callback),
                factory.authToken, folders, syncId,
                index == null ? null : index.toString(),
                limit == null ? null : limit.toString(),
                fields,
                suppressFolderPlayer == null ? null : String.valueOf(suppressFolderPlayer),
                null, factory.getContentType());
    }
}
