/*
 * Names the stages an image upload can be in; toString returns the string passed to each constant
 * rather than its name.
 */
package com.elsadex.libs.spa.models;

public enum FFImageUploadStatus {
    IN_PROGRESS("IN_PROGRESS", 0),
    NOT_STARTED("NOT_STARTED", 1),
    FAILED("FAILED", 2),
    SKIPPED("NOT_STARTED", 3),
    FINISHED("FINISHED", 4);

    private FFImageUploadStatus(String value, int intValue) {
        this.stringValue = value;
        this.intValue = intValue;
    }

    private String stringValue;
    private int intValue;

    @Override
    public final String toString() {
        return stringValue;
    }
}
