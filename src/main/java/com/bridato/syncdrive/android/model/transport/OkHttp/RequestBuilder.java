/*
 * Turns HttpRequestData and upload requests into OkHttp Request objects carrying the service's
 * headers. GET and DELETE URLs get the encoded query string appended. POST sends either the token
 * string as an XML body or the params as a form. setRequestHeaders adds the headers in a fixed
 * order: Authorization (share token or stored short-lived token), client headers, optional gzip
 * acceptance, per-request elements and extras, then the listed removals. buildUploadRequest builds
 * a multipart body with its own smaller header set.
 */
package com.bridato.syncdrive.android.model.transport.OkHttp;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.bridato.syncdrive.android.model.configuration.DebugProperties;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ContentCreateRequestOkHttp;
import com.bridato.syncdrive.android.model.transport.http.HttpElement;
import com.bridato.syncdrive.android.model.transport.http.HttpRequestData;
import com.bridato.syncdrive.android.model.util.AuthenticationStorage;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.text.TextUtils;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestBuilder {

    private final Log log;

    private final Client client;

    private final AuthenticationStorage authenticationStorage;

    private final DebugProperties debugProperties;

    private final TextUtils textUtils;

    @Inject
    public RequestBuilder(Log log, Client client, AuthenticationStorage authenticationStorage,
            DebugProperties debugProperties, TextUtils textUtils) {
        this.log = log;
        this.client = client;
        this.authenticationStorage = authenticationStorage;
        this.debugProperties = debugProperties;
        this.textUtils = textUtils;
    }

    /**
     * Request.Builder.url throws IllegalArgumentException for a URL OkHttp cannot parse, and that
     * is mapped to URL_ERROR_CODE. buildPostRequest and buildDeleteRequest do no such mapping.
     */
    public final Request buildGetRequest(HttpRequestData request) throws ModelException {
        try {
            String url = buildUrl(request);
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            setRequestHeaders(builder, request);
            return builder.build();
        } catch (IllegalArgumentException e) {
            throw new ModelException(Transport.URL_ERROR_CODE);
        }
    }

    public final Request buildPostRequest(HttpRequestData request) {

        Request.Builder builder = new Request.Builder();

        // The URL is used as given, with no query string appended as GET and DELETE do; the params
        // go into the body instead.
        String url2 = request.getUrl();
        builder.url(url2);
        log.verboseFormat("RequestBuilder", "[post] %s", url2);

        setRequestHeaders(builder, request);

        // A non-empty token becomes the whole XML body, and the params are then ignored.
        String xmlData = request.getToken();
        if (TextUtils.isEmpty(xmlData)) { // no XML payload, send the params as a form

            FormBody.Builder form = new FormBody.Builder();
            List<HttpElement> params = request.getParams();
            if (!params.isEmpty()) {
                for (HttpElement httpParam : params) {
                    // Params with a null name or value are dropped; values are sent as their
                    // toString.
                    if (httpParam.getName() != null && httpParam.getValue() != null) {
                        form.add(httpParam.getName() , httpParam.getValue().toString());
                    }
                }
            }
            builder.post(form.build());
        } else {
            builder.post(RequestBody.create(MediaType.parse("application/vnd.bridato.dv-1.0+xml"),
                    xmlData));
        }
        return builder.build();
    }

    public final Request buildDeleteRequest(HttpRequestData request) throws ModelException {
        Request.Builder builder = new Request.Builder();
        String url = buildUrl(request);
        log.verboseFormat("RequestBuilder", "[Delete] %s", url);
        builder.url(url);
        // DELETE is sent with a zero-length body that has no content type.
        builder.method("DELETE", RequestBody.create((MediaType)null, new byte[0]));
        setRequestHeaders(builder, request);
        return builder.build();
    }

    public final Request buildUploadRequest(ContentCreateRequestOkHttp request,
            AuthenticationManager authManager, ApiConfigManager apiConfigManager)
            throws IOException, ModelException {
        Request.Builder builder = new Request.Builder();
        // The URL is host + prefix + user id + "/" + content param. For example, "h" + "/u/" + "7"
        // + "/" + "c" gives "h/u/7/c".
        String uploadUrl2 = apiConfigManager.getServerHost() + apiConfigManager.getUserPathPrefix();
        builder.url(uploadUrl2 + authManager.getDvUserId() + '/'
                        + apiConfigManager.getContentParam());

        long size = request.getContentLength();
        String fileType= "";
        // An extension is taken only when the dot is not first and at least two characters follow
        // it. "notes.xml" (dot 5, length 9) gives "xml", while "a.c" and ".xml" give "".
        int separatorIndex = request.getFilename().lastIndexOf('.');
        if (separatorIndex > 0 && separatorIndex < request.getFilename().length() - 2) {
            fileType= request.getFilename().substring(separatorIndex + 1);
        }
        log.verboseFormat("RequestBuilder", "FileBody created");
        String partName;
        // The comparison is exact and case-sensitive, so "XML" gets the default hash value as its
        // part name.
        if (fileType.contentEquals("xml")) {
            partName = apiConfigManager.getFilesPathSegment();
        } else {
            partName = apiConfigManager.getDefaultHashValue();
        }
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.addFormDataPart(apiConfigManager.getSizeParam(), String.valueOf(size));
        multipartBuilder.addFormDataPart("chunk", "true");
        log.verboseFormat("RequestBuilder", "add part to entity");
        multipartBuilder.addFormDataPart(partName, request.getFilename(), request.getBody());

        builder.post(multipartBuilder.build());
        // Uploads bypass setRequestHeaders: they get no gzip header, no elements, extras or
        // removals, and always use the stored token.
        builder.addHeader(apiConfigManager.getAcceptHeader(), apiConfigManager.getContentTypeV111());
        addAuthorizationHeader(builder);
        addClientHeaders(builder);
        return builder.build();
    }

    /**
     * Example: "/files" with query "a=1" gives "/files?a=1"; a null or empty query leaves the URL
     * unchanged.
     */
    private static String buildUrl(HttpRequestData request) {
        String requestUrl = request.getUrl();
        String queryString = request.buildEncodedQueryString();
        if (queryString != null && !queryString.isEmpty()) {
            requestUrl += "?" + queryString;
        }
        return requestUrl;
    }

    /**
     * Removals run last, so they can drop any header added earlier, including Authorization or
     * Accept-encoding.
     */
    private void setRequestHeaders(Request.Builder builder, HttpRequestData request) {
        String authHeaderValue;

        log.verboseFormat("RequestBuilder", "setRequestHeaders(HttpGet)");

        log.verboseFormat("RequestBuilder", "addDefaultRequestHeaders(httpRequest)");

        // When hasPayload() is true, the payload itself is the token, in place of the stored
        // short-lived token.
        boolean isShareLink = request.hasPayload();
        if (isShareLink) {
            authHeaderValue = "NWB token=\"%s\" authVersion=\"1.0\"";
            String authHeader = String.format(authHeaderValue, request.getPayload());
            log.verboseFormat("RequestBuilder", "getShareAuthorizationHeaderValue");
            builder.addHeader("Authorization", authHeader);
        } else {
            addAuthorizationHeader(builder);
        }

        addClientHeaders(builder);

        // accept GZIP encoding ?
        if (debugProperties.getBoolean("disable.gzip", false) || request.isPrepared()) {
            log.info("RequestBuilder", "Using DISABLE_GZIP or request.getDisableGzip(): no gzip header added");
        } else {
            log.info("RequestBuilder", "adding GZIP");
            builder.addHeader("Accept-encoding", "gzip, deflate");
        }

        // Add request specific elements
        for (HttpElement param : request.getElements()) {
            String key = param.getName();

            if (param.getValue() != null) {
                builder.addHeader(key, param.getValue().toString());
            }
        }

        // Each extra is split at its first colon into a trimmed name and value, e.g. "X-A : 1"
        // gives X-A and 1.
        for (String param : request.getExtras()) {
            int colon = param.indexOf(':');
            builder.addHeader(param.substring(0, colon).trim(), param.substring(colon + 1).trim());
        }

        for (String name : request.getRemovedHeaders()) {
            builder.removeHeader(name);
        }
    }

    private void addClientHeaders(Request.Builder builder) {
        // HEADER_CLIENT_PLATFORM
        String platform = client.getDeviceType();
        if (!TextUtils.isEmpty(platform)) {
            log.info("RequestBuilder", "adding HEADER_CLIENT_PLATFORM");
            builder.addHeader("X-Client-Platform", platform);
        }

        // HEADER_CLIENT_IDENTIFIER
        String userAgent = client.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            log.info("RequestBuilder", "adding HEADER_CLIENT_IDENTIFIER");
            builder.addHeader("X-Client-Identifier", userAgent);
        }

        // HEADER_UA
        log.info("RequestBuilder", "adding HEADER_UA");
        // User-Agent is always added, taking its value from getSessionId, while the two headers
        // above depend on non-empty values.
        builder.addHeader("User-Agent", client.getSessionId());
    }

    private void addAuthorizationHeader(Request.Builder builder) {
        String authHeaderValue = "NWB token=\"%s\" authVersion=\"1.0\"";
        builder.addHeader("Authorization",
                String.format(authHeaderValue, authenticationStorage.getShortLivedToken()));
    }

}
