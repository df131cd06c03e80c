package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * Visitor pattern interface.
 */
public interface VisitableElement {
    /**
     * Accept the visitor.
     * @param visitor the visitor
     * @throws IOException if an error occurs
     * @throws OperationCancelledException if the operation is cancelled
     */
    void accept(Visitor visitor) throws IOException, OperationCancelledException;
}
