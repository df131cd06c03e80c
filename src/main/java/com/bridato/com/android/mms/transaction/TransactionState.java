package com.bridato.com.android.mms.transaction;

import android.net.Uri;

/**
 * Where a transaction stands: running, done (with the message it stored) or failed.
 */
public class TransactionState {

    public static final int INITIALIZED = 0;
    public static final int SUCCESS = 1;
    public static final int FAILED = 2;

    private int state = INITIALIZED;
    private Uri contentUri;

    public synchronized int getState() {
        return state;
    }

    synchronized void setState(int state) {
        this.state = state;
    }

    /** The message the transaction stored, or null. */
    public synchronized Uri getContentUri() {
        return contentUri;
    }

    synchronized void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
    }
}
