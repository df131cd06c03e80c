package com.torsavio.android.wsg;

/**
 * Parses a WSG response body into the model of the request's action type (tokens, account
 * summary, endpoints, status ...).
 */
public interface ResponseParser {

    Object parseResponse(String response, int actionType) throws Exception;

    /**
     * Same as parseResponse.
     */
    default Object parse(String response, int actionType) throws Exception {
        return parseResponse(response, actionType);
    }
}
