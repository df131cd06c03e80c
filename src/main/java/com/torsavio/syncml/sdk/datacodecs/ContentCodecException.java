package com.torsavio.syncml.sdk.datacodecs;

import com.torsavio.syncml.sdk.F1Exception;

/**
 * An item's content (vCard, group) could not be encoded or decoded.
 */
public class ContentCodecException extends F1Exception {

    private static final long serialVersionUID = 1L;

    public ContentCodecException() {
    }

    public ContentCodecException(String message) {
        super(message);
    }

    public ContentCodecException(String message, Throwable cause) {
        super(message, cause);
    }
    @Override
    protected String getName() {
        return "ContentCodecException";
    }
}
