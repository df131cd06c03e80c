/*
 * Turns user download requests for single items, item lists, queries or shares into per-file
 * FileAction downloads. canStartDownload gates each request on the caller's thread. Apart from the
 * direct path for a single plain item in downloadItem, a new background thread then expands
 * groups, folders, playlists and share resource groups into plain file items. The resulting list
 * goes to downloadBatch, which holds a lock shared by all instances, drops items that have no
 * download URL or are already held by the item holder, sums their sizes and executes one
 * FileAction per item with a bundle that describes the batch. queryItems and fetchGroupItems
 * collect items the same way but return them to a callback, and one main-looper Handler posts
 * every toast and progress notification.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.cs.dto.CsDtoBuilder;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.RemoteDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.FolderDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GalleryAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.GroupDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureAlbumsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareResourceDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.VideoCollectionsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ShareResourcesQueryDto;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileAction;
import com.bridato.syncdrive.android.model.gui.dialogs.fileactions.FileActionListener;
import com.bridato.syncdrive.android.model.transport.DownloadDescriptionItemHolder;
import com.bridato.syncdrive.android.model.transport.DownloadQueue;
import com.bridato.syncdrive.android.model.util.CancelAllDownloadTask;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.bridato.syncdrive.android.model.workers.FileController;
import com.bridato.syncdrive.android.model.workers.FileControllerImpl;
import com.bridato.syncdrive.android.model.workers.PlaylistQueryController;
import com.bridato.syncdrive.android.model.workers.ShareResourcesQueryController;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.fileactions.DownloadFileActionFactory;
import com.bridato.syncdrive.android.ui.util.bundlehelper.BundleHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Also serves as the FileActionListener handed to every FileAction it executes. The listener
 * callbacks below accept actions and do nothing else.
 */
public class DownloadHelper implements Constants, FileActionListener {
    /**
     * This lock is static, so downloadBatch calls from every instance and thread run one at a
     * time. Their size totals, duplicate checks and enqueueing therefore do not interleave.
     */
    private static final Object sSyncLock = new Object();

    private final ToastFactory toastFactory;

    /**
     * Its item list is what getOverallDownloadSize checks for duplicates. Its downloading flag
     * decides in canStartDownload whether a new request is allowed.
     */
    private final DownloadDescriptionItemHolder descriptionItemHolder;

    /**
     * A new BundleHelper is taken from this provider for each enqueued item.
     */
    private final Provider<BundleHelper> bundleHelperProvider;

    private final DownloadFileActionFactory fileActionFactory;

    private final PlaylistQueryController playlistQueryController;

    private final ShareResourcesQueryController shareResourcesQueryController;

    private final FileController fileController;

    private final NotificationManager notificationManager;

    private final NotificationCreator notificationCreator;

    private final NotificationUtils notificationUtils;

    /**
     * Bound to the main looper so that toasts and notification changes requested from the worker
     * threads below run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Supplies batch ids, the active state checked for collection requests and cancellation, and
     * the per-batch check in downloadBatch.
     */
    private final DownloadQueue downloadQueue;

    /**
     * A fresh CancelAllDownloadTask is obtained for each cancelAllDownloads call that proceeds.
     */
    private final Provider<CancelAllDownloadTask> cancelAllDownloadTaskProvider;

    /**
     * Holds the FileAction created by the latest enqueueDownload call, or whatever setFileAction
     * stored after it. It is overwritten for every enqueued item.
     */
    private FileAction currentFileAction;

    private final Log log;

    private final WarningFactory warningFactory;

    private final Context context;

    private final ApiConfigManager apiConfigManager;

    private final RemoteDescriptionFactory remoteDescriptionFactory;

    private final CsDtoBuilder csDtoBuilder;

