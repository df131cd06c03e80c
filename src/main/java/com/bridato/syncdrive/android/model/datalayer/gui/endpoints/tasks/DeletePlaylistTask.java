/*
 * Deletes one or more playlists on a background thread through PlaylistDefinitionManager and
 * reports one Boolean outcome to a GuiCallback. DeletePlaylistTaskFactory builds instances: it
 * supplies the @Provided dependencies and passes on the caller's list and callback.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;

@AutoFactory
public class DeletePlaylistTask extends AsyncTask {
    private ModelException error;
    private final PlaylistDefinitionManager playlistManager;
    private final ListCacheManager listCacheManager;
    private final ArrayList<PlaylistDefinitionParameters> parameterList;
    private final GuiCallback<Boolean> callback;

    /**
     * Delegates with no single-parameter value, so the given list is used as is.
     */
    public DeletePlaylistTask(@Provided Log log, @Provided LooperUtils looper, @Provided PlaylistDefinitionManager playlistManager,
            @Provided ListCacheManager listCacheManager, ArrayList<PlaylistDefinitionParameters> parameterList,
            GuiCallback<Boolean> callback) {
        this(log, looper, playlistManager, listCacheManager, null , parameterList, callback);
    }

    /**
     * Uses parameterList when it is non-null; otherwise it wraps the single parameters in a new
     * one-element list.
     */
    private DeletePlaylistTask(@Provided Log log, @Provided LooperUtils looper, @Provided PlaylistDefinitionManager playlistManager,
            @Provided ListCacheManager listCacheManager, PlaylistDefinitionParameters parameters,
            ArrayList<PlaylistDefinitionParameters> parameterList, GuiCallback<Boolean> callback) {
        super(log, looper);
        this.playlistManager = playlistManager;
        this.listCacheManager = listCacheManager;
        if (parameterList != null) {
            this.parameterList = parameterList;
        } else {
            this.parameterList = new ArrayList<>();
            this.parameterList.add(parameters);
        }

        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.setTask(this);
    }

    @Override
    protected Object doInBackground(Object... args) {
        return deletePlaylists();
    }

    /**
     * Continues after a failure. With three playlists where the second throws, all three are
     * attempted, the result is false and error holds the second's exception; with several failures
     * only the last is kept. The list cache is reset before each attempt, whether or not the
     * deletion then succeeds.
     */
    private Boolean deletePlaylists() {
        Boolean result = true;
        for (PlaylistDefinitionParameters param : parameterList) {
            try {
                ItemQueryDto item = new ItemQueryDto();
                item.setFileName(param.getSpecificPlaylistUID());
                listCacheManager.resetCache();
                playlistManager.deletePlaylist(param);
            } catch (ModelException ex) {
                result = false;
                error = ex;
            }
        }
        return result;
    }

    /**
     * A false result always comes with a ModelException recorded by deletePlaylists, which is
     * passed to onError.
     */
    @Override
    protected void onPostExecute(Object result) {
        if ((Boolean)result) {
            callback.onResult(Boolean.TRUE);
        } else {
            callback.onError(error);
        }
    }
}
