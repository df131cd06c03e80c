/*
 * Builds NewPlaylistTask instances: each create call takes a log, a looper helper and a playlist
 * manager from the injected providers. It passes the playlist name, description, song array, draft
 * flag and callback straight to the task constructor.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinition;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Creates new playlist tasks.
 */
public class NewPlaylistTaskFactory {

    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<PlaylistManager> playlistManagerProvider;

    @Inject
    public NewPlaylistTaskFactory(final Provider<Log> logProvider,
                               final Provider<LooperUtils> looperUtilsProvider,
                               final Provider<PlaylistManager> playlistManagerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.playlistManagerProvider = playlistManagerProvider;
    }

    /**
     * The song array is handed over by reference, not copied, so changes the caller makes before
     * the task runs reach the manager.
     */
    public final NewPlaylistTask create(String name, String description, String[] songs, boolean isDraft, GuiCallback<PlaylistDefinition> cb) {
        return new NewPlaylistTask(logProvider.get(),
                looperUtilsProvider.get(), playlistManagerProvider.get(), name, description, songs, isDraft, cb);
    }
}
