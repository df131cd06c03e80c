/*
 * Wraps the outcome of a finished cloud operation so that callers read one shape, whether the REST
 * layer gave a response or threw a RESTException. Both of those constructors copy the status,
 * headers, parsed object and stream into the main constructor. Several getters return the same
 * body under different names, and getObject narrows the body to a model object.
 */
package com.bridato.lcc;

import com.bridato.lcc.platform.KeyValuePair;
import com.bridato.rest.RESTException;
import com.bridato.rest.RESTResponse;

import java.io.InputStream;

/**
 * Status, headers and body of a finished cloud operation. The body is the parsed model object;
 * the raw body is the unread stream when the reply was not parsed.
 */
public class LCCResponse {
    private final int statusCode;
    private final KeyValuePair[] headers;
    private final Object body;
    private final InputStream rawBody;

    public LCCResponse(int statusCode, KeyValuePair[] headers, Object body, InputStream rawBody) {
        this.statusCode = statusCode;
        // A null header array becomes an empty one, so callers can loop over getHeaders without a
        // null check.
        this.headers = headers != null ? headers : new KeyValuePair[0];
        this.body = body;
        this.rawBody = rawBody;
    }

    public LCCResponse(RESTResponse response) {
        this(response.getStatusCode(), response.getHeaders(), response.getObject(), response.getInputStream());
    }

    public LCCResponse(RESTException e) {
        // An error reply carries the same four parts as a success, so the exception becomes an
        // ordinary response.
        this(e.getStatusCode(), e.getHeaders(), e.getObject(), e.getInputStream());
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final KeyValuePair[] getHeaders() {
        return headers;
    }

    public final Object getBody() {
        return body;
    }

    public final Object getResult() {
        return body;
    }

    public final Object getContent() {
        return body;
    }

    public final Object getData() {
        return body;
    }

    public final LCCObject getObject() {
        // Yields null when the body is null or of any type other than LCCObject.
        return body instanceof LCCObject ? (LCCObject) body : null;
    }

    public final InputStream getRawBody() {
        return rawBody;
    }

    public final InputStream getInputStream() {
        return rawBody;
    }
}
