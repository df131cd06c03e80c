/*
 * Represents the SyncML Get command directly on the command base. accept dispatches to visitGet
 * and declares only IOException.
 */
package com.torsavio.syncml.sdk.syncmlcodecs;

import java.io.IOException;

public class SyncMLGet extends SyncMLCommand implements VisitableElement {

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCommandName() {
        return "Get";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void accept(Visitor visitor) throws IOException {
        visitor.visitGet(this);
    }
}
