package com.bridato.lcc.cs.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.cs.model.Share;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/cs/user/{userUid}/shares: the shares the user owns.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Shares {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Shares(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("cs/user/{userUid}/shares");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation putShare(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, Share share, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs();
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("PUT", uri, queryParams, authKey, authSecret));
        return dispatcher.putObject(false, share, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
