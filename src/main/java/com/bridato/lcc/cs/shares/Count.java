/*
 * Builds GET requests for a count of shares. The constructor fixes the path from the base path
 * plus the count segment. getCount adds the filter query parameters, signs the request with the
 * key and secret, and hands uri, headers and parameters to the dispatcher, returning its
 * RESTOperation.
 */
package com.bridato.lcc.cs.shares;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/cs/shares/count: the number of shares.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Count {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Stays empty, since the count path has no placeholders; buildUri still needs a table to fill
     * from.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Count(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("cs/shares/count");
    }

    public final RESTOperation getCount(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String status, String direction, String createdOlder, String createdNewer,
            String fields, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("status", status, "direction", direction, "createdOlder", createdOlder, "createdNewer", createdNewer, "fields", fields);
        String uri = uriBuilder.buildUri(pathParams, null);
        // The signature is computed over the same method, uri and queryParams passed to the
        // dispatcher, so the uri must be built before this header and neither may change
        // afterwards.
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        // authToken goes to the dispatcher separately from the signed Authorization header built
        // above.
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
