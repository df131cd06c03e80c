/*
 * Builds operations on a share's members resource: a PUT carrying a members model, a DELETE whose
 * memberUid query values come from filter, and a GET taking offset, limit and fields. The
 * constructor fixes the path template and the share id once, so every method reuses the same
 * uriBuilder and pathParams and differs only in verb, query pairs and dispatcher call. Each method
 * builds its query pairs and URI first, because the Authorization value is computed from both.
 */
package com.bridato.lcc.cs.shares.shareuid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/cs/shares/{shareUid}/members: the members of a share; getMembers removes the members named by the filter, the one use the app makes of it.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Members {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Holds only the {shareUid} value put by the constructor; buildUri reads it on each call, so
     * an instance always targets one share.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Members(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String shareUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("cs/shares/{shareUid}/members");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("shareUid", shareUid);
    }

    public final RESTOperation updateMembers(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, com.bridato.lcc.cs.model.Members members, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs();
        String uri = uriBuilder.buildUri(pathParams, null);
        // The Authorization value is computed from this request's verb, URI and query pairs, so
        // the PUT named here matches the putObject call below.
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("PUT", uri, queryParams, authKey, authSecret));
        return dispatcher.putObject(false, members, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation getMembers(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String[] filter, String contentType) {
        // filter is sent under the memberUid key, and those pairs are part of what the
        // Authorization value is computed from.
        KeyValuePair[] queryParams = HttpUtils.pairs("memberUid", filter);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("DELETE", uri, queryParams, authKey, authSecret));
        return dispatcher.delete(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation listMembers(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String offset, String limit, String fields, String contentType) {
        // All three values are strings, so a caller converts numbers first: an offset of 40 with a
        // limit of 20 is passed as "40" and "20".
        KeyValuePair[] queryParams = HttpUtils.pairs("offset", offset, "limit", limit, "fields", fields);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
