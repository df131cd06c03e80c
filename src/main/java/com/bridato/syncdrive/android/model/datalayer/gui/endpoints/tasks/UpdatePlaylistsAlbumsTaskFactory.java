/*
 * Keeps six providers and resolves them all on each create, then passes seven caller values
 * through to a new UpdatePlaylistsAlbumsTask in the order its constructor takes them. The factory
 * holds no state besides the providers, so one instance can serve any number of create calls.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.text.TextUtils;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.PlaylistManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.collectors.FileCollector;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Builds a new UpdatePlaylistsAlbumsTask on each call, with its dependencies fetched from their providers then; the caller gives the selection, the album or playlist and the callback.
 */
public class UpdatePlaylistsAlbumsTaskFactory {

    /**
     * The log and looper helper providers feed the task's AsyncTask base.
     */
    private final Provider<Log> logProvider;
    private final Provider<LooperUtils> looperUtilsProvider;
    /**
     * The playlist manager, query mapper, file collector and selection handler are the task's own
     * dependencies, each read once per create.
     */
    private final Provider<PlaylistManager> playlistManagerProvider;
    private final Provider<QueryMapper> queryMapperProvider;
    private final Provider<FileCollector> fileCollectorProvider;
    private final Provider<SelectionHandler> selectionHandlerProvider;

    /**
     * The injector supplies all six providers; none of them is called here.
     */
    @Inject
    public UpdatePlaylistsAlbumsTaskFactory(Provider<Log> logProvider, Provider<LooperUtils> looperUtilsProvider, Provider<PlaylistManager> playlistManagerProvider, Provider<QueryMapper> queryMapperProvider, Provider<FileCollector> fileCollectorProvider, Provider<SelectionHandler> selectionHandlerProvider) {
        this.logProvider = logProvider;
        this.looperUtilsProvider = looperUtilsProvider;
        this.playlistManagerProvider = playlistManagerProvider;
        this.queryMapperProvider = queryMapperProvider;
        this.fileCollectorProvider = fileCollectorProvider;
        this.selectionHandlerProvider = selectionHandlerProvider;
    }

    /**
     * The selection mode, folder path, album and playlist names, selected paths, list query and
     * callback go through as given, with no check here, so a null reaches the task unchanged.
     * albumName and playlistName are adjacent Strings, so swapping them still compiles.
     */
    public final UpdatePlaylistsAlbumsTask create(String selectionMode, String folderPath, String albumName, String playlistName, String[] selectedPaths, ListQueryDto queryDto, GuiCallback<String[]> callback) {
        return new UpdatePlaylistsAlbumsTask(logProvider.get(), looperUtilsProvider.get(), playlistManagerProvider.get(), queryMapperProvider.get(), fileCollectorProvider.get(), selectionHandlerProvider.get(), selectionMode, folderPath, albumName, playlistName, selectedPaths, queryDto, callback);
    }
}
