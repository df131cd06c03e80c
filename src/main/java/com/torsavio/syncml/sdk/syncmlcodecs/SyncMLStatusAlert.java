package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * The Status answering an Alert; it hands back the alert's item data, whose next anchor it writes.
 */
public class SyncMLStatusAlert extends SyncMLStatus {

    private String itemData;

    public final String getItemData() {
        return itemData;
    }

    public final void setItemData(String itemData) {
        this.itemData = itemData;
    }

    /**
     * The next anchor of the answered alert.
     */
    public final String getNextAnchor() {
        return itemData;
    }
}
