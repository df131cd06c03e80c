package com.bridato.lcc.platform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Status, headers and body stream of an HTTP response. The stream is valid while the callback
 * that received the response runs.
 */
public interface HttpResponse {
    int getStatusCode();

    KeyValuePair[] getHeaders();

    InputStream getInputStream() throws IOException;
}
