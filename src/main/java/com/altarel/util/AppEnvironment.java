package com.altarel.util;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Values of the build and of the device the app runs on. The version name is the installed
 * package's, followed by the build's version suffix when one is set (e.g. "1.0.nk").
 */
public final class AppEnvironment {

    /** Whether this is a debug build. */
    public static final boolean debugBuild = false;

    /** Analytics project tokens of a debug build (the first is used) and of a release build (the last is used). */
    public static final String[] mixpanelTokens = new String[] { "local-debug" };
    public static final String[] mixpanelTokensCopy = new String[] { "local-release" };

    /** The cast receiver application the player launches on a TV: the platform's default media receiver. */
    private static final String RECEIVER_ADDRESS = "CC1AD845";

    private static String versionSuffix = "";

    private AppEnvironment() {
    }

    public static String getVersionSuffix() {
        return versionSuffix;
    }

    public static void setVersionSuffix(String suffix) {
        versionSuffix = suffix != null ? suffix : "";
    }

    /** The special "nk" build streams at lower bitrates. */
    public static boolean isNkBuild() {
        return "nk".equals(versionSuffix);
    }

    public static String getVersionName() {
        String name = "";
        PackageInfo info = getPackageInfo(currentPackageName());
        if (info != null && info.versionName != null) {
            name = info.versionName;
        }
        return versionSuffix.isEmpty() ? name : name + "." + versionSuffix;
    }

    /** Android 4.3 (API 18) or later: needed for encoding video from a surface. */
    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static String getReceiverAddress() {
        return RECEIVER_ADDRESS;
    }

    /** Whether the Google Play store is installed on the device. */
    public static boolean canUseGooglePlay() {
        return getPackageInfo("com.android.vending") != null;
    }

    private static String currentPackageName() {
        Application app = ActivityThread.currentApplication();
        return app != null ? app.getPackageName() : null;
    }

    private static PackageInfo getPackageInfo(String packageName) {
        Application app = ActivityThread.currentApplication();
        if (app == null || packageName == null) {
            return null;
        }
        try {
            return app.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
