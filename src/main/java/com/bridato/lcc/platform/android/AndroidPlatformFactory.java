package com.bridato.lcc.platform.android;

import android.content.Context;

import com.bridato.lcc.platform.Configuration;
import com.bridato.lcc.platform.Platform;

/**
 * Creates the Android platform of the library for one configuration.
 */
public final class AndroidPlatformFactory {
    private AndroidPlatformFactory() {
    }

    public static Platform createPlatform(Context context, Configuration configuration) {
        return new AndroidPlatform(context, configuration);
    }
}
