/*
 * Turns list queries into pages of description items for the GUI. A ListQueryDto is mapped to
 * folder detail parameters and then either browsed as a folder, giving subfolders first and then
 * files, or sent as a search. The returned file nodes are converted by the description factory
 * according to the query's item type. getPagedDescriptions then cuts that list down to the query's
 * start and end window, measured from the page start. Callers can use getFileDescriptions
 * synchronously, which yields null on failure, or go through the request queue, where each request
 * gets a FilesQueryTask that fetches the page and reports a result or an error to the request's
 * ListGuiCallback.
 */
package com.bridato.syncdrive.android.model.workers;

import android.content.Context;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.PageCountHelper;
import com.bridato.syncdrive.android.model.auth.AuthenticationManager;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.manager.ListCacheManager;
import com.bridato.syncdrive.android.model.mappers.QueryMapper;
import com.bridato.syncdrive.android.model.requestqueue.RequestsQueue;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

/**
 * Query controller for file and folder listings, whose queued requests are carried out by
 * FilesQueryTask instances.
 */
public class FilesQueryController extends AbstractQueryController<DescriptionItem> {

    private final LooperUtils looperUtils;
    private final RemoteDescriptionFactory descriptionFactory;
    private final Converter converter;
    /**
     * The three managers are held as providers and get() is called inside each query, so every
     * query asks the provider afresh instead of using one instance fixed at construction.
     */
    private final Provider<RemoteFolderManagerEx> remoteFolderManagerExProvider;
    private final Provider<RemoteFolderManager> remoteFolderManagerProvider;
    private final Provider<SearchManager> searchManagerProvider;

    /**
     * Everything except the sync-named providers, looperUtils, descriptionFactory and converter
     * goes to the superclass, which exposes queryMapper, apiConfigManager and log to the inner
     * classes.
     */
    @Inject
    public FilesQueryController(Context context, QueryMapper queryMapper,
            ListCacheManager listCacheManager, AuthenticationManager authenticationManager,
            Log log, LooperUtils looperUtils,
            RemoteDescriptionFactory descriptionFactory,
            Converter converter, ApiConfigManager apiConfigManager,
            @Named("sync") Provider<RemoteFolderManagerEx> remoteFolderManagerExProvider,
            @Named("sync") Provider<RemoteFolderManager> remoteFolderManagerProvider,
            @Named("sync") Provider<SearchManager> searchManagerProvider,
            PageCountHelper pageCountHelper) {
        super(queryMapper, apiConfigManager, log, pageCountHelper);
        this.looperUtils = looperUtils;
        this.descriptionFactory = descriptionFactory;
        this.converter = converter;
        this.remoteFolderManagerExProvider = remoteFolderManagerExProvider;
        this.remoteFolderManagerProvider = remoteFolderManagerProvider;
        this.searchManagerProvider = searchManagerProvider;
    }

    @Override
    protected final void initialize() {
        // Sets the tag used by the inherited requests queue when it logs, so queue messages from
        // this controller can be told apart.
        requestsQueue.setLogTag("FilesQuery");
    }

    @Override
    protected final AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> createTask(
            RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
        // Each queued request gets its own task, which takes the request's callback and reports
        // back only to it.
        return new FilesQueryTask(log, modelRequest);
    }

    /**
     * True for plain movies, movies of a given timeline and video favorites; the names must match
     * exactly, including case.
     */
    protected static boolean isMovieQuery(ListQueryDto query) {
        return "MOVIE".equals(query.getTypeOfItem())
                || query.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")
                || query.getTypeOfItem().equals("VIDEO_FAVORITES");
    }

    /**
     * Gallery types mix pictures and movies, and toDescriptionItems picks the item kind per file
     * for them.
     */
    protected static boolean isGalleryQuery(ListQueryDto query) {
        return "GALLERY".equals(query.getTypeOfItem())
                || query.getTypeOfItem().equals("GALLERY_WITH_SPECIFIC_TIMELINE")
                || query.getTypeOfItem().equals("GALLERY_FAVORITES");
    }

