/*
 * Creates a playlist off the main thread. onPreExecute registers the task on the callback, and
 * doInBackground asks the PlaylistManager for a playlist built from the stored name, description,
 * song array and draft flag. onPostExecute sends the resulting definition to onResult. A null
 * definition, which follows a caught ModelException, goes to onError with that exception instead.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

/**
 * Creates a new playlist through the {@link PlaylistManager}.
 */
@SuppressWarnings("unchecked")
@AutoFactory
public class NewPlaylistTask extends AsyncTask {

    private final PlaylistManager playlistManager;
    private String  playlistName;
    private String  playlistDescription;
    private String[] songs;
    private final GuiCallback<PlaylistDefinition> callback;
    /**
     * Set only when the manager throws a ModelException; if the manager returns null without
     * throwing, onError receives null.
     */
    private ModelException exception;
    private boolean flag;

    @Override
    protected Object doInBackground(Object[] params) {
        return createPlaylist();

    }

    @Override
    protected void onPostExecute(Object result) {
        PlaylistDefinition templateResult = (PlaylistDefinition) result;

        // The callback is used without a null check, here and in onPreExecute, so the task needs a
        // non-null callback.
        if (templateResult == null) {
            callback.onError(exception);
        } else {
            callback.onResult(templateResult);
        }
    }

    /**
     * Default constructor.
     *
     * @param log         Instance of {@link Log} to report issues.
     * @param looperUtils Instance of {@link LooperUtils} to work with UI thread.
     * @param name        Name of the new playlist.
     * @param description Description of the new playlist.
     * @param cb          Callback for the result.
     */
    public NewPlaylistTask(@Provided Log log, @Provided LooperUtils looperUtils,
                           @Provided PlaylistManager playlistManager,
                           String name,
                           String description,
                           String[] songs,
                           boolean isDraft,
                           GuiCallback<PlaylistDefinition> cb) {
        super(log, looperUtils);
        this.playlistManager = playlistManager;
        this.playlistName = name;
        this.playlistDescription = description;
        this.songs = songs;
        this.callback = cb;
        this.flag = isDraft;
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
    }

    private PlaylistDefinition createPlaylist() {
        PlaylistDefinition playlistDefinition = null;
        try {
            // Runs on the worker thread and clears the task reference that onPreExecute set,
            // before the manager call starts.
            callback.setTask(null);
            // Only ModelException is caught here; any other exception from createPlaylist
            // propagates out of doInBackground.
            playlistDefinition = playlistManager.createPlaylist(this.playlistName, this.playlistDescription, songs, flag);
        } catch (ModelException e) {
            exception = e;
        }
        return playlistDefinition;
    }
}
