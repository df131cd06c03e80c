/*
 * Implements FileController by routing work to query controllers, a collector and the remote or
 * local file managers. listItems picks a query controller from the query's item-type string, and
 * getItemDetail maps the query and asks the FileCollector. Deletes take the repository from each
 * item's path, clear pending list cache and send branches to the remote folder or file manager;
 * deleteFiles batches the paths when all of them share one repository and none is a folder.
 * collectSongIds and fetchAllItems page through a list query 20 items at a time through fetchPage,
 * which overwrites the query's paging fields.
 */
package com.bridato.syncdrive.android.model.workers;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.DeleteQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint;
import com.bridato.syncdrive.android.model.datalayer.store.LocalFileManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.mappers.collectors.FileCollector;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class FileControllerImpl implements FileController {

    private final Log log;

    private final SummaryQueryController summaryQueryController;

    private final PlaylistQueryController playlistQueryController;

    private final FilesQueryController filesQueryController;

    private final RepositoryQueryController repositoryQueryController;

    private final FileCollector fileCollector;

    private EndPoint.CacheMode cacheMode;

    private final QueryMapper queryMapper;

    private final ListCacheManager listCacheManager;

    /**
     * This is a Provider, so a RemoteFolderManager is obtained only when a folder is actually
     * deleted.
     */
    private final Provider<RemoteFolderManager> remoteFolderManagerProvider;

    protected final RemoteFileManager remoteFileManager;

    protected final LocalFileManager localFileManager;

    private final FileFactory fileFactory;

    @Inject
    public FileControllerImpl(final Log log,
            final SummaryQueryController summaryQueryController,
            final FilesQueryController filesQueryController,
            final PlaylistQueryController playlistQueryController,
            final RepositoryQueryController repositoryQueryController,
            final FileCollector fileCollector,
            @Named("sync") final RemoteFileManager remoteFileManager,
            final ApiConfigManager apiConfigManager,
            final LocalFileManager localFileManager,
            final QueryMapper queryMapper,
            final ListCacheManager listCacheManager,
            @Named("sync") final Provider<RemoteFolderManager> remoteFolderManagerProvider,
            final FileFactory fileFactory) {

        cacheMode = EndPoint.CacheMode.DEFAULT;
        this.log = log;
        this.remoteFileManager = remoteFileManager;
        this.summaryQueryController = summaryQueryController;
        this.filesQueryController = filesQueryController;
        this.playlistQueryController = playlistQueryController;
        this.repositoryQueryController = repositoryQueryController;
        this.fileCollector = fileCollector;
        this.localFileManager = localFileManager;
        this.queryMapper = queryMapper;
        this.listCacheManager = listCacheManager;
        this.remoteFolderManagerProvider = remoteFolderManagerProvider;
        this.fileFactory = fileFactory;
    }

    @Override
    public final DescriptionContainer<DescriptionItem> listItems(final ListQueryDto query,
                                                           final ListGuiCallback<DescriptionContainer<DescriptionItem>> listener)
            throws ModelException {
        DescriptionContainer<DescriptionItem> queriedItems = null;

        // Albums, artists, genres and the month timelines are summary lookups and are answered by
        // the summary controller.
        boolean isLookupType =
                "ALBUMS".equals(query.getTypeOfItem()) || "ARTISTS".equals(query.getTypeOfItem())
                || "MONTH_TIMELINE_IMAGES".equals(query.getTypeOfItem())
                || "MONTH_TIMELINE_VIDEOS".equals(query.getTypeOfItem())
                || "MONTH_TIMELINE_GALLERY".equals(query.getTypeOfItem())
                || "GENRES".equals(query.getTypeOfItem());

        // Playlist, collection and album types, including their shared-by-me, shared-with-me and
        // selected variants, go to the playlist controller. Each type string must match exactly,
        // character for character.
        boolean isFromPlaylistQuery = "PLAYLISTS".equals(query.getTypeOfItem())
                                      || "COLLECTIONS".equals(query.getTypeOfItem())
                                      || "PICTURE_ALBUMS".equals(query.getTypeOfItem())
                                      || "GALLERY_ALBUMS".equals(query.getTypeOfItem())
                                      || "SONG_WITH_SPECIFIC_PLAYLIST".equals(query.getTypeOfItem())
                                      || "MOVIES_WITH_SPECIFIC_COLLECTION".equals(
                query.getTypeOfItem())
                                      || "PICTURES_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                                      || "GALLERY_WITH_SPECIFIC_ALBUM".equals(query.getTypeOfItem())
                                      || "PICTURE_ITEM_FROM_PLAYLIST".equals(query.getTypeOfItem())
                                      || "PICTURE_WITH_SPECIFIC_ALBUM_SHARE_BY_ME".equals(
                query.getTypeOfItem())
                                      || "PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME".equals(
                query.getTypeOfItem())
                                      || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(
                query.getTypeOfItem())
                                      || "VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(
                query.getTypeOfItem())
                                      || "SONG_WITH_SPECIFIC_PLAYLIST_SHARE_BY_ME".equals(
                query.getTypeOfItem())
                                      || "SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME".equals(
                query.getTypeOfItem())
                                      || "PICTURE_WITH_SPECIFIC_ALBUM_SELECTED".equals(
                query.getTypeOfItem())
                                      || "VIDEO_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(
                query.getTypeOfItem())
                                      || "SONG_WITH_SPECIFIC_PLAYLIST_SELECTED".equals(
                query.getTypeOfItem());

        // A null type fails every equals call and lands in the final branch. A null query throws
        // NullPointerException at the first getTypeOfItem. Only the playlist branch receives the
        // listener.
        if (isLookupType) {
            queriedItems = summaryQueryController.getSummaryDescriptionItems(query);
        } else if (isFromPlaylistQuery) {
            queriedItems = playlistQueryController.queryAsync(query, listener);
        }else if("PICTURE_ITEM".equals(query.getTypeOfItem())) {
            queriedItems = filesQueryController.getFileDescriptions(query);
        } else if ("REPOSITORY".equals(query.getTypeOfItem())) {
            queriedItems = repositoryQueryController.queryRepositoryItems(query);
        } else { // all other types are just belong to files domain
            queriedItems = filesQueryController.getFileDescriptions(query);
        } 
        return queriedItems;
    }

    @Override
    public final DetailDescriptionItem getItemDetail(final ItemQueryDto query) throws ModelException {
        // Maps the query to API parameters, then passes both the parameters and the original query
        // to the collector, which builds the detail item.
        final FileDetailQueryParameters parms = queryMapper.toFileDetailQueryParameters(query);
        return fileCollector.getDetailedItem(parms, query);
    }

    @Override
    public final Path deleteFile(final ItemQueryDto itemQueryDto) throws ModelException {
        log.verboseFormat("controler.workers.FileControllerImpl", "deleteFile()");
        // The repository comes from the item's own path, and that same path is the single branch
        // to delete.
        final ItemRepositoryQuery repositoryQuery = new ItemRepositoryQuery();
        repositoryQuery.setRepositoryFromPath(itemQueryDto.getPath());

        final DeleteQueryParameters deleteQueryParameters = new DeleteQueryParameters();
        final List<Path> listOfBranches = new ArrayList<Path>();
        listOfBranches.add(itemQueryDto.getPath());
        deleteQueryParameters.setListOfBranches(listOfBranches);
        // Pending list cache is cleared before the remote call, on both the folder path and the
        // file path.
        listCacheManager.clearCacheIfPending();
        // The type is compared with BROWSE FOLDER case-insensitively. A null type is treated as a
        // file.
        if (itemQueryDto.getTypeOfItem() != null
                && itemQueryDto.getTypeOfItem().equalsIgnoreCase("BROWSE FOLDER")) {
            final RemoteFolderManager folderManager = remoteFolderManagerProvider.get();
            folderManager.deleteFolder(repositoryQuery, deleteQueryParameters);
        } else {
            remoteFileManager.deleteFiles(repositoryQuery, deleteQueryParameters);
        }
        // The returned path is the one that was requested, not anything produced by the delete
        // call. It is returned whenever the manager call does not throw.
        return itemQueryDto.getPath();
    }

    @Override
    public final List<Path> deleteFiles(final List<ItemQueryDto> queries) throws ModelException {
        log.verboseFormat("controler.workers.FileControllerImpl",
                "deleteFiles(%d)", queries.size());
        List<Path> deletedPaths = new ArrayList<Path>();
        // An empty list throws IndexOutOfBoundsException here, because isSameRepoWithoutFolders
        // reads the first element.
        if (isSameRepoWithoutFolders(queries)) {
            log.verboseFormat("controler.workers.FileControllerImpl",
                    "good, same repo & no folder");
            ItemRepositoryQuery itemRepositoryQuery = new ItemRepositoryQuery();
            // Every path shares the first path's repository at this point, so one repository query
            // serves every batch.
            itemRepositoryQuery.setRepositoryFromPath(queries.get(0).getPath());

            DeleteQueryParameters deleteQueryParameters = new DeleteQueryParameters();
            List<Path> branches = new ArrayList<Path>();
            int requestURLLength = 0;

            for (int i = 0; i < queries.size(); i++) {
                Path path = queries.get(i).getPath();
                branches.add(path);
                // Each path is recorded when it is queued, before its batch is sent. If a later
                // batch throws, the earlier batches have already been sent to the manager.
                deletedPaths.add(path);
                listCacheManager.clearCacheIfPending();
                // Example with path lengths 12000, 9000 and 5000: after the first path, 12000 +
                // 9000 exceeds 20000, so the first path is sent alone. The second and third total
                // 14000 and go together when the last index is reached. The last-index test comes
                // first, so get(i + 1) is never read past the end, and a single path longer than
                // 20000 is still sent on its own.
                requestURLLength = requestURLLength + path.getLength();

                // send the batch when the next path would push the request URL over the limit
                if (i >= queries.size() - 1 || 20000 <
                        requestURLLength + queries.get(i + 1).getPath().getLength()) {
                    log.verboseFormat("controler.workers.FileControllerImpl",
                            "deleteFiles(), i: %d, request URL length: %d, branches.size(): %d, " +
                            "where HTTP_MAX_URL_LENGTH: %d",
                            i, requestURLLength, branches.size(),
                            20000);
                    deleteQueryParameters.setListOfBranches(branches);
                    remoteFileManager.deleteFiles(itemRepositoryQuery, deleteQueryParameters);
                    // Each batch gets fresh parameters and a fresh branch list, so the next batch
                    // does not add to the list already handed to the manager.
                    deleteQueryParameters = new DeleteQueryParameters();
                    branches = new ArrayList<Path>();
                    requestURLLength = 0;
                }
            }
        } else {
            log.verboseFormat("controler.workers.FileControllerImpl",
                    "oops, mixed type or repo, delete seperately");
            // Each item is deleted through deleteFile, so folders keep their folder delete.
            for (ItemQueryDto query : queries) {
                deletedPaths.add(deleteFile(query));
            }
        }
        return deletedPaths;
    }
    
    /**
     * Handles only a ListQueryDto; any other query returns false. All pages are fetched before
     * anything is deleted, so deletions cannot shift the pages still being read. Each page is then
     * deleted with one deleteFiles call, and the hash code of every SongDescriptionItem is added
     * to idOfSongs. Returns true when every page's delete reported paths. If a delete reports null
     * or nothing, the method stops before the remaining pages and returns false.
     */
    public final boolean collectSongIds(final QueryDto query,
            final ArrayList<Integer> idOfSongs) throws ModelException {
        boolean result = false;
        if (query instanceof ListQueryDto) {
            List<DescriptionContainer<DescriptionItem>> allPages =
                    new ArrayList<DescriptionContainer<DescriptionItem>>();

            boolean keepRun = true;
            // Fetching stops only at a null or empty page, so a short last page is followed by one
            // more fetch.
            int pageNr = 1;
            while (keepRun) {
                DescriptionContainer<DescriptionItem> page =
                        fetchPage((ListQueryDto)query, 20, pageNr++);
                if (page == null || page.getResultList().isEmpty()) {
                    keepRun = false;
                } else {
                    allPages.add(page);
                }
            }
            for (final DescriptionContainer<DescriptionItem> page : allPages) {
                List<DescriptionItem> deleteList = page.getResultList();
                List<ItemQueryDto> deleteQueryDto = new ArrayList<ItemQueryDto>();
                for (DescriptionItem item : deleteList) {
                    if (item instanceof SongDescriptionItem) {
                        idOfSongs.add(item.hashCode());
                    }
                    ItemQueryDto delete = new ItemQueryDto();
                    delete.setPath(new Path(item.getIdPathFile()));
                    deleteQueryDto.add(delete);
                }

                List<Path> delete = deleteFiles(deleteQueryDto);
                if (delete == null || delete.isEmpty()) {
                    result = true;
                    break;
                }
            }
            return !result;
        }
        return false;
    }
    
    /**
     * Collects every item of a list query by fetching 20-item pages from page 1 on. A page with
     * fewer than 20 items ends the loop without another fetch, so 45 items take pages of 20, 20
     * and 5. A query that is not a list query gives an empty list. The query's paging fields are
     * left at the last page fetched.
     */
    public final ArrayList<DescriptionItem> fetchAllItems(final QueryDto query)
            throws ModelException {
        ArrayList<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
        if (query instanceof ListQueryDto) {
            int pageNr = 1;
            while (true) {
                DescriptionContainer<DescriptionItem> descriptionContainer =
                        fetchPage((ListQueryDto)query, 20, pageNr);
                if (descriptionContainer == null || descriptionContainer.getResultList().isEmpty()) {
                    break;
                }
                descriptionItems.addAll(descriptionContainer.getResultList());
                if (20 <= descriptionContainer.getResultList().size()) {
                    pageNr++;
                } else {
                    break;
                }
            }
        }
        return descriptionItems;
    }
    
    /**
     * Uses the same rounding as calculatePageStart: start 21 with size 20 gives 20, start 1 gives
     * 0, and an exact multiple such as 40 gives the page before, 20.
     */
    private static int getPageStartIndex(final int start, final int pageSize) {
        return (start % pageSize != 0) ? (start / pageSize) * pageSize : ((start / pageSize) - 1)
                                                                         * pageSize;
    }
    
    /**
     * Pages are numbered from 1 and always hold 20 items: page 2 sets start 21 and end 41. Because
     * start is always one past a multiple of 20, the page start index is start - 1. So fromIndex
     * is always 0, and toIndex is 21 before it is capped at the collector's list size. Only an
     * empty collector result gives an empty window, and then the total count is set to 0.
     */
    private DescriptionContainer<DescriptionItem> fetchPage(
            final ListQueryDto query, final int size, final int currentPageNr)
            throws ModelException {
        // Overwrites the caller's paging fields. Callers reuse the same query object for every
        // page.
        query.setPageSize(20);
        query.setStartItem((currentPageNr - 1) * 20 + 1);
        query.setEndItem(currentPageNr * 20 + 1);
        DescriptionContainer<DescriptionItem> finalItemPagedResults =
                new DescriptionContainer<DescriptionItem>();
        List<DescriptionItem> listToBeFilled =
                Collections.synchronizedList(new ArrayList<DescriptionItem>());
        finalItemPagedResults.setResultList(listToBeFilled);

        final FolderDetailQueryParameters mappedQuery =
                queryMapper.toFolderDetailQueryParameters(query);
        finalItemPagedResults.setFinalContainer((true));
        finalItemPagedResults.setFirstContainer((true));
        DescriptionContainer<DescriptionItem> foundItemsContainer =
                fileCollector.collectItems(mappedQuery, query, true);
        finalItemPagedResults.setTotalCount(foundItemsContainer.getTotalCount());
        List<DescriptionItem> foundItems = foundItemsContainer.getResultList();
        listToBeFilled.addAll(foundItems);
        int fromIndex = query.getStartItem() 
                - getPageStartIndex(query.getStartItem(), 20) - 1;
        int toIndex = query.getEndItem()
                - getPageStartIndex(query.getStartItem(), 20);
        if (toIndex >= listToBeFilled.size()) {
            toIndex = listToBeFilled.size();
        }
        if (toIndex <= fromIndex) {
            finalItemPagedResults.setTotalCount(0);
        } else {
            // The page is a subList view backed by the synchronized list filled above.
            finalItemPagedResults.setResultList(listToBeFilled.subList(fromIndex, toIndex));
        }
        return finalItemPagedResults;
    }

    /**
     * Returns true only when every path has the same repository as the first path and no item's
     * type is BROWSE FOLDER, compared case-insensitively; the first query is also compared with
     * itself. One ItemRepositoryQuery is reused for each item. The method reads queries.get(0), so
     * the list must not be empty.
     */
    private static boolean isSameRepoWithoutFolders(final List<ItemQueryDto> queries)
        throws ModelException {
        ItemRepositoryQuery itemRepositoryQueryFirst = new ItemRepositoryQuery();
        ItemRepositoryQuery itemRepositoryQueryCurrent = new ItemRepositoryQuery();
        itemRepositoryQueryFirst.setRepositoryFromPath(queries.get(0).getPath());
        for (ItemQueryDto query : queries) {
            itemRepositoryQueryCurrent.setRepositoryFromPath(query.getPath());
            if (!itemRepositoryQueryCurrent.getRepository().
                    equals(itemRepositoryQueryFirst.getRepository())) {
                return false;
            }
            if (query.getTypeOfItem() != null) {
                if (query.getTypeOfItem().equalsIgnoreCase("BROWSE FOLDER")) {
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public final Boolean checkLocalFileSize(long fileSize) {
        // Returns null when the local manager throws, so callers must check for null before
        // unboxing. The exception is logged, not rethrown.
        Boolean isAvailable = null;
        try
        {
            isAvailable = localFileManager.hasEnoughSpace(fileSize);
        }
        catch (Exception e)
        {
            log.warn("controler.workers.FileControllerImpl", "checkLocalFileSize exception: %s", e.getMessage());
        }
        return isAvailable;
    }

    @Override
    public final Boolean checkRemoteAvailabilityByParams(FileDetailQueryParameters params, boolean isMove, Long lastModified) throws ModelException {
        // Only the first branch counts: its local file length is the size checked remotely. A null
        // or empty branch list gives null and a warning, and the remote manager is not called.
        final List<Path> listOfBranches = params.getListOfBranches();
        Boolean availability;
        if (listOfBranches != null && !listOfBranches.isEmpty()) {
            availability = checkRemoteAvailability(
                    FileFactory.createFile(listOfBranches.get(0).getPath()).length(), isMove,lastModified);
        } else {
            availability = null;
            log.warn("controler.workers.FileControllerImpl", "checkRemoteAvailability(): false, empty list of branches");
        }
        return availability;
    }

    @Override
    public final Boolean checkRemoteAvailability(long fileSize, boolean isMove, Long lastModified) throws ModelException {
        // Delegates to the remote manager's updateFileFlag; any ModelException passes to the
        // caller.
        return remoteFileManager.updateFileFlag(fileSize, isMove,lastModified);
    }
}
