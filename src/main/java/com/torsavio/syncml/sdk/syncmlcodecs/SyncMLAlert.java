/*
 * Holds a SyncML Alert's code, anchors and maximum message size as strings, and gives itself to a
 * Visitor, which writes it through visitAlert.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * An Alert: its code (Data), the target and source databases and the anchors of its item.
 */
public class SyncMLAlert extends SyncMLCommand implements VisitableElement {

    private String data;

    private String lastAnchor;

    private String nextAnchor;

    /**
     * setMaxMsgSize stores the int's decimal text, so setMaxMsgSize(10000) makes this return
     * "10000".
     */
    private String maxMsgSize;

    @Override
    public final String getCommandName() {
        return "Alert";
    }

    /**
     * The visitor's visitAlert decides how an Alert is written; its IOException passes straight
     * through.
     */
    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visitAlert(this);
    }

    public final String getData() {
        return data;
    }

    public final void setData(String data) {
        this.data = data;
    }

    public final String getLastAnchor() {
        return lastAnchor;
    }

    public final void setLastAnchor(String lastAnchor) {
        this.lastAnchor = lastAnchor;
    }

    public final String getNextAnchor() {
        return nextAnchor;
    }

    public final void setNextAnchor(String nextAnchor) {
        this.nextAnchor = nextAnchor;
    }

    /**
     * The data of the alert's item: its next anchor.
     */
    public final String getItemData() {
        // There is no separate item data field, so setNextAnchor also changes this result.
        return nextAnchor;
    }

    public final String getMaxMsgSize() {
        return maxMsgSize;
    }

    public final void setMaxMsgSize(int maxMsgSize) {
        this.maxMsgSize = Integer.toString(maxMsgSize);
    }

    /**
     * getSource and getTarget only forward to the URIs held by SyncMLCommand.
     */
    public final String getSource() {
        return getSourceUri();
    }

    public final String getTarget() {
        return getTargetUri();
    }
}
