/*
 * Builds SharedPlaylistTotalCountTask instances, taking the log, looper utils and playlist manager
 * from injected Providers and the share details and callback from the caller.
 */
package com.bridato.syncdrive.android.model.share;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import javax.inject.Inject;
import javax.inject.Provider;

public class SharedPlaylistTotalCountTaskFactory {

    /**
     * Providers are resolved in createTask, once per task, not when the factory is built.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<PlaylistManager> playlistManagerProvider;

    @Inject
    public SharedPlaylistTotalCountTaskFactory(Provider<Log> logProvider,
                                        Provider<LooperUtils> looperUtilsProvider,
                                        Provider<PlaylistManager> playlistManagerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.playlistManagerProvider = playlistManagerProvider;
    }

    /**
     * Returns a new, unstarted task; the caller must execute it for the callback to fire.
     */
    public final SharedPlaylistTotalCountTask createTask(
            String server,
            String shareUid,
            String shareLocation,
            String mediaServer,
            AbstractGuiCallback<Integer> callback) {
        return new SharedPlaylistTotalCountTask(
                logProvider.get(),
                looperUtilsProvider.get(),
                playlistManagerProvider.get(),
                server,
                shareUid,
                shareLocation,
                mediaServer,
                callback);
    }
}
