package com.torsavio.android.wsgModel;

/**
 * The answer to a link-accounts request: the link status (code 0 is linked) and message, and the
 * accounts it concerns.
 */
public class LinkAccount extends Status {

    private String deactivateCloudType;

    private String deactivatePendingDate;

    private String primaryAccount;

    private String linkedAccount;

    public final String getStatusMsg() {
        return getMessage();
    }

    public final String getDeactivateCloudType() {
        return deactivateCloudType;
    }

    public final void setDeactivateCloudType(final String deactivateCloudType) {
        this.deactivateCloudType = deactivateCloudType;
    }

    public final String getDeactivatePendingDate() {
        return deactivatePendingDate;
    }

    public final void setDeactivatePendingDate(final String deactivatePendingDate) {
        this.deactivatePendingDate = deactivatePendingDate;
    }

    public final String getPrimaryAccount() {
        return primaryAccount;
    }

    public final void setPrimaryAccount(final String primaryAccount) {
        this.primaryAccount = primaryAccount;
    }

    public final String getLinkedAccount() {
        return linkedAccount;
    }

    public final void setLinkedAccount(final String linkedAccount) {
        this.linkedAccount = linkedAccount;
    }
}
