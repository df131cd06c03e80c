package com.minonia.mockable.android.support.v4.content;

import android.content.Context;

import javax.inject.Singleton;

/**
 * A wrapper class for {@link android.support.v4.content.ContextCompat} intended to be instantiated by Dagger with a boolean parameter that determines whether the real method should be called in {@link #checkSelfPermission(Context, String)}
 * or whether 0 should be returned immediately, possibly for unit tests or similar.
 */
@Singleton
public class ContextCompat {
    private final boolean enabled;

    /**
     * A wrapper class for {@link android.support.v4.content.ContextCompat} intended to be instantiated by Dagger with a boolean parameter that determines whether the real method should be called in {@link #checkSelfPermission(Context, String)}
     * or whether 0 should be returned immediately, possibly for unit tests or similar.
     *
     * @param shouldCallRealMethod Whether {@link #checkSelfPermission(Context, String)} should call the real {@link android.support.v4.content.ContextCompat#checkSelfPermission(Context, String)} method or immediately return 0
     */
    public ContextCompat(boolean shouldCallRealMethod) {
        enabled = shouldCallRealMethod;
    }

    /**
     * Returns whether the wrapper has been instantiated with a {@code true} value as shouldCallRealMethod, which means that the real methods will be called,
     * rather than being disabled immediately
     * @return true if the real methods should be called, false if they should be disabled immediately
     */
    protected final boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabled when shouldCallRealMethod was {@code false} in the constructor, in which case it returns 0 (PERMISSION_GRANTED) immediately
     *
     * @see android.support.v4.content.ContextCompat#checkSelfPermission(Context, String)
     */
    public final int checkSelfPermission(Context context, String permission) {
        // 0 equals PackageManager.PERMISSION_GRANTED, so a disabled instance reports every
        // permission as granted. Denied is -1.
        return enabled ? android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) : 0;
    }
}
