package com.bridato.lcc.dv.user.useruid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/user/{userUid}/folder: folders across the user's repositories.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Folder {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Folder(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/folder");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation get(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String[] folders, String suppressFolderPlayer, String serverUid, String index,
            String limit, String fields, String sort, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("path", folders, "suppressFolderPlayer", suppressFolderPlayer, "serverUid", serverUid, "start", index, "count", limit, "fields", fields, "sort", sort);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