    /**
     * Matches plain pictures, pictures of a given timeline and picture favorites, with
     * case-sensitive names.
     */
    protected static boolean isPictureQuery(ListQueryDto query) {
        return "PICTURE".equals(query.getTypeOfItem())
                || query.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")
                || query.getTypeOfItem().equals("PICTURE_FAVORITES");
    }

    /**
     * Only the plain "SONG" name is compared with case; the favorites, album, artist and genre
     * variants match ignoring case.
     */
    protected static boolean isSongQuery(ListQueryDto query) {
        return "SONG".equals(query.getTypeOfItem())
                || query.getTypeOfItem().equalsIgnoreCase("SONG_FAVORITES")
                || query.getTypeOfItem().equalsIgnoreCase("SONG_WITH_SPECIFIC_ALBUM")
                || query.getTypeOfItem().equalsIgnoreCase("SONG_WITH_SPECIFIC_ARTIST")
                || query.getTypeOfItem().equalsIgnoreCase("SONG_WITH_SPECIFIC_GENRE");
    }

    /**
     * Runs the whole query on the calling thread; a ModelException is logged at verbose level and
     * the caller receives null rather than an exception.
     */
    public final DescriptionContainer<DescriptionItem> getFileDescriptions(ListQueryDto query) {
        DescriptionContainer<DescriptionItem> container = null;
        try {
            FileQueryWrapper call = new FileQueryWrapper();
            container = call.getPagedDescriptions(query);
        } catch (ModelException e) {
            log.verboseWithThrowable("FilesQueryController",
                    "getFileDescriptionsItems sync enabled, exc: %s", e);
        }
        return container;
    }

    /**
     * Holds the query steps; a fresh instance is made for each call, and it reaches the
     * controller's fields through FilesQueryController.this.
     */
    class FileQueryWrapper {
        FileQueryWrapper() {
        }

        /**
         * Changes the given item in place and returns the same object, setting its list position
         * and the query's sort so the item can be placed within the full listing.
         */
        private static DescriptionItem withPosition(DescriptionItem descriptionItem, int i,
                ListQueryDto listQueryDto) {
            descriptionItem.setContentNumber(i);
            descriptionItem.setSortInfo(listQueryDto.getSorting());
            return descriptionItem;
        }

