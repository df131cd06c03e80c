/*
 * Holds the token strings from one response, plus a Status for that response. The last three
 * accessors read authToken, idToken and userToken under other names. Setting any of those three
 * fields therefore also changes what getAccountName, getAuthenticationType or getLobIndicator
 * return.
 */
package com.torsavio.android.wsgModel;

public class Tokens {

    /**
     * Shared with getAccountName: setAuthToken changes both results.
     */
    private String authToken;

    private String samlToken;

    private String sessionToken;

    private String accessToken;

    private String refreshToken;

    private String nabToken;

    /**
     * Shared with getAuthenticationType.
     */
    private String idToken;

    private String deviceToken;

    /**
     * Shared with getLobIndicator.
     */
    private String userToken;

    /**
     * Null until setTokenStatus is called; it is independent of the token strings.
     */
    private Status tokenStatus;

    public final String getAccessToken() {
        return accessToken;
    }

    public final void setAccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public final String getRefreshToken() {
        return refreshToken;
    }

    public final void setRefreshToken(final String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public final String getAuthToken() {
        return authToken;
    }

    public final void setAuthToken(final String authToken) {
        this.authToken = authToken;
    }

    public final String getSessionToken() {
        return sessionToken;
    }

    public final void setSessionToken(final String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public final String getSamlToken() {
        return samlToken;
    }

    public final void setSamlToken(final String samlToken) {
        this.samlToken = samlToken;
    }

    public final String getNabToken() {
        return nabToken;
    }

    public final void setNabToken(final String nabToken) {
        this.nabToken = nabToken;
    }

    public final Status getTokenStatus() {
        return tokenStatus;
    }

    public final void setTokenStatus(final Status status) {
        tokenStatus = status;
    }

    public final String getIdToken() {
        return idToken;
    }

    public final void setIdToken(final String idToken) {
        this.idToken = idToken;
    }

    public final String getDeviceToken() {
        return deviceToken;
    }

    public final void setDeviceToken(final String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public final String getUserToken() {
        return userToken;
    }

    public final void setUserToken(final String userToken) {
        this.userToken = userToken;
    }

    /** The account the tokens are for: the response's userid, which the parser keeps as the auth token. */
    public final String getAccountName() {
        return authToken;
    }

    /** The account's authentication type (MDN, CID): the response's type, kept as the id token. */
    public final String getAuthenticationType() {
        return idToken;
    }

    /** The line of business: the response's lob, kept as the user token. */
    public final String getLobIndicator() {
        return userToken;
    }
}
