/*
 * Runs an authentication request built by Wrap on the factory's shared dispatcher and turns a JSON
 * reply containing an "auth" object into an Auth holding a user UID, an MSISDN and a Token.
 * Replies without "auth" go to the factory's handleErrorResponse, while failed requests go through
 * the inherited ATPRESTCallback.onError.
 */
package com.bridato.lcc.atp;

import com.bridato.kobjects.isodate.IsoDate;
import com.bridato.lcc.LCCResponse;
import com.bridato.lcc.atp.model.Auth;
import com.bridato.lcc.atp.model.Token;
import com.bridato.lcc.atp.sng.test.auth.Wrap;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.util.ThrowableMapper;
import com.bridato.rest.RESTOperation;
import com.bridato.rest.RESTResponse;

import org.json.JSONObject;

/**
 * The fields are read only inside createOperation, so the caller must set them before run(). The
 * callback field is the superclass's one, and the caller sets it like the others.
 */
class AuthOperation extends ATPOperationFactory.ATPLCCOperation {
    ATPOperationFactory factory;

    String firstArg;
    String secondArg;
    Object request;

    protected AuthOperation(ATPOperationFactory factory) {
        // The qualified super call is needed because ATPLCCOperation is an inner class of
        // ATPOperationFactory; the callback starts as null.
        factory.super(null);
        this.factory = factory;
    }

    @Override
    public final RESTOperation createOperation() {
        Wrap wrap = new Wrap(factory.restDispatcher, factory.httpUtils,
                factory.configuration.getValue("defaultServer"), null,
                null);
        // The anonymous callback captures the callback field as it is when createOperation runs,
        // so that field has to be assigned before run().
        return wrap.buildOperation(false, request, factory.new ATPRESTCallback(callback) {

            @Override
            public final void onResponse(RESTResponse response) {
                try {
                    JSONObject json = new JSONObject(ATPOperationFactory.readStream(response.getInputStream()));
                    Object result = null;
                    // If "auth" is present but is not an object, result stays null and a response
                    // with a null payload is still delivered.
                    if (json.has("auth")) {
                        int i = response.getStatusCode();
                        KeyValuePair[] headers = response.getHeaders();
                        JSONObject rootEl = json.optJSONObject("auth");
                        if (rootEl != null) {
                            result = doFromJSON(new Auth(), rootEl);
                        }
                        RESTResponse r = new RESTResponse(i, headers, result);
                        callback.onResponse(new LCCResponse(r));
                    } else {
                        factory.handleErrorResponse(response, callback, json);
                    }
                } catch (Throwable th) {
                    callback.onError(ThrowableMapper.map(th));
                }
            }

            // Child elements carry their text under "$" and token attributes under "@"-prefixed
            // keys; a missing userUid or msisdn element gives null for that field, and a missing
            // token element leaves the token unset.
            private Object doFromJSON(Object auth, JSONObject rootEl) {
                JSONObject el;
                el = rootEl.optJSONObject("userUid");
                ((Auth) auth).setUserUid(el != null ? el.optString("$") : null);
                el = rootEl.optJSONObject("msisdn");
                ((Auth) auth).setMsisdn(el != null ? el.optString("$") : null);
                el = rootEl.optJSONObject("token");
                if (el != null) {
                    Token token = new Token();
                    ((Auth) auth).setToken(token);
                    String dateStr = el.optString("@created");
                    token.setCreated(dateStr != null ? IsoDate.stringToDate(dateStr, 3) : null);
                    dateStr = el.optString("@expires");
                    token.setExpires(dateStr != null ? IsoDate.stringToDate(dateStr, 3) : null);
                    String s = el.optString("@expired");
                    // Expired is true only for the text "true" in any case; for example "TRUE"
                    // gives true and "yes" gives false.
                    token.setExpired(s != null ? new Boolean("true".equalsIgnoreCase(s)) : null);
                    token.setValue(el.optString("$"));
                }
                return auth;
            }

        }, null, factory.configuration.getValue("service"), firstArg, secondArg,
        factory.contentType());
    }

}
