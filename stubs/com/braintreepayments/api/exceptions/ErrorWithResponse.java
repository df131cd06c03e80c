/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.List;

/** A payment the gateway refused, with its status and field errors. */
public class ErrorWithResponse extends Exception {
    private final int statusCode;
    private final String errorResponse;
    private final List<BraintreeError> fieldErrors = new ArrayList<>();

    public ErrorWithResponse(int statusCode, String message, String errorResponse) {
        super(message);
        this.statusCode = statusCode;
        this.errorResponse = errorResponse;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorResponse() {
        return errorResponse;
    }

    public List<BraintreeError> getFieldErrors() {
        return fieldErrors;
    }
}
