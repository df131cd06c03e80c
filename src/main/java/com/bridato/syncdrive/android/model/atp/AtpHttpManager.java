/*
 * Wraps another HttpManager and, before each request is forwarded, rewrites one header array so
 * that it carries client platform, client identifier, accept-encoding and User-Agent entries.
 * Every get, head, delete, put and post overload passes its arguments straight to the delegate,
 * except for that one KeyValuePair array, which it replaces with the result of modifyHeaders.
 * modifyHeaders first adds any missing client entries to the request's AtpAdditionalHttpParams. It
 * then joins the caller's headers with those entries and appends a User-Agent when none is
 * present.
 */
package com.bridato.syncdrive.android.model.atp;

import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.syncdrive.android.model.configuration.Client;
import com.minonia.android.util.Log;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.inject.Inject;

public class AtpHttpManager implements HttpManager {

    private static final String TAG = "AtpHttpManager";
    /**
     * The underlying manager that performs the actual requests; this class only changes headers on
     * the way in.
     */
    private final HttpManager delegate;
    private final Log log;
    /**
     * Source of the device type and user agent strings; when either is null the matching X-Client
     * entry is left out, though a User-Agent entry is still added.
     */
    private final Client client;

    @Inject
    public AtpHttpManager(HttpManager delegate, Log log, Client client) {
        this.delegate = delegate;
        this.log = log;
        this.client = client;
    }

    @Override
    public final HttpOperation post(boolean async, KeyValuePair[] keyValuePairs, String url, KeyValuePair[]
            keyValuePairs2, String expectedResponseContentType, String contentEncoding, Object params,
            HttpCallback callback) {
        // Only this array is rewritten; keyValuePairs and params reach the delegate as passed,
        // though params may have gained entries inside modifyHeaders.
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.post(async, keyValuePairs, url, keyValuePairs2, expectedResponseContentType, contentEncoding,
                params, callback);
    }

    @Override
    public final HttpOperation post(boolean async, InputStream inputStream, int size, String url, KeyValuePair[]
            keyValuePairs, String expectedResponseContentType, KeyValuePair[] keyValuePairs2, String
                                         contentEncoding, String charset, Object params, HttpCallback callback) {
        // In the stream and byte-array overloads the rewritten array is the one after
        // expectedResponseContentType, not the one after url.
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.post(async, inputStream, size, url, keyValuePairs, expectedResponseContentType, keyValuePairs2,
                contentEncoding, charset, params, callback);
    }

    @Override
    public final HttpOperation post(boolean async, byte[] buff, String url, KeyValuePair[] keyValuePairs, String
            expectedResponseContentType, KeyValuePair[] keyValuePairs2, String contentEncoding, String charset, Object
                                         params, HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.post(async, buff, url, keyValuePairs, expectedResponseContentType, keyValuePairs2, contentEncoding,
                charset, params, callback);
    }

    @Override
    public final HttpOperation put(boolean async, KeyValuePair[] keyValuePairs, String url, KeyValuePair[]
            keyValuePairs2, String expectedResponseContentType, String contentEncoding, Object params,
            HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.put(async, keyValuePairs, url, keyValuePairs2, expectedResponseContentType, contentEncoding,
                params, callback);
    }

    @Override
    public final HttpOperation put(boolean async, InputStream inputStream, int size, String url, KeyValuePair[]
            keyValuePairs, String expectedResponseContentType, KeyValuePair[] keyValuePairs2, String
                                         contentEncoding, String charset, Object params, HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.put(async, inputStream, size, url, keyValuePairs, expectedResponseContentType, keyValuePairs2,
                contentEncoding, charset, params, callback);
    }

    @Override
    public final HttpOperation put(boolean async, byte[] buff, String url, KeyValuePair[] keyValuePairs, String
            expectedResponseContentType, KeyValuePair[] keyValuePairs2, String contentEncoding, String charset, Object
                                         params, HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.put(async, buff, url, keyValuePairs, expectedResponseContentType, keyValuePairs2, contentEncoding,
                charset, params, callback);
    }

    @Override
    public final HttpOperation get(boolean async, KeyValuePair[] keyValuePairs, String url, KeyValuePair[]
            keyValuePairs2, String expectedResponseContentType, String contentEncoding, Object params,
            HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.get(async, keyValuePairs, url, keyValuePairs2, expectedResponseContentType, contentEncoding,
                params, callback);
    }

