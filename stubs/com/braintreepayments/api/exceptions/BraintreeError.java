/* Stand-in for the Braintree payments SDK (not served by any registry): billing is not rebuilt here. */
package com.braintreepayments.api.exceptions;

import java.util.ArrayList;
import java.util.List;

/** One field's error in a refused payment: a() the field, b() the message, and nested errors. */
public class BraintreeError {
    private final String field;
    private final String message;
    private final List<BraintreeError> fieldErrors = new ArrayList<>();

    public BraintreeError(String field, String message) {
        this.field = field;
        this.message = message;
    }

    public String a() {
        return field;
    }

    public String b() {
        return message;
    }

    public List<BraintreeError> getFieldErrors() {
        return fieldErrors;
    }
}
