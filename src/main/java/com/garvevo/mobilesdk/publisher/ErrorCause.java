package com.garvevo.mobilesdk.publisher;

/**
 * Why an operation of the SDK failed.
 */
public enum ErrorCause {
    UNDEFINED,
    NETWORK_ERROR,
    NO_AD_AVAILABLE
}
