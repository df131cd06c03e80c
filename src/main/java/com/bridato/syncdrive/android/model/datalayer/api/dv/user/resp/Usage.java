package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * The user's storage usage, in bytes: the quota (total, the limit) and what may still be uploaded
 * (allowed); what is used is the rest of the quota.
 */
public class Usage {

    private long allowed;

    private long total;

    public Usage() {
    }

    public Usage(long limit, long used) {
        this.total = limit;
        this.allowed = limit - used;
    }

    public final long getAllowed() {
        return allowed;
    }

    public final void setAllowed(long allowed) {
        this.allowed = allowed;
    }

    public final long getTotal() {
        return total;
    }

    public final void setTotal(long total) {
        this.total = total;
    }

    public final long getLimit() {
        return total;
    }

    public final long getUsed() {
        return total - allowed;
    }
}
