/*
 * Receives the success or failure outcome of an authentication attempt.
 */
package com.bridato.syncdrive.android.model.auth;

public interface AuthenticationListener {
    void onAuthenticationSucceeded();
    void onAuthenticationFailed();
}
