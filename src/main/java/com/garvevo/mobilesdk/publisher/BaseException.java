/*
 * An Exception that always carries an ErrorCause next to the usual message and cause. This lets
 * callers branch on the kind of failure instead of parsing text.
 */
package com.garvevo.mobilesdk.publisher;

/**
 * A failure of the SDK, with its cause.
 */
public class BaseException extends Exception {
    private static final long serialVersionUID = 1L;
    private final ErrorCause errorCause;

    /**
     * This form sets neither message nor cause, so getMessage() returns null.
     */
    public BaseException(ErrorCause cause) {
        this.errorCause = cause;
    }

    public BaseException(ErrorCause cause, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCause = cause;
    }

    public BaseException(ErrorCause cause, String detailMessage) {
        super(detailMessage);
        this.errorCause = cause;
    }

    public BaseException(ErrorCause cause, Throwable throwable) {
        super(throwable);
        this.errorCause = cause;
    }

    /**
     * Returns whatever cause the constructor was given, which may be null if a caller passed null.
     */
    public final ErrorCause getErrorCause() {
        return errorCause;
    }
}
