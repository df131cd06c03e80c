package com.torsavio.android.wsgModel.accountProperties;

import com.torsavio.android.wsgModel.Status;

/**
 * An alert of the account's properties (its "alerts" property): a status code and message, and
 * the date a pending deactivation takes effect.
 */
public class Alert extends Status {

    private int guid = -1;

    private String deactivatePendingDate;

    public final int getGuid() {
        return guid;
    }

    public final void setGuid(final int guid) {
        this.guid = guid;
    }

    public final String getDeactivatePendingDate() {
        return deactivatePendingDate;
    }

    public final void setDeactivatePendingDate(final String deactivatePendingDate) {
        this.deactivatePendingDate = deactivatePendingDate;
    }

    public final int getStatus() {
        return getCode();
    }

}
