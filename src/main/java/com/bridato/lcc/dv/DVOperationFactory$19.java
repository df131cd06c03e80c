package com.bridato.lcc.dv;

import com.bridato.lcc.LCCCallback;
import com.bridato.lcc.dv.user.useruid.Summary;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTOperation;

/**
 * Chooses the resource by val$uid.
 */
class DVOperationFactory$19 extends DVOperationFactory.DVLCCOperation {
    LCCCallback val$callback;
    String val$uid;
    Object val$body;
    String val$path;
    String val$recursionCategory;
    Boolean val$resetLastRead;
    String val$age;
    String val$filter;
    String val$split;
    String val$attributes;
    Integer val$index;
    Integer val$limit;
    String[] val$mediaAttributes;
    DVOperationFactory factory;

    protected DVOperationFactory$19(DVOperationFactory dvOperationFactory$) {
        dvOperationFactory$.super((LCCCallback) null);
        this.factory = dvOperationFactory$;
    }

    public final RESTOperation buildOperation() throws Throwable {
        // A single callback instance serves whichever branch runs.
        RESTCallback restCallback = factory.new DVRESTCallback(val$callback);
        // With a null uid, the user-level Summary is queried, and it is the only branch that sends
        // val$mediaAttributes.
        if (val$uid == null) {
            Summary op = new Summary(factory.dispatcher, factory.httpUtils,
                    factory.getDefaultServer(), null, null, factory.clientId);
            return op.get(false, val$body, restCallback, factory.authToken, val$path, val$recursionCategory,
                    val$resetLastRead == null ? null : String.valueOf(val$resetLastRead),
                    val$age, val$filter, val$split, val$attributes,
                    val$index == null ? null : val$index.toString(),
                    val$limit == null ? null : val$limit.toString(),
                    val$mediaAttributes, null, factory.getContentType());
        }
        // With a uid, the repository Summary is queried. It takes the same values except
        // mediaAttributes, which this resource does not accept.
        com.bridato.lcc.dv.user.useruid.repository.repository.Summary op =
                new com.bridato.lcc.dv.user.useruid.repository.repository.Summary(
                        factory.dispatcher, factory.httpUtils, factory.getDefaultServer(), null, null,
                        val$uid, factory.clientId);
        return op.get(false, val$body, restCallback, factory.authToken, val$path, val$recursionCategory,
                val$resetLastRead == null ? null : String.valueOf(val$resetLastRead),
                val$age, val$filter, val$split, val$attributes,
                val$index == null ? null : val$index.toString(),
                val$limit == null ? null : val$limit.toString(),
                null, factory.getContentType());
    }
}
