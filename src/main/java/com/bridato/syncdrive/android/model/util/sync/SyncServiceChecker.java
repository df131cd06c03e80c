/*
 * Decides whether a background backup has anything to do, and measures what the device holds for
 * each content type. prepareLocalItems walks the enabled media settings and gathers local items
 * through collectLocalItems or getLocalDocuments. It then drops items the LocalFileCache already
 * holds and those the upload queue is sending, and if nothing is left it falls back to the call
 * log, SMS and MMS backup state. getLocalContentsInfo and hasContent answer per-type queries for
 * contacts, call logs, messages, media and documents. Each of these three check methods resets the
 * shared cancelled flag, and the loops poll it; handleCancellation restores backup state only
 * while syncOperation is still true.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.torsavio.android.sync.provider.Dataclasses;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper.ContentType;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalFileBrowser;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserImplFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto.QueryDensity;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionChecker.LocalContentsInfo;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.bridato.syncdrive.android.model.nab.Exceptions.NabException;
import com.bridato.syncdrive.android.model.nab.NabResultHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandler;
import com.bridato.syncdrive.android.model.nab.NabSyncServiceHandlerFactory;
import com.bridato.syncdrive.android.model.nab.utils.ContactsInterface;
import com.bridato.syncdrive.android.model.nab.utils.NabUtil;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.transport.UploadQueue;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageException;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageManager;
import com.bridato.syncdrive.android.model.util.sync.mm.MessageType;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

public class SyncServiceChecker {

    private static final String           TAG                     = "SyncServiceChecker";
    /**
     * Static, so one lock is shared by every instance of the checker; only fillContentsInfo takes
     * it, around its getUncachedItems call.
     */
    private static final Object           lock                    = new Object();
    private final SyncConfigurationPrefHelper syncConfigurationPrefHelper;
    /**
     * Working list for prepareLocalItems: it holds the uncached items, removeQueuedItems trims it,
     * and it is set back to null before that method returns, so nothing is kept between calls.
     */
    private List<DescriptionItem>         syncItems;
    /**
     * Assigned by getContactsContentsInfo when the contacts statistics are not read from the
     * database; it keeps only the last handler created.
     */
    protected NabSyncServiceHandler       syncServiceHandler;
    private final ExcludePathsHelper      excludePathsHelper;
    private final Provider<SyncUtils>     syncUtilsProvider;
    private final MessageManager          messageManager;
    private final Log                     log;
    /**
     * Written by cancel() from any thread and read by the loops here and by the CancelHandler
     * given to each LocalFileBrowser; volatile so those reads see the write.
     */
    private volatile boolean              cancelled;
    /**
     * Decides whether handleCancellation restores backup state. Only the constructor sets it true;
     * getLocalContentsInfo and hasContent set it false, and it then stays false for later calls on
     * the same instance.
     */
    private volatile boolean              syncOperation;
    private final LocalFileCache          localFileCache;
    private final LocalFileBrowserImplFactory      localFileBrowserFactory;
    private final LocalDescriptionFactory localDescriptionFactory;
    private Context                       context;
    private final UploadQueue             uploadQueue;
    private final LocalDescriptionHelper  localDescriptionHelper;
    @Inject
    PermissionManager                     mPermissionManager;
    @Inject
    NabSyncServiceHandlerFactory          mNabSyncServiceHandlerFactory;

    @Inject
    NabUtil                               mNabUtil;

    @Inject
    ApiConfigManager                      mApiConfigManager;

    @Inject
    public SyncServiceChecker(final Context context,
                              final ExcludePathsHelper excludePathsHelper,
                              final LocalFileCache localFileCache,
                              final LocalDescriptionHelper localDescriptionHelper,
                              final Log log,
                              final Provider<SyncUtils> syncUtilsProvider,
                              final LocalFileBrowserImplFactory localFileBrowserFactory,
                              final LocalDescriptionFactory localDescriptionFactory,
                              final MessageManager messageManager,
                              final UploadQueue uploadQueue,
                              final SyncConfigurationPrefHelper syncConfigurationPrefHelper) {
        syncOperation = true;
        this.context = context;
        this.excludePathsHelper = excludePathsHelper;
        this.localFileCache = localFileCache;
        this.localDescriptionHelper = localDescriptionHelper;
        this.log = log;
        this.syncUtilsProvider = syncUtilsProvider;
        this.localFileBrowserFactory = localFileBrowserFactory;
        this.localDescriptionFactory = localDescriptionFactory;
        this.messageManager = messageManager;
        this.uploadQueue = uploadQueue;
        this.syncConfigurationPrefHelper = syncConfigurationPrefHelper;
    }

    /**
     * Stops a check that runs: it ends at its next step as cancelled. The next check starts
     * afresh.
     */
    public final void cancel() {
        cancelled = true;
    }

    /**
     * Returns true when a backup has work. Media and document items that are neither cached nor
     * already queued for upload are checked first; if none are left, the call log and message
     * settings decide. Returns false at once when no sync setting is enabled, and a
     * MessageException from the message checks propagates to the caller.
     */
    public final boolean prepareLocalItems () throws MessageException {

        // make sure that we have some items to backup first
        boolean hasSyncs = false;
        // Clears any cancel left from an earlier check, so only a cancel() during this call stops
        // it.
        cancelled = false;

        if (syncConfigurationPrefHelper.isAnySyncEnabled()) {
            try {

                if (!cancelled) {
                    log.verboseFormat(TAG, "prepareLocalItems start");
                    ListQueryDto queryDto = new ListQueryDto();
                    queryDto.setQueryDensity(QueryDensity.SLIM_QUERY);

                    excludePathsHelper.resolveStorageRoots();

                    // get the local media items
                    List<DescriptionItem> localItems = null;
                    // The same queryDto is reused for every setting; each pass changes only its
                    // item type before querying.
                    for (int i = 0; i < SyncConfigurationPrefHelper.MEDIA_SYNC_SETTINGS.length; i++) {
                        final String setting = SyncConfigurationPrefHelper.MEDIA_SYNC_SETTINGS[i];
                        if (!syncConfigurationPrefHelper.isSettingEnabled(setting)) {
                            continue;
                        }
                        log.verboseFormat(TAG, "prepareLocalItems - entering for %s", setting);
                        if (null == localItems) {
                            localItems = new ArrayList<DescriptionItem>();
                        }

                        // Maps each media setting to the item type that the cursor query filters
                        // on.
                        if ("photos.sync".equals(setting)) {
                            queryDto.setTypeOfItem("PICTURE");
                        } else if ("videos.sync".equals(setting)) {
                            queryDto.setTypeOfItem("MOVIE");
                        } else if ("music.sync".equals(setting)) {
                            queryDto.setTypeOfItem("SONG");
                        } else if ("document.sync".equals(setting)) {
                            queryDto.setTypeOfItem("DOCUMENT");
                        }

                        // Settings other than document.sync go through the media cursor; the final
                        // else applies the DOCUMENTS exclusion rules to any other setting.
                        if (!"document.sync".equals(setting)) {
                            ExcludePathsHelper.ContentType contentType = null;
                            if ("photos.sync".equals(setting)) {
                                contentType = ExcludePathsHelper.ContentType.PICTURES;
                            } else if ("videos.sync".equals(setting)) {
                                contentType = ExcludePathsHelper.ContentType.VIDEOS;
                            } else if ("music.sync".equals(setting)) {
                                contentType = ExcludePathsHelper.ContentType.MUSIC;
                            } else {
                                contentType = ExcludePathsHelper.ContentType.DOCUMENTS;
                            }
                            collectLocalItems(localItems, queryDto, contentType);
                        } else {
                            // Documents come from a file browser rather than a cursor. The break
                            // ends the loop here, so settings listed after document.sync in
                            // MEDIA_SYNC_SETTINGS are not visited, and an empty list becomes null
                            // so the check below reports no media.
                            final List<DescriptionItem> localDocItems = getLocalDocuments();
                            if (localDocItems != null) {
                                localItems.addAll(localDocItems);
                            }
                            if (localItems.isEmpty()) {
                                localItems = null;
                            }
                            break;
                        }

                    }

                    // Example: 10 local photos, 7 of them already cached and 2 of the remaining 3
                    // in the upload queue, leave one item, so hasSyncs is true.
                    if (null != localItems && !localItems.isEmpty()) {

                        // A cancel during collection still arrives here with a partial list;
                        // handleCancellation runs and hasSyncs stays false.
                        if (cancelled) {
                            handleCancellation();
                        } else {
                            if (syncItems == null) {
                                syncItems = new ArrayList<DescriptionItem>();
                            } else {
                                syncItems.clear();
                            }
                            // Whatever was created or cleared above, syncItems ends up as this
                            // result, which may be null; the hasSyncs test below allows for that.
                            syncItems = localFileCache.getUncachedItems(localItems);
                            // Must follow the assignment above, because removeQueuedItems works on
                            // syncItems in place.
                            removeQueuedItems();
                            hasSyncs = syncItems != null && !syncItems.isEmpty();
                        }
                    } else {
                        hasSyncs = false;
                    }
                } else {
                    handleCancellation();
                }
            } catch (ModelException e) {
                e.printStackTrace();
                // A failure while gathering is reported as work found, and the message checks
                // below are then skipped.
                hasSyncs = true;
            }

            // Dropped before returning, so no item list outlives the check.
            syncItems = null;
            if (!hasSyncs) {
                final SharedPreferences preferences = context.getSharedPreferences("sync.prefs", Context.MODE_PRIVATE);
                // For each type the test is enabled && (!synced || isBackedUp). Example for call
                // logs with the setting on: calls.synced false gives true; calls.synced true and
                // not backed up gives false; calls.synced true and backed up gives true.
                // messages.sync is tested against both the SMS and the MMS flags, and either one
                // is enough.
                hasSyncs = (syncConfigurationPrefHelper.isSettingEnabled("calllogs.sync") &&
                        // if setting is enabled, but not backed up
                        (!(preferences.getBoolean("calls.synced", false) && !messageManager
                                .isBackedUp(MessageType.CALL)))) ||
                        (syncConfigurationPrefHelper.isSettingEnabled("messages.sync") &&
                                // if setting is enabled, but not backed up
                                (!((preferences.getBoolean("sms.synced", false) && !messageManager
                                        .isBackedUp(MessageType.SMS)))))
                        ||
                        (syncConfigurationPrefHelper.isSettingEnabled("messages.sync") &&
                                // if setting is enabled, but not backed up
                                (!(preferences.getBoolean("mms.synced", false) && !messageManager
                                        .isBackedUp(MessageType.MMS))));
            }
        }
        return hasSyncs;
    }

    /**
     * Returns counts and sizes for one type, or null when the needed permission is missing or, for
     * media and documents, when the check was cancelled or failed. CONTACTS, CALL_LOGS and
     * MESSAGES each need their own permission; any other string goes to buildContentsInfo as a
     * media or document type.
     */
    public final LocalContentsInfo getLocalContentsInfo(final String typeOfItem,
                                                        final boolean back) {
        // Marks this as a non-sync check, so a cancel here only logs and does not restore backup
        // state.
        syncOperation = false;
        cancelled = false;
        if (TextUtils.equals("CONTACTS", typeOfItem)) {
            if (mPermissionManager.hasPermissions(context, PermissionConstant.contactsAccountPermissionsCopy)) {
                return getContactsContentsInfo();
            }
        } else if (TextUtils.equals("CALL_LOGS", typeOfItem)) {
            if (mPermissionManager.hasPermissions(context, PermissionConstant.phonePermissions)) {
                return getCallLogsContentsInfo(typeOfItem);
            }
        } else if (TextUtils.equals("MESSAGES", typeOfItem)) {
            if (mPermissionManager.hasPermissions(context, PermissionConstant.smsPermissions)) {
                return getMessagesContentsInfo(typeOfItem);
            }
        } else {
            LocalContentsInfo localContentsInfo = buildContentsInfo(typeOfItem);
            if (localContentsInfo != null) {
                return localContentsInfo;
            }
        }
        return null;
    }

    /**
     * Wraps fillContentsInfo, turning both a cancel (a false return) and a ModelException into
     * null.
     */
    private LocalContentsInfo buildContentsInfo(final String typeOfItem) {
        LocalContentsInfo localContentsInfo = null;
        try {
            localContentsInfo = new LocalContentsInfo(typeOfItem);
            boolean getSuccess = fillContentsInfo(localContentsInfo, typeOfItem);
            if (!getSuccess) {
                log.error(TAG, "checking get canceled!");
                localContentsInfo = null;
            }
        } catch (ModelException e) {
            e.printStackTrace();
            localContentsInfo = null;
        }
        return localContentsInfo;
    }

    private LocalContentsInfo getMessagesContentsInfo(final String typeOfItem) {
        LocalContentsInfo messagesInfo = new LocalContentsInfo(typeOfItem);
        try {
            // The pending count, which the screens read as the total, is SMS plus MMS. On
            // MessageException no count is set.
            messagesInfo.setPendingCount(messageManager.getPendingCount(MessageType.SMS)
                    + messageManager.getPendingCount(MessageType.MMS));
            messagesInfo.setTotalCount(messagesInfo.getPendingCount());
        } catch (MessageException e) {
            e.printStackTrace();
        }
        return messagesInfo;
    }

    /**
     * Uses only the pending count from the message store and copies it into the total; on
     * MessageException both keep the values a new LocalContentsInfo starts with.
     */
    private LocalContentsInfo getCallLogsContentsInfo(final String typeOfItem) {
        LocalContentsInfo callLogsInfo = new LocalContentsInfo(typeOfItem);
        try {
            callLogsInfo.setPendingCount(messageManager.getPendingCount(MessageType.CALL));
            callLogsInfo.setTotalCount(callLogsInfo.getPendingCount());
        } catch (MessageException e) {
            e.printStackTrace();
        }
        return callLogsInfo;
    }

    /**
     * Counts contacts still to back up. When NabUtil reports 1, the count is read from the
     * contacts statistics provider; otherwise a handler is asked directly. The count serves as
     * both the pending and the total value.
     */
    private LocalContentsInfo getContactsContentsInfo() {
        int backUpCount = 0;
        if (1 == mNabUtil.getContactsSyncStatsFromDatabase()) {
            final Cursor cursor = context.getContentResolver().query(Dataclasses.DataclassStatistics.CONTENT_URI,
                    ContactsInterface.DATACLASS_PROJECTION, null, null, null);
            try {
                // Column 1 is read on every row, so with several rows the last row's value wins.
                // Any exception, including one from a null cursor, leaves the count at 0.
                while (cursor.moveToNext()) {
                    int updatedNumberColumn = 1;
                    if (cursor.getCount() > 0) {
                        backUpCount = cursor.getInt(updatedNumberColumn);
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // The callbacks are empty; only the value returned by getContactsNotBackedUpCount
            // below is used.
            syncServiceHandler = mNabSyncServiceHandlerFactory.create(new NabResultHandler() {
                @Override
                public void onNabCallSuccess(final int opCode,
                                             final Map<String, Object> result) {
                }
                @Override
                public void onNabCallFail(final NabException exception) {
                }
            });
            backUpCount = syncServiceHandler.getContactsNotBackedUpCount();
        }
        LocalContentsInfo contactsInfo = new LocalContentsInfo("CONTACTS");
        contactsInfo.setPendingCount(backUpCount);
        contactsInfo.setTotalCount(backUpCount);
        return contactsInfo;
    }

    /**
     * Tells whether a type has anything on the device or in its restore state. Media types stop at
     * the first usable cursor row, DOCUMENT asks the file browser, and CONTACTS is always true.
     * CALL_LOGS and MESSAGES use isRestored, and MESSAGES also needs the SMS permission. Errors
     * and unknown types give false.
     */
    public final boolean hasContent(final String typeOfItem, final boolean back) {
        syncOperation = false;
        boolean hasContent;
        cancelled = false;
        ContentType contentType = null;
        boolean isMedia = false;
        if (TextUtils.equals("PICTURE", typeOfItem)) {
            contentType = ExcludePathsHelper.ContentType.PICTURES;
            isMedia = true;
        } else if (TextUtils.equals("SONG", typeOfItem)) {
            contentType = ExcludePathsHelper.ContentType.MUSIC;
            isMedia = true;
        } else if (TextUtils.equals("MOVIE", typeOfItem)) {
            contentType = ExcludePathsHelper.ContentType.VIDEOS;
            isMedia = true;
        } else {
            contentType = ExcludePathsHelper.ContentType.DOCUMENTS;
        }
        if (isMedia) {
            ListQueryDto queryDto = new ListQueryDto();
            queryDto.setTypeOfItem(typeOfItem);
            queryDto.setQueryDensity(QueryDensity.SLIM_QUERY);
            hasContent = hasDescriptionItems(queryDto, contentType);
        } else if (TextUtils.equals("DOCUMENT", typeOfItem)) {
            // The CancelHandler exposes this checker's cancelled flag to the browser.
            LocalFileBrowser fileBrowser = localFileBrowserFactory.create(new CancelHandler() {

                @Override
                public final boolean isCancelled() {
                    return cancelled;
                }
            }, true);
            hasContent = fileBrowser.hasFiles();

        } else if (TextUtils.equals("CONTACTS", typeOfItem)) {
             hasContent = true;
        } else if (TextUtils.equals("CALL_LOGS", typeOfItem)) {
            // Unlike MESSAGES, this branch checks no permission; a MessageException counts as no
            // content.
            try {
                hasContent = messageManager.isRestored(MessageType.CALL);
            } catch (MessageException e) {
                e.printStackTrace();
                hasContent = false;
            }
        } else if (TextUtils.equals("MESSAGES", typeOfItem)) {
            if (mPermissionManager.hasPermissions(context, PermissionConstant.smsPermissions)) {
                try {
                    hasContent = messageManager.isRestored(MessageType.MMS)
                            || messageManager.isRestored(MessageType.SMS);
                } catch (MessageException e) {
                    e.printStackTrace();
                    hasContent = false;
                }
            } else {
                hasContent = false;
            }
        } else {
            log.verboseFormat(TAG, "hasContentsOf, not supported: %s", typeOfItem);
            hasContent = false;
        }
        log.verboseFormat(TAG, "typeOfItem: %s, hasContent: %b", typeOfItem, hasContent);
        return hasContent;
    }

    /**
     * Appends each usable, non-excluded item from the cursor to localItems and returns the total
     * byte size seen. Rows without a path or under an excluded path are skipped. A failed query or
     * an empty cursor adds nothing and returns 0. A cancel returns the sum so far and leaves the
     * items already added in the list.
     */
    private long collectLocalItems(final List<DescriptionItem> localItems, final ListQueryDto queryDto,
                                   final ExcludePathsHelper.ContentType contentType) {
        Cursor cursor = null;
        try {
            cursor = localDescriptionFactory.queryCursor(context,
                    queryDto);
        } catch (final ModelException e) {
            log.verboseFormat(TAG, "e: %s", e.getMessage());
        }
        long sizeCount = 0;
        try {
            if (null != cursor && cursor.getCount() > 0) {
                cursor.moveToNext();
                DescriptionItem item = null;
                // Holds the names already added in this call. A later item with the same file name
                // is not added, but its size is still counted. Example: two 100-byte files named
                // a.jpg in different folders give one item and a sum of 200.
                final Set<String> queueItems = new HashSet<String>();
                while (!cursor.isAfterLast()) {
                    if (cancelled) {
                        handleCancellation();
                        LocalDescriptionHelper.closeCursor(cursor);
                        return sizeCount;
                    }
                    item = localDescriptionFactory.createItem(cursor, queryDto, context, false);
                    if (null != item && !TextUtils.isEmpty(item.getLocalFilePath())) {
                        if (!excludePathsHelper.isExcluded(item.getLocalFilePath(), contentType)) {
                            // A missing file keeps size -1 and an empty file gives 0; in both
                            // cases neither the item's size nor the sum changes.
                            long size = -1;
                            final File file = new File(item.getLocalFilePath());
                            if (file.exists()) {
                                size = file.length();
                            }
                            if (size > 0) {
                                item.getContentType().setSize(size);
                                sizeCount += size;
                            }
                            // add item to sync list
                            if (!queueItems.contains(item.getFileName())) {
                                localItems.add(item);
                                queueItems.add(item.getFileName());
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return sizeCount;
    }


    /**
     * Returns true on the first row with a non-empty, non-excluded path; unlike collectLocalItems,
     * it does not check that the file exists. A cancel, a ModelException, an empty cursor or no
     * usable row gives false.
     */
    private boolean hasDescriptionItems(final ListQueryDto queryDto,
                                        final ContentType contentType) {
        boolean hasItems = false;
        Cursor cursor = null;
        try {
            cursor = localDescriptionFactory.queryCursor(context,
                    queryDto);
            if (null != cursor && cursor.getCount() > 0) {
                DescriptionItem item;
                cursor.moveToNext();
                while (!cursor.isAfterLast()) {
                    if (cancelled) {
                        handleCancellation();
                        LocalDescriptionHelper.closeCursor(cursor);
                        return false;
                    }
                    item = localDescriptionFactory.createItem(cursor, queryDto, context, false);
                    if (null != item && !TextUtils.isEmpty(item.getLocalFilePath())) {
                        if (!excludePathsHelper.isExcluded(item.getLocalFilePath(), contentType)) {
                            // found files
                            hasItems = true;
                            log.verboseFormat(TAG, "item: %s", item.getLocalFilePath());
                            break;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            if (hasItems) {
                log.verboseFormat(TAG, "hasDescriptionItemsFromCursor, type: %s", queryDto.getTypeOfItem());
            }
        } catch (final ModelException e) {
            log.verboseFormat(TAG, "e: %s", e.getMessage());
            hasItems = false;
        } finally {
            LocalDescriptionHelper.closeCursor(cursor);
        }
        return hasItems;
    }

    /**
     * Lists document files through a LocalFileBrowser that reads this checker's cancelled flag.
     * Returns null when the storage permission is missing, or when a cancel has been seen by the
     * time listing ends, so callers must handle null.
     */
    private List<DescriptionItem> getLocalDocuments() throws ModelException {
        log.verboseFormat(TAG, "getLocalDocs start");
        final LocalFileBrowser fileBrowser = localFileBrowserFactory.create(
                new CancelHandler() {

                    @Override
                    public final boolean isCancelled() {
                        return cancelled;
                    }
                }, true);
        List<DescriptionItem> foundFiles = null;
        // Check if we have permissions
        if (mPermissionManager.hasPermissions(context, PermissionConstant.storageOnlyPermissions)) {
            foundFiles = fileBrowser.listFiles(null);
            log.info(TAG, "all document files count=%d", foundFiles.size());
        }
        if (cancelled) {
            handleCancellation();
            log.info(TAG, "fileBrowser.search() was cancelledByUser");
            foundFiles = null;
        }
        return foundFiles;
    }

    /**
     * Runs wherever a step sees cancelled. During a sync check it calls resumeBackupState on the
     * SyncUtils from the provider; for the per-type checks it only logs.
     */
    private void handleCancellation() {
        if (syncOperation) {
            log.verboseFormat(TAG, "Sync was cancelled!");
            syncUtilsProvider.get().resumeBackupState();
        } else {
            log.verboseFormat(TAG, "operation is not part of sync, ignore");
        }
    }
    /**
     * Remove from sync list items currently in upload queue
     */
    private void removeQueuedItems() {
        // Only acts while the upload queue is uploading, and matches items by file name in a
        // nested scan. On a match the sync item is removed and i steps back, so the element that
        // shifted into slot i is checked next. Example: syncItems [a, b, c] and queue [b] remove b
        // at i = 1, then i is 1 again and c is checked, leaving [a, c].
        if (uploadQueue.isUploading()) {
            List<DescriptionItem> queueList = uploadQueue.getAllItems();
            String queueItem = null;
            String syncItem = null;
            for (int i = 0; i < syncItems.size(); i++) {
                for (int j = 0; j < queueList.size(); j++) {
                    if (queueList.get(j) == null || queueList.get(j).getFileName() == null) {
                        continue;
                    }
                    queueItem = queueList.get(j).getFileName();
                    if (syncItems.get(i) == null) {
                        continue;
                    }
                    syncItem = syncItems.get(i).getFileName();
                    if (queueItem.equals(syncItem)) {
                        log.info(TAG, "remove syncList item: %s, queueList.size: %d", syncItems.get(i).getFileName(),
                                queueList.size());
                        syncItems.remove(i);
                        i--;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fills the total count and size from the local items, and the pending count and size from
     * those not in LocalFileCache. Returns false only when a cancel is seen before starting or
     * before the cache lookup. For DOCUMENT, a null list (no permission, or cancelled during
     * listing) leaves the totals unset and still returns true.
     */
    private boolean fillContentsInfo(final LocalContentsInfo localContentsInfo,
                                     final String type) throws ModelException {
        List<DescriptionItem> localItems = null;
        if (cancelled) {
            handleCancellation();
            return false;
        }
        ExcludePathsHelper.ContentType contentType = null;
        if (TextUtils.equals("PICTURE", type)) {
            contentType = ExcludePathsHelper.ContentType.PICTURES;
        } else if (TextUtils.equals("SONG", type)) {
            contentType = ExcludePathsHelper.ContentType.MUSIC;
        } else if (TextUtils.equals("MOVIE", type)) {
            contentType = ExcludePathsHelper.ContentType.VIDEOS;
        } else {
            contentType = ExcludePathsHelper.ContentType.DOCUMENTS;
        }
        localItems = new ArrayList<DescriptionItem>();
        ListQueryDto queryDto = new ListQueryDto();
        queryDto.setTypeOfItem(type);
        queryDto.setQueryDensity(QueryDensity.SLIM_QUERY);
        if (!"DOCUMENT".equals(type)) {
            // The total size comes from collectLocalItems, which also counts items dropped as
            // duplicate names, so it can exceed the sum over the listed items.
            final long total = collectLocalItems(localItems, queryDto, contentType);
            localContentsInfo.setTotalSize(total);
            localContentsInfo.setTotalCount(localItems.size());
        } else {
            localItems = getLocalDocuments();
            if (null != localItems) {
                long total = 0;
                for (DescriptionItem item : localItems) {
                    total += item.getContentType().getSize();
                }
                localContentsInfo.setTotalSize(total);
                localContentsInfo.setTotalCount(localItems.size());
            }
        }
        if (null != localItems && !localItems.isEmpty()) {
            if (cancelled) {
                handleCancellation();
                return false;
            }
            List<DescriptionItem> localUncachedItems = null;
            synchronized (lock) {
                localUncachedItems = localFileCache.getUncachedItems(localItems);
            }
            if (null != localUncachedItems) {
                // Example: 5 local items of which 2 are cached give a pending count of 3, and the
                // pending size is the sum of those 3 sizes.
                localContentsInfo.setPendingCount(localUncachedItems.size());
                long backupSize = 0;
                for (final DescriptionItem item : localUncachedItems) {
                    backupSize += item.getContentType().getSize();
                }
                localContentsInfo.setPendingSize(backupSize);
            } else {
                log.verboseFormat(TAG, "item is null!");
            }
            log.verboseFormat(TAG, "localContentsInfo: %s", localContentsInfo);
        }
        return true;
    }
}
