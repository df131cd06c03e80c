package com.elsadex.libs.spa.models;

/**
 * Device location fix fail enum
 * <br>
 * Reason of location fail fix getting fail
 */
public enum LocationFixFailReason {
    /**
     * Location services disabled.
     */
    SERVICES_DISABLED("SERVICES_DISABLED", 0),
    /**
     * Permission denied.
     */
    PERMISSION_DENIED("PERMISSION_DENIED", 1),
    /**
     * Permission denied never ask again.
     */
    PERMISSION_DENIED_NEVER_ASK_AGAIN("PERMISSION_DENIED_NEVER_ASK_AGAIN", 2),
    /**
     * Error location fail fix fail reason.
     */
    ERROR("ERROR", 3);

    /**
     * Each constant stores a string equal to its name and an int equal to its ordinal, 0 to 3.
     * Only the string is exposed, through toString.
     */
    private LocationFixFailReason(String value, int intValue) {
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
