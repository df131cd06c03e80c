/*
 * Creates DeletePlaylistTask instances. It fetches the logger, looper helper, playlist manager and
 * list cache manager from injected Providers and takes the playlist parameters and callback from
 * the caller.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistDefinitionManager;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req.PlaylistDefinitionParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Provider;

public class DeletePlaylistTaskFactory {
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    private final Provider<PlaylistDefinitionManager> playlistManagerProvider;
    private final Provider<ListCacheManager> listCacheManagerProvider;

    @Inject
    public DeletePlaylistTaskFactory(Provider<Log> log, Provider<LooperUtils> looper, Provider<PlaylistDefinitionManager> playlistManager,
            Provider<ListCacheManager> listCacheManager) {
        this.logProvider = log;
        this.looperUtilsProvider = looper;
        this.playlistManagerProvider = playlistManager;
        this.listCacheManagerProvider = listCacheManager;
    }

    /**
     * Each call asks every Provider again, so the task gets whatever instance the injector yields
     * at that moment, not one fixed when the factory was built.
     */
    public final DeletePlaylistTask create(ArrayList<PlaylistDefinitionParameters> parameterList, GuiCallback<Boolean> callback) {
        return new DeletePlaylistTask(logProvider.get(), looperUtilsProvider.get(), playlistManagerProvider.get(),
                listCacheManagerProvider.get(), parameterList, callback);
    }
}
