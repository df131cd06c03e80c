/*
 * Lists document files on the device, and checks whether any exist, by querying the MediaStore
 * files table of the internal and external volumes. buildQueryArguments combines the configured
 * extension list, fixed hidden and system path patterns, storage folders to skip and an optional
 * ListQueryDto into one selection, argument array and sort order. execute runs that query against
 * each volume in turn and feeds the rows to a CursorProcessor. SearchCursorProcessor turns each
 * accepted row into a DocumentDescriptionItem for listFiles, while HasFileCursorProcessor stops at
 * the first acceptable file for hasFiles. Both processors skip directories, and they also skip
 * paths the exclusion helper rejects when the browser was built for photos; a CancelHandler can
 * end the scan between volumes or rows.
 */
package com.bridato.syncdrive.android.model.datalayer.gui.endpoints.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.text.TextUtils;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.configuration.Storage;
import com.bridato.syncdrive.android.model.configuration.storage.HandsetStorageHandler;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.ContentType;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.CancelHandler;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.LocalFileBrowser;
import com.bridato.syncdrive.android.model.gui.description.TypeRecognized;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.SearchQueryDto;
import com.bridato.syncdrive.android.model.util.DataStorage;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * AutoFactory generates a factory whose create method takes only the parameters not marked
 * Provided, the CancelHandler and the isPhotos flag, and injects the rest.
 */
@AutoFactory
public class LocalFileBrowserImpl implements LocalFileBrowser {

    /**
     * MediaStore volume names; execute queries them in this order, so internal results come first
     * in any combined result.
     */
    private static final String[] STORAGE_VOLUMES = { "internal", "external" };

    /**
     * Bound in this order to the NOT LIKE placeholders: "%/.%" matches any path with a segment
     * starting with a dot, and the others match paths beginning with those roots.
     */
    private static final String[] EXCLUDED_PATH_PATTERNS = new String[] { "%/.%", "/sys%", "/proc%", "/dev%" };

    /**
     * SearchCursorProcessor copies these columns into ContentValues, so a column read there must
     * be listed here to yield a value.
     */
    private static final String[] SEARCH_PROJECTION = new String[] { FileColumns.DATA, FileColumns.TITLE,
            FileColumns.MIME_TYPE, FileColumns.SIZE, FileColumns.DATE_MODIFIED, FileColumns.DATE_ADDED };

    /**
     * hasFiles needs only the path, so no other column is fetched.
     */
    private static final String[] HAS_FILES_PROJECTION = new String[] { FileColumns.DATA };

    private final CancelHandler mCancelHandler;
    private final Log mLog;
    private final TypeRecognized mTypeRecognized;
    private final Storage mStorage;
    private final DataStorage mDataStorage;
    private final ExcludePathsHelper mExcludePathsHelper;
    private final ApiConfigManager mApiConfigManager;
    private final ContentResolver mContentResolver;

    /**
     * Holds the four arguments of ContentResolver.query; buildQueryArguments fills the selection,
     * its arguments and the sort order, and execute sets the projection from the processor.
     */
    private static class QueryArguments {

        public String sortOrder;

        public String[] projection;

        public String selection;

        /**
         * Must hold exactly one entry per ? in selection, in the same order as the placeholders.
         */
        public String[] selectionArgs;

        /**
         *
         * @return a debug printable string of these arguments.
         */
        @Override
        public String toString() {
            // Printed by the verbose log in execute; null or empty fields show as empty brackets
            // or quotes.
            StringBuilder sb = new StringBuilder();
            sb.append("projection=[");
            if (projection != null && projection.length > 0) {
                for (int i = 0; i < projection.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(projection[i]);
                }
            }
            sb.append("] ");
            sb.append(", selection=\"");
            if (selection != null && !selection.isEmpty()) {
                sb.append(selection);
            }
            sb.append("\" ");
            sb.append(", selection_args=[");
            if (selectionArgs != null && selectionArgs.length > 0) {
                for (int i = 0; i < selectionArgs.length; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(selectionArgs[i]);
                }
            }
            sb.append("] ");
            sb.append("order_by=\"");
            if (sortOrder != null && !sortOrder.isEmpty()) {
                sb.append(sortOrder);
            }
            sb.append("\"");
            return sb.toString();
        }
    }

    /**
     * execute keeps reading volumes and rows only while isDone() returns true, so true means more
     * rows are wanted; process receives a cursor positioned on one row, and getResult is read
     * after the loop ends.
     */
    private interface CursorProcessor<T> {
        boolean isDone();

        void process(Cursor cursor);

        T getResult();

        String[] getProjection();
    }

