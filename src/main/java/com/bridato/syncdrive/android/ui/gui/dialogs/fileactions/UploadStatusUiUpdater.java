/*
 * Builds user-facing upload status strings from values read off an UploadQueue, and holds a
 * cancelled flag. The three builders are synchronized on the instance, so they never run at the
 * same time for the same object; the flag accessors are not synchronized.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.content.Context;
import android.content.res.Resources;

import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UploadStatusUiUpdater {

    private static final String LOG_TAG = "gui.dialogs.fileactions.UploadStatusUiUpdater";

    private final UploadQueue uploadQueue;

    private final Log log;

    private final Converter converter;

    private boolean cancelled;

    /**
     * Injected as a singleton, so every user shares one queue reference and one cancelled flag.
     */
    @Inject
    public UploadStatusUiUpdater(Log aLog, UploadQueue queue, Converter converter) {
        log = aLog;
        this.uploadQueue = queue;
        this.converter = converter;
    }

    /**
     * Clamps the uploaded bytes to the total so the message never shows more uploaded than queued;
     * for example, 120 uploaded of 100 is shown as 100 of 100. The item number is finished plus
     * one, so 3 finished of 10 queued shows "4" and "10". The format string depends on
     * hasBackedUpItemsPending.
     */
    public final synchronized String buildStatusMessage(Context context) {
        Resources res = context.getResources();
        long uplodedSize = uploadQueue.getUploadedBytes();
        long totalSize = uploadQueue.getTotalQueuedSize();
        if (uplodedSize > totalSize) {
            uplodedSize = totalSize;
        }
        return String.format(res.getString(
                uploadQueue.hasBackedUpItemsPending() ? R.string.fz : R.string.gc),
                String.valueOf(uploadQueue.getFinishedItemCount() + 1),
                String.valueOf(uploadQueue.getQueuedItemCount()),
                Converter.toByteUnitValue(uplodedSize).toString(),
                Converter.toByteUnitValue(totalSize).toString());
    }

    /**
     * Unlike buildStatusMessage, this uses the finished count as it is, without adding one.
     */
    public final synchronized String buildProgressMessage(Context context) {
        return String.format(context.getResources().getString(R.string.fA),
                String.valueOf(uploadQueue.getFinishedItemCount()),
                String.valueOf(uploadQueue.getQueuedItemCount()));
    }

    /**
     * The queued count is passed twice as the first two format arguments, followed by the total
     * size in byte units.
     */
    public final synchronized String buildSizeMessage(Context context) {
        String queueCount = String.valueOf(uploadQueue.getQueuedItemCount());
        return String.format(context.getResources().getString(R.string.gd),
                queueCount, queueCount, Converter.
                        toByteUnitValue(uploadQueue.getTotalQueuedSize()).toString());
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Each change of the flag is logged before it is stored.
     */
    public final void setCancelled(boolean isCancelled) {
        log.verboseFormat(LOG_TAG, "setIsCancelled(%b)", isCancelled);
        this.cancelled = isCancelled;
    }
}
