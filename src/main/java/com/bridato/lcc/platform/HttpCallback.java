package com.bridato.lcc.platform;

/**
 * Receives the response of an HttpOperation, or the Throwable that ended it.
 */
public interface HttpCallback {
    void onResponse(HttpResponse response);

    void onError(Throwable t);
}