    /**
     * When isPhotos is false the Provider is never resolved, mExcludePathsHelper stays null, and
     * both processors skip the per-path exclusion check.
     */
    @Inject
    public LocalFileBrowserImpl(@Provided Log log,
            @Provided ContentResolver contentResolver,
            @Provided ApiConfigManager apiConfigManager,
            @Provided TypeRecognized typeRecognized,
            @Provided Storage storage,
            @Provided DataStorage dataStorage,
            @Provided Provider<ExcludePathsHelper> excludePathsHelper,
            CancelHandler cancelHandler,
            boolean isPhotos) {
        this.mLog = log;
        this.mContentResolver = contentResolver;
        this.mApiConfigManager = apiConfigManager;
        this.mTypeRecognized = typeRecognized;
        this.mStorage = storage;
        this.mDataStorage = dataStorage;
        this.mCancelHandler = cancelHandler;
        this.mExcludePathsHelper = isPhotos ? excludePathsHelper.get() : null;
    }

    /**
     * With no ListQueryDto only the extension and folder filters apply, with no sorting or limit,
     * and the scan stops at the first row that is a non-excluded file rather than a directory.
     */
    public final boolean hasFiles() {
        mLog.verboseFormat("LocalFileBrowser", "+hasFiles()");
        HasFileCursorProcessor cursorProcessor = new HasFileCursorProcessor();
        QueryArguments args = buildQueryArguments(null);
        boolean hasFiles = execute(args, cursorProcessor);
        mLog.verboseFormat("LocalFileBrowser", "-hasFiles()=" + hasFiles);
        return execute(args, cursorProcessor);
    }

    @Override
    public final List<DescriptionItem> listFiles(ListQueryDto lt) {
        mLog.verboseFormat("LocalFileBrowser", "+search()");
        SearchCursorProcessor cursorProcessor = new SearchCursorProcessor();
        QueryArguments args = buildQueryArguments(lt);
        List<DescriptionItem> result = execute(args, cursorProcessor);
        mLog.verboseFormat("LocalFileBrowser", "-search(), count=" + result.size());
        return result;
    }

