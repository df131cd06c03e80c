/*
 * Builds the POST request that provisions a new account at {base}/provision. The constructor fixes
 * the path once. buildOperation turns the application identifier, service and ten numbered args
 * into query pairs and builds the URI from the fixed path. It then signs the method, URI and pairs
 * with the stored key and secret into an Authorization header and hands everything to the
 * dispatcher. The result is an unstarted RESTOperation that sends nothing until it is run.
 */
package com.bridato.lcc.atp;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/provision: provisioning of a new account.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Provision {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Stays empty because the path has no placeholders, so buildUri has nothing to fill in.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Provision(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        // Segments are appended in order, so the base path always comes before "provision".
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("provision");
    }

    public final RESTOperation buildOperation(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String applicationIdentifier, String service, String arg1, String arg2,
            String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9,
            String arg10, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("applicationIdentifier", applicationIdentifier, "service", service, "arg1", arg1, "arg2", arg2, "arg3", arg3, "arg4", arg4, "arg5", arg5, "arg6", arg6, "arg7", arg7, "arg8", arg8, "arg9", arg9, "arg10", arg10);
        // The URI is built before signing because the signature below is computed over it.
        String uri = uriBuilder.buildUri(pathParams, null);
        // The signature covers the same queryParams array that is passed to post, so those pairs
        // and the signed request match.
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        return dispatcher.post(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
