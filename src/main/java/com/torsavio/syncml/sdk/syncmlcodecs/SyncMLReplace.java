/*
 * Models the SyncML Replace command, a modification command that reports the name "Replace" and
 * hands visitors to their replace handler.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * The <code>Replace</code> command.
 */
public class SyncMLReplace extends SyncMLModificationCommand implements VisitableElement {

    @Override
    public final String getCommandName() {
        return "Replace";
    }

    @Override
    public final void accept(final Visitor visitor) throws IOException, OperationCancelledException {

        // Calling back visitReplace lets each visitor handle Replace without type checks.
        visitor.visitReplace(this);
    }

}
