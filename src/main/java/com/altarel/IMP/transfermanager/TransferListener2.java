package com.altarel.IMP.transfermanager;

/**
 * Outcome callbacks: completion, failure with its exception, or cancellation.
 */
public interface TransferListener2 {
    void onComplete(TransferTask2 task);
    void onError(TransferTask2 task, Exception error);
    void onCancelled(TransferTask2 task);
}
