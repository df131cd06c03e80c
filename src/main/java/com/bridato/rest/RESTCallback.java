package com.bridato.rest;

/**
 * Receives the outcome of a RESTOperation: a response, or the Throwable that ended it.
 */
public interface RESTCallback {
    void onResponse(RESTResponse response);

    void onError(Throwable t);
}
