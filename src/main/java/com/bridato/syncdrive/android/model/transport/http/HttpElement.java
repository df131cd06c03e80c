package com.bridato.syncdrive.android.model.transport.http;

/**
 * One name/value pair of a request or response: a header, a query parameter or a form field.
 * getName and getKey return the same name.
 */
public class HttpElement {

    private final String key;

    private final String value;

    public HttpElement(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final String getName() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + ": " + value;
    }
}
