/*
 * Answers whether client storage holds a document file that the given LocalFileCache does not
 * contain. hasFileNotBackedUp checks storage permissions, builds one MediaStore Files query in
 * buildQueryArguments and runs it on the "internal" and then the "external" volume, stopping at
 * the first volume that finds one. The query keeps paths ending in a configured extension and with
 * media_type 0. It drops paths containing "/." and paths starting with the storage roots or their
 * app-named folders. hasContentNotBackedUp then filters each row by the exclude and do-not-backup
 * rules and asks the cache.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore.Files;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.snc.SncConfiguration;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.permission.PermissionConstant;
import com.bridato.syncdrive.android.model.permission.PermissionManager;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.sync.SyncUtils;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LocalDocumentsBrowserImpl implements LocalDocumentsBrowser
{
    /**
     * Taken from the interface, so log lines carry the tag "LocalDocumentsBrowser".
     */
    private static final String logTag = LocalDocumentsBrowser.class
            .getSimpleName();

    private final ApiConfigManager apiConfigManager;
    private final ContentResolver contentResolver;
    private final ExcludePathsHelper excludePathsHelper;

    private final SyncUtils syncUtils;

    private final Context context;
    private final Log log;
    private final Storage storage;
    private final SncConfiguration sncConfiguration;
    private final DataStorage dataStorage;
    private final PermissionManager permissionManager;

    @Inject
    public LocalDocumentsBrowserImpl(ContentResolver contentResolver,
                                     ExcludePathsHelper excludePathsHelper,
                                     ApiConfigManager apiConfigManager, SyncUtils syncUtils, Log log,
                                     Storage storage, SncConfiguration sncConfiguration, DataStorage dataStorage,
                                     PermissionManager permissionManager, Context context) {
        this.contentResolver = contentResolver;
        this.excludePathsHelper = excludePathsHelper;
        this.apiConfigManager = apiConfigManager;
        this.syncUtils = syncUtils;
        this.log = log;
        this.storage = storage;
        this.sncConfiguration = sncConfiguration;
        this.dataStorage = dataStorage;
        this.permissionManager = permissionManager;
        this.context = context;
    }

    /**
     * Volume names passed to Files.getContentUri, scanned in this order.
     */
    private static final String[] volumeNames = {
            "internal",
            "external"};

    /**
     * Path and size are read for each row; date_modified is also the sort key.
     */
    private static final String[] fileColumns = {Files.FileColumns.DATA,
            Files.FileColumns.SIZE, Files.FileColumns.DATE_MODIFIED};

    private QueryArguments buildQueryArguments(long lastRemoteId) {
        // Converts seconds to milliseconds. hasFileNotBackedUp passes -1, giving -1000, so the
        // filter becomes date_modified > -1000.
        final long lastModificationTime = TimeUnit.MILLISECONDS.convert(lastRemoteId, TimeUnit.SECONDS);
        QueryArguments arguments = new QueryArguments();
        excludePathsHelper.resolveStorageRoots();
        // The config value is a comma-separated extension list; "pdf,doc" becomes the arguments
        // "%.pdf" and "%.doc", rewritten in place in the split array.
        arguments.selectionArgs = apiConfigManager.getConfigStringU().split(",");
        for (int i = 0; i < arguments.selectionArgs.length; i++) {
            arguments.selectionArgs[i] = "%." + arguments.selectionArgs[i];
        }

        // Gives one "_data LIKE ?" per extension, joined by OR. concatenateWhere later wraps each
        // part in parentheses and joins them with AND, so this OR group stays together.
        arguments.selection = joinWithSeparator("_data LIKE ?", arguments.selectionArgs.length, " OR ");
        arguments.projection = fileColumns;
        arguments.sortOrder = Files.FileColumns.DATE_MODIFIED + " ASC";

        // only files modified after the given time
        arguments.selection = DatabaseUtils.concatenateWhere(
                arguments.selection, "date_modified>?");
        // appendSelectionArgs adds to the end, so each clause must be appended in the same order
        // as its argument to keep the ? placeholders aligned.
        arguments.selectionArgs = DatabaseUtils.appendSelectionArgs(
                arguments.selectionArgs, new String[]{Long.toString(lastModificationTime)});
        arguments.selection = DatabaseUtils.concatenateWhere(
                arguments.selection, "_data NOT LIKE ?");
        // Drops any path containing "/.", such as a file or folder whose name starts with a dot.
        arguments.selectionArgs = DatabaseUtils.appendSelectionArgs(
                arguments.selectionArgs, new String[]{"%/.%"});
        // only files that are not media
        arguments.selection = DatabaseUtils.concatenateWhere(
                arguments.selection, "media_type=?");
        arguments.selectionArgs = DatabaseUtils.appendSelectionArgs(
                arguments.selectionArgs, new String[]{Integer.toString(0)});
        // The storage paths and app-named subfolders collected here are each excluded below by a
        // prefix match.
        String externalSD = storage.getExternalStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        File externalSDFile =  storage.getExternalStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        String externalSDPath = externalSDFile == null ? null : externalSDFile.getAbsolutePath();
        List<String> foldersToRemove = new ArrayList<>(4);
        if (!TextUtils.isEmpty(externalSD)) {
            foldersToRemove.add(externalSD);
        }

        if (!TextUtils.isEmpty(externalSDPath)) {
            foldersToRemove.add(externalSDPath + "/" + sncConfiguration.getAppName());
        }

        // Phone storage entries are added only when a phone storage file is found.
        if (null != storage.getPhoneStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)) {
            String internalSharedStorage = storage.getPhoneStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            File internalStorageFile = storage.getPhoneStorageFile(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            String internalStoragePath =  internalStorageFile == null ? null : internalStorageFile.getAbsolutePath();
            if (!TextUtils.isEmpty(internalSharedStorage)) {
                foldersToRemove.add(internalSharedStorage);
            }

            if (!TextUtils.isEmpty(internalStoragePath)) {
                foldersToRemove.add(internalStoragePath + "/" + sncConfiguration.getAppName());
            }
        }

        // Each entry P adds "_data NOT LIKE ?" with the argument "P%", excluding P and every path
        // that starts with it.
        for (String pathToExclude : foldersToRemove.toArray(new String[foldersToRemove.size()])) {
            arguments.selection = DatabaseUtils.concatenateWhere(
                    arguments.selection, "_data NOT LIKE ?");
            arguments.selectionArgs = DatabaseUtils.appendSelectionArgs(
                    arguments.selectionArgs, new String[]{pathToExclude + "%"});
        }

        return arguments;
    }

    @Override
    public final boolean hasFileNotBackedUp(long lastRemoteId,
                                            final LocalFileCache fileCache) throws ModelException {

        log.verboseFormat(logTag, "+hasFileNotBackedUpp(-1, " + fileCache + ") " + System.currentTimeMillis());

        boolean scanResult = false;

        // Without storage permission no query runs and the result stays false.
        if (permissionManager.hasPermissions(context, PermissionConstant.storageOnlyPermissions)) {
            final SyncUtils.DoNotBackupListValidator doNotBackupList = syncUtils.createDoNotBackupListValidator();
            // -1L is used whatever lastRemoteId holds, and the same arguments serve both volumes.
            final QueryArguments queryArguments = buildQueryArguments(-1L);

            int i = 0;
            // Stops after the first volume that reports a file not backed up.
            while (i < volumeNames.length && !scanResult) {
                scanResult = hasContentNotBackedUp(Files.getContentUri(volumeNames[i]), fileCache, doNotBackupList, queryArguments);
                i++;
            }
        } else {
            log.error(logTag, "hasContentNotBackedUp: permissions not granted");
        }

        log.verboseFormat(logTag, "-hasFileNotBackedUpp(-1, " + fileCache + ") " + System.currentTimeMillis());

        return scanResult;
    }

    /**
     * Repeats value count times with the separator between copies. Count 0 gives "", and count 3
     * with " OR " gives "v OR v OR v". A null separator joins the copies with nothing in between.
     */
    private static String joinWithSeparator(final String value,
                                                      final int count, final String separator) {

        final StringBuilder result = new StringBuilder();

        for (int i=0; i < count; i++) {

            if (i > 0 && separator != null) {
                result.append(separator);
            }

            result.append(value);
        }

        return result.toString();
    }

    private boolean hasContentNotBackedUp(final Uri uri, final LocalFileCache fileCache,
                                              final SyncUtils.DoNotBackupListValidator doNotBackupList,
                                              final QueryArguments queryArguments)
    {

        log.verboseFormat(logTag, "+hasContentNotBackedUp(" + uri + ", " + fileCache + ") " + System.currentTimeMillis());
        boolean result = false;

        // A null cursor leaves hasNext false, so the method returns false.
        final Cursor cursor = contentResolver.query(uri,
                queryArguments.projection, queryArguments.selection, queryArguments.selectionArgs,
                queryArguments.sortOrder);

        // One item and one content type are reused for every row, overwritten before each cache
        // lookup.
        DocumentDescriptionItem item = new DocumentDescriptionItem();
        ContentType contentType = new ContentType("?", 0L);
        boolean hasNext = cursor != null && cursor.moveToFirst();
        while (hasNext && !result) {

                final String filePath = cursor.getString(
                        cursor.getColumnIndex(Files.FileColumns.DATA));
                // A row is a candidate only if it is not excluded as a document, is not a
                // directory on disk and is not on the do-not-backup list.
                boolean isFileExcluded = excludePathsHelper != null && excludePathsHelper.isExcluded(filePath, ExcludePathsHelper.ContentType.DOCUMENTS);
                if (!isFileExcluded && !new File(filePath).isDirectory() && !doNotBackupList.isPathExcluded(filePath)) {
                    item.setLocalFilePath(filePath);
                    long size = cursor.getLong(
                            cursor.getColumnIndex(Files.FileColumns.SIZE));
                    contentType.setSize(size);
                    item.setContentType(contentType);
                    item.setSize(size);

                    // The first candidate missing from the cache ends the loop. Rows come in
                    // ascending date_modified order, so the oldest such file is found first.
                    if (!fileCache.containsItem(item)) {
                        result = true;
                    }
                }

                // next
                hasNext = cursor.moveToNext();
        }
        // Closed after the loop whether it ran to the end or stopped at a match.
        LocalDescriptionHelper.closeCursor(cursor);

        log.verboseFormat(logTag, "-hasContentNotBackedUp(" + uri + ", " + fileCache + ") " + System.currentTimeMillis());
        return result;
    }

    /**
     * Holds the parts of one ContentResolver query. selectionArgs must line up one-to-one with the
     * ? placeholders in selection.
     */
    private static class QueryArguments {

        private String selection;
        private String[] selectionArgs;
        private String[] projection;
        private String sortOrder;

    }
}
