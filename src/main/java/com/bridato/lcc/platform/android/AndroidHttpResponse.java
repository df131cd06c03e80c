/*
 * Exposes an Apache HttpClient response through the library's HttpResponse. Status and headers are
 * read from the wrapped response on each call, while the body stream is fetched once, cached, and
 * later closed by release(). getInputStream and release lock the same instance, so fetching and
 * closing the cached stream never interleave.
 */
package com.bridato.lcc.platform.android;

import com.bridato.lcc.platform.HttpResponse;
import com.bridato.lcc.platform.KeyValuePair;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * The library's view of an Apache HttpClient response. release() closes the body stream once the
 * callback is done with it.
 */
class AndroidHttpResponse implements HttpResponse {
    private final org.apache.http.HttpResponse response;
    private InputStream inputStream;

    AndroidHttpResponse(org.apache.http.HttpResponse response) {
        this.response = response;
    }

    @Override
    public final int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    @Override
    public final KeyValuePair[] getHeaders() {
        // Builds a new array on every call by copying each header's name and value, so a response
        // with no headers gives a zero-length array.
        Header[] all = response.getAllHeaders();
        KeyValuePair[] headers = new KeyValuePair[all.length];
        for (int i = 0; i < all.length; i++) {
            headers[i] = new KeyValuePair(all[i].getName(), all[i].getValue());
        }
        return headers;
    }

    @Override
    public final synchronized InputStream getInputStream() throws IOException {
        // Only the first call asks the entity for its content, and later calls return the same
        // cached stream.
        if (inputStream == null) {
            HttpEntity entity = response.getEntity();
            // A response without an entity leaves the field null, and null is returned each time
            // until an entity exists.
            if (entity != null) {
                inputStream = entity.getContent();
            }
        }
        return inputStream;
    }

    final synchronized void release() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // already gone
            }
            // Clearing the field makes a second release do nothing, and a later getInputStream
            // asks the entity for content again.
            inputStream = null;
        }
    }
}
