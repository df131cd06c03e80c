/*
 * Adds the given items to favorites, or removes them, in the background while a progress dialog is
 * shown, then reports the outcome to the user, to an optional listener and to favorites analytics.
 * execute starts the task with this object as its callback, so the task later calls onResult or
 * onError. The state that execute sets (dialog, listener, delayed-dismiss flag and extras) is read
 * by those callbacks, so execute must run before either of them.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.FavoriteAsyncTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.analytics.favorite.AnalyticsFavorite;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.List;

/**
 * A {@link FileAction} that adds or removes items from the user's favorites list.
 */
@AutoFactory
public class FavoriteFileAction implements GuiCallback<Object>, FileAction, Constants  {

    private final Activity activity;
    /**
     * Chooses the direction of the task and also selects which message resources the result and
     * error paths show.
     */
    private final boolean adding;
    private final List<DescriptionItem> descriptionItems;

    private final ToastFactory toastFactory;
    private FileActionListener listener;

    private final DialogFactory dialogFactory;

    /**
     * Created in execute and dismissed by onResult or onError; it is null before execute.
     */
    private Dialog dialog;

    /**
     * Read from the "delayed_dismiss_dialog" extra. When true, dismissal and the success message
     * go to dialogFactory.setDelayedDismiss instead of the dialog closing at once and a toast
     * appearing.
     */
    private boolean dismissDelayed;

    private Bundle extras;

    private final int actionId;

    private final FavoriteAsyncTaskFactory favoriteAsyncTaskFactory;

    private final Log log;
    private AnalyticsFavorite analyticsFavorite;

    FavoriteFileAction(@Provided Log log, @Provided ToastFactory toastFactory,
                              @Provided FavoriteAsyncTaskFactory favoriteAsyncTaskFactory,
                              @Provided DialogFactory dialogFactory,
                              @Provided AnalyticsFavorite analyticsFavorite,
                              Activity activity, List<DescriptionItem> items, boolean adding) {

        this.log = log;
        this.toastFactory = toastFactory;
        this.favoriteAsyncTaskFactory = favoriteAsyncTaskFactory;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.actionId = 14;
        this.descriptionItems = items;
        this.adding = adding;
        this.analyticsFavorite = analyticsFavorite;
    }

    public final boolean isAdding() {
        return adding;
    }

    public final List<DescriptionItem> getDescriptionItems() {
        return descriptionItems;
    }

    /**
     * extras must be non-null because getBoolean is called on it; a missing
     * "delayed_dismiss_dialog" key reads as false. The listener is stored before the task starts,
     * so it is in place by the time a callback can arrive. Always returns true.
     */
    @Override
    public final boolean execute(Bundle extras, FileActionListener callback) {
        dialog = dialogFactory.createProgressDialog(activity, true, null, null);
        dismissDelayed = extras.getBoolean("delayed_dismiss_dialog");
        this.extras = extras;
        dialog.show();
        listener = callback;
        favoriteAsyncTaskFactory.create(descriptionItems, adding, this).execute();
        return true;
    }

    @Override
    public final void onResult(Object result) {
        // With adding true and no delayed dismiss, the dialog closes and a long toast shows the
        // adding message; with adding false, the removing message is used instead.
        if (dismissDelayed) {
            dialogFactory.setDelayedDismiss(activity, dialog, (String) null,
                    adding ? R.string.fQ : R.string.fY);
        } else {
            dialogFactory.dismissDialog(activity, dialog);
            toastFactory.makeTextFromResource(adding
                    ? R.string.fQ
                    : R.string.fY, Toast.LENGTH_LONG).show();
        }
        // The listener is optional; analytics are updated after it whether or not one was given.
        if (listener != null) {
            listener.onActionConfirmed(this);
        }
        analyticsFavorite.updateFavorites(descriptionItems, adding);
    }

    @Override
    public final boolean onError(Exception ex) {
        dialogFactory.dismissDialog(activity, dialog);

        log.verbose("ERROR", "exception: %s",ex);

        // Only a ModelException whose code is "err_filenotfound" takes this branch. It flags the
        // warning screen with SEND_TO_LOCALYTICS and tells the listener the action was cancelled,
        // passing an EmptyAction in place of this one.
        if ((ex instanceof ModelException) && "err_filenotfound".equals(((ModelException)ex).getCode())) {
            Bundle bundle = new Bundle();
            bundle.putInt("TITLE", R.string.fd);
            bundle.putInt("HEAD", R.string.fe);
            bundle.putBoolean("SEND_TO_LOCALYTICS", true);
            bundle.putInt("BODY", R.string.ff);
            Intent intent = new Intent(activity, WarningActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            if (null != listener) {
                listener.onActionCancelled(new EmptyAction(null, 5));
            }
        } else {
            // Any other failure shows a warning whose head and body depend on adding, and the
            // listener is not notified at all.
            Bundle bundle = new Bundle();
            bundle.putInt("TITLE", R.string.rS);
            bundle.putInt("HEAD", adding ? R.string.rR : R.string.tw);
            bundle.putInt("BODY", adding ? R.string.rQ : R.string.tv);
            Intent intent = new Intent(activity, WarningActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
        // Returns true on both branches, whichever warning was shown.
        return true;
    }

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final void cancel() {
        // this action can't be cancelled
    }

    @Override
    public final int getType() {
        return actionId;
    }

    /**
     * Returns the extras from the most recent execute, or null if execute has not run.
     */
    @Override
    public final Bundle getArguments() {
        return extras;
    }

    @Override
    public final void setTask(AsyncTask asyncTask) {

    }
}
