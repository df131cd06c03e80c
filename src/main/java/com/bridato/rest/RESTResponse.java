/*
 * Holds one REST reply. Status and headers are fixed at construction, while the parsed body object
 * and the raw stream stay mutable and are filled in later through setters. Getters with different
 * names return the same fields.
 */
package com.bridato.rest;

import com.bridato.lcc.LCCObject;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * Status, headers and body of a REST reply. The body is either a deserialized object or, for
 * media types the dispatcher does not parse, the raw stream.
 */
public class RESTResponse {
    private final int statusCode;
    private final KeyValuePair[] headers;
    /**
     * The constructor accepts any Object here, but setObject only accepts an LCCObject.
     */
    private Object object;
    /**
     * Stays null until setInputStream is called, because no constructor sets it.
     */
    private InputStream inputStream;

    public RESTResponse(int statusCode, KeyValuePair[] headers) {
        this(statusCode, headers, null);
    }

    public RESTResponse(int statusCode, KeyValuePair[] headers, Object object) {
        this.statusCode = statusCode;
        // A null header array is replaced by an empty one, so getHeaders never returns null.
        this.headers = headers != null ? headers : new KeyValuePair[0];
        this.object = object;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final int getStatus() {
        return statusCode;
    }

    public final KeyValuePair[] getHeaders() {
        return headers;
    }

    public final Object getObject() {
        return object;
    }

    public final Object getResult() {
        return object;
    }

    public final Object getBody() {
        return object;
    }

    public final void setObject(LCCObject object) {
        this.object = object;
    }

    public final InputStream getInputStream() {
        return inputStream;
    }

    public final InputStream getRawBody() {
        return inputStream;
    }

    public final void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
