/*
 * Loads the item count of a shared playlist and opens the details screen for it. execute stores
 * the arguments, builds a GUI callback and shows a progress dialog. It then starts a count task
 * built from the server, share uid, share location and media server arguments. On success the
 * callback combines the count with the DescriptionItem stored in the arguments into a
 * CollectionDetailDescriptionItem, renders it through a new visitor and starts DetailsActivity. On
 * failure it maps the exception to a warning screen or to a log line only; cancel shares the
 * callback and dialog fields and must follow execute.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.db.dao.CsDaoOperation;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.CollectionDetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.EmptyAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.share.SharedPlaylistTotalCountTaskFactory;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.description.visitor.DetailDescriptionVisitorImpl;
import com.bridato.syncdrive.android.ui.gui.DetailTitleHelper;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.filedetails.DetailsActivity;
import com.minonia.android.util.Log;

@AutoFactory
public class RetrieveSharedPlaylistInfoAction implements Constants, FileAction {

    final Log log;
    final ApiConfigManager apiConfigManager;
    final DialogFactory dialogFactory;
    final Activity activity;
    final Converter converter;
    final CsDaoOperation daoOperation;
    final DetailTitleHelper detailTitleHelper;
    private final SharedPlaylistTotalCountTaskFactory playlistCountTaskFactory;

    /**
     * arguments, listener and dialog are set by execute and read later by the callback, cancel and
     * getArguments.
     */
    Bundle arguments;
    FileActionListener listener;
    Dialog dialog;

    /**
     * Assigned in execute; cancel depends on it.
     */
    private AbstractGuiCallback<Integer> callback;

    public RetrieveSharedPlaylistInfoAction(
            @Provided Log log, @Provided ApiConfigManager apiConfigManager,
            @Provided DialogFactory dialogFactory,
            @Provided DetailTitleHelper detailTitleHelper,
            @Provided Converter converter,
            @Provided CsDaoOperation daoOperation,
            @Provided SharedPlaylistTotalCountTaskFactory playlistCountTaskFactory,
            // Factory method parameters
            Activity activity
    ) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.dialogFactory = dialogFactory;
        //Display content requires the Activity
        this.activity = activity;
        this.converter = converter;
        this.daoOperation = daoOperation;
        this.detailTitleHelper = detailTitleHelper;
        this.playlistCountTaskFactory = playlistCountTaskFactory;

    }

    @Override
    public final boolean execute(Bundle arguments, FileActionListener listener) {
        this.arguments = arguments;
        this.listener = listener;

        // The callback reads the dialog field when it runs, so dialog can be assigned after the
        // callback is built.
        callback = new AbstractGuiCallback<Integer>() {
            @Override
            public final void onResult(final Integer count) {

                dialogFactory.dismissDialog(activity, dialog);

                CollectionDetailDescriptionItem item = new CollectionDetailDescriptionItem();
                // Precondition: the arguments must hold a DescriptionItem under share_item_dto and
                // the count must be non-null, otherwise the cast, the getters or intValue fail.
                DescriptionItem data = (DescriptionItem) arguments.get("share_item_dto");
                item.setLabel(data.getCollectionName());
                item.setDate(data.getCreationDate());
                item.setCount(count.intValue());
                // The uid field is set to the title that detailTitleHelper computes for the shared
                // item.
                item.setUid(detailTitleHelper.getTitleForItem(data));

                Bundle bundle = new Bundle();
                // A new visitor is made for every result, unlike RetrieveDetailsAction, which
                // reuses one.
                DetailDescriptionVisitorImpl visitor = new DetailDescriptionVisitorImpl(activity, apiConfigManager);
                item.accept(converter, daoOperation, visitor);

                bundle.putParcelable("response_singular", visitor);
                // share_uid and server are taken from the stored DescriptionItem, not from the
                // string arguments used to start the task.
                bundle.putString("share_uid", data.getShareUid());
                bundle.putString("server", data.getServer());

                Intent i = new Intent(activity, DetailsActivity.class);
                i.putExtras(bundle);
                activity.startActivity(i);

                // The listener is optional; a null listener only skips the confirmation.
                if (listener != null) {
                    listener.onActionConfirmed(RetrieveSharedPlaylistInfoAction.this);
                }
            }

            @Override
            public final boolean onError(final Exception e) {
                super.onError(e);
                // Posted with runOnUiThread so that dismissing the dialog and starting the warning
                // Activity happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        log.warn("RetrieveSharedPlaylistAction", e.getMessage());

                        dialogFactory.dismissDialog(activity, dialog);
                        // Any non-ModelException shows a generic warning. Code "404" shows a
                        // different warning and reports cancellation with an EmptyAction built
                        // from null and 5. err_share_not_found and every other code only log and
                        // dismiss, and the listener is not told.
                        if (!(e instanceof ModelException)) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("TITLE", R.string.ri);
                            bundle.putInt("HEAD", R.string.ti);
                            bundle.putInt("BODY", R.string.th);
                            bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                            Intent in = new Intent(activity, WarningActivity.class);
                            in.putExtras(bundle);
                            activity.startActivity(in);
                        } else {
                            if ("404".equals(((ModelException) e).getCode())) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("TITLE", R.string.fd);
                                bundle.putInt("HEAD", R.string.fe);
                                bundle.putInt("BODY", R.string.ff);
                                bundle.putBoolean("SEND_TO_LOCALYTICS", true);

                                Intent in = new Intent(activity, WarningActivity.class);
                                in.putExtras(bundle);
                                activity.startActivity(in);
                                if (listener != null) {
                                    listener.onActionCancelled(new EmptyAction(null, 5));
                                }
                            } else if ("err_share_not_found".equals(((ModelException) e)
                                    .getCode())) {
                                // no warning is shown for a share that was not found
                            }
                        }
                    }
                });
                return false;
            }

            @Override
            public final void cancel() {
                // Dismisses the progress dialog after the base cancel, covering both the dialog's
                // cancel listener and an outer cancel call.
                super.cancel();
                dialogFactory.dismissDialog(activity, dialog);
            }
        };
        callback.setContext(activity.getApplicationContext());

        // A user cancel of the dialog calls the outer cancel, which cancels the callback.
        dialog = dialogFactory.createProgressDialog(activity, false, null, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        cancel();
                    }
                });

        // The dialog is shown before the task starts, with no argument check first; it is shown
        // only when non-null.
        if (dialog != null) {
            dialog.show();
        }
        // The task reports to callback, whose onResult receives the total count as an Integer.
        playlistCountTaskFactory.createTask(arguments.getString("server"),
                arguments.getString("share_uid"),
                arguments.getString("share_location"),
                arguments.getString("share_media_server"),
                callback)
                .execute();

        // Returns true once the task has been started.
        return true;
    }

    /**
     * Only valid after execute has assigned callback.
     */
    public final void cancel() {
        callback.cancel();
    }

    @Override
    public final int getType() {
        // Fixed action type 15, returned whatever the state.
        return 15;
    }

    @Override
    public final Bundle getArguments() {
        // Returns the Bundle from the most recent execute, or null before the first one.
        return arguments;
    }
}
