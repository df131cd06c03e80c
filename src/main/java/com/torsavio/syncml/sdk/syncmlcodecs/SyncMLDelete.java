/*
 * Represents the SyncML Delete command and takes its state from the modification command base.
 * accept dispatches to the visitor's visitDelete method.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

public class SyncMLDelete extends SyncMLModificationCommand implements VisitableElement {

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCommandName() {
        return "Delete";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void accept(Visitor visitor) throws IOException, OperationCancelledException {
        visitor.visitDelete(this);
    }

}
