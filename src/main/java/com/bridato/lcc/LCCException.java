package com.bridato.lcc;

import com.bridato.lcc.platform.KeyValuePair;

import java.io.InputStream;

/**
 * A cloud operation that the server answered with an error: its status, headers, the parsed error
 * object (when the body held one) and the unread body otherwise.
 */
public class LCCException extends Exception {
    private final int statusCode;
    private final KeyValuePair[] headers;
    private final LCCObject object;
    private final InputStream rawBody;

    public LCCException(int statusCode, KeyValuePair[] headers, LCCObject object, InputStream rawBody,
                        Throwable cause) {
        super("HTTP status " + statusCode, cause);
        this.statusCode = statusCode;
        this.headers = headers != null ? headers : new KeyValuePair[0];
        this.object = object;
        this.rawBody = rawBody;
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

    public final InputStream getRawBody() {
        return rawBody;
    }
}
