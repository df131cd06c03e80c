package com.torsavio.syncml.sdk.transport;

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

}
