package com.bridato.syncdrive.android.ui.printshop;

import android.content.ComponentName;
import android.content.pm.PackageManager;

/**
 * Shows or hides the print shop's entry (the PrintShopCloudActivity component, which takes the
 * pictures other apps share for printing) as the print service is switched on or off.
 */
public final class PrintShopIconUtils {

    private PrintShopIconUtils() {
    }

    private static ComponentName component(String packageName) {
        return new ComponentName(packageName, PrintShopCloudActivity.class.getName());
    }

    /** True unless the component was switched off (its manifest default counts as on). */
    public static boolean isIconEnabled(PackageManager packageManager, String packageName) {
        return PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                != packageManager.getComponentEnabledSetting(component(packageName));
    }

    public static void enableIcon(PackageManager packageManager, String packageName) {
        packageManager.setComponentEnabledSetting(component(packageName),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static void disableIcon(PackageManager packageManager, String packageName) {
        packageManager.setComponentEnabledSetting(component(packageName),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
