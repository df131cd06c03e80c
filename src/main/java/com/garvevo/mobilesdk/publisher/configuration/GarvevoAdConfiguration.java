package com.garvevo.mobilesdk.publisher.configuration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Which ad a banner asks for (its alias, the placement set up on the ad server) and where it asks:
 * the ad server named by the app's manifest meta-data com.garvevo.mobilesdk.AD_SERVER.
 */
public class GarvevoAdConfiguration {
    public static final String AD_SERVER_KEY = "com.garvevo.mobilesdk.AD_SERVER";

    private final String serverUrl;
    private String alias;

    public GarvevoAdConfiguration(Context context) {
        String url = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            url = info.metaData == null ? null : info.metaData.getString(AD_SERVER_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            url = null;
        }
        this.serverUrl = url;
    }

    public final void setAlias(String alias) {
        this.alias = alias;
    }

    public final String getAlias() {
        return alias;
    }

    /** Null when the app names no ad server: then no ad can load. */
    public final String getServerUrl() {
        return serverUrl;
    }
}
