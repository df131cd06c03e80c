package com.torsavio.android.sync.glue.dao;

/**
 * A device account whose contacts are read or written by the sync (its name and account type).
 * A preverified account is taken as it is, without looking it up among the device's accounts.
 */
public class AccountToSync {

    private String name;

    private String type;

    private boolean preverified;

    public AccountToSync(String name, String type, boolean preverified) {
        this.name = name;
        this.type = type;
        this.preverified = preverified;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final boolean isPreverified() {
        return preverified;
    }

    @Override
    public String toString() {
        return "AccountToSync[" + name + ", " + type + "]";
    }

    private boolean clearDeletedContacts;

    /**
     * Whether contacts deleted in this account are removed from the device for good.
     */
    public final boolean isClearDeletedContacts() {
        return clearDeletedContacts;
    }

    public final void setClearDeletedContacts(boolean clearDeletedContacts) {
        this.clearDeletedContacts = clearDeletedContacts;
    }
}
