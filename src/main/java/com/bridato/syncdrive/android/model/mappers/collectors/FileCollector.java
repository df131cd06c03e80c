/*
 * Turns list and detail queries into description items. It picks a remote manager by item type,
 * fetches a folder node, search result or file node, and maps it through RemoteDescriptionFactory.
 * collectItems browses a folder for ALL (outside searches) and for the folder-scoped types, and
 * otherwise runs one of three search calls. Its nodes then pass through toFolderItems and
 * toFileItems, which choose a factory method per item type. getDetailedItem fetches one folder or
 * file node and builds a single detail item. Managers are obtained from the injected providers at
 * call time and kept in package-visible fields.
 */
package com.bridato.syncdrive.android.model.mappers.collectors;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFileManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.RemoteFolderManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.SearchManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.FileNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.ItemRepositoryQuery;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FileDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.FolderDetailQueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.FolderNode;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp.SearchResult;
import com.bridato.syncdrive.android.model.datalayer.api.dvext.user.RemoteFolderManagerEx;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.detail.DetailDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ItemQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

public class FileCollector {

    private final Log log;

    private final RemoteDescriptionFactory descriptionFactory;

    private final Converter converter;

    private final Provider<RemoteFolderManager> remoteFolderManagerProvider;

    private final Provider<SearchManager> searchManagerProvider;

    private final Provider<RemoteFileManager> remoteFileManagerProvider;

    private final Provider<RemoteFolderManagerEx> remoteFolderManagerExProvider;

    /**
     * Set from its provider by each non-root folder browse; the three fields below are filled the
     * same way by the branch that uses them, so each holds whatever its provider last returned.
     */
    RemoteFolderManager remoteFolderManager;

    RemoteFolderManagerEx remoteFolderManagerEx;

    SearchManager searchManager;

    RemoteFileManager remoteFileManager;

    private final ApiConfigManager apiConfigManager;

    @Inject
    public FileCollector(@Named("sync") Provider<RemoteFolderManagerEx> remoteFolderManagerExProvider,
            @Named("sync") Provider<RemoteFolderManager> remoteFolderManagerProvider,
            @Named("sync") Provider<SearchManager> searchManagerProvider,
            @Named("sync") Provider<RemoteFileManager> remoteFileManagerProvider,
            Log log, Converter converter, RemoteDescriptionFactory descriptionFactory,
            ApiConfigManager apiConfigManager) {
        this.remoteFolderManagerExProvider = remoteFolderManagerExProvider;
        this.remoteFolderManagerProvider = remoteFolderManagerProvider;
        this.searchManagerProvider = searchManagerProvider;
        this.remoteFileManagerProvider = remoteFileManagerProvider;
        this.log = log;
        this.converter = converter;
        this.descriptionFactory = descriptionFactory;
        this.apiConfigManager = apiConfigManager;
    }

