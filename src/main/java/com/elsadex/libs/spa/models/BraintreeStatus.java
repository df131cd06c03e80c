/*
 * Carries the result of a Braintree call: a success flag plus message, HTTP status, raw error text
 * and per-field errors. toJson turns it into a JSONObject whose fieldErrors array holds each
 * BraintreeFieldError's own toJson output.
 */
package com.elsadex.libs.spa.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BraintreeStatus {

    private boolean success;
    private String message;
    private int statusCode;
    private String errorResponse;
    private ArrayList<BraintreeFieldError> fieldErrors;

    public BraintreeStatus(boolean success) {
        this(success, "");
    }

    public BraintreeStatus(boolean success, String message) {
        // The shorter constructors fill defaults of statusCode -1, an empty errorResponse and an
        // empty error list, and new BraintreeStatus(true) also gets message "".
        this(success, message, -1, "", new ArrayList<BraintreeFieldError>());
    }

    public BraintreeStatus(boolean success, String message, int statusCode, String errorResponse, List<BraintreeFieldError> fieldErrors) {
        this.success = success;
        this.message = message;
        this.statusCode = statusCode;
        this.errorResponse = errorResponse;
        // The list is copied, so later changes to the caller's list do not show here.
        this.fieldErrors = new ArrayList<>(fieldErrors);
    }

    public final boolean isSuccess() {
        return this.success;
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject();
        root.put("isSuccess", success);
        root.put("message", message);
        root.put("statusCode", statusCode);
        root.put("errorResponse", errorResponse);

        JSONArray array = new JSONArray();
        for (BraintreeFieldError fe : this.fieldErrors) {
            array.put(fe.toJson());
        }

        root.put("fieldErrors", array);
        return root;
    }
}
