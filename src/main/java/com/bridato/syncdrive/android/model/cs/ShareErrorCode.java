/*
 * Classifies share error codes: not-found covers 4041000 through 4049999 inclusive plus 4031006;
 * transient is exactly 2100, 2104, 2106, 2108 and 2109.
 */
package com.bridato.syncdrive.android.model.cs;

public final class ShareErrorCode {

    public static boolean isResourceNotFoundError(int code) {
        return (4041000 <= code && 4049999 >= code) || (4031006 == code);
    }

    public static boolean isTransientError(int code) {
        return (2106 == code)
                || (2108 == code)
                || (2109 == code)
                || (2100 == code)
                || (2104 == code);
    }

}
