package com.elsadex.libs.spa;

/**
 * Status codes the SPA activity reports to its caller: the STATUS_CODE extra of the result
 * intent of request 221.
 */
public enum FFSDKStatusCode {
    NO_ERROR(0),
    USER_CANCELED(1),
    FATAL_ERROR(2);

    private final int value;

    FFSDKStatusCode(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * The code with the given value; an unknown value counts as FATAL_ERROR.
     */
    public static FFSDKStatusCode fromValue(int value) {
        for (FFSDKStatusCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return FATAL_ERROR;
    }
}
