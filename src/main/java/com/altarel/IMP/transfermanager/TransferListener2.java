package com.altarel.IMP.transfermanager;

/**
 * Outcome callbacks: completion, failure with its exception, or cancellation; and progress.
 */
public interface TransferListener2 {
    void onComplete(TransferTask2 task);
    void onError(TransferTask2 task, Exception error);
    void onCancelled(TransferTask2 task);

    /** Bytes moved; read the task's progress. Listeners that only want the outcome ignore it. */
    default void onProgress(TransferTask2 task) {
    }
}
