package com.torsavio.syncml.sdk.transport;

import com.torsavio.syncml.sdk.syncmlcodecs.SyncMLCred;

/**
 * Holds the user name, password and nonce for a request. Setters store the values as given without
 * checks.
 */
public class NabRequest {

    /**
     * @return the password
     */
    public final String getPassword() {
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the userName
     */
    public final String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public final void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the authRequired
     */
    public final boolean isAuthRequired() {
        return authRequired;
    }

    /**
     * @return the nonce
     */
    public final String getNonce() {
        return nonce;
    }

    /**
     * @param nonce
     *            the nonce to set
     */
    public final void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /**
     * @return the sendCredentials
     */
    public final boolean isSendCredentials() {
        // Tells whether credentials are to be attached to the request, independent of the nonce.
        return sendCredentials;
    }

    /**
     * @param sendCredentials
     *            the sendCredentials to set
     */
    public final void setSendCredentials(boolean sendCredentials) {
        this.sendCredentials = sendCredentials;
    }

    private String userName;
    private String password;
    private boolean authRequired;
    private boolean sendCredentials;
    private String nonce;


    private String serverUrl;
    private String contentType;
    private String mdn;
    private boolean fullSync;
    private SyncMLCred authorization;

    /**
     * The server's URL the request goes to.
     */
    public final String getServerUrl() {
        return serverUrl;
    }

    public final void setUrl(String url) {
        this.serverUrl = url;
    }

    public final String getContentType() {
        return contentType;
    }

    public final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public final String getMdn() {
        return mdn;
    }

    public final void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public final boolean hasMdn() {
        return mdn != null && !mdn.isEmpty();
    }

    public final boolean isFullSync() {
        return fullSync;
    }

    public final void setFullSync(boolean fullSync) {
        this.fullSync = fullSync;
    }

    /**
     * The credentials sent in the SyncML header; set means authentication is required.
     */
    public final SyncMLCred getAuthorization() {
        return authorization;
    }

    public final void setAuthorization(SyncMLCred authorization) {
        this.authorization = authorization;
        this.authRequired = authorization != null;
    }

    private String userAgent;

    public final String getUserAgent() {
        return userAgent;
    }

    public final void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Takes the line's number (X-F1-MDN) and the full sync mode (X-F1-SYNC-MODE) from the headers.
     */
    public final void setHeaders(java.util.Map<String, String> headers) {
        if (headers != null) {
            setMdn(headers.get("X-F1-MDN"));
            setFullSync("full".equals(headers.get("X-F1-SYNC-MODE")));
        }
    }
}
