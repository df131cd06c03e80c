package com.elsadex.libs.spa.models;

/**
 * The enum Fujifilm image type.
 */
public enum FFImageType {
    /**
     * Local fujifilm image type.
     */
    LOCAL("LOCAL", 0),
    /**
     * Url fujifilm image type.
     */
    URL("URL", 1);

    private FFImageType(String value, int intValue) {
        this.stringValue = value;
        this.intValue = intValue;
    }

    private String stringValue;
    private int intValue;

    @Override
    public final String toString() {
        // Returns the stored string, "LOCAL" or "URL", the same text as each constant's name.
        return stringValue;
    }
}
