package com.bridato.lcc.cs.enterprise.tenant.tenantid.org.orgid.admin.adminuid;

import com.bridato.http.HttpUtils;
import com.bridato.http.UriBuilder;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTCallback;
import com.bridato.rest.RESTDispatcher;
import com.bridato.rest.RESTOperation;

import java.util.Hashtable;

/**
 * The resource {base}/cs/enterprise/tenant/{tenantId}/org/{orgId}/admin/{adminUid}/shares: the shares of an organisation, for its admin.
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
                    String authSecret, String tenantId, String orgId, String adminUid) {
        this.dispatcher = dispatcher;
        this.httpUtils = httpUtils;
        this.authKey = authKey;
        this.authSecret = authSecret;
        uriBuilder = new UriBuilder(httpUtils);
        uriBuilder.addPathSegment(basePath);
        uriBuilder.addPathSegment("cs/enterprise/tenant/{tenantId}/org/{orgId}/admin/{adminUid}/shares");
        // Hashtable takes no null: a missing id fails here, when the operation is built.
        pathParams.put("tenantId", tenantId);
        pathParams.put("orgId", orgId);
        pathParams.put("adminUid", adminUid);
    }

    public final RESTOperation getShares(boolean async, Object requestArgs, RESTCallback callback,
            String authToken, String startDate, String endDate, String status, String type, String cursor,
            String limit, String sortBy, String sortOrder, String fields, String contentType) {
        KeyValuePair[] queryParams = HttpUtils.pairs("startDate", startDate, "endDate", endDate, "status", status, "type", type, "cursor", cursor, "limit", limit, "sortBy", sortBy, "sortOrder", sortOrder, "fields", fields);
        String uri = uriBuilder.buildUri(pathParams, null);
        KeyValuePair[] headers = HttpUtils.headers(null, "Authorization",
                httpUtils.buildAuthorization("GET", uri, queryParams, authKey, authSecret));
        return dispatcher.get(false, queryParams, uri, headers, contentType, authToken, requestArgs, callback);
    }
}
