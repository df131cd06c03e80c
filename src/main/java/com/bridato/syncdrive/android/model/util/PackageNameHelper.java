package com.bridato.syncdrive.android.model.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import javax.inject.Inject;

/**
 * The app's package name and the version it is installed at.
 */
public class PackageNameHelper {

    private final Context context;

    @Inject
    public PackageNameHelper(Context context) {
        this.context = context;
    }

    public final String getPackageName() {
        return context.getPackageName();
    }

    /**
     * The installed version code, or 0 when the package manager does not know the app.
     */
    public final int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    /**
     * The installed version name, or "" when the package manager does not know the app.
     */
    public final String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    private PackageInfo getPackageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
