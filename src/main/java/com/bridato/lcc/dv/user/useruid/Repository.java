/*
 * Builds read, create and replace operations on a user's repository collection, all against the
 * same URI and signed the same way. get sends a fields filter by GET. post sends a name and a
 * password as query pairs by POST. put sends a model Repository object as the body with no query
 * pairs. In each method the HTTP verb passed to buildAuthorization matches the dispatcher call, so
 * the signature covers the request actually made.
 */
package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/user/{userUid}/repository: the user's repositories.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Repository {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Repository(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation get(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String fields, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("fields", fields);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation post(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String username, String sha1Pass, String contentType) {
        // The credentials travel as query pairs named name and password, so they are part of the
        // signed input as well.
        KeyValuePair[] queryParams = HttpUtils.pairs("name", username, "password", sha1Pass);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        return dispatcher.post(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation put(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, com.bridato.lcc.dv.model.Repository repository, String contentType) {
        // An empty pair list still goes to both signing and the dispatcher, so both see the same
        // empty query.
        KeyValuePair[] queryParams = HttpUtils.pairs();
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("PUT", uri, queryParams, authKey, authSecret));
        // putObject takes the repository as the request body, unlike get and post, which send only
        // query pairs.
        return dispatcher.putObject(false, repository, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
