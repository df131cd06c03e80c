/*
 * Builds the list of local media and document items to sync, one content type per setting.
 * prepareLocalItems walks the media sync settings in order and sets the query's item type for
 * each. It then either fills the shared list from a LocalDescriptionFactory cursor through
 * loadDescriptionItemsFromCursor, or, for documents, lists files through a local file browser and
 * stops the loop. Before the first sync completes, only enabled settings are processed, storage
 * roots are resolved, excluded paths are filtered and user cancellation is checked. After it,
 * every setting is processed and none of those checks apply. A cancellation resumes the backup
 * state through SyncUtils.
 */
package com.bridato.syncdrive.android.model.util.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl.LocalFileBrowserImplFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionFactory;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.minonia.android.util.Log;
import com.minonia.mockable.java.io.FileFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class LocalDescriptionItemsUtils {

    private final Log log;
    private final ExcludePathsHelper excludePathsHelper;
    private final SyncConfigurationPrefHelper prefHelper;
    private final ApiConfigManager apiConfigManager;
    private final LocalDescriptionFactory localDescriptionFactory;

    private final LocalDescriptionHelper localDescriptionHelper;
    private final FileFactory fileFactory;
    /**
     * Package-visible. Its cancelled flag is polled during scanning, but only while the first sync
     * is not completed.
     */
    final SyncState syncState;
    private final LocalFileBrowserImplFactory localFileBrowserImplFactory;

    private final SyncUtils syncUtils;
    private final Context context;

    @Inject
    public LocalDescriptionItemsUtils (Log log, ExcludePathsHelper excludePathsHelper, SyncConfigurationPrefHelper prefHelper, ApiConfigManager apiConfigManager, LocalDescriptionFactory localDescriptionFactory,
                                       LocalDescriptionHelper localDescriptionHelper, FileFactory fileFactory, SyncState syncState, LocalFileBrowserImplFactory localFileBrowserImplFactory,
                                       SyncUtils syncUtils, Context context) {
        this.log = log;
        this.excludePathsHelper = excludePathsHelper;
        this.prefHelper = prefHelper;
        this.apiConfigManager = apiConfigManager;
        this.localDescriptionFactory = localDescriptionFactory;
        this.localDescriptionHelper = localDescriptionHelper;
        this.fileFactory = fileFactory;
        this.syncState = syncState;
        this.localFileBrowserImplFactory = localFileBrowserImplFactory;
        this.syncUtils = syncUtils;
        this.context = context;
    }

    /**
     * Returns null when no setting is processed or when the documents step leaves the list empty.
     * An enabled media setting with no matches returns an empty list instead.
     */
    public final List<DescriptionItem> prepareLocalItems(boolean isFirstSyncCompleted) throws  ModelException {
        List<DescriptionItem> localItems = null;
        // A single query object serves all settings, and each iteration changes only its item
        // type.
        ListQueryDto queryDto = null;
        log.verboseFormat("LocalDescriptionItemsUtils", "prepareLocalItems start");

        /**
         * Resolve storage roots just before any local file operation
         */
       queryDto = new ListQueryDto();
        // Storage roots are resolved only before the first sync has completed, like the
        // exclude-path filtering further down, which is also skipped afterwards.
        if(!isFirstSyncCompleted){
            excludePathsHelper.resolveStorageRoots();
        }
        for (int i = 0; i < SyncConfigurationPrefHelper.MEDIA_SYNC_SETTINGS.length; i++) {
            String settingName = SyncConfigurationPrefHelper.MEDIA_SYNC_SETTINGS[i];
            log.verboseFormat("LocalDescriptionItemsUtils", "prepareLocalItems - setting name: %s", settingName);
            // After the first sync, every setting is scanned whether or not it is enabled.
            if (isFirstSyncCompleted || prefHelper.isSettingEnabled(settingName)) {
                log.verboseFormat("LocalDescriptionItemsUtils", "prepareLocalItems - entering for i = %d, %s", i, settingName);
                // The list is created lazily, so it stays null if no setting qualifies.
                if (localItems == null) {
                    localItems = new ArrayList<DescriptionItem>();
                }

                log.verboseFormat("LocalDescriptionItemsUtils", "setItemTypeForQuery");
                // A type is set only when the setting matches and the API config enables that
                // content kind.
                if ("photos.sync".equals(settingName) && apiConfigManager.isPhotosEnabled()) {
                    queryDto.setTypeOfItem("PICTURE");
                } else if ("videos.sync".equals(settingName) && apiConfigManager.isVideosEnabled()) {
                    queryDto.setTypeOfItem("MOVIE");
                } else if ("music.sync".equals(settingName) && apiConfigManager.isMusicEnabled()) {
                    queryDto.setTypeOfItem("SONG");
                } else if ("document.sync".equals(settingName) && apiConfigManager.isDocumentsEnabled()) {
                    queryDto.setTypeOfItem("DOCUMENT");
                }
                log.verboseFormat("LocalDescriptionItemsUtils", "setItemTypeForQuery result: %s", queryDto.getTypeOfItem());

                // Documents bypass the cursor query. A file browser lists them, with a cancel
                // handler that reports cancellation only before the first sync completes.
                if ("document.sync".equals(settingName)) {
                    // Use the local file browser for Document
                    log.verboseFormat("LocalDescriptionItemsUtils", "getLocalDocs start");
                    List<DescriptionItem> docsList = localFileBrowserImplFactory.create(new CancelHandler() {
                        @Override
                        public final boolean isCancelled() {
                            return !isFirstSyncCompleted && syncState.getCancelled();

                        }
                    }, true).listFiles(null);

                    // The cancellation check is repeated after listing, so a cancel during the
                    // browse discards all documents and resumes the backup state.
                    if (!isFirstSyncCompleted && syncState.getCancelled()) {
                        this.onSyncCancelled();
                        log.info("LocalDescriptionItemsUtils", "fileBrowser.search() was cancelledByUser");
                        // we don't want to add docs if sync was cancelled, so we'll set docsList to null here
                        docsList = null;
                    } else {
                        log.info("LocalDescriptionItemsUtils", "all document files count=%d", docsList.size());
                    }

                    if (docsList != null) {
                        localItems.addAll(docsList);
                    }
                    // Media items gathered earlier also count, so the result becomes null only if
                    // neither media nor documents produced anything.
                    if (localItems.isEmpty()) {
                        localItems = null;
                    }
                    // The loop ends after documents, so any setting placed after document.sync in
                    // MEDIA_SYNC_SETTINGS is never processed.
                    break;
                } else {

                    ExcludePathsHelper.ContentType contentType;
                    if ("photos.sync".equals(settingName)) {
                        contentType = ExcludePathsHelper.ContentType.PICTURES;
                    } else if ("videos.sync".equals(settingName)) {
                        contentType = ExcludePathsHelper.ContentType.VIDEOS;
                    } else if ("music.sync".equals(settingName)) {
                        contentType = ExcludePathsHelper.ContentType.MUSIC;
                    } else {
                        // Any other setting name falls back to the documents content type for
                        // exclusion checks.
                        contentType = ExcludePathsHelper.ContentType.DOCUMENTS;
                    }

                    log.verboseFormat("LocalDescriptionItemsUtils", "getExcludeContentTypeForSetting result: %s",contentType.toString());
                    loadDescriptionItemsFromCursor(localItems, queryDto, contentType, isFirstSyncCompleted);
                }

            }
        }
        log.verboseFormat("LocalDescriptionItemsUtils", "prepareLocalItems end");
        return localItems;
    }

    /**
     * Appends qualifying items from a cursor to outItems and closes the cursor on every path. A
     * query failure is logged and treated the same as an empty cursor.
     */
    private void loadDescriptionItemsFromCursor(List<DescriptionItem> outItems, ListQueryDto queryDto,
                                                ExcludePathsHelper.ContentType excludeContentTypeForSetting, boolean isFirstSyncCompleted) {
        log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor start");
        Cursor cursor = null;
        try {
            cursor = localDescriptionFactory.queryCursor(context, queryDto);
        } catch (ModelException e) {
            cursor = null;
            log.verboseFormat("LocalDescriptionItemsUtils", "e: %s", e.getMessage());
        }
        try {
            if (cursor != null && cursor.getCount() > 0) {
                log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor cursor contains data");
                // Moves from before-first to the first row. The loop then advances one row per
                // pass until it is past the last row.
                cursor.moveToNext();
                DescriptionItem descriptionItem;
                // Holds only the names seen in this call. An item whose file name already appeared
                // in the same cursor is skipped, but duplicates across settings are not detected.
                Set<String> fileNames = new HashSet<>();
                while (!cursor.isAfterLast()) {
                    // Cancellation is checked before each row. On cancel, items already appended
                    // stay in outItems and the method returns early.
                    if (!isFirstSyncCompleted && syncState.getCancelled()) {
                        log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor cancelled by user");
                        this.onSyncCancelled();
                        // releasing cursor
                        LocalDescriptionHelper.closeCursor(cursor);
                        return;
                    }
                    log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor create description item");
                    descriptionItem = localDescriptionFactory.createItem(cursor, queryDto, context, false);
                    log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor description item created");
                    // Items with no local path are skipped entirely.
                    if (descriptionItem != null && !TextUtils.isEmpty(descriptionItem.getLocalFilePath())) {
                        log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor description item has local file path");
                        // Filter by setting here
                        if (!isFirstSyncCompleted && excludePathsHelper.isExcluded(descriptionItem.getLocalFilePath(), excludeContentTypeForSetting)) {
                            // Ignore the item
                        } else {
                            log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor item is not excluded");
                            String realFilePath = descriptionItem.getLocalFilePath();
                            // -1 marks a missing file. The item's size is replaced only when the
                            // file on disk has a positive length: a 2048-byte file sets size 2048,
                            // while a missing or empty file keeps the size the factory gave.
                            long realFileSize = -1;
                            File realFile = FileFactory.createFile(realFilePath);
                            if (realFile.exists()) {
                                realFileSize = realFile.length();
                            }
                            log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor item real size: %d", (Object) Long.valueOf(realFileSize));
                            if (0 < realFileSize) {
                                descriptionItem.getContentType().setSize(realFileSize);
                            }
                            // The first item with a given file name wins, and later items with
                            // that name are dropped even if their paths differ.
                            if (!fileNames.contains(descriptionItem.getFileName())) {
                                log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor item is not in unique names set");
                                outItems.add(descriptionItem);
                                fileNames.add(descriptionItem.getFileName());
                            }
                        }
                    }
                    log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor move to next item in cursor");
                    cursor.moveToNext();
                }
                log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor cursor loop end");
            }
        } finally {
            log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor close cursor");
            LocalDescriptionHelper.closeCursor(cursor);
        }
        log.verboseFormat("LocalDescriptionItemsUtils", "loadDescriptionItemsFromCursor end");
    }

    /**
     * Called on cancellation from both scanning paths. It only logs and asks SyncUtils to resume
     * the backup state.
     */
    final void onSyncCancelled() {
        log.verboseFormat("LocalDescriptionItemsUtils", "Sync was cancelled!");
        syncUtils.resumeBackupState();
    }

}
