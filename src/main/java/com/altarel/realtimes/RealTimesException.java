package com.altarel.realtimes;

/**
 * Thrown by the SDK when a request can't be carried out: an invalid API key, missing options, a
 * shared directory that can't be used, or a player that fails to start.
 */
public class RealTimesException extends Exception {

    private static final long serialVersionUID = 1L;

    public RealTimesException(String message) {
        super(message);
    }
}
