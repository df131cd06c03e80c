/*
 * Represents the SyncML Add command and takes its state from the modification command base.
 * Visiting an Add dispatches to the visitor's visitAdd method.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLAdd extends SyncMLModificationCommand implements VisitableElement {

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCommandName() {
        return "Add";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void accept(Visitor visitor) throws IOException, OperationCancelledException {
        visitor.visitAdd(this);
    }
}
