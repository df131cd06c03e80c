/*
 * Turns NabRequest objects into OkHttp requests for two kinds of traffic. Gateway calls require
 * the request to be a WsgRequest and use its URL, body, request type and extra headers. SyncML
 * calls are always POSTs that carry an already encoded byte buffer. Both paths add a fixed set of
 * headers, including Host and X-F1-Loc derived from the server URL. For gateway calls, only POST
 * and PUT get an XML body; any other type leaves OkHttp's default GET.
 */
package com.torsavio.android.sync.glue.transport;

import com.torsavio.android.wsg.WsgRequest;
import com.torsavio.syncml.sdk.transport.NabRequest;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class NabOkHttpRequestBuilder {

    private static final String VALUE_X_F1_SYNC_MODE = "full";

    private static final String KEY_X_F1_SYNC_MODE = "X-F1-SYNC-MODE";

    private static final String KEY_X_F1_MDN = "X-F1-MDN";

    public static final MediaType MEDIA_TYPE_MARKDOWN_WSG = MediaType.parse("application/xml");

    public static final MediaType MEDIA_TYPE_MARKDOWN_SYNC_XML = MediaType.parse("application/vnd.syncml+xml");

    public static final MediaType MEDIA_TYPE_MARKDOWN_SYNC_WBXML = MediaType.parse("application/vnd.syncml+wbxml");

    public Request buildRequestForWsg(final NabRequest request) {

        final Request.Builder builder = new Request.Builder();
        // Host and X-F1-Loc are derived from the server URL, while the call itself targets the
        // WsgRequest's own URL.
        final String urlString = request.getServerUrl();

        builder.url(((WsgRequest) request).getUrl());
        setBodyIfPost((WsgRequest) request, builder);
        populateHeaders(builder, request, urlString);

        return builder.build();
    }

    /**
     * Any request type other than exactly POST or PUT attaches no body, so the built request is a
     * GET.
     */
    void setBodyIfPost(final WsgRequest request, final Request.Builder builder) {

        if ("POST".equals(request.getRequestType())) {

            final String body = request.getBody();
            builder.post(RequestBody.create(MEDIA_TYPE_MARKDOWN_WSG, body));

        } else if ("PUT".equals(request.getRequestType())) {

            final String body = request.getBody();
            builder.put(RequestBody.create(MEDIA_TYPE_MARKDOWN_WSG, body));

        }
    }

    private void populateHeaders(final Request.Builder builder, final NabRequest request, final String url) {

        builder.addHeader("X-F1-Caps", "gd;http;https");
        builder.addHeader("Host", url.substring(url.indexOf("//") + 2));
        builder.addHeader("X-F1-Loc", url);
        builder.addHeader("connection", "close");

        // Request-specific headers are added after the fixed ones with addHeader, so a repeated
        // name adds a second value instead of replacing the first.
        final Hashtable<String, String> headers = ((WsgRequest) request).getHeaders();
        final Set<String> headerKeys = headers.keySet();
        for (final Map.Entry<String, String> header : headers.entrySet()) {
            builder.addHeader(header.getKey(), header.getValue());
        }
    }

    public Request buildRequestForSync(final NabRequest request,
            final ByteArrayOutputStream aBos) {

        final Request.Builder builder = new Request.Builder();
        builder.url(request.getServerUrl());
        populateHeadersForSync(request, builder);

        // This is an exact string match. Any other content type, including one with different case
        // or added parameters, is sent as WBXML.
        if (request.getContentType().equals("application/vnd.syncml+xml")) {
            builder.post(RequestBody.create(
                MEDIA_TYPE_MARKDOWN_SYNC_XML, aBos.toByteArray()));

        } else {
            builder.post(RequestBody.create(
                MEDIA_TYPE_MARKDOWN_SYNC_WBXML, aBos.toByteArray()));
        }

        return builder.build();
    }

    private void populateHeadersForSync(final NabRequest request,
            final Request.Builder builder) {

        final String tempUrlString = request.getServerUrl();
        final int pathStart = tempUrlString.indexOf('/', tempUrlString.indexOf("//") + 3);
        String url = pathStart == -1 ? tempUrlString : tempUrlString.substring(0, pathStart);
        url = appendPortToUrl(url);
        builder.addHeader("accept", request.getContentType());
        builder.addHeader("pragma", "no-cache");
        builder.addHeader("content-type", request.getContentType());
        builder.addHeader("f1-client", "Android SyncML Client");
        builder.addHeader("Connection", "Keep-alive");
        builder.addHeader("X-F1-Caps", "gd;http;https");
        builder.addHeader("Host", url.substring(url.indexOf("//") + 2));
        builder.addHeader("X-F1-Loc", url);

        if (request.hasMdn()) {
            builder.addHeader(KEY_X_F1_MDN, request.getMdn());
        }

        if (request.isFullSync()) {
            builder.addHeader(KEY_X_F1_SYNC_MODE, VALUE_X_F1_SYNC_MODE);
        }
    }

    String appendPortToUrl(String url) {
        // The ':' search starts at "//" so the scheme's colon is skipped. Only a URL starting with
        // lowercase "https" gets 443; every other URL gets 80.
        if (-1 == url.indexOf(':', url.indexOf("//"))) {
            if (url.startsWith("https")) {
                url += ":443";
            } else {
                url += ":80";
            }
        }
        return url;
    }

}
