package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * One MapItem: the server's id (target) and the local id (source) of an item.
 */
public class SyncMLMapItem extends SyncMLCommand {

    @Override
    public final String getCommandName() {
        return "MapItem";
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
