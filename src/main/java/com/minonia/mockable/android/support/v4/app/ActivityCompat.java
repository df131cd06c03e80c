package com.minonia.mockable.android.support.v4.app;

import android.app.Activity;

import com.minonia.mockable.android.support.v4.content.ContextCompat;

import javax.inject.Singleton;

@Singleton
public class ActivityCompat extends ContextCompat {

    /**
     * A wrapper class for {@link android.support.v4.app.ActivityCompat} intended to be instantiated by Dagger with a boolean parameter that determines whether the real method should be called in
     * {@link #requestPermissions(Activity, String[], int)} and {@link #checkSelfPermission(android.content.Context, String)}, possibly disabled for unit tests or similar.
     *
     * @param shouldCallRealMethod Whether the real permission methods should be called
     */
    public ActivityCompat(boolean shouldCallRealMethod) {
        super(shouldCallRealMethod);
    }

    /**
     * Requests the given permissions; does nothing when the real methods are disabled.
     *
     * @param activity        The target activity from which the request should be send
     * @param permissions     The requested permissions
     * @param requestCode     An integer representing the current requestCode
     */
    public final void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // When disabled, no request is sent, so no permission-result callback arrives for this
        // requestCode.
        if (isEnabled()) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * Gets information about whether you should show UI with rationale for requesting a permission.
     * Rationale should include: permissions you request and why the app needs them. It should be brief, but complete.
     * Don't use excessive detail if you need to explain many permissions.
     *
     * @param activity   An activity to see if a permission rationale is to be shown.
     * @param permission A permission your app wants to request.
     * @return Whether you can show permission rationale UI.
     */
    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        // Not gated by the flag, unlike requestPermissions and checkSelfPermission, so this always
        // queries the real activity.
        return android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
