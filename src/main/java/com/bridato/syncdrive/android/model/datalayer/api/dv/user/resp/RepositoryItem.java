package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

/**
 * One repository of the user: its name and the bytes it holds.
 */
public class RepositoryItem {

    private String name;

    private long totalUsage;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final long getTotalUsage() {
        return totalUsage;
    }

    public final void setTotalUsage(long totalUsage) {
        this.totalUsage = totalUsage;
    }
}
