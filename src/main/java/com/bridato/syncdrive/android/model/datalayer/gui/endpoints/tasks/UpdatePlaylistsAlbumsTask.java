/*
 * Creates or updates a playlist or album on a background thread and reports the resulting path
 * array to a GUI callback. The paths come either from the selected paths alone or, when a list
 * query is given, from every page of that query merged with the selected paths. getPathsToPlaylist
 * pages through the query with the file collector, using computePageStart and toRepoPaths to turn
 * each page into repository paths. A ModelException is stored and turned into a null result, which
 * onPostExecute routes to onError.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks;

import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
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

@AutoFactory
public class UpdatePlaylistsAlbumsTask extends AsyncTask<Void, Void, String[]> {

    private final PlaylistManager playlistManager;
    private final GuiCallback<String[]> callback;
    /**
     * Written in the background by updatePlaylists and read in onPostExecute. Only ModelException
     * is caught, so other exceptions are never stored here.
     */
    private ModelException exception;

    private final QueryMapper queryMapper;
    private final FileCollector fileCollector;
    private final ListQueryDto queryDto;
    private final SelectionHandler selectionHandler;

    private String selectionMode;
    private String[] selectedPaths;
    private String folderPath;
    private String albumName;
    private String playlistName;

    public UpdatePlaylistsAlbumsTask(@Provided Log log, @Provided LooperUtils looperUtils,
                                     @Provided PlaylistManager playlistManager,
                                     @Provided QueryMapper queryMapper,
                                     @Provided FileCollector fileCollector,
                                     @Provided SelectionHandler selectionHandler, String selectionMode,
                                     String folderPath, String albumName, String playlistName,
                                     String[] selectedPaths, ListQueryDto queryDto,
                                     GuiCallback<String[]> callback) {
        super(log, looperUtils);
        this.playlistManager = playlistManager;
        this.queryMapper = queryMapper;
        this.fileCollector = fileCollector;
        this.selectionMode = selectionMode;
        this.folderPath = folderPath;
        this.albumName = albumName;
        this.playlistName = playlistName;
        this.selectedPaths = selectedPaths;
        this.selectionHandler = selectionHandler;
        this.callback = callback;
        this.queryDto = queryDto;
    }

    @Override
    protected void onPreExecute() {
        // The callback is dereferenced without a null check here and in onPostExecute, so it must
        // not be null.
        callback.setTask(this);
    }

    @Override
    protected String[] doInBackground(Void... params) {
        return updatePlaylists();
    }

    @Override
    protected void onPostExecute(String[] strings) {
        if (strings == null) {
            callback.onError(exception);
        } else {
            callback.onResult(strings);
        }
    }

    private String[] updatePlaylists() {
        // Defaults to the caller's selection, so without a query the returned array is the
        // selected paths as given.
        String[] paths = selectedPaths;
        try {
            // Detach this task from the callback before doing the work.
            callback.setTask(null);
            // With a query, the paths are all query results plus any selected paths not already
            // present. For example, query results [a, b] and selection [b, c] give [a, b, c].
            if (queryDto != null) {
                ArrayList<String> strings = getPathsToPlaylist(playlistManager, queryDto);
                if(selectedPaths != null && selectedPaths.length > 0)
                {
                    for(String s : selectedPaths){
                        if(!strings.contains(s)){
                            strings.add(s);
                        }
                    }
                }
                paths = strings.toArray(new String[strings.size()]);
                // A null or empty album name creates a new playlist; otherwise the merged paths
                // are passed to updatePlaylistPaths for that album.
                if (TextUtils.isEmpty(albumName)) {
                    playlistManager.createPlaylist(folderPath, playlistName, paths, true);
                } else {
                    playlistManager.updatePlaylistPaths(folderPath, albumName, playlistName, paths);
                }
            } else {
                // With neither a query nor a selection, only the folder, album and playlist names
                // are passed to updatePlaylist.
                if (selectedPaths == null || selectedPaths.length == 0) {
                    playlistManager.updatePlaylist(folderPath, albumName, playlistName);
                } else {
                    if (TextUtils.isEmpty(albumName)) {
                        playlistManager.createPlaylist(folderPath, playlistName, selectedPaths, true);
                    } else {
                        playlistManager.updatePlaylistPaths(folderPath, albumName, playlistName, selectedPaths);
                        // Only these three selection modes also update the group item through the
                        // selection handler, passing a list copy of the selection.
                        if("PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(selectionMode) ||
                            "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(selectionMode) ||
                            "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(selectionMode)){
                                ArrayList<String> pathList = null;
                                if(selectedPaths != null && selectedPaths.length > 0){
                                    pathList = new ArrayList<String>();
                                    Collections.addAll(pathList, selectedPaths);
                                }
                                selectionHandler.updateGroupItem(pathList, folderPath, albumName);
                        }
                    }
                }
            }
        } catch (ModelException exception) {
            // A null result tells onPostExecute to report onError with the stored exception.
            paths = null;
            this.exception = exception;
        }

        return paths;
    }

    /**
     * Maps a one-based item number to the zero-based offset of the page that contains it. With
     * pageSiz 100, pageStart 1 and 100 give 0, and 101 and 200 give 100. pageSiz must not be zero.
     */
    private static int computePageStart(int pageStart, int pageSiz) {
        int start = 0;
        if (pageStart % pageSiz != 0) {
            start = (pageStart / pageSiz) * pageSiz;
        } else {
            start = ((pageStart / pageSiz) - 1) * pageSiz;
        }

        return start;
    }

    private static ArrayList<String> toRepoPaths(DescriptionContainer<DescriptionItem> container) {
        ArrayList<String> repoPaths = new ArrayList<String>();
        // A null container or a null result list yields an empty list rather than null.
        List<DescriptionItem> itemList = container == null ? null : container.getResultList();
        if (itemList != null) {
            for (DescriptionItem item : itemList) {
                repoPaths.add(item.getSingleDescriptionItemRepoPath());
            }
        }

        return repoPaths;
    }

    private ArrayList<String> getPathsToPlaylist(PlaylistManager playlistManager, ListQueryDto queryDto)
            throws ModelException {
        ArrayList<String> repoPaths = new ArrayList<String>();
        // Each page asks for 100 items. Start and end item numbers are one-based, so page 0 covers
        // 1 to 101 and page 1 covers 101 to 201.
        final int maxResultSize = 100;
        int page = 0;
        while (true) {
            queryDto.setPageSize(maxResultSize);
            queryDto.setStartItem(page * maxResultSize + 1);
            queryDto.setEndItem((page + 1) * maxResultSize + 1);

            DescriptionContainer<DescriptionItem> container = new DescriptionContainer<DescriptionItem>();

            List<DescriptionItem> descriptionItemList = Collections
                    .synchronizedList(new ArrayList<DescriptionItem>());

            container.setResultList(descriptionItemList);
            FolderDetailQueryParameters folderDetailQueryParameters = queryMapper
                    .toFolderDetailQueryParameters(queryDto);
            container.setFinalContainer(true);
            container.setFirstContainer(true);
            DescriptionContainer<DescriptionItem> collectedFolderDescriptionItems = fileCollector
                    .collectItems(folderDetailQueryParameters, queryDto, true);

            container.setTotalCount(collectedFolderDescriptionItems.getTotalCount());
            descriptionItemList.addAll(collectedFolderDescriptionItems.getResultList());

            // For page 1, start item 101 gives computePageStart 100, so startIndex is 101 - 100 -
            // 1 = 0 and endIndex is 201 - 100 = 101, clipped to the number of items collected.
            // Every page is thus read from index 0 of the collector's result.
            int startIndex = queryDto.getStartItem() - computePageStart(queryDto.getStartItem(), maxResultSize) - 1;
            int endIndex = queryDto.getEndItem() - computePageStart(queryDto.getStartItem(), maxResultSize);
            if (endIndex >= descriptionItemList.size()) {
                endIndex = descriptionItemList.size();
            }

            // Because startIndex is 0 on every page, this happens only when the collector returned
            // nothing; the empty list is then kept.
            if (endIndex <= startIndex) {
                container.setTotalCount(0);
            } else {
                container.setResultList(descriptionItemList.subList(startIndex, endIndex));
            }

            ArrayList<String> collectedItems = toRepoPaths(container);
            if (!collectedItems.isEmpty()) {
                repoPaths.addAll(collectedItems);
            }

            // A short page means the last page was reached.
            if (maxResultSize > collectedItems.size()) {
                break;
            }
            // Reached only when this page produced at least 100 paths, so the next page is
            // requested.
            page++;
        }
        return repoPaths;
    }
}
