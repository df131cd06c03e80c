package com.bridato.lcc;

/**
 * Receives the outcome of an LCCOperation.
 */
public interface LCCCallback {
    void onResponse(LCCResponse response);

    void onError(Throwable t);
}
