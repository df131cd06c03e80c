package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

/**
 * Asked, while a long local scan runs, whether its caller still wants the result.
 */
public interface CancelHandler {
    boolean isCancelled();
}
