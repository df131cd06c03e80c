package com.torsavio.syncml.sdk.syncmlcodecs;

/**
 * Add, Replace, Delete or Move; its children are the SyncMLItems it changes.
 */
public abstract class SyncMLModificationCommand extends SyncMLCommand {

    public final void addItem(SyncMLItem item) {
        addChild(item);
    }
}
