package com.altarel.IMP.transfermanager;

import com.altarel.IMP.transfermanager.transfer.Transfer;

/**
 * Callbacks for transfer status changes and failures, with the failing task.
 */
public interface TransferListener
{
    /**
     * Called to notify client of status changes for transfers.
     */
    public void onStatusChanged(Transfer transfer, int status);

    /**
     * Called to notify client about transfer failures.
     */
    public void onFailure(Transfer transfer, Exception e, TransferTask2 task);
}