        /**
         * Branches are tried in order (song, movie, picture, gallery, document, then any other
         * type), so the first matching type decides the item kind. Only the first four give items
         * a content number and sort info.
         */
        private List<DescriptionItem> toDescriptionItems(ListQueryDto listQueryDto, List<FileNode> list) {
            List<DescriptionItem> arrayList = new ArrayList();
            // Content numbers are 0-based and begin at the page start, the position of the first
            // node the server returned for this page. The following nodes are numbered on from it.
            int startItem = FilesQueryController.this.calculatePageStart(listQueryDto.getStartItem(),
                    listQueryDto);
            // Example: for a song query with a page start of 40 and three nodes, the items get
            // content numbers 40, 41 and 42.
            if (FilesQueryController.isSongQuery(listQueryDto)) {
                for (FileNode node : list) {
                    arrayList.add(withPosition(FilesQueryController.this.descriptionFactory.createSongItem(node), startItem,
                            listQueryDto));
                    startItem++;
                }
            } else if (FilesQueryController.isMovieQuery(listQueryDto)) {
                for (FileNode node : list) {
                    arrayList.add(withPosition(FilesQueryController.this.descriptionFactory.createMovieItem(node), startItem,
                            listQueryDto));
                    startItem++;
                }
            } else if (FilesQueryController.isPictureQuery(listQueryDto)) {
                for (FileNode node : list) {
                    arrayList.add(withPosition(FilesQueryController.this.descriptionFactory.createPictureItem(node), startItem,
                            listQueryDto));
                    startItem++;
                }
            } else if (FilesQueryController.isGalleryQuery(listQueryDto)) {
                for (FileNode fileNode : list) {
                    String mimeType = fileNode.getMimeType();
                    // Files without a MIME type or with an image MIME type are shown as pictures, others as movies
                    DescriptionItem item = (TextUtils.isEmpty(mimeType) || mimeType.startsWith(
                            "image/")) ? FilesQueryController.this.descriptionFactory.createPictureItem(
                            fileNode) : FilesQueryController.this.descriptionFactory.createMovieItem(fileNode);
                    // The counter is advanced through a temporary, but the effect is the same as
                    // in the other branches: one number per node, in list order.
                    int next = startItem + 1;
                    arrayList.add(withPosition(item, startItem, listQueryDto));
                    startItem = next;
                }
            } else if ("DOCUMENT".equals(listQueryDto.getTypeOfItem())) {
                // Running section title of the last document item kept, used to show each section
                // index only on the first item of a run of equal titles.
                String str = "";
                for (FileNode fileNode2 : list) {
                    DescriptionItem item = FilesQueryController.this.descriptionFactory.createDocumentOrUnsupportedItem(
                            fileNode2);
                    // The factory may return null for a node, and such nodes are left out, so the
                    // list can be shorter than the input.
                    if (item != null) {
                        if (item instanceof DocumentDescriptionItem) {
                            // Titles are compared ignoring case; a repeated title has its section
                            // index cleared, while a new title becomes the running title.
                            // Non-document items neither clear nor change it.
                            if (((DocumentDescriptionItem) item).getSectionTile().equalsIgnoreCase(str)) {
                                ((DocumentDescriptionItem) item).setSectionIndex("");
                            } else {
                                str = ((DocumentDescriptionItem) item).getSectionTile();
                            }
                        }
                        arrayList.add(item);
                    }
                }
            } else {
                // Any other type, such as a folder listing, gets generic items with no content
                // number. For shared resources each item also records the share UID and server so
                // later actions can reach the share.
                for (FileNode fileNode22 : list) {
                    DescriptionItem createDescriptionItem = FilesQueryController.this.descriptionFactory.createDescriptionItem(fileNode22, false);
                    if (listQueryDto instanceof ShareResourcesQueryDto) {
                        createDescriptionItem.setShareUid(
                                ((ShareResourcesQueryDto) listQueryDto).getShareUid());
                        createDescriptionItem.setServer(
                                ((ShareResourcesQueryDto) listQueryDto).getServer());
                    }
                    arrayList.add(createDescriptionItem);
                }
            }
            return arrayList;
        }

