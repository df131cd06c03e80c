package com.torsavio.android.wsgModel;

/**
 * The answer to a link-accounts request: the link status (code 0 is linked) and message, and the
 * cloud type to deactivate, which the merge screen reads as the account type of the link.
 */
public class LinkAccount extends Status {

    private String deactivateCloudType;

    private String deactivatePendingDate;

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
        return deactivateCloudType;
    }

    public final String getLinkedAccount() {
        return linkedAccount;
    }

    public final void setLinkedAccount(final String linkedAccount) {
        this.linkedAccount = linkedAccount;
    }
}
