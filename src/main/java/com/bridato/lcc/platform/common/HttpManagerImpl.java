/*
 * Builds the final URL and header list for a request and passes them to the subclass's
 * createOperation, which does the sending. sendRequest is the only path through it. It copies the
 * caller's non-null headers, encodes the parameters, and puts them in the URL or a form body. It
 * then adds Accept, Content-Type, Content-Length and authorization headers, in that order. config,
 * log and platform are fixed at construction and shared with subclasses.
 */
package com.bridato.lcc.platform.common;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.HttpCallback;
import com.bridato.lcc.platform.HttpManager;
import com.bridato.lcc.platform.HttpOperation;
import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.lcc.platform.Log;
import com.bridato.lcc.platform.Platform;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * The platform-independent half of an HttpManager: turns each verb's arguments into the request
 * line, headers and body, and leaves sending them to createOperation. Query parameters go into the
 * URL, except for a POST without body, where they are sent as a form. The auth token goes into
 * the header named by "authorizationHttpHeaderName", its value built from
 * "authorizationHttpHeaderValue" with {token} replaced, when "sendAuthorizationHeader" is "true".
 */
public abstract class HttpManagerImpl implements HttpManager {
    protected final Configuration config;
    protected final Log log;
    protected final Platform platform;

    protected HttpManagerImpl(Platform platform, Configuration config) {
        this.platform = platform;
        this.config = config;
        // The log is taken once from the platform, so the platform must already supply it when the
        // manager is constructed.
        this.log = platform.getLog();
    }

    /**
     * Sends method to url. headers is never null here.
     */
    protected abstract HttpOperation createOperation(String method, String url, KeyValuePair[] headers,
                                                     InputStream payload, byte[] body, HttpCallback callback);

    /**
     * Returns whatever createOperation returns. body may have been replaced by the form-encoded
     * parameters, and the header array passed on is never null but may be empty.
     */
    protected final HttpOperation sendRequest(boolean secure, String method, byte[] body, InputStream payload,
                                              int payloadLength, String contentType, KeyValuePair[] params, String url,
                                              KeyValuePair[] headers, String expectedType, String authToken,
                                              Object extra, HttpCallback callback) {
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        // Null entries are dropped, so the later name checks never meet a null pair.
        Vector all = new Vector();
        if (headers != null) {
            for (int i = 0; i < headers.length; i++) {
                if (headers[i] != null) {
                    all.addElement(headers[i]);
                }
            }
        }
        String query = encode(params);
        String requestUrl = url;
        // Parameters become a UTF-8 form body only for a POST with neither body nor payload, e.g.
        // a POST with a=1 and b="x y" sends the body "a=1&b=x+y". In every other case a non-empty
        // query is appended to the URL.
        if (body == null && payload == null && "POST".equals(method) && query.length() > 0) {
            body = bytes(query);
            contentType = "application/x-www-form-urlencoded";
        } else if (query.length() > 0) {
            // Joins with '&' when the URL already has a query, e.g. "/items?x=1" plus "a=1"
            // becomes "/items?x=1&a=1".
            requestUrl = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        }
        // Caller headers win: Accept, Content-Type and Content-Length are each added only when no
        // header of that name exists, compared ignoring case.
        if (expectedType != null && !hasHeader(all, "Accept")) {
            all.addElement(new KeyValuePair("Accept", expectedType));
        }
        // Content-Type is sent only with an actual body or payload, so a request without either
        // gets none even when contentType is given.
        if (contentType != null && (body != null || payload != null) && !hasHeader(all, "Content-Type")) {
            all.addElement(new KeyValuePair("Content-Type", contentType));
        }
        // A negative payloadLength adds no Content-Length, and none is added here for a byte array
        // body.
        if (payload != null && payloadLength >= 0 && !hasHeader(all, "Content-Length")) {
            all.addElement(new KeyValuePair("Content-Length", String.valueOf(payloadLength)));
        }
        // Unlike the three headers above, this one is added even if the caller already set a
        // header of that name. For example, the value "Bearer {token}" with token "abc" gives
        // "Bearer abc", and with no value configured the bare token is sent.
        if (authToken != null && "true".equalsIgnoreCase(config.getValue("sendAuthorizationHeader"))) {
            String name = config.getValue("authorizationHttpHeaderName");
            String value = config.getValue("authorizationHttpHeaderValue");
            all.addElement(new KeyValuePair(name != null ? name : "Authorization",
                    value != null ? value.replace("{token}", authToken) : authToken));
        }
        KeyValuePair[] result = new KeyValuePair[all.size()];
        all.copyInto(result);
        log.debug("HttpManagerImpl", method + " " + requestUrl);
        return createOperation(method, requestUrl, result, payload, body, callback);
    }

    private static boolean hasHeader(Vector headers, String name) {
        for (int i = 0; i < headers.size(); i++) {
            // Requires every pair to have a non-null key, or equalsIgnoreCase is called on null.
            if (((KeyValuePair) headers.elementAt(i)).getKey().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static String encode(KeyValuePair[] params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // Null pairs and pairs with a null value are skipped entirely, so a=1 with b=null
                // encodes as "a=1".
                if (params[i] == null || params[i].getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                try {
                    sb.append(URLEncoder.encode(params[i].getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(params[i].getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.toString();
    }

    private static byte[] bytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
