package com.bridato.lcc.atp.model;

import org.json.JSONObject;

/**
 * The tokens an OAuth 2 token request returns: the access token and its lifetime in seconds, the
 * refresh token, the account (lcid) and the location of its configuration.
 */
public class AccessToken extends ATPObject {
    private final String accessToken;
    private final String refreshToken;
    private final String tokenLifetime;
    private final String lcid;
    private final String locationUri;

    public AccessToken(JSONObject json) {
        typeName = "accessToken";
        accessToken = json.optString("access_token", null);
        refreshToken = json.optString("refresh_token", null);
        tokenLifetime = json.has("expires_in") ? json.optString("expires_in") : null;
        lcid = json.optString("lcid", null);
        locationUri = json.optString("location_uri", null);
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final String getTokenLifetime() {
        return tokenLifetime;
    }

    public final String getLcid() {
        return lcid;
    }

    public final String getLocationUri() {
        return locationUri;
    }
}
