package com.altarel.util;

/**
 * What the device can do for the story SDK.
 */
public final class DeviceCapabilities {

    private DeviceCapabilities() {
    }

    /** Stories are rendered by encoding video from a surface, which needs Android 4.3 or later. */
    public static boolean isRealTimesSupported() {
        return AppEnvironment.isJellyBeanMr2OrLater();
    }
}
