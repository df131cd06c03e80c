/*
 * Runs a single upload of a fixed list of items through an UploadFileAction and reports the
 * outcome through Callbacks. start copies the items into a DescriptionContainer, packs it with
 * upload flags into a Bundle and executes the action with a listener. The listener posts each
 * outcome to the handler. The posted runnables act only if the upload started and was not
 * cancelled, and they then mark it finished. cancel sets the cancelled flag before cancelling the
 * action, so results that arrive later are ignored. Progress counts are derived from the action's
 * percent.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileAction;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.UploadFileActionFactory;

import java.util.ArrayList;
import java.util.List;

public class CloudPrintShopUploader {
    private final Handler handler;
    private final UploadFileAction uploadAction;
    private final Callbacks callbacks;
    private final List<DescriptionItem> items;

    private boolean started;
    private boolean cancelled;
    private boolean finished;
    private boolean succeeded;

    public CloudPrintShopUploader(@NonNull UploadFileActionFactory uploadActionFactory,
                                  @NonNull Context context,
                                  @NonNull Handler handler,
                                  @NonNull List<DescriptionItem> items,
                                  @NonNull Callbacks callbacks) {
        this.handler = handler;
        this.callbacks = callbacks;
        this.items = items;

        uploadAction = uploadActionFactory.create(context, true);
    }

    public final boolean isReady() {
        return uploadAction.isNetworkPermitted();
    }

    /**
     * Outcomes are posted to the handler rather than handled in place, so the state flags and
     * callbacks are handled on that handler's thread.
     */
    private final FileActionListener actionListener = new FileActionListener() {

        @Override
        public final boolean onActionConfirmed(FileAction fileAction) {
            handler.post(successRunnable);
            return false;
        }

        @Override
        public final void onDismissed() {
            handler.post(errorRunnable);
        }

        @Override
        public final boolean onActionCancelled(FileAction fileAction) {
            handler.post(cancelRunnable);
            return false;
        }
    };

    @UiThread
    public final boolean start() {
        // Runs only once: after a successful execute, later calls return true without doing
        // anything. If execute returns false, started stays false and a later call tries again.
        if (!started) {
            // The container gets a copy, while getTotalCount and the progress counts use
            // this.items.
            ArrayList<DescriptionItem> items = new ArrayList<>(this.items);
            DescriptionContainer<DescriptionItem> descriptionContainer = new DescriptionContainer<>();
            descriptionContainer.setResultList(items);

            Bundle args = new Bundle();
            args.putBoolean("triggerConnectionWarning", false);
            args.putBoolean("triggerFileSizeWarning", false);
            args.putBoolean("one_touch_upload", true);
            args.putBoolean("sync_bundle", false);
            args.putSerializable("description_container", descriptionContainer);

            // started holds whatever execute reports, and the runnables and isUploading both
            // depend on it.
            started = uploadAction.execute(args, actionListener);
        }

        return started;
    }

    @UiThread
    public final void cancel() {
        if (started && !cancelled) {
            // Set before cancelling the action, so the cancel runnable that may follow finds
            // cancelled true, and no callback fires after cancel.
            cancelled = true;
            uploadAction.cancel();
        }
    }

    private final Runnable successRunnable = new Runnable() {
        @Override
        public void run() {
            // The same guard is in all three runnables: only an outcome for a started upload that
            // was not cancelled reaches the callbacks.
            if (started && !cancelled) {
                finished = true;
                succeeded = true;
                callbacks.onUploadSuccess();
            }
        }
    };

    private final Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            if (started && !cancelled) {
                finished = true;
                callbacks.onUploadError();
            }
        }
    };

    private final Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            if (started && !cancelled) {
                finished = true;
                callbacks.onUploadCancelled();
            }
        }
    };

    /** True from a successful start until the upload ends or is cancelled. */
    public final boolean isUploading() {
        return started && !cancelled && !finished;
    }

    /** The number of items handed to the upload. */
    public final int getTotalCount() {
        return items.size();
    }

    /** The items done so far, from the upload's progress (all of them once it succeeded). */
    public final int getCompletedCount() {
        // Integer math rounds down, so 5 items at 50 percent give 250 / 100 = 2.
        return succeeded ? items.size() : getProgress() * items.size() / 100;
    }

    /** The items uploaded by the time the user left: the completed ones. */
    public final int getUploadedCount() {
        return getCompletedCount();
    }

    final int getProgress() {
        return uploadAction.getProgressPercent();
    }

    final String getFileName() {
        return uploadAction.getStatusText();
    }

    /**
     * Reads the pending status text from the action's status utilities.
     */
    final String getDestinationName() {
        return uploadAction.uploadStatusActivityUtils.getPendingStatusText();
    }

    /**
     * Told about the upload's outcome on the handler's thread, and never after cancel() has been
     * called.
     */
    public interface Callbacks {

        void onUploadSuccess();

        void onUploadError();

        void onUploadCancelled();

    }
}
