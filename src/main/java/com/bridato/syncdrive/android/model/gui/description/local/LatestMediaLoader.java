/*
 * Detects newly added local pictures, videos and audio by querying media rows newest first and
 * comparing them with per-type state held in static fields, which every instance shares for the
 * life of the process. getLatestId reports whether the newest id grew since the last call and
 * schedules follow-up work on the handler. InitRunnable delivers recent pending-database items of
 * one type as a single list. For pictures, checkRunnable rescans for rows that getLatestItem did
 * not already report. getLatestItem records each newest id it reads into pendingIds, which
 * checkRunnable consumes and clears; results go to the OnMediaInsertListener.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.configuration.ExcludePathsHelper;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.minonia.android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LatestMediaLoader {
    /**
     * VIDEO, PICTURE and AUDIO map to the query types "MOVIE", "PICTURE" and "SONG". OTHER and
     * GALLERY have no saved state and leave the query type unset.
     */
    public enum MediaType {
        VIDEO,
        PICTURE,
        AUDIO,
        OTHER,
        GALLERY;
    }

    /**
     * Classification of a cursor row by resolvePendingState. collectNewItems reports only UNKNOWN
     * rows and ends its walk on either OLDER_THAN value.
     */
    public static enum ItemPendingState {
        CONTAINED_IN_LAST_ID_ARRAY,
        OLDER_THAN_LAST_SESSION_OLDEST,
        OLDER_THAN_APP_LIVE_SESSION,
        ALREAY_IN_PENDING_DB,
        UNKNOWN;
    }

    /**
     * Set once, when the class is initialized, and passed to resolvePendingState as the start of
     * the current app session.
     */
    private static final long appLiveSessionStart;
    /**
     * Per-type saved state, written by storeSavedState and read by loadSavedState and
     * getSavedCount. Because it is static, every instance sees the same values.
     */
    private static IdAndCount audioState;
    private static IdAndCount pictureState;
    private static IdAndCount videoState;
    /**
     * Posted one second after a non-delayed picture getLatestId call; rescans pictures for rows
     * not yet reported.
     */
    private Runnable checkRunnable;
    private Context context;
    private Handler handler;
    /**
     * One instance reused by every delayed getLatestId call; its media type is overwritten before
     * each repost.
     */
    private InitRunnable initRunnable;
    private LocalDescriptionFactory localDescriptionFactory;
    private final ExcludePathsHelper excludePathsHelper;
    private final LocalDescriptionHelper localDescriptionHelper;
    private final Log log;
    /**
     * Starts at 0. After each check run it becomes the first id collected in pendingIds, so the
     * next run can stop at that boundary.
     */
    private long lastSessionOldestId;
    private MediaTableObserver.OnMediaInsertListener insertListener;
    /**
     * Ids of the newest items read by getLatestItem since the last check run. checkRunnable uses
     * the list both as its trigger and as an argument to resolvePendingState.
     */
    private List<Long> pendingIds;

    /**
     * Saved count and per-Uri max ids for one media type. count stays -1 and pairs stays null
     * until the first store, and loadSavedState reads a null list as "no saved id".
     */
    private static class IdAndCount {
        public long count;
        public ArrayList<MaxIdAndUriPair> pairs;

        private IdAndCount() {
            this.count = -1;
        }
    }

    /**
     * One saved max id per content Uri, matched with Uri.equals, so each distinct latest Uri gets
     * its own entry.
     */
    private static class MaxIdAndUriPair {
        public long id;
        public Uri uri;

        public MaxIdAndUriPair(long id, Uri uri) {
            this.id = -1;
            this.id = id;
            this.uri = uri;
        }
    }

    static {
        appLiveSessionStart = System.currentTimeMillis();
        videoState = new IdAndCount();
        pictureState = new IdAndCount();
        audioState = new IdAndCount();
    }

    public LatestMediaLoader(Context context, Handler handler, LocalDescriptionFactory localDescriptionFactory, ExcludePathsHelper excludePathsHelper, LocalDescriptionHelper localDescriptionHelper, Log log, MediaTableObserver.OnMediaInsertListener insertListener) {
        this.pendingIds = new ArrayList();
        this.initRunnable = new InitRunnable();
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                // Nothing has been recorded by getLatestItem since the last run, so the run
                // returns early and leaves lastSessionOldestId unchanged.
                if (LatestMediaLoader.this.pendingIds.isEmpty()) {
                    LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "no need for checking");
                    return;
                }
                // A full-density query lets createItem fill paths and sizes. Sorting by _id
                // descending puts the newest picture first, which collectNewItems relies on to
                // stop early.
                ListQueryDto queryDto = new ListQueryDto();
                queryDto.setTypeOfItem("PICTURE");
                queryDto.setQueryDensity(ListQueryDto.QueryDensity.FULL_QUERY);
                SortInfoDto sort = new SortInfoDto();
                sort.setField("_id");
                sort.setSortType("desc");
                queryDto.setSorting(sort);
                LatestItemsContainer container = null;
                // A ModelException leaves container null; the finally block still advances
                // lastSessionOldestId and clears pendingIds.
                try {
                    container = LatestMediaLoader.this.localDescriptionFactory.queryLatestItems(LatestMediaLoader.this.context, queryDto);
                } catch (ModelException e) {
                }
                try {
                    if (container != null) {
                        if (container.getTotalCount() > 0) {
                            cursor = container.getLatestCursor();
                            if (cursor != null) {
                                LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "run, cursorCount: %d, lastSessionOldestId: %d", Integer.valueOf(cursor.getCount()), Long.valueOf(LatestMediaLoader.this.lastSessionOldestId));
                                List<DescriptionItem> changedItems = LatestMediaLoader.this.collectNewItems(queryDto, cursor);
                                LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "not detected items count: %d", Integer.valueOf(changedItems.size()));
                                // Items with a positive size go through onMediaInsertedWithSize. A
                                // zero size, kept when the file exists but is empty, goes through
                                // onMediaInserted.
                                if (!changedItems.isEmpty() && LatestMediaLoader.this.insertListener != null) {
                                    for (DescriptionItem changedItem : changedItems) {
                                        if (0 < changedItem.getFileSize()) {
                                            // The long size is narrowed to int.
                                            LatestMediaLoader.this.insertListener.onMediaInsertedWithSize(MediaType.PICTURE, changedItem, (int) changedItem.getFileSize());
                                        } else {
                                            LatestMediaLoader.this.insertListener.onMediaInserted(MediaType.PICTURE, changedItem);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // The early return guarantees pendingIds has an element here. The first id
                    // added since the last run becomes the next boundary; for example, ids [120,
                    // 125] set lastSessionOldestId to 120. Clearing the list means the next run
                    // does work only after getLatestItem records another id.
                    LatestMediaLoader.this.lastSessionOldestId = LatestMediaLoader.this.pendingIds.get(0).longValue();
                    LatestMediaLoader.this.pendingIds.clear();
                    // When a container exists it holds the latest cursor, so closing its cursors
                    // covers that cursor as well.
                    if (container != null) {
                        LatestMediaLoader.this.localDescriptionHelper.closeCursors(container.getCursors());
                    } else {
                        LocalDescriptionHelper.closeCursor(cursor);
                    }
                }
            }
        };
        this.context = context;
        this.handler = handler;
        this.localDescriptionFactory = localDescriptionFactory;
        this.excludePathsHelper = excludePathsHelper;
        this.localDescriptionHelper = localDescriptionHelper;
        this.log = log;
        this.insertListener = insertListener;
    }

    /**
     * Walks at most 30 rows from the start of latestCursor, which must sit before its first row.
     * Returns the items that resolvePendingState marks UNKNOWN and that pass the exclude and file
     * checks. The factory is cast to LocalDescriptionFactoryImpl, so any other implementation
     * throws ClassCastException here.
     */
    private List<DescriptionItem> collectNewItems(ListQueryDto query, Cursor latestCursor) {
        int count = 0;
        List<DescriptionItem> changedItems = new ArrayList<>();
        latestCursor.moveToNext();
        // The 30-row cap bounds the work of one check even when no row ends the walk earlier.
        while (!latestCursor.isAfterLast() && 30 > ((long) count)) {
            count++;
            ItemPendingState itemPendingState = ((LocalDescriptionFactoryImpl) this.localDescriptionFactory).resolvePendingState(latestCursor, this.pendingIds, this.lastSessionOldestId, appLiveSessionStart);
            // Rows come newest first, so once one is older than the last run's boundary or the app
            // session, the walk ends there.
            if (ItemPendingState.OLDER_THAN_LAST_SESSION_OLDEST == itemPendingState) {
                this.log.verboseFormat("LatestMediaLoader", "meet last session's olest id, break now");
                break;
            } else if (ItemPendingState.OLDER_THAN_APP_LIVE_SESSION == itemPendingState) {
                this.log.verboseFormat("LatestMediaLoader", "item get added older than app's live session, break now");
                break;
            } else if (ItemPendingState.UNKNOWN == itemPendingState) {
                DescriptionItem currentItem = this.localDescriptionFactory.createItem(latestCursor, query, this.context, false);
                if (currentItem != null) {
                    this.log.verboseFormat("LatestMediaLoader", "currentId: %d, path: %s", Long.valueOf(currentItem.getId()), currentItem.getLocalFilePath());
                    if (!this.excludePathsHelper.isExcluded(currentItem.getLocalFilePath(), ExcludePathsHelper.ContentType.PICTURES)) {
                        long fileLength = fileLength(currentItem.getLocalFilePath());
                        // fileLength returns -1 only for a missing file. An existing empty file
                        // (0) is still reported but keeps the size read from the cursor.
                        if (0 <= fileLength) {
                            if (0 < fileLength) {
                                currentItem.getContentType().setSize(fileLength);
                            }
                            changedItems.add(currentItem);
                        } else {
                            this.log.verboseFormat("LatestMediaLoader", "file: %s doesn't exist, ignore", currentItem.getLocalFilePath());
                        }
                    } else {
                        this.log.verboseFormat("LatestMediaLoader", "item {%s} is in exclude list", currentItem.getLocalFilePath());
                    }
                }
            } else if (ItemPendingState.ALREAY_IN_PENDING_DB == itemPendingState) {
                this.log.verboseFormat("LatestMediaLoader", "item is already in pending hash");
            } else if (ItemPendingState.CONTAINED_IN_LAST_ID_ARRAY == itemPendingState) {
                this.log.verboseFormat("LatestMediaLoader", "item already get read!");
            }
            latestCursor.moveToNext();
        }
        return changedItems;
    }

    // Returns {saved max id for the uri (or -1), saved count} of the given media type.
    private static synchronized long[] loadSavedState(MediaType mediaType, Uri uri) {
        // For example, pairs [(40, uriA)] with count 12 give {40, 12} for uriA and {-1, 12} for
        // any other Uri. A type without state, or no store yet, gives -1 entries.
        long[] result;
        synchronized (LatestMediaLoader.class) {
            if (MediaType.AUDIO == mediaType) {
                if (audioState.pairs != null) {
                    Iterator iterator = audioState.pairs.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            result = new long[]{-1, audioState.count};
                            break;
                        }
                        MaxIdAndUriPair pair = (MaxIdAndUriPair) iterator.next();
                        if (pair.uri.equals(uri)) {
                            result = new long[]{pair.id, audioState.count};
                            break;
                        }
                    }
                } else {
                    result = new long[]{-1, audioState.count};
                }
            } else if (MediaType.PICTURE == mediaType) {
                if (pictureState.pairs != null) {
                    Iterator iterator = pictureState.pairs.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            result = new long[]{-1, pictureState.count};
                            break;
                        }
                        MaxIdAndUriPair pair = (MaxIdAndUriPair) iterator.next();
                        if (pair.uri.equals(uri)) {
                            result = new long[]{pair.id, pictureState.count};
                            break;
                        }
                    }
                } else {
                    result = new long[]{-1, pictureState.count};
                }
            } else if (MediaType.VIDEO == mediaType) {
                if (videoState.pairs != null) {
                    Iterator iterator = videoState.pairs.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            result = new long[]{-1, videoState.count};
                            break;
                        }
                        MaxIdAndUriPair pair = (MaxIdAndUriPair) iterator.next();
                        if (pair.uri.equals(uri)) {
                            result = new long[]{pair.id, videoState.count};
                            break;
                        }
                    }
                } else {
                    result = new long[]{-1, videoState.count};
                }
            } else {
                result = new long[2];
                result[0] = -1;
                result[1] = -1;
            }
        }
        return result;
    }

    /**
     * Overwrites the type's count, then either updates the id of the pair matching the Uri or
     * appends a new pair; the first store creates the list. For example, storing (53, 14, uriA)
     * over [(40, uriA)] leaves [(53, uriA)] with count 14. OTHER and GALLERY change nothing.
     */
    private static synchronized void storeSavedState(MediaType mediaType, long id, long count, Uri uri) {
        synchronized (LatestMediaLoader.class) {
            boolean foundIt = false;
            if (MediaType.AUDIO == mediaType) {
                audioState.count = count;
                if (audioState.pairs != null) {
                    Iterator iterator = audioState.pairs.iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            MaxIdAndUriPair pair = (MaxIdAndUriPair) iterator.next();
                            if (pair.uri.equals(uri)) {
                                pair.id = id;
                                foundIt = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (!foundIt) {
                        audioState.pairs.add(new MaxIdAndUriPair(id, uri));
                    }
                } else {
                    audioState.pairs = new ArrayList<>();
                    audioState.pairs.add(new MaxIdAndUriPair(id, uri));
                }
            } else if (MediaType.PICTURE == mediaType) {
                pictureState.count = count;
                if (pictureState.pairs != null) {
                    Iterator iterator = pictureState.pairs.iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            MaxIdAndUriPair pair = (MaxIdAndUriPair) iterator.next();
                            if (pair.uri.equals(uri)) {
                                pair.id = id;
                                foundIt = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (!foundIt) {
                        pictureState.pairs.add(new MaxIdAndUriPair(id, uri));
                    }
                } else {
                    pictureState.pairs = new ArrayList<>();
                    pictureState.pairs.add(new MaxIdAndUriPair(id, uri));
                }
            } else if (MediaType.VIDEO == mediaType) {
                videoState.count = count;
                if (videoState.pairs != null) {
                    Iterator iterator = videoState.pairs.iterator();
                    while (true) {
                        if (iterator.hasNext()) {
                            MaxIdAndUriPair pair = (MaxIdAndUriPair) iterator.next();
                            if (pair.uri.equals(uri)) {
                                pair.id = id;
                                foundIt = true;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (!foundIt) {
                        videoState.pairs.add(new MaxIdAndUriPair(id, uri));
                    }
                } else {
                    videoState.pairs = new ArrayList<>();
                    videoState.pairs.add(new MaxIdAndUriPair(id, uri));
                }
            }
        }
    }

    /**
     * Returns -1 when the path does not exist, otherwise File.length, which can be 0. Callers
     * treat -1 as "skip" and copy only a positive length into the item.
     */
    private static long fileLength(String localFile) {
        File file = new File(localFile);
        if (file.exists()) {
            return file.length();
        }
        return -1;
    }

    /**
     * Returns the newest item's id, or -1 (nothing found or count changed), -2 (no newer item and
     * count unchanged) or -3 (newest item has zero size).
     */
    public final long getLatestId(MediaType mediaType, boolean delay) {
        long retValue;
        Cursor cursor = null;
        // OTHER and GALLERY set no item type here.
        ListQueryDto query = new ListQueryDto();
        if (MediaType.PICTURE == mediaType) {
            query.setTypeOfItem("PICTURE");
        } else if (MediaType.VIDEO == mediaType) {
            query.setTypeOfItem("MOVIE");
        } else if (MediaType.AUDIO == mediaType) {
            query.setTypeOfItem("SONG");
        }
        // ID density is enough because only the newest row's id and the total count are compared.
        query.setQueryDensity(ListQueryDto.QueryDensity.ID_QUERY);
        SortInfoDto sort = new SortInfoDto();
        sort.setField("_id");
        sort.setSortType("desc");
        query.setSorting(sort);
        LatestItemsContainer container = null;
        try {
            container = this.localDescriptionFactory.queryLatestItems(this.context, query);
        } catch (ModelException e) {
        }
        try {
            if (container != null) {
                int totalCount = container.getTotalCount();
                if (totalCount > 0) {
                    cursor = container.getLatestCursor();
                    if (cursor != null) {
                        Uri latestUri = container.getLatestUri();
                        // Moves from before the first row to the newest row, given the _id
                        // descending sort.
                        cursor.moveToNext();
                        DescriptionItem currentDescItem = this.localDescriptionFactory.createItem(cursor, query, this.context, false);
                        if (currentDescItem != null) {
                            // Reposts InitRunnable 200 ms later and drops any earlier post that
                            // has not run yet. A burst of delayed calls therefore yields one list
                            // delivery, for the last type given.
                            if (delay) {
                                this.handler.removeCallbacks(this.initRunnable);
                                this.initRunnable.setMediaType(mediaType);
                                this.handler.postDelayed(this.initRunnable, 200);
                            }
                            long currentId = currentDescItem.getId();
                            long[] idAndCounts = loadSavedState(mediaType, latestUri);
                            // Non-delayed picture calls instead reschedule the picture rescan one
                            // second later, which also collapses bursts into one run.
                            if (MediaType.PICTURE == mediaType && !delay) {
                                this.handler.removeCallbacks(this.checkRunnable);
                                this.handler.postDelayed(this.checkRunnable, 1000);
                            }
                            this.log.verboseFormat("LatestMediaLoader", "%s, cursorCount: %d, latestId: %d, savedMaxId: %d, savedCount: %d", mediaType, Integer.valueOf(totalCount), Long.valueOf(currentId), Long.valueOf(idAndCounts[0]), Long.valueOf(idAndCounts[1]));
                            // The newest id did not grow. An unchanged count, or none saved yet,
                            // gives -2; a changed count gives -1. For example, with saved {50,
                            // 10}, newest 50 with 10 rows gives -2 and newest 48 with 9 rows gives
                            // -1. The new state is stored in both cases.
                            if (currentId <= idAndCounts[0]) {
                                if (((long) totalCount) == idAndCounts[1] || -1 == idAndCounts[1]) {
                                    retValue = -2;
                                } else {
                                    retValue = -1;
                                }
                                this.log.verboseFormat("LatestMediaLoader", "%s, delete / update happens, retValue: %d", mediaType, Long.valueOf(retValue));
                                storeSavedState(mediaType, currentId, (long) totalCount, latestUri);
                                if (container != null) {
                                    this.localDescriptionHelper.closeCursors(container.getCursors());
                                } else {
                                    LocalDescriptionHelper.closeCursor(null);
                                }
                                return retValue;
                            } else if (0 == currentDescItem.getFileSize()) {
                                if (container != null) {
                                    this.localDescriptionHelper.closeCursors(container.getCursors());
                                } else {
                                    LocalDescriptionHelper.closeCursor(null);
                                }
                                return -3;
                            } else {
                                // For example, with saved {50, 10}, a newest id of 53 with 11 rows
                                // stores {53, 11} for latestUri and returns 53.
                                storeSavedState(mediaType, currentId, (long) totalCount, latestUri);
                                if (container != null) {
                                    this.localDescriptionHelper.closeCursors(container.getCursors());
                                } else {
                                    LocalDescriptionHelper.closeCursor(null);
                                }
                                return currentId;
                            }
                        }
                    }
                }
            }
            // Reached when there is no container, no rows, no cursor or no item; nothing is
            // stored.
            if (container != null) {
                this.localDescriptionHelper.closeCursors(container.getCursors());
            } else {
                LocalDescriptionHelper.closeCursor(null);
            }
            return -1;
        } catch (Throwable throwable) {
            if (container != null) {
                this.localDescriptionHelper.closeCursors(container.getCursors());
            } else {
                LocalDescriptionHelper.closeCursor(null);
            }
            throw throwable;
        }
    }

    /**
     * Reads the saved count without querying. -1 means nothing has been stored for the type, or
     * the type keeps no state.
     */
    public static long getSavedCount(MediaType mediaType) {
        long count;
        if (MediaType.PICTURE == mediaType) {
            count = pictureState.count;
        } else if (MediaType.VIDEO == mediaType) {
            count = videoState.count;
        } else if (MediaType.AUDIO == mediaType) {
            count = audioState.count;
        } else {
            count = -1;
        }
        return count;
    }

    /**
     * Queries the newest item of the type at full density and returns it, or null when none is
     * found, it is excluded or its file is missing. Its id is added to pendingIds before those
     * checks, so even a skipped item triggers the next picture check and is passed to
     * resolvePendingState there.
     */
    public final DescriptionItem getLatestItem(MediaType mediaType) {
        DescriptionItem item = null;
        Cursor cursor = null;
        ListQueryDto query = new ListQueryDto();
        // Also sets the query's item type, as a side effect.
        ExcludePathsHelper.ContentType contentType = resolveContentType(mediaType, query);
        query.setQueryDensity(ListQueryDto.QueryDensity.FULL_QUERY);
        SortInfoDto sort = new SortInfoDto();
        sort.setField("_id");
        sort.setSortType("desc");
        query.setSorting(sort);
        LatestItemsContainer container = null;
        try {
            container = this.localDescriptionFactory.queryLatestItems(this.context, query);
        } catch (ModelException e) {
        }
        try {
            if (container != null) {
                if (container.getTotalCount() > 0) {
                    cursor = container.getLatestCursor();
                    if (cursor != null) {
                        cursor.moveToNext();
                        DescriptionItem currentDescItem = this.localDescriptionFactory.createItem(cursor, query, this.context, false);
                        if (currentDescItem != null) {
                            this.pendingIds.add(Long.valueOf(currentDescItem.getId()));
                            if (this.excludePathsHelper.isExcluded(currentDescItem.getLocalFilePath(), contentType)) {
                                this.log.verboseFormat("LatestMediaLoader", "item {%s} is in exclude list", currentDescItem.getLocalFilePath());
                            } else {
                                this.log.verboseFormat("LatestMediaLoader", "item.localPath: %s", currentDescItem.getLocalFilePath());
                                long fileLength = fileLength(currentDescItem.getLocalFilePath());
                                // A positive length replaces the cursor's size; 0 keeps the item
                                // with its size unchanged; -1 drops the item.
                                if (0 < fileLength) {
                                    currentDescItem.getContentType().setSize(fileLength);
                                }
                                if (-1 == fileLength) {
                                    this.log.verboseFormat("LatestMediaLoader", "file: %s doesn't exist, ignore!", currentDescItem.getLocalFilePath());
                                } else {
                                    item = currentDescItem;
                                }
                            }
                        }
                    }
                }
            }
            if (container != null) {
                this.localDescriptionHelper.closeCursors(container.getCursors());
            } else {
                LocalDescriptionHelper.closeCursor(null);
            }
            return item;
        } catch (Throwable throwable) {
            if (container != null) {
                this.localDescriptionHelper.closeCursors(container.getCursors());
            } else {
                LocalDescriptionHelper.closeCursor(null);
            }
            throw throwable;
        }
    }

    /**
     * Sets the query's item type and returns the matching exclude category; for example, VIDEO
     * gives "MOVIE" and VIDEOS. OTHER and GALLERY leave the type unset and map to DOCUMENTS.
     */
    private static ExcludePathsHelper.ContentType resolveContentType(MediaType mediaType, ListQueryDto query) {
        ExcludePathsHelper.ContentType contentType;
        if (MediaType.PICTURE == mediaType) {
            query.setTypeOfItem("PICTURE");
            contentType = ExcludePathsHelper.ContentType.PICTURES;
        } else if (MediaType.VIDEO == mediaType) {
            query.setTypeOfItem("MOVIE");
            contentType = ExcludePathsHelper.ContentType.VIDEOS;
        } else if (MediaType.AUDIO == mediaType) {
            query.setTypeOfItem("SONG");
            contentType = ExcludePathsHelper.ContentType.MUSIC;
        } else {
            contentType = ExcludePathsHelper.ContentType.DOCUMENTS;
        }
        return contentType;
    }

    /**
     * Delivers, in a single onMediaListInserted call, up to 30 of the newest rows of its type that
     * isInPendingDb accepts, that are not excluded and whose file exists. setMediaType must run
     * before each post, as getLatestId does.
     */
    private class InitRunnable implements Runnable {
        private MediaType mediaType;

        public final void setMediaType(MediaType type) {
            this.mediaType = type;
        }

        @Override
        public void run() {
            int count = 0;
            ListQueryDto query = new ListQueryDto();
            ExcludePathsHelper.ContentType excludeContentType = LatestMediaLoader.resolveContentType(this.mediaType, query);
            query.setQueryDensity(ListQueryDto.QueryDensity.FULL_QUERY);
            SortInfoDto sort = new SortInfoDto();
            sort.setField("_id");
            sort.setSortType("desc");
            query.setSorting(sort);
            Cursor cursor = null;
            try {
                // queryCursor returns a single cursor, so only that cursor is closed in finally. A
                // ModelException leaves it null, and nothing is delivered.
                cursor = LatestMediaLoader.this.localDescriptionFactory.queryCursor(LatestMediaLoader.this.context, query);
            } catch (ModelException e) {
            }
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "mInitRunnable.run, cursorCount: %d", Integer.valueOf(cursor.getCount()));
                    List<DescriptionItem> pendingItems = new ArrayList<>();
                    cursor.moveToNext();
                    while (!cursor.isAfterLast() && 30 > ((long) count)) {
                        count++;
                        // Unlike collectNewItems, this keeps only rows that are in the pending
                        // database. It also casts the factory to LocalDescriptionFactoryImpl.
                        if (((LocalDescriptionFactoryImpl) LatestMediaLoader.this.localDescriptionFactory).isInPendingDb(cursor, this.mediaType)) {
                            DescriptionItem descItem = LatestMediaLoader.this.localDescriptionFactory.createItem(cursor, query, LatestMediaLoader.this.context, false);
                            if (descItem != null) {
                                if (LatestMediaLoader.this.excludePathsHelper.isExcluded(descItem.getLocalFilePath(), excludeContentType)) {
                                    LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "mInitRunnable, item {%s} is in exclude list", descItem.getLocalFilePath());
                                } else {
                                    long fileLength = LatestMediaLoader.fileLength(descItem.getLocalFilePath());
                                    if (0 <= fileLength) {
                                        if (0 < fileLength) {
                                            descItem.getContentType().setSize(fileLength);
                                        }
                                        pendingItems.add(descItem);
                                    } else {
                                        LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "mInitRunnable, file: %s doesn't exist, ignore", descItem.getLocalFilePath());
                                    }
                                }
                            }
                        }
                        // Advances for every row, kept or not, so the cap counts rows scanned
                        // rather than items kept.
                        cursor.moveToNext();
                    }
                    LatestMediaLoader.this.log.verboseFormat("LatestMediaLoader", "mInitRunnable, pending items count: %d, mediaType: %s", Integer.valueOf(pendingItems.size()), this.mediaType);
                    if (!pendingItems.isEmpty() && LatestMediaLoader.this.insertListener != null) {
                        LatestMediaLoader.this.insertListener.onMediaListInserted(this.mediaType, pendingItems);
                    }
                }
            } finally {
                LocalDescriptionHelper.closeCursor(cursor);
            }
        }
    }
}
