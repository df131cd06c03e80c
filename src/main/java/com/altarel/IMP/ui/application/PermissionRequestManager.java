/*
 * Issues runtime permission requests through an activity supplied by an ActivityProvider and hands
 * each result to the callback registered under its request code. Every permission ever requested
 * is remembered in a list loaded from AppConfig, which saveRequestedPermissions writes back. The
 * hosting activity must forward its permission results to onPermissionsResult, otherwise callbacks
 * never run.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import com.altarel.IMP.configuration.AppConfig;

import java.util.ArrayList;
import java.util.List;

public final class PermissionRequestManager  {

    interface ActivityProvider {
        Activity getTargetActivity();
    }

    public interface PermissionCallback {
        void onRequestCompleted(String[] permissions, boolean[] grants);
    }

    private final Activity activity;
    /**
     * The last code used; the first request gets 101.
     */
    private int requestCode = 100;
    private List<String> requestedPermissions;
    /**
     * Callbacks still waiting for a result, keyed by request code.
     */
    private SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    /**
     * Throws when the provider is null or supplies no activity. Starts with an empty list when
     * AppConfig has none stored.
     */
    public PermissionRequestManager(ActivityProvider provider) {
        activity = (provider != null ? provider.getTargetActivity() : null);
        if (activity == null) {
            throw new IllegalArgumentException("PermissionRequestManager - missing handler activity");
        }
        requestedPermissions = AppConfig.getStringList("requested.system.permissions");
        if (requestedPermissions == null) {
            requestedPermissions = new ArrayList<>();
        }
    }

    private PermissionRequestManager() {
        activity = null;
    }

    public final void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes with no stored callback, because none was given or it was already delivered, are
        // ignored.
        PermissionCallback callback = callbacks.get(requestCode);
        if (callback != null) {
            // Sized to permissions, so entries without a matching result stay false. An empty
            // grantResults therefore reports every permission as denied.
            boolean[] grants = new boolean[permissions.length];
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    grants[i] = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }
            }
            try {
                callback.onRequestCompleted(permissions, grants);
            } catch (Exception e) {
                // Ignore callback errors.
            }
            // Removed even if the callback threw, so each code's callback runs at most once.
            callbacks.delete(requestCode);
        }
    }

    public final void saveRequestedPermissions() {
        AppConfig.putStringList("requested.system.permissions", requestedPermissions);
        // Pending callbacks are dropped, so results that arrive afterwards reach no callback.
        callbacks.clear();
    }

    public final boolean isPermissionMissing(String permission) {
        return ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public final boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public final boolean wasRequested(String permission) {
        return requestedPermissions.contains(permission);
    }

    public final void requestPermission(String permission, PermissionCallback callback) {
        requestPermissions(new String[]{ permission }, callback);
    }

    public final void requestPermissions(String[] permissions, PermissionCallback callback) {
        int requestCode = nextRequestCode();
        if (callback != null) {
            callbacks.append(requestCode, callback);
        }
        for (String permission: permissions) {
            // Each permission is recorded once, before the request goes out, so wasRequested is
            // true even if the user never answers.
            if (!requestedPermissions.contains(permission)) {
                requestedPermissions.add(permission);
            }
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    // Cycles request codes through the range 100..199.
    private int nextRequestCode() {
        // For example, 100 becomes 101, 198 becomes 199, and 199 wraps to 100.
        requestCode = ((requestCode - 100 + 1) % 100) + 100;
        return requestCode;
    }
}
