package com.bridato.lcc.platform;

import java.io.InputStream;

/**
 * Builds HTTP operations. For every verb: secure, then the body (stream and its length, or bytes)
 * with its content type, the query parameters, the URL, the headers, the media type expected
 * back, the auth token, and a per-request object (extra headers of the caller's platform); the
 * forms without body take the parameters, URL, headers, expected type, token and the object.
 */
public interface HttpManager {
    HttpOperation post(boolean secure, KeyValuePair[] params, String url, KeyValuePair[] headers, String expectedType,
                       String authToken, Object extra, HttpCallback callback);

    HttpOperation post(boolean secure, InputStream payload, int payloadLength, String contentType, KeyValuePair[] params,
                       String url, KeyValuePair[] headers, String expectedType, String authToken, Object extra,
                       HttpCallback callback);

    HttpOperation post(boolean secure, byte[] body, String contentType, KeyValuePair[] params, String url,
                       KeyValuePair[] headers, String expectedType, String authToken, Object extra, HttpCallback callback);

    HttpOperation put(boolean secure, KeyValuePair[] params, String url, KeyValuePair[] headers, String expectedType,
                      String authToken, Object extra, HttpCallback callback);

    HttpOperation put(boolean secure, InputStream payload, int payloadLength, String contentType, KeyValuePair[] params,
                      String url, KeyValuePair[] headers, String expectedType, String authToken, Object extra,
                      HttpCallback callback);

    HttpOperation put(boolean secure, byte[] body, String contentType, KeyValuePair[] params, String url,
                      KeyValuePair[] headers, String expectedType, String authToken, Object extra, HttpCallback callback);

    HttpOperation get(boolean secure, KeyValuePair[] params, String url, KeyValuePair[] headers, String expectedType,
                      String authToken, Object extra, HttpCallback callback);

    HttpOperation head(boolean secure, KeyValuePair[] params, String url, KeyValuePair[] headers, String expectedType,
                       String authToken, Object extra, HttpCallback callback);

    HttpOperation delete(boolean secure, KeyValuePair[] params, String url, KeyValuePair[] headers, String expectedType,
                         String authToken, Object extra, HttpCallback callback);
}
