package com.minonia.android.gcm;

/**
 * Told the push registration token once it has been fetched.
 */
public interface GcmTokenCallback {

    void onTokenReceived(String token);
}