        /**
         * Chooses between browsing a folder and running a search from the item type. Folder items
         * are listed first and files after them, and the container's total count comes from the
         * server's count rather than from the list size.
         */
        private DescriptionContainer<DescriptionItem> queryDescriptions(FolderDetailQueryParameters folderDetailQueryParameters,
                ListQueryDto listQueryDto, boolean useSlimHeader) throws ModelException {
            DescriptionContainer descriptionContainer = new DescriptionContainer();
            List arrayList = new ArrayList();
            // The browse path covers "ALL" listings that are not searches and the three
            // folder-specific types; a SearchQueryDto of type "ALL" goes down the search path
            // instead.
            if ((listQueryDto.getTypeOfItem().equals("ALL")
                    && !(listQueryDto instanceof SearchQueryDto))
                    || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME".equals(listQueryDto.getTypeOfItem())
                    || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME".equals(
                    listQueryDto.getTypeOfItem())
                    || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".equals(listQueryDto.getTypeOfItem())) {
                if (useSlimHeader) {
                    // The slim header is set only on the browse path here; the search path sets
                    // its own header further down.
                    folderDetailQueryParameters.setHeaderXTrans("slimBrowseAllFiles");
                }
                FolderNode folderNode;
                // Only the first branch's path decides root versus subfolder; with no branches the
                // path stays empty, decodes to something other than "/", and the subfolder call is
                // used.
                List<Path> listOfBranches = folderDetailQueryParameters.getListOfBranches();
                String path = "";
                if (!listOfBranches.isEmpty()) {
                    path = listOfBranches.get(0).getPath();
                }
                // The path is URL-decoded before the comparison, so an encoded form of "/" also
                // counts as root.
                boolean isRoot = "/".equalsIgnoreCase(FilesQueryController.this.converter.decodeUrl(path));
                ItemRepositoryQuery itemRepositoryQuery = new ItemRepositoryQuery();
                String str = listQueryDto.getRepoName();
                // A missing or empty repository name falls back to the preferred server URL from
                // the API configuration.
                if (str == null || str.isEmpty()) {
                    str = FilesQueryController.this.apiConfigManager.getPreferredServerUrl();
                }
                itemRepositoryQuery.setRepository(str);
                if (isRoot) {
                    // The root folder is fetched through the extended folder manager, and any
                    // other folder through the plain one.
                    folderNode = FilesQueryController.this.remoteFolderManagerExProvider.get().getFolderNode(
                            itemRepositoryQuery, folderDetailQueryParameters);
                } else {
                    if (!listOfBranches.isEmpty()) {
                        listOfBranches.get(0).setPath(path);
                    }
                    folderNode = FilesQueryController.this.remoteFolderManagerProvider.get().getFolder(
                            itemRepositoryQuery, folderDetailQueryParameters);
                }
                // A null folder node leaves the total count unset and the result list empty, with
                // no error raised.
                if (folderNode != null) {
                    descriptionContainer.setTotalCount(folderNode.getCount());
                    List subFolders = folderNode.getSubFolders();
                    DescriptionItem createFolderItem;
                    if (subFolders != null) {
                        List arrayList2 = new ArrayList();
                        Iterator it = subFolders.iterator();
                        while (it.hasNext()) {
                            createFolderItem = FilesQueryController.this.descriptionFactory.createFolderItem((FolderNode) it.next());
                            // Folder items of a shared resource also get the share UID, media
                            // server and server, so opening a subfolder stays within the same
                            // share.
                            if (listQueryDto instanceof ShareResourcesQueryDto) {
                                createFolderItem.setShareUid(
                                        ((ShareResourcesQueryDto) listQueryDto).getShareUid());
                                createFolderItem.setShareMediaServer(
                                        ((ShareResourcesQueryDto) listQueryDto).getMediaServer());
                                createFolderItem.setServer(
                                        ((ShareResourcesQueryDto) listQueryDto).getServer());
                            }
                            arrayList2.add(createFolderItem);
                        }
                        arrayList.addAll(arrayList2);
                    }
                    List files = folderNode.getFiles();
                    if (files != null) {
                        arrayList.addAll(toDescriptionItems(listQueryDto, files));
                    }
                    // Size sorting is done here only when subfolders are present, across folders
                    // and files together, because folders were placed ahead of files.
                    if (!(subFolders == null || subFolders.isEmpty())) {
                        if (folderDetailQueryParameters.getSort().getField().equalsIgnoreCase("size")) {
                            final String sortType = folderDetailQueryParameters.getSort().getSortType();
                            // Collections.sort is stable, so items of equal size keep their order.
                            // Example: sizes 10 and 3 with "asc" give signum(10 - 3) = 1, so 3
                            // comes first; any sort type other than "asc" sorts in descending
                            // order.
                            Collections.sort(arrayList,
                                    new Comparator<DescriptionItem>() {
                                        @Override
                                        public int compare(DescriptionItem descriptionItem,
                                                DescriptionItem descriptionItem2) {
                                            return sortType.equalsIgnoreCase("asc") ? Long.signum(
                                                    descriptionItem.getFileSize()
                                                            - descriptionItem2.getFileSize())
                                                    : Long.signum(descriptionItem2.getFileSize()
                                                            - descriptionItem.getFileSize());
                                        }
                                    });
                        }
                    }
                }
            } else {
                SearchResult searchResult;
                // Picture, movie and gallery types, with or without a timeline, use the folder
                // search and keep the current header; favorites of those types fall through to the
                // slim search below.
                if (listQueryDto.getTypeOfItem().equals("PICTURE")
                        || listQueryDto.getTypeOfItem().equals("PICTURES_WITH_SPECIFIC_TIMELINE")
                        || listQueryDto.getTypeOfItem().equals("MOVIES_WITH_SPECIFIC_TIMELINE")
                        || listQueryDto.getTypeOfItem().equals("MOVIE")
                        || listQueryDto.getTypeOfItem().equals("GALLERY")
                        || listQueryDto.getTypeOfItem().equals("GALLERY_WITH_SPECIFIC_TIMELINE")) {
                    searchResult = FilesQueryController.this.searchManagerProvider.get().getFolderSearchResult(
                            folderDetailQueryParameters);
                } else {
                    // Every search that is not a media type is sent with the slim search header.
                    folderDetailQueryParameters.setHeaderXTrans("slimSearch");
                    if (listQueryDto.getTypeOfItem().equals("DOCUMENT")
                            || listQueryDto.getTypeOfItem().equals("DOCUMENT_FAVORITES")) {
                        // Documents and document favorites are loaded with loadSearchResults; all
                        // remaining types use getSearchResult. Both are called with a null first
                        // argument.
                        searchResult = FilesQueryController.this.searchManagerProvider.get().loadSearchResults(
                                null, folderDetailQueryParameters);
                    } else {
                        searchResult = FilesQueryController.this.searchManagerProvider.get().getSearchResult(
                                null, folderDetailQueryParameters);
                    }
                }
                // A null search result leaves the count unset and the list empty.
                if (searchResult != null) {
                    descriptionContainer.setTotalCount(searchResult.getCount());
                    List<FileNode> results = searchResult.getResults();
                    if (results != null) {
                        arrayList.addAll(toDescriptionItems(listQueryDto, results));
                    }
                }
            }
            descriptionContainer.setResultList(arrayList);
            return descriptionContainer;
        }

