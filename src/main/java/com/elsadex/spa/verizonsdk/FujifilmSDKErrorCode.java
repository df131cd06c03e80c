package com.elsadex.spa.verizonsdk;

import com.elsadex.libs.spa.FFSDKStatusCode;

/**
 * The status codes a caller may close the photo service with (FujifilmVerizonSDK.closeSdk); the
 * value travels as the STATUS_CODE extra and the SPA activity reads it as an FFSDKStatusCode.
 */
public enum FujifilmSDKErrorCode {
    NO_ERROR(FFSDKStatusCode.NO_ERROR),
    USER_CANCELED(FFSDKStatusCode.USER_CANCELED),
    FATAL_ERROR(FFSDKStatusCode.FATAL_ERROR);

    private final FFSDKStatusCode code;

    FujifilmSDKErrorCode(FFSDKStatusCode code) {
        this.code = code;
    }

    public final int getValue() {
        return code.getValue();
    }
}