    @Inject
    public DownloadHelper(ToastFactory toastFactory,
                          DownloadDescriptionItemHolder descriptionItemHolder,
                          Provider<BundleHelper> bundleHelperProvider,
                          DownloadFileActionFactory fileActionFactory,
                          PlaylistQueryController playlistQueryController,
                          ShareResourcesQueryController shareResourcesQueryController,
                          FileController fileController,
                          NotificationManager notificationManager,
                          NotificationCreator notificationCreator,
                          DownloadQueue downloadQueue,
                          Log log,
                          Provider<CancelAllDownloadTask> cancelAllDownloadTaskProvider,
                          WarningFactory warningFactory,
                          Context context,
                          ApiConfigManager apiConfigManager,
                          RemoteDescriptionFactory remoteDescriptionFactory,
                          CsDtoBuilder csDtoBuilder,
                          NotificationUtils notificationUtils) {
        this.toastFactory = toastFactory;
        this.descriptionItemHolder = descriptionItemHolder;
        this.bundleHelperProvider = bundleHelperProvider;
        this.fileActionFactory = fileActionFactory;
        this.playlistQueryController = playlistQueryController;
        this.shareResourcesQueryController = shareResourcesQueryController;
        this.fileController = fileController;
        this.notificationManager = notificationManager;
        this.notificationCreator = notificationCreator;
        this.downloadQueue = downloadQueue;
        this.log = log;
        this.cancelAllDownloadTaskProvider = cancelAllDownloadTaskProvider;
        this.warningFactory = warningFactory;
        this.context = context;
        this.apiConfigManager = apiConfigManager;
        this.remoteDescriptionFactory = remoteDescriptionFactory;
        this.csDtoBuilder = csDtoBuilder;
        this.notificationUtils = notificationUtils;
    }

    /**
     * Returns true for every confirmed action and does no further work.
     */
    @Override
    public final boolean onActionConfirmed(final FileAction fileAction) {
        return true;
    }

    @Override
    public final void onDismissed() {
        // do nothing
    }

    /**
     * Likewise returns true for every cancelled action.
     */
    @Override
    public final boolean onActionCancelled(final FileAction fileAction) {
        return true;
    }

    /**
     * Routes a single item by its kind. A folder becomes a query and a group is expanded, both on
     * the background path. Any other item is checked and enqueued at once on the calling thread as
     * a one-item batch. isCollection and isPrimitive are not read here, and the calls below pass
     * false in their place.
     */
    public final void downloadItem(final DescriptionItem descriptionItem,
                                   final boolean isCollection,
                                   final boolean isPrimitive) {
        // With false, only a running holder download blocks the request; an active queue does not.
        if (canStartDownload(false)) {
            if (descriptionItem instanceof FolderDescriptionItem) {
                // A folder with a share uid is listed through the shared-with-me folder query
                // built from its share location, sub folder link and server. A folder without one
                // is listed with a plain query sorted by name in ascending order, starting at item
                // 1.
                if (!TextUtils.isEmpty(descriptionItem.getShareUid())) {
                    ShareResourcesQueryDto dto = new ShareResourcesQueryDto();
                    dto.setTypeOfItem("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME");
                    dto.setShareUid(descriptionItem.getShareUid());
                    dto.setShareLocation(((FolderDescriptionItem) descriptionItem).getShareLocation());
                    dto.setSubFolderLink(((FolderDescriptionItem) descriptionItem).getSubFolderLink());
                    dto.setServer(descriptionItem.getServer());
                    downloadQuery(dto, false, false);
                } else {
                    ListQueryDto dto = new ListQueryDto();
                    dto.setTypeOfItem("ALL");
                    SortInfoDto sort = new SortInfoDto();
                    sort.setField("name");
                    sort.setSortType("asc");
                    dto.setSorting(sort);
                    dto.setStartItem(1);
                    downloadQuery(dto, false, false);
                }
            } else {
                List<DescriptionItem> descriptionItems = new ArrayList<>();
                descriptionItems.add(descriptionItem);

                // Groups are not enqueued themselves; they are first expanded into their members
                // on the background thread.
                if (descriptionItem instanceof GroupDescriptionItem) {
                    downloadFromSource(descriptionItems, null, null, false,
                            false);
                } else {
                    // getOverallDownloadSize may remove the item from this one-element list, so
                    // the list size afterwards tells whether the item survived. A size of 1 means
                    // it is enqueued. A size of 0 means it had no download URL or was already
                    // queued, and only a toast is shown.
                    long overallSize = getOverallDownloadSize(descriptionItems);
                    int itemSize = descriptionItems.size();
                    if (itemSize > 0) {
                        // Enqueued as the first and only item of a new batch. checkSpace ends up
                        // true and wifiOnly false, because false is passed for isDownloadAll and
                        // isPrimitive.
                        enqueueDownload(downloadQueue.nextBatchId(), descriptionItem,
                                true, overallSize, itemSize, false, false);
                    } else {
                        showToast(R.string.download_single_item_skipped, false);
                    }
                }
            }
        }
    }

