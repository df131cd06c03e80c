/*
 * Callbacks for overall percentage, per-item counts and item start and finish events. Each is
 * declared to throw OperationCancelledException, so callers must be ready for it.
 */
package com.torsavio.syncml.sdk.core;

import com.torsavio.syncml.sdk.OperationCancelledException;

public interface ProgressListener
{
    void onProgress(int percent) throws OperationCancelledException;

    void onItemProgress(String itemId, int itemsSent, int itemsReceived, int itemsDeleted, int dataSent, int dataReceived) throws OperationCancelledException;

    void onItemStarted(String label, String detail, int value) throws OperationCancelledException;

    void onFinished() throws OperationCancelledException;

    void onItemFinished(String label, String detail, int value) throws OperationCancelledException;
}
