package com.elsadex.libs.spa.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Braintree field error.
 */
public class BraintreeFieldError {
    private String message;
    private String field;
    private ArrayList<BraintreeFieldError> errors;

    /**
     * Instantiates a new Braintree field error.
     *
     * @param message the message
     * @param field   the field
     * @param errors  the errors
     */
    public BraintreeFieldError(String message, String field, List<BraintreeFieldError> errors) {
        // The list is copied, so later changes to the caller's list do not reach this error. A
        // null list throws NullPointerException.
        this.message = message;
        this.field = field;
        this.errors = new ArrayList<BraintreeFieldError>(errors);
    }

    /**
     * Instantiates a new Braintree field error.
     *
     * @param message the message
     * @param field   the field
     */
    public BraintreeFieldError(String message, String field) {
        // Starts with an empty list of nested errors.
        this(message, field, new ArrayList<BraintreeFieldError>());
    }

    /**
     * To json json object.
     *
     * @return the json object
     * @throws JSONException the json exception
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        // With org.json, putting a null message or field removes that key instead of writing null.
        root.put("message", message);
        root.put("field", field);

        JSONArray array = new JSONArray();
        for (BraintreeFieldError error : errors) {
            array.put(error.toJson());
        }
        root.put("errors", array);

        return root;
    }
}
