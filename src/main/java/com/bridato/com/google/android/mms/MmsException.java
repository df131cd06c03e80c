package com.bridato.com.google.android.mms;

/** A message could not be queued, sent or stored. */
public class MmsException extends Exception {

    public MmsException() {
    }

    public MmsException(final String message) {
        super(message);
    }

    public MmsException(final Throwable cause) {
        super(cause);
    }

    public MmsException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
