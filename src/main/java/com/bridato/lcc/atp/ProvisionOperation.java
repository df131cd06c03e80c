/*
 * Runs a provisioning request built by Provision on the factory's shared dispatcher and turns a
 * JSON reply containing "lcid" into ProvisioningDetails, sending any other JSON reply to
 * handleErrorResponse. The caller sets request and the ten arguments before run(), since they are
 * read only inside createOperation.
 */
package com.bridato.lcc.atp;

import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.ProvisioningDetails;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import org.json.JSONObject;

class ProvisionOperation extends ATPOperationFactory.ATPLCCOperation {
    ATPOperationFactory factory;
    String arg1;
    String arg2;
    String arg3;
    String arg4;
    String arg5;
    String arg6;
    String arg7;
    String arg8;
    String arg9;
    String arg10;
    Object request;

    protected ProvisionOperation(ATPOperationFactory factory) {
        // The qualified super call binds this operation to the factory; the callback starts null
        // and must be assigned before run().
        factory.super(null);
        this.factory = factory;
    }

    @Override
    public final RESTOperation createOperation() {
        Provision provision = new Provision(factory.restDispatcher,
                factory.httpUtils,
                factory.configuration.getValue("defaultServer"), null, null);
        return provision.buildOperation(false, request, factory.new ATPRESTCallback(callback) {

            @Override
            public final void onResponse(RESTResponse response) {
                try {
                    JSONObject json = new JSONObject(ATPOperationFactory.readStream(response.getInputStream()));
                    // Success is decided by the body alone: a reply with "lcid" is delivered
                    // whatever its status code.
                    if (json.has("lcid")) {
                        RESTResponse r = new RESTResponse(response.getStatusCode(),
                                response.getHeaders(), new ProvisioningDetails(json));
                        callback.onResponse(new LCCResponse(r));
                    } else {
                        factory.handleErrorResponse(response, callback, json);
                    }
                } catch (Throwable th) {
                    callback.onError(ThrowableMapper.map(th));
                }
            }

        }, null, factory.configuration.getValue("applicationIdentifier"),
                factory.configuration.getValue("service"), arg1, arg2, arg3, arg4, arg5, arg6, arg7,
                arg8, arg9, arg10, factory.contentType());
    }

}
