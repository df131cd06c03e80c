/*
 * Classifies the device once, on the first getInstance call, as phone, tablet or TV, and caches
 * the result for every later call. A device counts as a TV when the package manager reports the
 * "com.google.android.tv" feature, or when the manufacturer is "Amazon" and the model starts with
 * "AFT". Otherwise the shorter screen side in dp decides between phone and tablet. The constructor
 * reads the display through AppContext, so the application must already be set there.
 */
package com.altarel.IMP.ui.application;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceClassifier {
    private static final int PHONE_MAX_WIDTH_DP = 450;
    private static final byte TABLET_DEVICE = 1;
    private static final byte GOOGLE_TV_DEVICE = 2;
    private static final byte PHONE_DEVICE = 0;

    private static DeviceClassifier instance_ = null;
    private byte deviceType;

    private DeviceClassifier() {
        Context applicationContext = AppContext.getInstance().getApplicationContext();
        WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        deviceType = PHONE_DEVICE;

        if (applicationContext.getPackageManager().hasSystemFeature("com.google.android.tv"))
            deviceType = GOOGLE_TV_DEVICE;
        else if (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.startsWith("AFT")))
            deviceType = GOOGLE_TV_DEVICE;

        if (deviceType == PHONE_DEVICE) {
            // Takes the shorter side in pixels and divides it by density to get dp. For example,
            // 1080x1920 at density 3.0 gives 360 dp, which stays a phone, while 1600x2560 at
            // density 2.0 gives 800 dp, which is at least 450 and so becomes a tablet.
            int w = (int)((metrics.widthPixels < metrics.heightPixels ? metrics.widthPixels : metrics.heightPixels)
                    / metrics.density);
            if (w >= PHONE_MAX_WIDTH_DP)
                deviceType = TABLET_DEVICE;
        }
    }

    public static DeviceClassifier getInstance() {
        if (instance_ == null)
            instance_ = new DeviceClassifier();
        return instance_;
    }

    /**
     * Returns the raw code: 0 for phone, 1 for tablet, 2 for TV.
     */
    public int getDeviceType() {
        return deviceType;
    }
    public boolean isTablet() {
        return (deviceType == TABLET_DEVICE);
    }

    public boolean isTv() {
        return deviceType == GOOGLE_TV_DEVICE;
    }

    public boolean isPhone() {
        return deviceType==PHONE_DEVICE;
    }
}
