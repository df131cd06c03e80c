/*
 * Builds signed operations that create, replace, list and delete the folders of one repository.
 * post creates from query pairs only, put sends a folder model as its body, get lists with paging
 * and sorting pairs, and delete takes an array of paths. Every method keeps the same order: query
 * pairs, then URI, then an Authorization value computed from the verb, URI and pairs. Last comes
 * the dispatcher call, whose verb matches the signed one.
 */
package com.bridato.lcc.dv.user.useruid.repository.repository;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/user/{userUid}/repository/{repositoryUid}/folder: the folders of a repository.
 * Each method returns an unstarted operation; the auth token goes into the Authorization header
 * and contentType is the media type asked for.
 */
public class Folder {

    private final RESTDispatcher dispatcher;
    private final HttpUtils httpUtils;
    private final String authKey;
    private final String authSecret;
    /**
     * Keys "repositoryUid" and "userUid" match the braces in the template by name; they are set
     * once in the constructor and only read afterwards.
     */
    private final Hashtable pathParams = new Hashtable();
    private final UriBuilder uriBuilder;

    public Folder(RESTDispatcher dispatcher, HttpUtils httpUtils, String basePath, String authKey,
                    String authSecret, String repositoryUid, String userUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("user/{userUid}/repository/{repositoryUid}/folder");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("repositoryUid", repositoryUid);
        pathParams.put("userUid", userUid);
    }

    public final RESTOperation post(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String folder, String fields, String conflictResolution, String contentType) {
        // The folder path goes out as "path" and conflictResolution as "conflictSolve", the same
        // pair name File.post uses for its action.
        KeyValuePair[] queryParams = HttpUtils.pairs("path", folder, "fields", fields, "conflictSolve", conflictResolution);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("POST", uri, queryParams, authKey, authSecret));
        return dispatcher.post(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    /**
     * The body type is written fully qualified because the simple name Folder in this file means
     * this class, not the model.
     */
    public final RESTOperation put(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, com.bridato.lcc.dv.model.Folder folder, String conflictResolution,
            String contentType) {
        // Only the conflict pair is signed; the folder body is not passed to buildAuthorization.
        KeyValuePair[] queryParams = HttpUtils.pairs("conflictSolve", conflictResolution);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("PUT", uri, queryParams, authKey, authSecret));
        // putObject carries the folder model as the body, where post above sends none.
        return dispatcher.putObject(false, folder, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation get(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String folderUid, String isMedia, String suppressFolderPlayer, String cursor,
            String index, String limit, String fields, String sort, String contentType) {
        // Several pairs are renamed: folderUid is sent as "path", index as "start" and limit as
        // "count". For example, index "40" and limit "20" become start=40 and count=20 in both the
        // signature and the request.
        KeyValuePair[] queryParams = HttpUtils.pairs("path", folderUid, "isMedia", isMedia, "suppressFolderPlayer", suppressFolderPlayer, "cursor", cursor, "start", index, "count", limit, "fields", fields, "sort", sort);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }

    public final RESTOperation delete(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String[] folders, String suppressFolderPlayer, String contentType) {
        // folders is a String[] under the single name "path", with one suppressFolderPlayer pair
        // beside it.
        KeyValuePair[] queryParams = HttpUtils.pairs("path", folders, "suppressFolderPlayer", suppressFolderPlayer);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("DELETE", uri, queryParams, authKey, authSecret));
        return dispatcher.delete(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
