/*
 * Reads the app's own package name and version from the PackageManager through the injected
 * context; the log provider is accepted but not kept.
 */
package com.bridato.syncdrive.android.model.appenrich.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * General utilities.
 * 
 */
@Singleton
public class Utilities {

    private final Context context;

    @Inject
    public Utilities(Context context, Provider<Log> logProvider) {
        this.context = context;
    }

    public final String getVersion() {
        String version = "unknown";
        try {
            PackageInfo packageInfo;
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Example: versionCode 42 with versionName "1.3" gives "42-1.3"; if the package lookup
            // throws, the result stays "unknown".
            version = packageInfo.versionCode + "-" + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }
        return version;
    }

    public final String getPackageName() {
        return context.getPackageName();
    }
}