    /**
     * Filters the given list in place and returns the summed content size of what remains. The
     * loop walks backwards so that removing index i does not shift entries still to be visited.
     * Example: for a with a URL and size 10, b with no URL, and c whose URL is already in the
     * holder, c and b are removed, the list becomes [a] and 10 is returned.
     */
    private long getOverallDownloadSize(final List<DescriptionItem> list) {
        long overallDownloadSize = 0;
        // Candidates are compared only with this holder list, not with each other, so two equal
        // URLs inside one request both survive.
        List<DescriptionItem> items = descriptionItemHolder.getItems();
        for (int i = list.size() -1; i >= 0; --i) {
            DescriptionItem descriptionItem = list.get(i);
            // items without a download URL or already on the list are skipped
            if (TextUtils.isEmpty(descriptionItem.getDownloadUrl(apiConfigManager))
                    || isAlreadyQueued(items, descriptionItem)) {
                log.verboseFormat("DownloadHelper", "getOverallDownloadSize: skipping item already on the list: %s",
                        descriptionItem.getDownloadUrl(apiConfigManager));
                list.remove(i);
            } else {
                // Each size comes from the item's content type, and the total is a long.
                overallDownloadSize += descriptionItem.getContentType().getSize();
            }
        }
        return overallDownloadSize;
    }