        /**
         * The first argument must be the ListQueryDto; the varargs form lets the task pass its
         * execute arguments straight through.
         */
        protected final DescriptionContainer<DescriptionItem> getPagedDescriptions(
                Object... objArr) throws ModelException {
            int endItem;
            int i = 0;
            DescriptionContainer descriptionContainer = new DescriptionContainer();
            List<DescriptionItem> synchronizedList = Collections.synchronizedList(
                    new ArrayList());
            ListQueryDto listQueryDto = (ListQueryDto) objArr[0];
            FolderDetailQueryParameters folderDetailQueryParameters = FilesQueryController.this.queryMapper.toFolderDetailQueryParameters(
                    listQueryDto);
            // The slim header is asked for whenever the mapped parameters' type is not "ALL", so a
            // plain browse of all files gets the full response.
            DescriptionContainer result = queryDescriptions(
                    folderDetailQueryParameters, listQueryDto, !folderDetailQueryParameters.getTypeOfItem().equals("ALL"));
            result.setStartItem(listQueryDto.getStartItem());
            result.setEndItem(listQueryDto.getEndItem());
            // The returned list is a subList view of this synchronized list, so the two share
            // storage.
            synchronizedList.addAll(result.getResultList());
            descriptionContainer.setTotalCount(result.getTotalCount());
            // Bounds are relative to the page start: the start is turned into a 0-based inclusive
            // index and the end stays exclusive. Example: a page start of 0 with start 1 and end
            // 20 gives from-index 0 and to-index 20.
            int startItem = (listQueryDto.getStartItem()
                    - FilesQueryController.this.calculatePageStart(listQueryDto.getStartItem(),
                    listQueryDto)) - 1;
            endItem = listQueryDto.getEndItem() - FilesQueryController.this.calculatePageStart(
                    listQueryDto.getStartItem(), listQueryDto);
            // The end is capped at the list size; with 15 items the earlier example gives the view
            // 0 to 15.
            if (endItem < synchronizedList.size()) {
                i = endItem;
            } else {
                i = synchronizedList.size();
            }
            // Math.min keeps the from-index from passing the to-index when fewer items came back
            // than the window begins at, giving an empty view instead.
            descriptionContainer.setResultList(synchronizedList.subList(Math.min(startItem, i), i));
            descriptionContainer.setStartItem(listQueryDto.getStartItem());
            descriptionContainer.setEndItem(listQueryDto.getEndItem());
            descriptionContainer.setFinalContainer(true);
            descriptionContainer.setFirstContainer(false);
            // An empty window reports a total count of 0, so callers see no more items past this
            // point.
            if (i <= startItem) {
                descriptionContainer.setTotalCount(0);
            }
            // The container is tagged with the query's hash code so a result can be matched to the
            // query that produced it.
            descriptionContainer.setUid(listQueryDto.hashCode());
            return descriptionContainer;
        }
    }

    /**
     * Queued form of the query: fetches the page and then hands either the page or the stored
     * error to the request's callback.
     */
    protected class FilesQueryTask extends AbstractQueryTask<Object, Void, DescriptionContainer<DescriptionItem>> {

        /**
         * The request's callback, cast to a list callback; it is checked for cancellation and
         * receives the result or the error.
         */
        ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

        /**
         * Set only when the fetch fails, and passed to onError when no container was produced.
         */
        ModelException error;

        public FilesQueryTask(Log log,
                RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> modelRequest) {
            // The looper utilities given to the superclass come from the enclosing controller, not
            // from the constructor arguments.
            super(log, FilesQueryController.this.looperUtils);
            this.mModelRequest = modelRequest;
            this.callback = (ListGuiCallback) modelRequest.getCallback();
        }

        @Override
        final RequestsQueue.ModelRequest<DescriptionContainer<DescriptionItem>, ListQueryDto> getModelRequest() {
            return this.mModelRequest;
        }

        private DescriptionContainer<DescriptionItem> fetchDescriptions(Object... objArr) {
            DescriptionContainer<DescriptionItem> descriptionContainer = null;
            try {
                FileQueryWrapper call = new FileQueryWrapper();
                DescriptionContainer<DescriptionItem> pagedDescriptions = call.getPagedDescriptions(objArr);
                // A page finished after the callback was cancelled is thrown away, so
                // onPostExecute sees null and drops it silently.
                if (!this.callback.isCancelled()) {
                    descriptionContainer = pagedDescriptions;
                }
            } catch (ModelException e) {
                e.printStackTrace();
                this.mLog.warn("FilesQueryController", "ModelException: %s", e);
                // The exception is kept on the task instead of being thrown, because it has to
                // reach the callback later in onPostExecute.
                this.error = e;
            }
            return descriptionContainer;
        }

        @Override
        protected DescriptionContainer<DescriptionItem> doInBackground(Object... objArr) {
            return fetchDescriptions(objArr);
        }

        @Override
        protected void onPostExecute(DescriptionContainer<DescriptionItem> obj) {
            DescriptionContainer descriptionContainer = (DescriptionContainer) obj;
            try {
                // A null container means either a cancellation or a failure; only the failure is
                // reported, through onError with the stored exception.
                if (descriptionContainer == null) {
                    if (this.callback.isCancelled()) {
                        this.mLog.info("FilesQueryController",
                                "Drop the callback silently.");
                    } else {
                        this.callback.onError(this.error);
                    }
                    return;
                }
                this.mLog.info("FilesQueryController",
                        "onPostExecute, query: %s, result: %s",
                        this.mModelRequest.getParams().getTypeOfItem(),
                        descriptionContainer);
                // Only non-null containers reach onResult, and each one has already been cut to
                // the requested window.
                this.callback.onResult(descriptionContainer);
            } finally {
                // Running finishRequest in finally means it is called on every path, including the
                // early return and a callback that throws.
                finishRequest();
            }
        }
    }
}
