package com.bridato.lcc;

/**
 * Keeps what an operation reported; the operations run on the caller's thread.
 */
public class ResultCallback implements LCCCallback {
    public LCCResponse response;
    public Throwable error;

    @Override
    public void onResponse(LCCResponse response) {
        this.response = response;
    }

    @Override
    public void onError(Throwable t) {
        this.error = t;
    }
}