    /**
     * Can be called from the worker threads because the toast is built and shown in a Runnable
     * posted to the main looper. isDurationLong selects LENGTH_LONG instead of LENGTH_SHORT.
     */
    private void showToast(final int message, final boolean isDurationLong) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                toastFactory.makeTextFromResource(message,
                        isDurationLong ? Toast.LENGTH_LONG
                                : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Compares URLs after stripDefaultPort, so URLs that differ only by an explicit port 443 count
     * as duplicates. equals is called on the candidate's URL, so that URL must be non-empty;
     * getOverallDownloadSize tests this before calling here.
     */
    private boolean isAlreadyQueued(final List<DescriptionItem> descriptionItems,
                                    final DescriptionItem descriptionItem) {
        // Locks the holder's list itself, so the scan does not interleave with other code that
        // synchronizes on the same list.
        synchronized (descriptionItems) {
            for (int i = descriptionItems.size() - 1; i >= 0; --i) {
                DescriptionItem item = descriptionItems.get(i);
                if (stripDefaultPort(descriptionItem.getDownloadUrl(apiConfigManager)).equals(
                        stripDefaultPort(item.getDownloadUrl(apiConfigManager)))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static String stripDefaultPort(final String url) {
        return TextUtils.isEmpty(url) ? url : url.replace("%3A443", "")
                .replace(":443", "");
    }

    /**
     * Wraps one item in a DescriptionContainer and puts it into a bundle built by a new
     * BundleHelper, together with the batch facts. It then executes a new FileAction for the batch
     * id with this helper as the listener. The action's execute result is returned, and
     * downloadBatch drops the rest of the batch when it is false.
     */
    private boolean enqueueDownload(final long batchId, final DescriptionItem descriptionItem,
                                    final boolean first, final long overallDownloadSize,
                                    final int batchItemCount, final boolean isDownloadAll,
                                    final boolean isPrimitive) {
        List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
        descriptionItems.add(descriptionItem);

        DescriptionContainer rc = new DescriptionContainer();
        rc.setResultList(descriptionItems);

        final Bundle toDwBundle = bundleHelperProvider.get()
                .createDescriptionBundle(descriptionItem);

        // is_first marks the batch's first item, and overall_size and batch_item_count describe
        // the whole filtered batch. checkSpace is the negation of isDownloadAll, and wifiOnly
        // carries isPrimitive.
        toDwBundle.putSerializable("description_container", rc);
        toDwBundle.putBoolean("is_first", first);
        toDwBundle.putLong("overall_size", overallDownloadSize);
        toDwBundle.putInt("batch_item_count", batchItemCount);
        toDwBundle.putBoolean("checkSpace", !isDownloadAll);
        toDwBundle.putBoolean("wifiOnly", isPrimitive);

        // Replaces the previous action, so getFileAction returns the action of the latest enqueued
        // item until setFileAction changes it.
        currentFileAction = fileActionFactory.create(batchId);
        return currentFileAction.execute(toDwBundle, this);
    }

    /**
     * Hands the list to the background path as a plain source. Groups in it are expanded, and all
     * items are enqueued as one batch.
     */
    public final void downloadItems(final List<DescriptionItem> descriptionItems,
                                    final boolean isCollection,
                                    final boolean isPrimitive) {
        downloadFromSource(descriptionItems, null, null, isCollection, isPrimitive);
    }

    /**
     * Starts a background thread that collects the items of the given source and queues them for download.
     * @param source items to collect children items. It could be: SingleItem, Group, Query, Share.
     */
    private void downloadFromSource(final List<DescriptionItem> source,
            final QueryDto query, final ShareDescriptionItem shareDescriptionItem,
            final boolean isCollection, final boolean isPrimitive) {
        // Runs on the caller's thread before the worker starts, so a refused request shows its
        // warning and starts no thread.
        if (canStartDownload(isCollection)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Only one source is used, chosen in this order: query, then share, then item
                    // list. Any later source is ignored even if it is non-null.
                    if (query != null ) {
                        // Folders returned by the query are dropped rather than expanded. For
                        // share queries, each remaining file is given the query's share uid.
                        List<DescriptionItem> items = collectQueryItems(query, true);
                        if (items != null) {
                            List<DescriptionItem> descriptionItems =
                                    new ArrayList<DescriptionItem>();

                            for (DescriptionItem item : items) {
                                if (!(item instanceof FolderDescriptionItem)) {
                                    if (query instanceof ShareResourcesQueryDto) {
                                        item.setShareUid(((ShareResourcesQueryDto)query).getShareUid());
                                    }

                                    descriptionItems.add(item);
                                }
                            }

                            downloadBatch(descriptionItems, isCollection, isPrimitive);
                        }
                    } else if (shareDescriptionItem != null) {
                        // collectShareItems returns null when the share had groups but yielded
                        // nothing, and that ends the request after its toast. An empty list still
                        // goes to downloadBatch, which shows the nothing-found toast.
                        List<DescriptionItem> items = collectShareItems(shareDescriptionItem);
                        if (items != null) {
                            downloadBatch(items, isCollection, isPrimitive);
                        }
                    } else if (source != null) {
                        List<GroupDescriptionItem> groupDescriptionItems = new ArrayList<GroupDescriptionItem>();
                        List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();

                        // Plain items keep their order and expanded group members are appended
                        // after them, so the batch lists all plain items first.
                        for (DescriptionItem item : source) {
                            if (item instanceof GroupDescriptionItem) {
                                groupDescriptionItems.add((GroupDescriptionItem)item);
                            } else {
                                descriptionItems.add(item);
                            }
                        }

                        if (!groupDescriptionItems.isEmpty()) {
                            descriptionItems.addAll(collectGroupItems(groupDescriptionItems));
                        }

                        downloadBatch(descriptionItems, isCollection, isPrimitive);
                    }
                }

                // Expands each group into its member files with one fetchAllPages query per group,
                // under a collecting toast and a progress notification. The notification is
                // removed at the end whether or not a fetch failed. A ModelException that reaches
                // the catch stops the loop, and the members gathered so far are still returned.
                private List<DescriptionItem> collectGroupItems(final List<GroupDescriptionItem> groupDescriptionItems) {
                    List<DescriptionItem> list = new ArrayList<DescriptionItem>();
                    showToast(R.string.download_collecting_items, true);
                    final long notificationKey = showProgressNotification();
                    try {
                        for (GroupDescriptionItem item : groupDescriptionItems) {
                            // A group without a share uid uses a ListQueryDto whose type follows
                            // the group's class. A group of any other class leaves the type unset,
                            // and the isEmpty check below skips it.
                            if (TextUtils.isEmpty(item.getShareUid())) {
                                ListQueryDto dto = new ListQueryDto();
                                SortInfoDto sort = new SortInfoDto();
                                sort.setField("name");
                                sort.setSortType("asc");
                                dto.setSorting(sort);
                                dto.setStartItem(1);

                                dto.setCollectionName(item.getCollectionName());
                                dto.setCollectionName(item.getGroupUID());
                                dto.setAlbumName(item.getCollectionName());
                                if (item instanceof SongGroupsDescriptionItem) {
                                    dto.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST");
                                } else if (item instanceof VideoCollectionsDescriptionItem) {
                                    dto.setTypeOfItem("MOVIES_WITH_SPECIFIC_COLLECTION");
                                } else if (item instanceof PictureAlbumsDescriptionItem) {
                                    dto.setTypeOfItem("PICTURES_WITH_SPECIFIC_ALBUM");
                                } else if (item instanceof GalleryAlbumsDescriptionItem) {
                                    dto.setTypeOfItem("GALLERY_WITH_SPECIFIC_ALBUM");
                                }

                                if (!TextUtils.isEmpty(dto.getTypeOfItem())) {
                                    List<DescriptionItem> items = playlistQueryController.fetchAllPages(dto);
                                    if (items != null && !items.isEmpty()) {
                                        list.addAll(items);
                                    }
                                }
                            } else {
                                // Shared groups use the shared-with-me query types. Gallery albums
                                // and any other class have no mapping here, so they are logged and
                                // skipped.
                                ShareResourcesQueryDto dto = new ShareResourcesQueryDto();
                                if (item instanceof PictureAlbumsDescriptionItem) {
                                    dto.setTypeOfItem("PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME");
                                } else if (item instanceof VideoCollectionsDescriptionItem) {
                                    dto.setTypeOfItem("VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                                } else if (item instanceof SongGroupsDescriptionItem) {
                                    dto.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                                } else {
                                    log.error("DownloadHelper", "not supported descItem: %s", item);
                                    continue;
                                }

                                dto.setShareUid(item.getShareUid());
                                dto.setShareLocation(item.getShareLocation());
                                dto.setServer(item.getServer());
                                // collectShareResources catches its own ModelException and returns
                                // null, so a failure here skips only this group.
                                List<DescriptionItem> resources = collectShareResources(dto);
                                if (resources != null) {
                                    list.addAll(resources);
                                }
                            }
                        }
                    } catch (ModelException e) {
                        e.printStackTrace();
                        showToast(R.string.download_collecting_items_failed, false);
                    }

                    cancelProgressNotification(notificationKey);
                    return list;
                }

                // Sets name-ascending sorting from item 1 on the given dto, a change the caller
                // also sees, and fetches every page. Returns an empty list when nothing is found.
                // Returns null after a ModelException, once the failure toast is shown.
                private List<DescriptionItem> collectShareResources(final ShareResourcesQueryDto dto) {
                    List<DescriptionItem> list = null;
                    try {
                        list = new ArrayList<DescriptionItem>();
                        SortInfoDto sort = new SortInfoDto();
                        sort.setField("name");
                        sort.setSortType("asc");
                        dto.setSorting(sort);
                        dto.setStartItem(1);

                        List<DescriptionItem> items = playlistQueryController.fetchAllPages(dto);
                        if (items != null && !items.isEmpty()) {
                            list.addAll(items);
                        }
                    } catch (ModelException e) {
                        e.printStackTrace();
                        showToast(R.string.download_collecting_items_failed, false);
                        list = null;
                    }

                    return list;
                }

                // Expands a share into downloadable items by walking its resource summary groups
                // and then each group's resources. A share whose group count is zero returns an
                // empty list at once, with no toast or notification. Otherwise an empty result
                // becomes null after a nothing-found toast, which makes the caller skip
                // downloadBatch.
                private List<DescriptionItem> collectShareItems(final ShareDescriptionItem shareDescriptionItem) {
                    List<DescriptionItem> list = new ArrayList<DescriptionItem>();
                    int count = shareDescriptionItem.getResourceSummaryGroupCount();
                    if (count > 0) {
                        showToast(R.string.download_collecting_items, true);
                        final long notificationKey = showProgressNotification();

                        for (ResourceSummaryGroup rsg : shareDescriptionItem.getResourceSummaryGroups()) {
                            // Counts the resources in this group that had a size above zero but
                            // whose conversion failed. It restarts at zero for every group.
                            int ignoredAudioCount = 0;
                            List<ShareResourceDescriptionItem> resources = null;
                            try {
                                // Groups whose type or subtype the builder marks as skipped are
                                // not fetched. A ModelException shows a toast and leaves resources
                                // null, so only this group is lost and the loop continues.
                                if (!csDtoBuilder.isSkippedType(rsg) && !csDtoBuilder.isSkippedSubType(rsg)) {
                                    resources = shareResourcesQueryController.fetchAllResources(shareDescriptionItem.getContentToken(),
                                            rsg.getType(), rsg.getSubType(), 40, false);
                                }
                            } catch (ModelException e) {
                                showToast(R.string.download_share_resources_failed, true);
                            }

                            if (resources != null) {
                                // Each resource takes exactly one branch: a non-skipped plain
                                // file, a folder, a playlist, or anything else, which is only
                                // logged. A skipped-type item that is neither a folder nor a
                                // playlist ends in that last branch.
                                for (ShareResourceDescriptionItem item : resources) {
                                    // plain files become download items directly
                                    if (!csDtoBuilder.isSkippedType(item)
                                            && !csDtoBuilder.isSkippedSubType(item)
                                            && !"playlist".equalsIgnoreCase(item.getType())
                                            && !CsDtoBuilder.isFolder(item)) {
                                        try {
                                            list.add(remoteDescriptionFactory.createShareDescriptionItem(shareDescriptionItem, item, csDtoBuilder));
                                        } catch (ModelException ignored) {
                                            // Only failed conversions of non-empty resources are
                                            // counted, and the count is logged once per group
                                            // below.
                                            if (0 < item.getSize()) {
                                                ignoredAudioCount++;
                                                ignored.printStackTrace();
                                            } else {
                                                // empty files are skipped silently
                                                log.verboseFormat("DownloadHelper", "empty file: %s is ignored siliently!", item.getName());
                                            }
                                        }
                                    } else if (CsDtoBuilder.isFolder(item)) {
                                        // the sub folder content
                                        ShareResourcesQueryDto dto = new ShareResourcesQueryDto();
                                        // The folder is listed one level deep by
                                        // collectQueryItems, with no toast. Sub folders in the
                                        // result are dropped, and each file gets the share's
                                        // content token as its share uid.
                                        dto.setTypeOfItem("FILES_WITH_SPECIFIC_FOLDER_SHRE_WITH_ME");

                                        dto.setShareUid(shareDescriptionItem.getContentToken());
                                        dto.setShareLocation(item.getLocation());
                                        dto.setServer(remoteDescriptionFactory.getShareResourceHref(item, false));
                                        List<DescriptionItem> items = collectQueryItems(dto, false);
                                        if (items != null && !items.isEmpty()) {
                                            for (DescriptionItem folderItem : items) {
                                                if (!(folderItem instanceof FolderDescriptionItem)) {
                                                    folderItem.setShareUid(dto.getShareUid());
                                                    list.add(folderItem);
                                                }
                                            }
                                        }
                                    } else if ("playlist".equalsIgnoreCase(item.getType())) {
                                        ShareResourcesQueryDto dto = new ShareResourcesQueryDto();
                                        // The playlist's subtype selects the shared query type.
                                        // For an unknown subtype, continue moves on to the next
                                        // resource, not the next group.
                                        if ("image".equalsIgnoreCase(item.getSubType())) {
                                            dto.setTypeOfItem("PICTURE_WITH_SPECIFIC_ALBUM_SHRE_WITH_ME");
                                        } else if ("video".equalsIgnoreCase(item.getSubType())) {
                                            dto.setTypeOfItem("VIDEO_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                                        } else if ("audio".equalsIgnoreCase(item.getSubType())) {
                                            dto.setTypeOfItem("SONG_WITH_SPECIFIC_PLAYLIST_SHRE_WITH_ME");
                                        } else {
                                            log.error("DownloadHelper", "not supported type: %s, subType: %s",
                                                    item.getType(), item.getSubType());
                                            continue;
                                        }

                                        dto.setShareUid(shareDescriptionItem.getContentToken());
                                        dto.setShareLocation(item.getLocation());
                                        dto.setServer(remoteDescriptionFactory.getShareResourceHref(item, true));

                                        List<DescriptionItem> playlistItems = collectShareResources(dto);
                                        if (playlistItems != null) {
                                            list.addAll(playlistItems);
                                        }
                                    } else {
                                        log.error("DownloadHelper", "not supported type: %s", item.getType());
                                    }
                                }

                                if (ignoredAudioCount > 0) {
                                    log.error("DownloadHelper", "%d items failed to add into download queue",
                                            ignoredAudioCount);
                                }
                            }
                        }

                        // Removed before the emptiness check, so the notification goes away even
                        // when nothing was found.
                        cancelProgressNotification(notificationKey);
                        if (list.isEmpty()) {
                            showToast(R.string.download_nothing_found, true);
                            list = null;
                        }
                    }

                    return list;
                }

                // Fetches every item of a query through FileControllerImpl.fetchAllItems. With any
                // other FileController it returns null without fetching. When toast is true it
                // also shows the collecting toast and a progress notification around the fetch.
                // Returns null after a ModelException.
                private List<DescriptionItem> collectQueryItems(final QueryDto item, final boolean toast) {
                    List<DescriptionItem> list = null;
                    // The -1 is never used, because the notification is cancelled only when toast
                    // is true, and then the key has been replaced.
                    long notificationKey = -1;
                    if (toast) {
                        showToast(R.string.download_collecting_items, true);
                        notificationKey = showProgressNotification();
                    }
                    if (fileController instanceof FileControllerImpl) {
                        FileControllerImpl impl = (FileControllerImpl)fileController;
                        try {
                            list = impl.fetchAllItems(item);
                        } catch (ModelException e) {
                            e.printStackTrace();
                            showToast(R.string.download_collecting_items_failed, false);
                        }
                    }

                    if (toast) {
                        cancelProgressNotification(notificationKey);
                    }

                    return list;
                }

                // Filters, sizes and enqueues one batch while holding sSyncLock. Example: five
                // items with two already queued give isSingle false, itemSize 3, one new batch id
                // and three enqueueDownload calls, with is_first true only on the first. If a
                // single requested item was already queued, itemSize would be 0 and the
                // single-item-skipped toast would appear.
                private void downloadBatch(List<DescriptionItem> descriptionItems, final boolean isCollection, final boolean isPrimitive) {
                    synchronized (sSyncLock) {
                        if (descriptionItems != null && !descriptionItems.isEmpty()) {
                            // Taken before filtering, so the wording of the skipped toast reflects
                            // how many items were requested, not how many survived.
                            boolean isSingle = 2 > descriptionItems.size();
                            long overallSize = getOverallDownloadSize(descriptionItems);
                            int itemSize = descriptionItems.size();

                            // A batch id is drawn even when every item is filtered out and nothing
                            // is enqueued.
                            final long batchId = downloadQueue.nextBatchId();
                            if (itemSize > 0) {
                                boolean first = true;
                                for (DescriptionItem descriptionItem : descriptionItems) {
                                    // Checked before every item, and it must return true for that
                                    // item to be enqueued. Once it returns false, the remaining
                                    // items are dropped and only a log line is written.
                                    if (downloadQueue.isAfterCancelled(batchId)) {
                                        // A false result from execute also drops the rest of the
                                        // batch, and neither stop shows a toast.
                                        if (!enqueueDownload(batchId, descriptionItem, first, overallSize, itemSize, isCollection, isPrimitive)) {
                                            return;
                                        }
                                        first = false;
                                    } else {
                                        log.verboseFormat("DownloadHelper", "Batch %d cancelled", batchId);
                                        return;
                                    }
                                }
                            } else {
                                // Four messages cover a collection request versus a plain one,
                                // each with one or several requested items.
                                showToast(isCollection ?
                                                (isSingle ? R.string.download_collection_single_item_skipped : R.string.download_collection_items_skipped) :
                                                (isSingle ? R.string.download_single_item_skipped : R.string.download_items_skipped),
                                        false);
                            }
                        } else {
                            // Reached for a null or empty list, including the empty list from a
                            // share with no groups.
                            showToast(isCollection ? R.string.download_collection_nothing_found : R.string.download_nothing_found, false);
                        }
                    }
                }
                // Cancels on the main thread, using the same tag and fixed id that
                // showProgressNotification used.
                private void cancelProgressNotification(final long notificationKey) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notificationManager.cancel(String.valueOf(notificationKey), 53657);
                        }
                    });
                }

                // Uses the current time in milliseconds as the tag, so collections started at
                // different times get separate notifications under the same id 53657. The
                // notification is built on the worker thread and posted from the main thread. The
                // returned key is what cancelProgressNotification needs later.
                private long showProgressNotification() {
                    final long notificationKey = System.currentTimeMillis();
                    final Notification notification = notificationCreator.createSimpleNotification(53657);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notificationUtils.notifyWithTag(String.valueOf(notificationKey), 53657, notification);
                        }
                    });

                    return notificationKey;
                }
            }).start();
        }
    }

    /**
     * Runs a query on a new thread and passes the non-folder results to the callback on that
     * worker thread, not the main thread; for share queries each result is first given the query's
     * share uid. The callback is not called at all for a null query, for a FileController that is
     * not FileControllerImpl, or for a failed fetch. A failed fetch only shows a toast.
     */
    public final void queryItems(final QueryDto query, final SimpleGuiCallback<List<DescriptionItem>> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (query != null) {
                    List<DescriptionItem> items = null;
                    if (fileController instanceof FileControllerImpl) {
                        FileControllerImpl impl = (FileControllerImpl)fileController;
                        try {
                            items = impl.fetchAllItems(query);
                        } catch (ModelException e) {
                            e.printStackTrace();
                            showToast(R.string.download_collecting_items_failed, false);
                        }
                    }

                    if (items != null) {
                        List<DescriptionItem> descriptionItems =
                                new ArrayList<DescriptionItem>();

                        for (DescriptionItem item : items) {
                            if (!(item instanceof FolderDescriptionItem)) {
                                if (query instanceof ShareResourcesQueryDto) {
                                    item.setShareUid(((ShareResourcesQueryDto)query).getShareUid());
                                }

                                descriptionItems.add(item);
                            }
                        }

                        callback.onResult(descriptionItems);
                    }
                }
            }
        }).start();
    }

    /**
     * Collects the members of the given groups on a new thread and passes the list to the callback
     * from that thread. This happens once the loop ends or once a ModelException stops it; in the
     * second case the list holds the members gathered before the failure.
     */
    public final void fetchGroupItems(final List<DescriptionItem> items, final SimpleGuiCallback<List<DescriptionItem>> callback) {
        final List<DescriptionItem> list = new ArrayList<DescriptionItem>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (DescriptionItem item : items) {
                        // Only items without a share uid are considered, and only gallery albums
                        // get a query type. The isEmpty check skips all other items.
                        if (TextUtils.isEmpty(item.getShareUid())) {
                            ListQueryDto dto = new ListQueryDto();
                            SortInfoDto sort = new SortInfoDto();
                            sort.setField("name");
                            sort.setSortType("asc");
                            dto.setSorting(sort);
                            dto.setStartItem(1);

                            dto.setCollectionName(item.getCollectionName());
                            dto.setCollectionName(item.getGroupUID());
                            dto.setAlbumName(item.getCollectionName());
                            if (item instanceof GalleryAlbumsDescriptionItem) {
                                dto.setTypeOfItem("GALLERY_WITH_SPECIFIC_ALBUM");
                            }

                            if (!TextUtils.isEmpty(dto.getTypeOfItem())) {
                                List<DescriptionItem> items = playlistQueryController.fetchAllPages(dto);
                                if (items != null && !items.isEmpty()) {
                                    list.addAll(items);
                                }
                            }
                        }
                    }
                } catch (ModelException e) {
                    e.printStackTrace();
                    showToast(R.string.download_collecting_items_failed, false);
                }

                callback.onResult(list);
            }
        }).start();
    }

    /**
     * Decides from two states. If the holder is downloading, plain requests are refused with
     * cant_download_restore_in_progress and collection requests pass. If the holder is idle,
     * collection requests are refused with cant_restore_download_in_progress while the queue is
     * active, and everything else passes. Example: isCollection true, holder idle and queue active
     * give a warning and false.
     */
    private boolean canStartDownload(final boolean isCollection) {
        boolean result = true;
        if (this.descriptionItemHolder.getDownloading()) {
            if (!isCollection) {
                showWarningActivity("cant_download_restore_in_progress");
                result = false;
            }
        } else if (isCollection && downloadQueue.isActive()) {
            showWarningActivity("cant_restore_download_in_progress");
            result = false;
        }
        return result;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an Activity.
     * NO_HISTORY keeps the warning out of the back stack, and CLEAR_TOP removes activities above
     * an existing copy of it.
     */
    private void showWarningActivity(final String warningType) {
        Intent intent = this.warningFactory.getWarningIntent(this.context, warningType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Package-private entry point for a query source. Folder requests from downloadItem also
     * arrive here.
     */
    final void downloadQuery(final QueryDto query, final boolean isCollection, final boolean isPrimitive) {
        downloadFromSource(null, query, null, isCollection, isPrimitive);
    }

    /**
     * Forwards false for both flags whatever its arguments are, so the holder's downloading flag
     * is the only gate and wifiOnly is false.
     */
    final void downloadItemsUnchecked(final List<DescriptionItem> descriptionItems, final boolean isCollection, final boolean isPrimitive) {
        downloadFromSource(descriptionItems, null, null, false, false);
    }

    /**
     * Likewise passes false for isCollection, so a share download is gated only by the holder's
     * downloading flag.
     */
    final void downloadShare(final ShareDescriptionItem shareDescriptionItem, final boolean isCollection) {
        downloadFromSource(null, null, shareDescriptionItem, false, false);
    }

    /**
     * Returns the group's resources from the share identified by contentToken. Returns null when
     * no fetch is made or when a ModelException occurs; the exception is swallowed without a
     * toast.
     */
    final List<ShareResourceDescriptionItem> getGroupResources(final String contentToken, final ResourceSummaryGroup rsg) {
        try {
            if (csDtoBuilder.isSkippedType(rsg) || csDtoBuilder.isSkippedSubType(rsg)) {
                return shareResourcesQueryController.fetchAllResources(contentToken,
                        rsg.getType(), rsg.getSubType(), 40, false);
            }
        } catch (ModelException ignored) {
        }

        return null;
    }

    final FileAction getFileAction() {
        return currentFileAction;
    }

    final void setFileAction(FileAction fileAction) {
        currentFileAction = fileAction;
    }

    /**
     * Creates and runs a cancel task only while the queue reports itself active; otherwise the
     * call does nothing.
     */
    public final void cancelAllDownloads() {
        if (downloadQueue.isActive()) {
            cancelAllDownloadTaskProvider.get().execute();
        }
    }
}
