/*
 * Reads two string values from the system settings table through the context's content resolver;
 * each method returns null when its key has never been set.
 */
package com.minonia.api.helper;

import android.content.Context;
import android.provider.Settings;

public class ConfigurationToolHelper {
    public static String getSsoToken(final Context context) {
        return Settings.System.getString(context.getContentResolver(),
                "f1.emulate.sso_token");
    }
    public static String getLine1Number(final Context context) {
        return Settings.System.getString(context.getContentResolver(),
                "f1.emulate.line1Number");
    }
}
