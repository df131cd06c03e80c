package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewConfiguration;

import com.altarel.IMP.device.User;
import com.altarel.IMP.device.cloud.CloudDeviceClient;

import java.util.Locale;

/**
 * Questions about the signed-in cloud user and the handset that screens and services ask:
 * whether a cloud user is signed in, who, on which plan, and a few device traits.
 */
public final class DeviceHelper {

    /** Set when a cloud sync or an app upgrade hand-over has started (read on the next start). */
    public static volatile boolean cloudSyncOrUpgradeStarted = false;

    private DeviceHelper() {
    }

    /** A cloud user is signed in: one is set and the session holds a token. */
    public static boolean isCloudUserLoggedIn() {
        return CloudDeviceClient.getCurrentUser() != null && isNotEmpty(CloudDeviceClient.getSessionToken());
    }

    /** The signed-in cloud user's id, or null when nobody is signed in. */
    public static String getCurrentUserLabel() {
        User user = CloudDeviceClient.getCurrentUser();
        return user != null ? user.getUserId() : null;
    }

    /** The signed-in user's region (its country code first), or null. */
    public static String getCurrentUserStatus() {
        User user = CloudDeviceClient.getCurrentUser();
        return user != null ? user.getRegion() : null;
    }

    public static User.AccountType getAccountType() {
        return AccountManager2.getAccountType();
    }

    public static User.AccountType getCurrentAccountType() {
        return getAccountType();
    }

    public static boolean isFreeAccount() {
        return getAccountType() == User.AccountType.FREE;
    }

    public static boolean isPaidAccount() {
        User.AccountType type = getAccountType();
        return type == User.AccountType.PREMIUM || type == User.AccountType.UNLIMITED
                || type == User.AccountType.UNLIMITED_STORIES;
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** Chinese, Japanese or Korean display language. */
    public static boolean isCjkLocale() {
        String language = Locale.getDefault().getLanguage();
        return "ja".equals(language) || "zh".equals(language) || "ko".equals(language);
    }

    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT
                && tm.getSimState() != TelephonyManager.SIM_STATE_UNKNOWN;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** The device draws its navigation keys on screen (no hardware menu key). */
    public static boolean hasSoftNavigationBar(Context context) {
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /** Width and height of the on-screen navigation bar, 0 where the system has none. */
    public static Point getNavigationBarSize(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = id > 0 ? res.getDimensionPixelSize(id) : 0;
        return new Point(0, hasSoftNavigationBar(context) ? height : 0);
    }

    /** Whether (x, y), in the view's parent's coordinates, falls inside the view. */
    public static boolean isPointInView(View view, int x, int y) {
        return x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    /** A size in bytes as "12.3 MB" style text. */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1048576L) {
            return formatFileSize(bytes, 1024.0D) + " KB";
        }
        if (bytes < 1073741824L) {
            return formatFileSize(bytes, 1048576.0D) + " MB";
        }
        return formatFileSize(bytes, 1073741824.0D) + " GB";
    }

    /** bytes / unit with one decimal. */
    public static String formatFileSize(long bytes, double unit) {
        return String.format(Locale.getDefault(), "%.1f", bytes / unit);
    }
}
