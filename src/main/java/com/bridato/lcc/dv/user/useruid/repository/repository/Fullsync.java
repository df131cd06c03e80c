package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/user/{userUid}/repository/{repositoryUid}/fullsync: every file and folder of a repository.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Fullsync {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Fullsync(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String repositoryUid, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository/{repositoryUid}/fullsync");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("repositoryUid", repositoryUid);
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
}
