/*
 * GETs a summary either for the whole user or for one repository, with uid choosing the resource.
 * Both branches send the same query values from the fields, with resetLastRead, index and limit
 * turned into strings or null; for example resetLastRead false becomes "false" and index 0 becomes
 * "0". One DVRESTCallback is built first and used by whichever branch runs, so replies become
 * LCCResponse objects and errors are mapped either way.
 */
package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Summary;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTOperation;

/**
 * Chooses the resource by uid.
 */
class GetSummaryOperation extends DVOperationFactory.DVLCCOperation {
    String uid;
    Object body;
    String path;
    String recursionCategory;
    Boolean resetLastRead;
    String age;
    String filter;
    String split;
    String attributes;
    Integer index;
    Integer limit;
    String[] mediaAttributes;
    DVOperationFactory factory;

    protected GetSummaryOperation(DVOperationFactory factory) {
        factory.super((LCCCallback) null);
        this.factory = factory;
    }

    public final RESTOperation buildOperation() throws Throwable {
        // The wrapper takes callback's current value here, so callback must be assigned before
        // run().
        RESTCallback restCallback = factory.new DVRESTCallback(callback);
        // With a null uid, the user-level Summary is queried, and it is the only branch that sends
        // mediaAttributes.
        if (uid == null) {
            Summary op = new Summary(factory.dispatcher, factory.httpUtils,
                    factory.getDefaultServer(), null, null, factory.clientId);
            return op.get(false, body, restCallback, factory.authToken, path, recursionCategory,
                    resetLastRead == null ? null : String.valueOf(resetLastRead),
                    age, filter, split, attributes,
                    index == null ? null : index.toString(),
                    limit == null ? null : limit.toString(),
                    mediaAttributes, null, factory.getContentType());
        }
        // In this branch uid names the repository, and mediaAttributes is not passed, so a value
        // set on that field has no effect.
        com.bridato.lcc.dv.user.useruid.repository.repository.Summary op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Summary(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        uid, factory.clientId);
        return op.get(false, body, restCallback, factory.authToken, path, recursionCategory,
                resetLastRead == null ? null : String.valueOf(resetLastRead),
                age, filter, split, attributes,
                index == null ? null : index.toString(),
                limit == null ? null : limit.toString(),
                null, factory.getContentType());
    }
}