    // Browses a folder or runs a search, depending on the requested item type.
    public final DescriptionContainer<DescriptionItem>
    collectItems(FolderDetailQueryParameters params,
            ListQueryDto query, boolean isDetailed) throws ModelException {
        // The item type must be non-null because the first check calls equals on it; only one of
        // directFolder and searchResult is fetched on any call.
        FolderNode directFolder = null;
        SearchResult searchResult = null;
        DescriptionContainer<DescriptionItem> container = new DescriptionContainer<>();
        List<DescriptionItem> items = new ArrayList<>();
        if ((query.getTypeOfItem().equals("ALL") && !(query instanceof SearchQueryDto))
                || "FILES_WITH_SPECIFIC_FOLDER_SHARE_BY_ME"
                        .equals(query.getTypeOfItem())
                || "FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME"
                        .equals(query.getTypeOfItem())
                || "FILE_WITH_SPECIFIC_FOLDER_SELECTED".
                equals(query.getTypeOfItem())) {
            // Marks the request for the browse transaction; the search branches below set
            // slimSearch instead, except gallery searches, which leave the header as passed in.
            params.setHeaderXTrans("slimBrowseAllFiles");
            List<Path> requestedPaths = params.getListOfBranches();
            String path = "";
            if (!requestedPaths.isEmpty()) {
                // Only the first requested branch decides which folder is listed; any further
                // branches stay in params untouched.
                path = requestedPaths.get(0).getPath();
            }
            // The path is URL-decoded before the comparison, so an encoded slash also counts as
            // the root, and the match ignores case.
            boolean isRoot = "/".equalsIgnoreCase(converter.decodeUrl(path));
            ItemRepositoryQuery itemRepoQuery = new ItemRepositoryQuery();
            String repoName = query.getRepoName();
            // A null or empty repository name on the query falls back to the preferred server URL.
            if (repoName == null || repoName.isEmpty()) {
                itemRepoQuery.setRepository(apiConfigManager.getPreferredServerUrl());
            } else {
                itemRepoQuery.setRepository(repoName);
            }
            // The root folder is listed through the extended folder manager
            if (isRoot) {
                remoteFolderManagerEx = remoteFolderManagerExProvider.get();
                directFolder = remoteFolderManagerEx.getFolderNode(itemRepoQuery, params);
            } else {
                remoteFolderManager = remoteFolderManagerProvider.get();
                if (!requestedPaths.isEmpty()) {
                    Path single = requestedPaths.get(0);
                    single.setPath(path);
                }
                directFolder = remoteFolderManager.getFolder(itemRepoQuery, params);
            }
            if (directFolder != null) {
                // The total comes from the node's own count rather than from the number of items
                // built here; subfolders are added before files, so folders always lead the list.
                container.setTotalCount(directFolder.getCount());
                List<FolderNode> folders = directFolder.getSubFolders();
                if (folders != null) {
                    items.addAll(toFolderItems(folders));
                }
                List<FileNode> files = directFolder.getFiles();
                if (files != null) {
                    items.addAll(toFileItems(query, files));
                }
            }
        } else {
            // Picture, movie and gallery types, with or without a timeline, go to the folder
            // search call; DOCUMENT uses loadSearchResults and every other type getSearchResult,
            // both with a null first argument.
            boolean isGallery = query.getTypeOfItem().equals("PICTURE")
                    || query.getTypeOfItem().equals(
                            "PICTURES_WITH_SPECIFIC_TIMELINE")
                    || query.getTypeOfItem().equals(
                            "MOVIES_WITH_SPECIFIC_TIMELINE")
                    || query.getTypeOfItem().equals("MOVIE")
                    || query.getTypeOfItem().equals("GALLERY")
                    || query.getTypeOfItem().equals(
                            "GALLERY_WITH_SPECIFIC_TIMELINE");
            if (isGallery) {
                searchManager = null;
                searchManager = searchManagerProvider.get();
                searchResult = searchManager.getFolderSearchResult(params);
            } else {
                params.setHeaderXTrans("slimSearch");
                if (query.getTypeOfItem().equals("DOCUMENT")) {
                    searchManager = null;
                    searchManager = searchManagerProvider.get();
                    searchResult = searchManager.loadSearchResults(null, params);
                } else {
                    searchManager = searchManagerProvider.get();
                    searchResult = searchManager.getSearchResult(null, params);
                }
            }
            // A null result leaves the item list empty and does not touch the container's total
            // count.
            if (searchResult != null) {
                container.setTotalCount(searchResult.getCount());
                List<FileNode> files = searchResult.getResults();
                if (files != null) {
                    items.addAll(toFileItems(query, files));
                }
            }
        }
        container.setResultList(items);
        return container;
    }

    /**
     * Maps each subfolder to a folder item in input order; unlike file items, these get no content
     * number or sort info.
     */
    private List<DescriptionItem> toFolderItems(List<FolderNode> subFolders) {
        List<DescriptionItem> folderItems = new ArrayList<>();
        for (FolderNode folder : subFolders) {
            folderItems.add(descriptionFactory.createFolderItem(folder));
        }
        return folderItems;
    }

    /**
     * Stamps the item's list position and the query's sort info, then returns the same mutated
     * item.
     */
    private static DescriptionItem decorateItem(DescriptionItem item,
            int contentNumber, ListQueryDto listQuery) {
        item.setContentNumber(contentNumber);
        item.setSortInfo(listQuery.getSorting());
        return item;
    }

