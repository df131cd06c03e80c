/*
 * Pairs a numeric code with a message. getStatusCode and getStatusMessage return the same fields
 * as getCode and getMessage; code is 0 until it is set.
 */
package com.torsavio.android.wsgModel;

public class Status {

    private int code;

    private String message;

    public final int getCode() {
        return code;
    }

    public final void setCode(final int code) {
        this.code = code;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(final String message) {
        this.message = message;
    }


    /**
     * Goes through getCode, so the two names always agree.
     */
    public final int getStatusCode() {
        return getCode();
    }

    public final String getStatusMessage() {
        return getMessage();
    }
}
