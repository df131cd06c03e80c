/*
 * Represents the SyncML Move command and takes its state from the modification command base.
 * accept dispatches to visitMove. The Move element is registered only for SyncML version 2 and
 * above.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLMove extends SyncMLModificationCommand implements VisitableElement {

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCommandName() {
        return "Move";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void accept(Visitor visitor) throws IOException, OperationCancelledException {
        visitor.visitMove(this);
    }
}