    private List<DescriptionItem> toFileItems(ListQueryDto listQueryDto, List<FileNode> files) {
        // Positions start at the query's start item minus one: a start item of 11 gives content
        // numbers 10, 11 and 12 to three files, so a start item of 1 yields zero-based numbers.
        int index = listQueryDto.getStartItem();
        String SONG = "SONG";
        List<DescriptionItem> description = new ArrayList<>();
        // SONG is matched exactly, while the three song subtypes are matched ignoring case; the
        // remaining types below are compared exactly.
        if (SONG.equals(listQueryDto.getTypeOfItem())
                        || listQueryDto.getTypeOfItem().equalsIgnoreCase(
                                "SONG_WITH_SPECIFIC_ALBUM")
                                || listQueryDto.getTypeOfItem().equalsIgnoreCase(
                                        "SONG_WITH_SPECIFIC_ARTIST")
                                        || listQueryDto.getTypeOfItem().equalsIgnoreCase(
                                                "SONG_WITH_SPECIFIC_GENRE")) {
            for (FileNode fileNode : files) {
                DescriptionItem item = descriptionFactory.createSongItem(fileNode);
                item = decorateItem(item, index - 1, listQueryDto);
                description.add(item);
                index += 1;
            }
        } else if ("MOVIE".equals(listQueryDto.getTypeOfItem())
                || listQueryDto.getTypeOfItem().equals(
                        "MOVIES_WITH_SPECIFIC_TIMELINE")) {

            for (FileNode fileNode : files) {
                DescriptionItem item = descriptionFactory.createMovieItem(fileNode);
                item = decorateItem(item, index - 1, listQueryDto);
                description.add(item);
                index += 1;
            }
        } else if ("PICTURE".equals(listQueryDto.getTypeOfItem())
                || listQueryDto.getTypeOfItem().equals(
                        "PICTURES_WITH_SPECIFIC_TIMELINE")) {

            for (FileNode fileNode : files) {
                DescriptionItem item = descriptionFactory.createPictureItem(fileNode);
                item = decorateItem(item, index - 1, listQueryDto);
                description.add(item);
                index += 1;
            }
        } else if ("GALLERY".equals(listQueryDto.getTypeOfItem())
                || listQueryDto.getTypeOfItem().equals("GALLERY_WITH_SPECIFIC_TIMELINE")) {
            // A gallery mixes both kinds: a MIME type of video/mp4 yields a movie item, and
            // image/png yields a picture item.
            for (FileNode fileNode : files) {
                DescriptionItem item = null;
                String type = fileNode.getMimeType();
                // Items without a type are shown as pictures
                if (TextUtils.isEmpty(type) || type.startsWith("image/")) {
                    item = descriptionFactory.createPictureItem(fileNode);
                } else {
                    item = descriptionFactory.createMovieItem(fileNode);

                }
                item = decorateItem(item, index - 1, listQueryDto);
                description.add(item);
                index += 1;
            }
        } else if ("DOCUMENT".equals(listQueryDto.getTypeOfItem())) {
            // Section titles are compared ignoring case, so titles Docs, docs, Letters clear only
            // the second item's section index. Null items from the factory are skipped, and
            // document items get no content number. Every non-null item must be a
            // DocumentDescriptionItem, or the cast throws.
            String section = "";
            for (FileNode fileNode : files) {
                DescriptionItem item =
                        descriptionFactory.createDocumentOrUnsupportedItem(fileNode);
                if (item != null) {
                    // Only the first item of each section keeps its section index
                    if (!((DocumentDescriptionItem) item).getSectionTile()
                            .equalsIgnoreCase(section)) {
                        section = ((DocumentDescriptionItem) item).getSectionTile();
                    } else {
                        ((DocumentDescriptionItem) item).setSectionIndex("");
                    }
                    description.add(item);
                }
            }
        } else {
            // Any other type gets generic items, built with false as the factory's second argument
            // and left without position or sort info.
            for (FileNode fileNode : files) {
                DescriptionItem item = descriptionFactory.createDescriptionItem(fileNode, false);
                description.add(item);
            }
        }
        return description;
    }

