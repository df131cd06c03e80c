package com.bridato.lcc.osg.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The resource {base}/osg/user/{userUid}/objects: the user's stored objects: one upload in a single request.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Objects {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Objects(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("osg/user/{userUid}/objects");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation execute(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, InputStream content, int length, String streamContentType, String size,
            String checksum, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("size", size, "checksum", checksum);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        // The stream verbs take no query parameters of their own, so they go into the URI.
        String target = httpUtils.withQuery(uri, queryParams);
        return dispatcher.postStream(false, content, length, streamContentType, null, target, headers, contentType, authToken, requestArgs, callback);
    }
}