    private <T> T execute(QueryArguments args, CursorProcessor<T> cp) {
        mLog.verboseFormat("LocalFileBrowser", "+execute()");
        // The processor supplies the projection, so one QueryArguments works with either
        // processor.
        args.projection = cp.getProjection();
        // Cancellation and the processor are checked before each volume, so a second volume is
        // never queried once either says stop.
        for (int i = 0; i < STORAGE_VOLUMES.length && !mCancelHandler.isCancelled() && cp.isDone(); i++) {
            Uri uri = MediaStore.Files.getContentUri(STORAGE_VOLUMES[i]);
            mLog.verboseFormat("LocalFileBrowser", "obtainCursor(" + uri + "," + args);
            // A null cursor leaves moveToNext false, so that volume is skipped.
            Cursor cursor = mContentResolver
                    .query(uri, args.projection, args.selection, args.selectionArgs, args.sortOrder);
            try {
                boolean moveToNext = cursor != null && cursor.moveToFirst();
                // Rechecked before every row, so a cancel partway through a volume still returns
                // the rows gathered so far.
                while (moveToNext && cp.isDone() && !mCancelHandler.isCancelled()) {
                    cp.process(cursor);
                    moveToNext = cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        mLog.verboseFormat("LocalFileBrowser", "-execute()");
        return cp.getResult();
    }



    /**
     * Creates projection, selection, selectionArgs, order by arguments for query.
     *
     * @param queryDto the ListQueryDto to build arguments for, or null.
     * @return the built arguments in QueryArguments.
     */
    private QueryArguments buildQueryArguments(ListQueryDto queryDto) {
        QueryArguments args = new QueryArguments();
        // Each comma-separated entry becomes one suffix pattern; for example, "pdf,doc" yields
        // "_data LIKE ? OR _data LIKE ?" with the arguments "%.pdf" and "%.doc".
        String[] configSupportCurrent = mApiConfigManager.getConfigStringU().split(",");

        StringBuilder whereBuilder = new StringBuilder();

        for (int i = 0; i < configSupportCurrent.length; i++) {
            if (i > 0)  {
                whereBuilder.append(" OR ");
            }
            whereBuilder.append(FileColumns.DATA + " LIKE ?");
            args.selectionArgs = DatabaseUtils.appendSelectionArgs(args.selectionArgs,
                    new String[] { "%." + configSupportCurrent[i] });
        }

        // Apply file extension filter
        args.selection = DatabaseUtils.concatenateWhere(args.selection, whereBuilder.toString());

        // Exclude hidden and system folders
        for (int i = 0, c = EXCLUDED_PATH_PATTERNS.length; i < c; i++) {
            // Adds one placeholder per pattern; the whole pattern array is appended once after the
            // loop, which keeps the arguments in placeholder order.
            args.selection = DatabaseUtils.concatenateWhere(args.selection, FileColumns.DATA + " NOT LIKE ?");
        }
        args.selectionArgs = DatabaseUtils.appendSelectionArgs(args.selectionArgs, EXCLUDED_PATH_PATTERNS);

        // Prepare the folders we want to exclude
        ArrayList<String> excludedDirs = new ArrayList<String>(4);
        // These folders are excluded by prefix, so the path "/a/b" becomes the pattern "/a/b%";
        // the download base is read only when storage reports itself available.
        String path = mStorage.getSecondaryStoragePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
        if (!TextUtils.isEmpty(path)) {
            excludedDirs.add(path);
        }
        if (mStorage.isAvailable(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS)) {
            path = mDataStorage.getDownloadBasePath(HandsetStorageHandler.DetectionReason.READ_ONLY_ACCESS);
            if (!TextUtils.isEmpty(path)) {
                excludedDirs.add(path);
            }
        }

        // Apply folder exclusion filter
        for (String excludedDir : excludedDirs.toArray(new String[excludedDirs.size()])) {
            args.selection = DatabaseUtils.concatenateWhere(args.selection, FileColumns.DATA + " NOT LIKE ?");
            args.selectionArgs = DatabaseUtils.appendSelectionArgs(args.selectionArgs,
                    new String[] { excludedDir + "%" });
        }

        // Only listFiles passes a query, so sorting, name search and range apply only to listings.
        if (queryDto != null) {
            // Apply sorting rules
            String sortField =  null;

            // getSorting() must not return null here. "name" sorts by title, the four date-like
            // fields all sort by date_added, "_id" sorts by itself, and any other field leaves
            // sortOrder null; a sort type other than asc or desc leaves the column without a
            // direction, giving SQL's default ascending order.
            if ("name".equals(queryDto.getSorting().getField())) {
                sortField = "title";
            } else if ("versionCreated".equals(queryDto.getSorting().getField())
                    || "captureDate".equals(queryDto.getSorting().getField())
                    || "date_added".equals(queryDto.getSorting().getField())
                    || "date_modified".equals(queryDto.getSorting().getField())) {
                sortField = "date_added";
            } else if ("_id".equals(queryDto.getSorting().getField())) {
                sortField = "_id";
            }
            if (sortField != null && queryDto.getSorting().getSortType() != null) {
                if ("asc".equals(queryDto.getSorting().getSortType())) {
                    sortField += " asc";
                } else if ("desc".equals(queryDto.getSorting().getSortType())) {
                    sortField += " desc";
                }
            }
            args.sortOrder = sortField;

            // The name is matched anywhere in the full path, folder names included; for example,
            // "tax" matches "/docs/tax/a.pdf", and any % or _ it contains acts as a LIKE wildcard.
            if (queryDto instanceof SearchQueryDto) {
                SearchQueryDto searchQuery = (SearchQueryDto) queryDto;
                String queryName = searchQuery.getQueryName();
                if (queryName != null && !queryName.isEmpty()) {
                    args.selection = DatabaseUtils.concatenateWhere(args.selection, FileColumns.DATA + " LIKE ?");
                    args.selectionArgs = DatabaseUtils.appendSelectionArgs(args.selectionArgs,
                            new String[] { "%" + queryName + "%" });
                }
            }
            // Apply range boundaries
            int start = queryDto.getStartItem();
            int end = queryDto.getEndItem();
            // The five-argument query has no limit parameter, so the range is appended to the sort
            // order; for example, title ascending with start 20 and end 50 gives "title asc LIMIT
            // 30 OFFSET 20". When end is not greater than start, no limit is added.
            if (end - start > 0) {
                if (args.sortOrder != null) {
                    args.sortOrder = args.sortOrder + " LIMIT " + (end - start) + " OFFSET " + start;
                } else {
                    args.sortOrder = "LIMIT " + (end - start) + " OFFSET " + start;
                }
            }
        }
        return args;
    }


    /**
     * isDone always returns true, so this processor reads every row of both volumes unless the
     * scan is cancelled.
     */
    private class SearchCursorProcessor implements CursorProcessor<List<DescriptionItem>> {

        private ArrayList<DescriptionItem> items = new ArrayList<>();

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public void process(Cursor documentCursor) {
            // A row without a _data column is dropped silently.
            int pos = documentCursor.getColumnIndex(FileColumns.DATA);

            final boolean valid = pos >= 0;
            if (valid) {
                File file = new File(documentCursor.getString(pos));
                // The directory check reads the file system for each row; a path no longer on disk
                // is not a directory and passes.
                if (file.isDirectory() || mExcludePathsHelper != null
                        && mExcludePathsHelper.isExcluded(file.getAbsolutePath(),
                        ExcludePathsHelper.ContentType.DOCUMENTS)) {
                    return;
                }

                // Copying the row into ContentValues lets the reads below treat missing or null
                // columns as null.
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(documentCursor, values);

                DocumentDescriptionItem docItem = new DocumentDescriptionItem();

                File documentFile = new File(values.getAsString(FileColumns.DATA));

                String fileName;
                fileName = documentFile.getName();
                docItem.setFileName(fileName);
                // The absolute path serves both as the item id and as its local path.
                docItem.setIdPathFile(documentFile.getAbsolutePath());
                docItem.setLocalFilePath(documentFile.getAbsolutePath());

                String title;
                title = values.getAsString(FileColumns.TITLE);
                if (title == null) {
                    title = documentFile.getName();
                }
                docItem.setTitle(title);

                String mimeType;
                String fileExtension;
                fileExtension = Path.retrieveExtension(documentFile.getAbsolutePath());
                docItem.setExtension(fileExtension);
                // The MIME type comes first from the provider column, then from an extension
                // lookup, then from the lower-cased name (.txt gives text/plain, .htm or .html
                // gives text/html); otherwise it stays null and is still passed to ContentType.
                mimeType = values.getAsString(FileColumns.MIME_TYPE);
                if (mimeType == null) {
                    mimeType = mTypeRecognized.getMimeTypeForExtension(docItem.getExtension());
                    // Couldn't find mime type with extension
                    if (mimeType == null) {
                        fileName = documentFile.getName();
                        fileName = fileName.toLowerCase();
                        //only text or html types recognized at this point
                        if (fileName.endsWith(".txt")) {
                            mimeType = "text/plain";
                        } else if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
                            mimeType = "text/html";
                        }
                    }
                }

                long size;
                Long sizeValue = values.getAsLong(FileColumns.SIZE);
                // When the size column is null, File.length() is used, which returns 0 for a
                // missing file.
                size = sizeValue != null ? sizeValue : documentFile.length();
                docItem.setContentType(new ContentType(mimeType, size));
                docItem.setSize(size);
                // The modified time takes precedence over the added time for the creation date.
                // Both columns hold seconds, so 1,000 becomes 1,000,000 ms below.
                Long dateModified = values.getAsLong(FileColumns.DATE_MODIFIED);
                Long dateAdded;
                dateAdded = dateModified;
                if (dateAdded == null) {
                    dateAdded = values.getAsLong(FileColumns.DATE_ADDED);
                }

                docItem.setCreationDate(
                        new Date(TimeUnit.MILLISECONDS.convert(dateAdded.longValue(), TimeUnit.SECONDS)));
                items.add(docItem);
            }
        }

        @Override
        public ArrayList<DescriptionItem> getResult() {
            return items;
        }

        @Override
        public String[] getProjection() {
            return SEARCH_PROJECTION;
        }
    }

    /**
     * isDone turns false after the first hit, which makes execute stop reading rows and volumes.
     */
    private class HasFileCursorProcessor implements CursorProcessor<Boolean> {
        private Boolean mHasFiles = false;

        @Override
        public boolean isDone() {
            return !mHasFiles;
        }

        @Override
        public void process(Cursor cursor) {
            mLog.verboseFormat("LocalFileBrowser", "+HasFileCursorProcessor.process()");
            // Processing after a hit throws; execute checks isDone before each row, so it never
            // triggers this.
            if (!isDone()) {
                throw new IllegalStateException();
            }
            int dataIdx = cursor.getColumnIndex(FileColumns.DATA);
            if (dataIdx >= 0) {
                String localPath = cursor.getString(dataIdx);
                // A row counts only if it is not excluded and not a directory; a rejected row
                // leaves mHasFiles false, so scanning continues.
                mHasFiles = !(mExcludePathsHelper != null && mExcludePathsHelper
                                .isExcluded(localPath, ExcludePathsHelper.ContentType.DOCUMENTS))
                                && !new File(localPath).isDirectory();
            }
            mLog.verboseFormat("LocalFileBrowser", "-HasFileCursorProcessor.process(), mHasFiles=" + mHasFiles);
        }

        @Override
        public Boolean getResult() {
            return mHasFiles;
        }

        @Override
        public String[] getProjection() {
            return HAS_FILES_PROJECTION;
        }
    }
}