    /**
     * Returns null when no node was fetched or when the type matches none of the exact names
     * checked below.
     */
    public final DetailDescriptionItem getDetailedItem(
            FileDetailQueryParameters fileDetailQueryParameters,
            QueryDto query) throws ModelException {
        DetailDescriptionItem detailDescriptionItem = null;
        FileNode folder = null;
        remoteFileManager = remoteFileManagerProvider.get();
        ItemRepositoryQuery itemRepositoryQuery = new ItemRepositoryQuery();
        // Only item queries carry a path from which the repository is set; for other queries the
        // repository query is sent as constructed.
        if (query instanceof ItemQueryDto) {
            Path itemPath = ((ItemQueryDto) query).getPath();
            // the repository's name out of the item's id path (".../repository/<name>/file?path=...")
            itemRepositoryQuery.setRepositoryFromPath(itemPath);
        }
        FolderNode folderNode = null;
        // A type that merely contains BROWSE FOLDER triggers the folder fetch, but only an exact
        // BROWSE FOLDER match builds a folder detail item below.
        if (query.getTypeOfItem() != null && query.getTypeOfItem().contains("BROWSE FOLDER")) {
            RemoteFolderManager folderManager = remoteFolderManagerProvider.get();
            FolderDetailQueryParameters params = new FolderDetailQueryParameters();
            // Only the branches are copied from the file request. The folder request asks for page
            // 1 with 50 entries, sorted by type descending then name ascending, with deleted
            // entries hidden.
            params.setListOfBranches(fileDetailQueryParameters.getListOfBranches());
            params.setVersionUid(null);
            params.setPage(1);
            params.setCount(50);
            params.setHeaderXTrans("hsSlimFolderMeta");
            SortInfoDto sortInfo = new SortInfoDto();
            sortInfo.setField("type,name");
            sortInfo.setSortType("desc,asc");
            params.setSort(sortInfo);
            params.setShowDeleted(false);
            folderNode = folderManager.getFolder(itemRepositoryQuery, params);
        } else {
            // For all non-folder types, the caller's file parameters are sent unchanged.
            folder = remoteFileManager.queryFileNode(itemRepositoryQuery, fileDetailQueryParameters);
        }
        if (folder != null || folderNode != null) {
            if ("BROWSE FOLDER".equals(query.getTypeOfItem())) {
                detailDescriptionItem = descriptionFactory.createFolderDetailItem(folderNode);
            } else if ("PICTURE".equals(query.getTypeOfItem())) {
                detailDescriptionItem = descriptionFactory.createPictureDetailItem(folder);
            } else if ("SONG".equals(query.getTypeOfItem())) {
                detailDescriptionItem = descriptionFactory.createSongDetailItem(folder);
            } else if ("MOVIE".equals(query.getTypeOfItem())) {
                detailDescriptionItem = descriptionFactory.createMovieDetailItem(folder);
            } else if ("DOCUMENT".equals(query.getTypeOfItem())) {
                // A missing MIME type or application/octet-stream is logged as an error and yields
                // a not-supported item instead of a document item.
                String type = RemoteDescriptionFactory.getMimeType(folder);
                if (type == null
                        || "application/octet-stream".equals(type)) {
                    log.error("mappers.collectors.FileCollector",
                            "getDetailedItem(): NotSupportedDetailDescriptionItem %s",
                            folder != null ? folder.getFileName() : null);
                    detailDescriptionItem = descriptionFactory.createNotSupportedDetailItem(folder);
                } else {
                    detailDescriptionItem = descriptionFactory.createDocumentDetailItem(folder);
                }
            }
            // Only for share requests is the request's share UID copied onto the wrapped item, and
            // only if both the detail item and its inner item exist.
            if (detailDescriptionItem != null && detailDescriptionItem.getItem() != null
                    && fileDetailQueryParameters.isShareItem()) {
                detailDescriptionItem.getItem()
                        .setShareUid(fileDetailQueryParameters.getShareUid());
            }
        }
        return detailDescriptionItem;
    }
}
