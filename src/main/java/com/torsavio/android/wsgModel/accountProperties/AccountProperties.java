/*
 * Groups an account's name and type with its Attributes, Config, Alert and SubscriptionInfo parts.
 * accountName and accountType can only be written, while the four parts are exposed through
 * getters. No setter for subscriptionInfo appears in this class, so that field is never assigned
 * here.
 */
package com.torsavio.android.wsgModel.accountProperties;

public class AccountProperties {

    private String accountName;

    private String accountType;

    /**
     * The Attributes part reports acceptance based on its mode string.
     */
    private Attributes attributes;

    private Config config;

    private Alert alert;

    private SubscriptionInfo subscriptionInfo;

    public final void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    public final void setAccountType(final String accountType) {
        this.accountType = accountType;
    }

    public final Alert getAlert() {
        return alert;
    }

    public final void setAlert(final Alert alert) {
        this.alert = alert;
    }

    public final Attributes getAttributes() {
        return attributes;
    }

    public final void setAttributes(final Attributes attributes) {
        this.attributes = attributes;
    }

    public final Config getConfig() {
        return config;
    }

    public final void setConfig(final Config config) {
        this.config = config;
    }

    public final SubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }

}
