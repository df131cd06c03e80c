package com.bridato.lcc.mm.user.useruid.messages;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/user/{userUid}/messages/purge: dropping the user's messages.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Purge {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Purge(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/messages/purge");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation purge(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String[] ids, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("id", ids);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        return dispatcher.post(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
