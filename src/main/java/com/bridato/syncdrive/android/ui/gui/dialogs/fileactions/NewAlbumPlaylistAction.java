/*
 * Creates a new album or playlist from a set of repository paths in the background, showing a
 * progress dialog while the task runs and then reporting the result with a warning screen or a
 * toast. execute copies its settings out of the argument Bundle into fields and starts the task
 * with a callback built once in the constructor. That callback reads those fields when the task
 * finishes, so it reflects the values of the most recent execute. The listener is told of success
 * only; the error path never calls it.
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
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.NewPlaylistTaskFactory;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.minonia.android.analytics.Analytics;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.HashMap;

@AutoFactory
public class NewAlbumPlaylistAction implements FileAction, Constants {
    /**
     * Built once in the constructor and reused by every execute; it reaches the outer fields
     * through NewAlbumPlaylistAction.this.
     */
    private GuiCallback<PlaylistDefinition> callback;
    private Bundle arguments;
    private String albumName;
    private boolean showToast;
    private final Activity activity;
    private final int actionId;
    private String groupType;
    private boolean firstAlbumCreated;
    private final DialogFactory dialogFactory;
    private final NewPlaylistTaskFactory playlistTaskFactory;
    private FileActionListener listener;
    private Dialog progressDialog;
    private final ToastFactory toastFactory;
    private final Log log;
    private String createdFrom;
    private final Analytics analytics;

    public NewAlbumPlaylistAction(@Provided Log log,
                                  @Provided ToastFactory toastFactory,
                                  @Provided DialogFactory dialogFactory,
                                  @Provided NewPlaylistTaskFactory playlistTaskFactory,
                                  @Provided Analytics analytics,
                                  Activity activity) {
        this.log = log;
        this.toastFactory = toastFactory;
        this.dialogFactory = dialogFactory;
        this.playlistTaskFactory = playlistTaskFactory;
        this.analytics = analytics;
        this.activity = activity;
        this.actionId = 13;

        // Callback object that gets notified about the result of the action
        this.callback = new AbstractGuiCallback<PlaylistDefinition>() {

            @Override
            public final void onResult(PlaylistDefinition result) {
                showResult(albumName);
                dialogFactory.dismissDialog(NewAlbumPlaylistAction.this.activity, progressDialog);
                if (listener != null) {
                    listener.onActionConfirmed(NewAlbumPlaylistAction.this);
                }

            }

            @Override
            public final boolean onError(Exception ex) {
                log.warn("ERROR", ex.toString());
                dialogFactory.dismissDialog(NewAlbumPlaylistAction.this.activity, progressDialog);

                // The default handling in super.onError runs first. Only when it returns false
                // does this code show its own warning, with the body chosen by groupType: "image"
                // or "image-video" selects one body, and any other value, null included, selects
                // the other. The return value passes the default handler's answer through.
                if (!super.onError(ex)) { // not handled by the default error handling
                    Bundle bundle = new Bundle();
                    bundle.putInt("TITLE", R.string.ri);
                    bundle.putInt("BODY", "image".equals(groupType)
                            || "image-video".equals(groupType) ? R.string.rO
                            : R.string.rP);
                    Intent intent = new Intent(
                            NewAlbumPlaylistAction.this.activity, WarningActivity.class);
                    intent.putExtras(bundle);
                    NewAlbumPlaylistAction.this.activity.startActivity(intent);
                    return false;
                }
                return true;
            }

        };
    }

    /**
     * There are three outcomes. With is_first_album_created false, the full warning screen naming
     * the album appears whatever showToast says. With it true and is_to_show_toast true, a toast
     * of the title string appears. With it true and showToast false, a toast naming the album
     * appears. Only the first two outcomes send the "Story Saved" event.
     */
    protected final void showResult(String albumName) {
        if (!firstAlbumCreated) {
            reportStorySaved();
            Bundle bundle = new Bundle();
            bundle.putString("TITLE_FULL", activity.getString(R.string.pv));
            bundle.putString("BODY_FULL", activity.getString(R.string.cM, albumName));
            Intent intent = new Intent(activity, WarningActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        } else if (showToast) {
            reportStorySaved();
            String message = activity.getString(R.string.pv);
            toastFactory.makeText(message, Toast.LENGTH_LONG).show();
        } else {
            String message = activity.getString(R.string.cN, albumName);
            toastFactory.makeText(message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a Method parameter only when createdFrom is "RealTimes" or "Cloud"; any other value
     * sends the event with an empty map. createdFrom is dereferenced directly, so an
     * "AlbumCreatedFrom" value must have been supplied to execute before this runs.
     */
    private void reportStorySaved() {
        HashMap<String, String> params = new HashMap<>();
        if (createdFrom.equals("RealTimes")){
            params.put("Method", "RealTimes Contextual Menu");
        } else if (createdFrom.equals("Cloud")){
            params.put("Method", "Cloud Contextual Menu");
        }

        analytics.trackEventWithParams("Story Saved", params);
    }

    @Override
    public final boolean execute(Bundle arguments, FileActionListener callback) {
        this.arguments = arguments;
        this.listener = callback;

        albumName = this.arguments.getString("name");
        groupType = this.arguments.getString("group_type");
        showToast = this.arguments.getBoolean("is_to_show_toast");
        firstAlbumCreated = this.arguments.getBoolean("is_first_album_created");
        createdFrom = this.arguments.getString("AlbumCreatedFrom");
        String[] items = this.arguments.getStringArray("repos_path");
        boolean allowEmpty = this.arguments.getBoolean("allowed_empty_repos_path");
        progressDialog = dialogFactory.createProgressDialog(activity, true,
                activity.getString(R.string.ar), null);

        playlistTaskFactory.create(albumName, groupType, items, allowEmpty,
                this.callback).execute();

        progressDialog.show();

        return true;
    }

    @Override
    public final int getType() {
        return actionId;
    }

    /**
     * Returns the Bundle from the most recent execute, or null before the first one.
     */
    @Override
    public final Bundle getArguments() {
        return arguments;
    }

}
