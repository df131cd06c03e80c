package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * The user's storage usage: the quota (total) and what may still be uploaded (allowed), in bytes.
 */
public class Usage {

    private long allowed;

    private long total;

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
}
