/*
 * Confirms and deletes playlists identified by UID. execute collects names from "collection_names"
 * or a single "collection_name" and turns each into PlaylistDefinitionParameters. It then builds
 * the warning dialog, the progress dialog and the result callback, and shows the dialog.
 * Confirming sends the whole list through deletePlaylist. Success notifies the listener with args
 * marked for delayed dismissal; an error the base callback does not handle launches
 * WarningActivity.
 */
package com.bridato.syncdrive.android.ui.gui.dialogs.fileactions;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.RemoteDataEndPoint;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.CustomAlertDialog;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogDetails;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.android.util.Log;

import java.util.ArrayList;

/**
 * Built through DeletePlaylistActionFactory, which supplies the log, endpoint and dialog factory,
 * so callers pass only the Activity.
 */
@AutoFactory
public class DeletePlaylistAction implements FileAction {
    final Log log;

    final Activity activity;

    FileActionListener listener;

    private final RemoteDataEndPoint remoteDataEndPoint;

    private GuiCallback<Boolean> deleteCallback;

    Dialog progressDialog;

    final DialogFactory dialogFactory;

    private Dialog deleteDialog;

    Bundle args;

    private final int actionType;

    /**
     * Created once and reused; each execute clears it and fills it again.
     */
    private final ArrayList<PlaylistDefinitionParameters> playlistParameters;

    private DialogInterface.OnClickListener onClickListener;

    /**
     * True when args contain "collection_names"; it decides both where the names come from and how
     * the dialog text is set.
     */
    private boolean fromCollections;

    private ArrayList<String> collectionNames;

    public DeletePlaylistAction(@Provided Log log, @Provided RemoteDataEndPoint remoteDataEndPoint,
            @Provided DialogFactory dialogFactory,
            Activity activity) {
        this.log = log;
        this.remoteDataEndPoint = remoteDataEndPoint;
        this.dialogFactory = dialogFactory;
        this.activity = activity;
        this.actionType = 1;
        playlistParameters = new ArrayList<PlaylistDefinitionParameters>();
        // Shows progress, then sends the current parameter list with the callback that the latest
        // execute created.
        onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (playlistParameters != null) {
                    progressDialog.show();
                    remoteDataEndPoint.deletePlaylist(playlistParameters, deleteCallback);
                }
            }
        };
    }

    @Override
    public final boolean execute(Bundle args, FileActionListener listener) {
        this.args = args;
        // The "collection_names" key selects list mode; without it, the single "collection_name"
        // value becomes a one-element list.
        fromCollections = args.containsKey("collection_names");
        if (fromCollections) {
            collectionNames = args.getStringArrayList("collection_names");
        } else {
            collectionNames = new ArrayList<String>();
            collectionNames.add(args.getString("collection_name"));
        }

        // playlistParameters is cleared first, so only the UIDs of this execute call are sent on
        // confirm.
        playlistParameters.clear();
        buildPlaylistParameters();
        // Starts with title dv and message fE; the branch below may replace the text before the
        // dialog is shown.
        deleteDialog =
            DialogFactory.createAlertDialog(new DialogDetails(activity, DialogDetails.MessageType.WARNING, activity.getString(R.string.dv), activity.getString(R.string.fE),
                    activity.getString(R.string.tY), onClickListener, activity.getString(R.string.ju), null));
        deleteDialog.setOwnerActivity(activity);
        progressDialog = dialogFactory.createProgressDialog(activity, true, activity.getString(R.string.fK), null);
        // Lets the user cancel the progress dialog while the request is running.
        progressDialog.setCancelable(true);
        // Assigned before the dialog is shown, so the callback exists by the time the user can
        // confirm.
        this.deleteCallback = new AbstractGuiCallback<Boolean>() {
            @Override
            public final void onResult(final Boolean aBoolean) {
                // Success always uses a delayed dismiss with fI and marks args with
                // delayed_dismiss_dialog=true before notifying the listener.
                dialogFactory.setDelayedDismiss(activity, progressDialog, null, R.string.fI);
                if (DeletePlaylistAction.this.listener != null) {
                    if (DeletePlaylistAction.this.args == null) {
                        DeletePlaylistAction.this.args = new Bundle();
                    }
                    DeletePlaylistAction.this.args.putBoolean("delayed_dismiss_dialog", true);
                    DeletePlaylistAction.this.listener.onActionConfirmed(DeletePlaylistAction.this);
                }
            }

            @Override
            public final boolean onError(final Exception ex) {
                boolean b = true;
                log.warn("ERROR", ex.toString());
                dialogFactory.dismissDialog(activity, progressDialog);
                if (!super.onError(ex)) {
                    final Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.rw);
                    bundle.putInt("HEAD", R.string.ru);
                    bundle.putInt("BODY", R.string.rt);
                    bundle.putBoolean("SEND_TO_LOCALYTICS", true);
                    final Intent intent = new Intent(activity, WarningActivity.class);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    b = false;
                }
                return b;
            }
        };
        this.listener = listener;

        // These casts rely on createAlertDialog returning a CustomAlertDialog. The collections
        // case uses the "message" string; the single case shows fH with the name only when the
        // name is non-empty, else keeps fE.
        if (fromCollections) {
            final String body = args.getString("message");
            deleteDialog.setTitle(R.string.dv);
            ((CustomAlertDialog) deleteDialog).setMessage(body);
        } else {
            final String name = this.args.getString("name");
            if (name != null && name != null && !name.isEmpty()) {
                ((CustomAlertDialog) this.deleteDialog).setMessage(this.activity.getString(R.string.fH, new Object[] {
                        name
                }));
            }
        }
        deleteDialog.show();

        return true;
    }

    /**
     * Adds one parameter per name, each holding the name as its playlist UID; for example, two
     * names give two entries.
     */
    private void buildPlaylistParameters() {
        for (String collectionName : collectionNames) {
            PlaylistDefinitionParameters playlistDefinitionParameters = new PlaylistDefinitionParameters();
            playlistDefinitionParameters.setSpecificPlaylistUID(collectionName);
            playlistParameters.add(playlistDefinitionParameters);
        }
    }

    @Override
    public final int getType() {
        return this.actionType;
    }

    @Override
    public final Bundle getArguments() {
        return this.args;
    }

    /**
     * Only valid after execute, which creates deleteCallback. Before that the field is null.
     */
    public final void retry() {
        this.deleteCallback.cancel();
    }
}
