package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * A REST call that ended in an error status, an unexpected media type, a failure object or a body
 * that could not be read. It carries what was known of the response.
 */
public class RESTException extends Exception {
    private final int statusCode;
    private final KeyValuePair[] headers;
    private final LCCObject object;
    private final InputStream inputStream;

    public RESTException(RESTResponse response, Throwable cause) {
        this(response.getStatusCode(), response.getHeaders(),
                response.getObject() instanceof LCCObject ? (LCCObject) response.getObject() : null,
                response.getInputStream(), cause);
    }

    public RESTException(int statusCode, KeyValuePair[] headers, LCCObject object, InputStream inputStream,
                         Throwable cause) {
        super("HTTP status " + statusCode, cause);
        this.statusCode = statusCode;
        this.headers = headers != null ? headers : new KeyValuePair[0];
        this.object = object;
        this.inputStream = inputStream;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final KeyValuePair[] getHeaders() {
        return headers;
    }

    public final LCCObject getObject() {
        return object;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }
}
