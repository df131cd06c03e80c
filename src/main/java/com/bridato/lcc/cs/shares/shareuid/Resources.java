/*
 * Builds operations on a share's resources resource: a PUT carrying a resources model, a GET
 * filtered by cursor, mimeType, sort, limit and fields, and a DELETE naming resources by
 * resourceUid. The constructor fixes the path template and share id once, and each method then
 * builds its query pairs, the URI, and an Authorization value computed from both before handing
 * them to the dispatcher.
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
 * The resource {base}/cs/shares/{shareUid}/resources: the resources of a share.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Resources {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Only {shareUid} is put here, by the constructor, so each instance builds URIs for one share.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Resources(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String shareUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("cs/shares/{shareUid}/resources");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("shareUid", shareUid);
    }

    /**
     * The model type is written with its package because the simple name Resources here means this
     * class.
     */
    public final RESTOperation updateResources(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, com.bridato.lcc.cs.model.Resources resources, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs();
        String uri = uriBuilder.buildUri(pathParams, null);
        // The verb PUT given here stays in step with the putObject call below, since the value
        // covers verb, URI and query pairs.
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("PUT", uri, queryParams, authKey, authSecret));
        return dispatcher.putObject(false, resources, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation getResources(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String cursor, String mimeType, String sort, String limit, String fields,
            String contentType) {
        // Paging uses a cursor rather than an offset; every value, limit included, is a string, so
        // a limit of 50 is passed as "50".
        KeyValuePair[] queryParams = HttpUtils.pairs("cursor", cursor, "mimeType", mimeType, "sort", sort, "limit", limit, "fields", fields);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation deleteResources(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String[] resources, String contentType) {
        // The resources array is sent under the resourceUid key, and the DELETE verb used for the
        // header matches the dispatcher's delete call.
        KeyValuePair[] queryParams = HttpUtils.pairs("resourceUid", resources);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("DELETE", uri, queryParams, authKey, authSecret));
        return dispatcher.delete(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
