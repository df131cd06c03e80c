/*
 * A transport exception that keeps an HTTP status code and the response headers for the caller to
 * inspect.
 */
package com.torsavio.syncml.sdk.http;

import com.torsavio.syncml.sdk.transport.TransportException;

import java.util.Hashtable;
import java.util.Locale;

public class HttpException extends TransportException {

    private int mStatusCode;

    private Hashtable<String, Object> mHeaders;

    public HttpException(int statusCode, Hashtable<String, Object> headers) {
        this.mStatusCode = statusCode;
        this.mHeaders = headers;
    }

    public int getStatusCode() {
        return this.mStatusCode;
    }

    public Object getHeader(String name) {
        // Header keys must be stored in lowercase: the name is lowercased with a fixed US locale
        // before lookup, so "Content-Type" finds "content-type". A null name fails at the
        // toLowerCase call.
        return this.mHeaders.get(name.toLowerCase(Locale.US));
    }

    @Override
    protected String getName() {
        return "HttpException";
    }
}
