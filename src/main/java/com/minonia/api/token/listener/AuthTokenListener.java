/*
 * Callback pair through which the token tasks report new tokens or the outcome of a revocation.
 */
package com.minonia.api.token.listener;

public interface AuthTokenListener {
    public void onTokensReceived(String accessToken, String refreshToken);

    public void onRevoked(boolean wasRevoked);
}
