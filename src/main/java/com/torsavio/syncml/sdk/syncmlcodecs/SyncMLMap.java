package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

/**
 * A Map: tells the server the local ids (LUIDs) given to the items it added; its children are
 * SyncMLMapItems.
 */
public class SyncMLMap extends SyncMLCommand implements VisitableElement {

    @Override
    public final String getCommandName() {
        return "Map";
    }

    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visitMap(this);
    }

    public final void addItem(SyncMLMapItem item) {
        addChild(item);
    }

    public final String getSource() {
        return getSourceUri();
    }

    public final void setSource(String source) {
        setSourceUri(source);
    }

    public final String getTarget() {
        return getTargetUri();
    }

    public final void setTarget(String target) {
        setTargetUri(target);
    }
}
