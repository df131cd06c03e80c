package com.garvevo.mobilesdk.publisher.deviceinfo;

import android.content.Context;

/**
 * What the SDK needs to know of the device's screen.
 */
public class DeviceInformationProvider {
    private final Context context;

    public DeviceInformationProvider(Context context) {
        this.context = context;
    }

    public final float getScreenDensity() {
        return context.getResources().getDisplayMetrics().density;
    }
}
