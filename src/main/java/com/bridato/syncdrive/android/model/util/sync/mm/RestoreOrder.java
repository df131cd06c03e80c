/*
 * Pairs each restore direction with a sort keyword: desc for newest first and asc for oldest
 * first.
 */
package com.bridato.syncdrive.android.model.util.sync.mm;

public enum RestoreOrder {

    NEWEST_FIRST("desc"),
    OLDEST_FIRST("asc");

    private String order;

    RestoreOrder(String order) {

        this.order = order;
    }

    public final String getOrderString() {
        return order;
    }
}
