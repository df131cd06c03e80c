package com.torsavio.syncml.sdk.syncmlcodecs;

import com.torsavio.syncml.sdk.OperationCancelledException;

import java.io.IOException;

/**
 * The interface for visitor pattern over SyncML command DOM structure.
 *
 */
public interface Visitor {

    /**
     * Visit the add command.
     * @param add the <code>Add</code> command visited
     * @throws IOException if an error occurs
     * @throws OperationCancelledException if the operation is cancelled
     */
    void visitAdd(final SyncMLAdd add) throws IOException, OperationCancelledException;

    /**
     * Visit the alert command.
     * @param alert the <code>Alert</code> command visited 
     * @throws IOException if an error occurs
     */
    void visitAlert(final SyncMLAlert alert) throws IOException;

    /**
     * Visit the delete command.
     * @param delete the <code>Delete</code> command visited
     * @throws IOException if an error occurs
     * @throws OperationCancelledException if the operation is cancelled
     */
    void visitDelete(final SyncMLDelete delete) throws IOException, OperationCancelledException;

    /**
     * Visit the map command.
     * @param map the <code>Map</code> command visited
     * @throws IOException if an error occurs
     */
    void visitMap(final SyncMLMap map) throws IOException;

    /**
     * Visit the move command.
     * @param move the <code>Move</code> command visited
     * @throws IOException if an error occurs
     * @throws OperationCancelledException if the operation is cancelled
     */
    void visitMove(final SyncMLMove move) throws IOException, OperationCancelledException;

    /**
     * Visit the replace command.
     * @param replace the <code>Replace</code> command visited
     * @throws IOException if an error occurs
     * @throws OperationCancelledException if the operation is cancelled
     */
    void visitReplace(final SyncMLReplace replace) throws IOException, OperationCancelledException;

    /**
     * Visit the result command.
     * @param result the <code>Result</code> command visited
     * @throws IOException if an error occurs
     */
    void visitResult(final SyncMLResult result) throws IOException;

    /**
     * Visit the status command.
     * @param status the <code>Status</code> command visited
     * @throws IOException if an error occurs
     */
    void visitStatus(final SyncMLStatus status) throws IOException;

    /**
     * Visit the <code>Sync</code> command.
     * @param sync the <code>Sync</code> command visited
     * @throws IOException if an error occurs
     * @throws OperationCancelledException if the operation is cancelled
     */
    void visitSync(final SyncMLSync sync) throws IOException, OperationCancelledException;

    /**
     * Visit the <code>Get</code> command.
     * @param get the <code>Get</code> command visited
     * @throws IOException if an error occurs
     */
    void visitGet(final SyncMLGet get) throws IOException;

}