    @Override
    public final HttpOperation delete(boolean async, KeyValuePair[] keyValuePairs, String url, KeyValuePair[]
            keyValuePairs2, String expectedResponseContentType, String contentEncoding, Object params,
            HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.delete(async, keyValuePairs, url, keyValuePairs2, expectedResponseContentType, contentEncoding,
                params, callback);
    }

    @Override
    public final HttpOperation head(boolean async, KeyValuePair[] keyValuePairs, String url, KeyValuePair[]
            keyValuePairs2, String expectedResponseContentType, String contentEncoding, Object params,
            HttpCallback callback) {
        keyValuePairs2 = modifyHeaders(params, keyValuePairs2);
        return delegate.head(async, keyValuePairs, url, keyValuePairs2, expectedResponseContentType, contentEncoding,
                params, callback);
    }

    /**
     * Matches keys without regard to case, so an existing "x-client-platform" key blocks adding
     * "X-Client-Platform"; a null vector counts as not containing the name.
     */
    private static boolean containsHeader(Vector<KeyValuePair> vector, String name) {
        if (vector != null) {
            for (KeyValuePair kvp : vector) {
                if (kvp.getKey().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges the client identification and encoding headers into the given headers
     * and adds a User-Agent header when none is present.
     */
    public final KeyValuePair[] modifyHeaders(Object additionalParams,
                                              KeyValuePair[] headers) {
        // A null params gets a fresh holder so the steps below have something to fill; that holder
        // stays local, and the delegate still receives null as params.
        if (additionalParams == null) {
            additionalParams = new AtpAdditionalHttpParams();
        }

        // Each client entry is added only when its key is absent, so a value the caller supplied
        // wins, and a repeat call on the same params adds no duplicate of it.
        if (client.getDeviceType() != null && !containsHeader(((AtpAdditionalHttpParams) additionalParams).getParams(),
                "X-Client-Platform")) {
            ((AtpAdditionalHttpParams) additionalParams).addParam("X-Client-Platform",
                    client.getDeviceType());
        }
        if (client.getUserAgent() != null && !containsHeader(((AtpAdditionalHttpParams) additionalParams).getParams(),
                "X-Client-Identifier")) {
            ((AtpAdditionalHttpParams) additionalParams).addParam("X-Client-Identifier",
                    client.getUserAgent());
        }

        // Added whenever the params lack it, whatever the client data is.
        if (!containsHeader(((AtpAdditionalHttpParams) additionalParams).getParams(),
                "Accept-encoding")) {
            ((AtpAdditionalHttpParams) additionalParams).addParam("Accept-encoding",
                    "gzip, deflate");
        }

        // Caller headers go first and the params follow in their stored order; for example,
        // headers [Content-Type] plus params [X-Client-Platform, X-Client-Identifier,
        // Accept-encoding] give four entries.
        Vector<KeyValuePair> headersVector = new Vector<>();
        if (!((AtpAdditionalHttpParams) additionalParams).getParams().isEmpty()) {
            if (headers != null) {
                headersVector.addAll(Arrays.asList(headers));
            }
            for (KeyValuePair param : ((AtpAdditionalHttpParams) additionalParams)
                    .getParams()) {
                log.verboseFormat(TAG, "modifyHeaders Adding Key: %s, value: " + "%s", param.getKey(), param.getValue());
                headersVector.add(param);
            }
        }
        // This scan compares keys exactly, case included, across the merged list; continuing the
        // example, no "User-Agent" key is found, so a fifth entry User-Agent =
        // client.getUserAgent() is appended.
        boolean containUserAgent = false;
        for (KeyValuePair kvp : headersVector) {
            if ("User-Agent".equals(kvp.getKey())) {
                containUserAgent = true;
                break;
            }
        }
        if (!containUserAgent) {
            headersVector.add(new KeyValuePair("User-Agent",
                    client.getUserAgent()));
        }
        // copyInto fills a new array of exactly the merged size; the vector holds at least one
        // User-Agent entry by now, so the returned array is a new one rather than the caller's.
        if (!headersVector.isEmpty()) {
            headers = new KeyValuePair[headersVector.size()];
            headersVector.copyInto(headers);
        }
        return headers;
    }
}
