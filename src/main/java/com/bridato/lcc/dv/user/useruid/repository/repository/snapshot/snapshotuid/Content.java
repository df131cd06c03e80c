package com.bridato.lcc.dv.user.useruid.repository.repository.snapshot.snapshotuid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/user/{userUid}/repository/{repositoryUid}/snapshot/{snapshotUid}/content: the content of a file in a snapshot.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Content {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Content(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String snapshotUid, String repositoryUid, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository/{repositoryUid}/snapshot/{snapshotUid}/content");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("snapshotUid", snapshotUid);
        pathParams.put("repositoryUid", repositoryUid);
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation get(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String range, String url, String fields, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("path", url, "fields", fields);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret), "Range", range);
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
