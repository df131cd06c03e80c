/*
 * Builds the POST request for share authentication at {base}/cs/auth. The constructor fixes the
 * path. authenticate turns the client id, password, client secret and grant type into query pairs,
 * builds the URI, and signs the method, URI and pairs with the stored key and secret into an
 * Authorization header. The dispatcher then returns an unstarted operation.
 */
package com.bridato.lcc.cs;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/cs/auth: share authentication.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Auth {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Stays empty since the path has no placeholders.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Auth(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("cs/auth");
    }

    public final RESTOperation authenticate(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String clientId, String password, String clientSecret, String grantType,
            String contentType) {
        // Each argument is sent under its wire name, such as "client_secret". The arguments are
        // positional strings, so their order must match the parameter list.
        KeyValuePair[] queryParams = HttpUtils.pairs("client_id", clientId, "password", password, "client_secret", clientSecret, "grant_type", grantType);
        String uri = uriBuilder.buildUri(pathParams, null);
        // Signing uses the same URI and pairs that post receives, so the header matches the
        // request that is sent.
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        // Returns the operation unstarted, and the callback receives its outcome.
        return dispatcher.post(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
