/*
 * Stores generated stories, their media items, scenes and themes through a ContentResolver against
 * four content URIs, and reads them back as description objects for the UI. insertStories writes a
 * new story row followed by one media row per item. saveStories merges instead: it updates the
 * story row, splits the story's items into new and already stored ones by comparing against the
 * media ids saved before the merge, inserts or updates them, and deletes media and scene rows
 * whose ids have disappeared. Writers reuse one ContentValues and clear it after each insert or
 * update so columns never carry over between rows. Most readers keep only rows with sdk_generated
 * = 1 and build StoryDescriptionItem objects through getStoryDescriptionFromCursor, which drops
 * any story that has no hero items.
 */
package com.bridato.syncdrive.android.model.stories.dataStore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.VaultCursorBuilder;
import com.bridato.syncdrive.android.model.stories.dto.MediaItems;
import com.bridato.syncdrive.android.model.stories.exception.StoryException;
import com.bridato.syncdrive.android.model.stories.utils.StoryDateUtil;
import com.bridato.syncdrive.android.model.util.ObjectSerializer;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.Theme;
import com.minonia.android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class StoryStoreImpl implements Constants, StoryStore {

    /**
     * Tag for every log call here; it comes from the interface's simple name, not this class's.
     */
    private static final String logTag = StoryStore.class.getSimpleName();

    /**
     * Dates are written as fixed-width, year-first text with milliseconds and no zone, so sorting
     * the stored strings as text also sorts them in time order; the end_date DESC orderings below
     * depend on this.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    protected Log logger;

    private final ContentResolver contentResolver;

    private final StoriesContract.StoryUri storyUri;

    private final StoriesContract.MediaItemUri mediaItemUri;

    private final StoriesContract.ThemeUri themeUri;

    private final StoriesContract.SceneUri sceneUri;

    /**
     * Each writer takes one instance from here per call and reuses it across all the rows it
     * writes, clearing it between rows.
     */
    protected final Provider<ContentValues> contentValuesProvider;

    private final VaultCursorBuilder vaultCursorBuilder;

    private final ObjectSerializer objectSerializer;

    private final StoryDateUtil storyDateUtil;

    /**
     * Takes the ContentResolver from the context once; every query, insert, update and delete
     * below goes through it.
     */
    @Inject
    public StoryStoreImpl(Context context, Log logger, Provider<ContentValues> contentValuesProvider,
                          StoriesContract.StoryUri storyUri, StoriesContract.MediaItemUri mediaItemUri,
                          StoriesContract.ThemeUri themeUri, StoriesContract.SceneUri sceneUri,
                          VaultCursorBuilder vaultCursorBuilder, ObjectSerializer objectSerializer,
                          StoryDateUtil storyDateUtil) {
        this.logger = logger;
        this.contentResolver = context.getContentResolver();
        this.contentValuesProvider = contentValuesProvider;
        this.storyUri = storyUri;
        this.mediaItemUri = mediaItemUri;
        this.themeUri = themeUri;
        this.sceneUri = sceneUri;
        this.vaultCursorBuilder = vaultCursorBuilder;
        this.objectSerializer = objectSerializer;
        this.storyDateUtil = storyDateUtil;
    }

    /**
     * Each id is deleted from all four tables with the same story_id clause, so the story row, its
     * media rows, its theme row and its scene rows go together. The theme table is logged as
     * "customization".
     */
    @Override
    public final void deleteStories(List<String> storyIds) throws StoryException {
        logger.verboseFormat(logTag, "Deleting Stories from Story Store");
        for (String storyId : storyIds) {
            logger.verboseFormat(logTag, "deleteStory, StoryId : %s", storyId);

            // Null ids are skipped without any delete and without an error, so the remaining ids
            // in the list are still processed.
            if (storyId != null) {
                String whereClause = "story_id = ? ";
                String[] whereArgs = new String[] {storyId};
                int storyRowsDeleted = this.contentResolver.delete(storyUri.getStoryUri(), whereClause, whereArgs);
                int mediaItemRowsDeleted = this.contentResolver.delete(mediaItemUri.getMediaItemUri(), whereClause, whereArgs);
                int themeRowsDeleted = this.contentResolver.delete(themeUri.getThemeUri(), whereClause, whereArgs);
                int sceneRowsDeleted = this.contentResolver.delete(sceneUri.getSceneUri(), whereClause, whereArgs);

                this.logger.verboseFormat(logTag, "deleteStory, deleted" + "{story: %d, mediaItem: %d, customization: %d, scenes: %d}"
                        , storyRowsDeleted, mediaItemRowsDeleted, themeRowsDeleted, sceneRowsDeleted);
            }
        }
    }

    /**
     * A null or empty list does nothing. For each story the shared ContentValues is filled with
     * the story columns and inserted, then cleared and reused for that story's media rows, so one
     * instance serves the whole batch.
     */
    @Override
    public final void insertStories(List<Story> stories) {
        logger.verboseFormat(logTag, "Saving Stories into Story Store");
        if ((stories != null) && (!stories.isEmpty())) {
            ContentValues cv = contentValuesProvider.get();
            for (Story story : stories) {
                populateContentValues(story, cv);
                // renamed_title is written only for stories whose title is not date-based;
                // otherwise the column is left out of the insert, and getStoryTitle later finds no
                // stored title for that story.
                if (!story.isTitleAutoDateBased()) {
                    cv.put("renamed_title", story.getTitle());
                }
                contentResolver.insert(storyUri.getStoryUri(), cv);
                // Clearing here keeps story columns such as start_date out of the media rows that
                // saveMediaItems inserts with the same instance.
                cv.clear();
                saveMediaItems(story, story.getMediaItems(), cv);
            }
        }
    }

    /**
     * Inserts one media row for each item in the given list, which may be only part of the story's
     * items (saveStories passes just the new ones). The flags are worked out against the whole
     * story: hero_item is 1 when the item is in getHeroItems(), and representative_item is 1 when
     * it is in getRepresentativeItems(3). Both checks use List.contains, so they depend on
     * MediaItem.equals.
     */
    private void saveMediaItems(Story story, List<MediaItem> mediaItems, ContentValues cv) {
        logger.verboseFormat(logTag, "Saving Media Items into Story Store");
        // Both flag lists are fetched once per call rather than once per item.
        List<MediaItem> heroItemsForStory = story.getHeroItems();
        List<MediaItem> representativeItemsForStory = story.getRepresentativeItems(3);
        for (MediaItem mediaItem : mediaItems) {
            cv.put("media_id", mediaItem.getIdentifier());
            cv.put("story_id", story.getIdentifier());
            // The creation date is stored as its String.valueOf text, so the creation_date ASC
            // ordering in getStoryItemDescriptions compares text, not numbers.
            cv.put("creation_date", String.valueOf(mediaItem.getCreationDate()));
            if (heroItemsForStory.contains(mediaItem)) {
                cv.put("hero_item", 1);
            } else {
                cv.put("hero_item", 0);
            }
            if (representativeItemsForStory.contains(mediaItem)) {
                cv.put("representative_item", 1);
            } else {
                cv.put("representative_item", 0);
            }
            contentResolver.insert(mediaItemUri.getMediaItemUri(), cv);
            // The caller gets the ContentValues back empty, which lets saveStories pass the same
            // instance on to updateMediaItems.
            cv.clear();
        }
    }

    /**
     * Returns the ids of sdk-generated stories in provider order, or an empty list when the query
     * returns no cursor.
     */
    @Override
    public final List<String> getStoryIds() throws StoryException {
        logger.verboseFormat(logTag, "Fetching Story Ids from Story Store");
        List<String> storyIds = new ArrayList<>();
        Cursor storiesCursor = null;
        try {
            String[] columns = {"story_id"};
            String selection = "sdk_generated = 1";
            storiesCursor = contentResolver.query(storyUri.getStoryUri(), columns, selection, null, null);
            // The column index is looked up once, before the loop. The 0 fallback applies only
            // when the cursor is null, and in that case the loop never runs.
            int storyIdColumn = storiesCursor != null ? storiesCursor.getColumnIndex("story_id") : 0;
            if (storiesCursor != null) {
                while (storiesCursor.moveToNext()) {
                    String storyId = storiesCursor.getString(storyIdColumn);
                    storyIds.add(storyId);
                }
            }
        } finally {
            closeCursor(storiesCursor);
        }
        return storyIds;
    }

    /**
     * Merges each story into what is already stored. Example: stored media ids {a,b,c}, story now
     * holds {b,c,d}. d is inserted, b and c are updated with fresh hero and representative flags,
     * and a is deleted from the media and scene tables.
     */
    @Override
    public final void saveStories(List<Story> stories) {
        logger.verboseFormat(logTag, "Merging stories with the existing stories");
        ContentValues cv = contentValuesProvider.get();
        for (Story story : stories) {
            populateContentValues(story, cv);
            // The update writes over the row matched by story_id. renamed_title is not among the
            // values, so a title stored by insertStories or renameStory is kept.
            contentResolver.update(storyUri.getStoryUri(), cv, "story_id = ? ", new String[] {story.getIdentifier()});
            cv.clear();
            // Stored ids are read before any media write, so both the new/existing split and the
            // stale check see the state from before the merge.
            List<String> mediaItemIdsForStory = getMediaItemIdsForStory(story.getIdentifier());
            List<MediaItem> existingMediaItems = new ArrayList<>();
            List<MediaItem> newMediaItems = new ArrayList<>();
            for (MediaItem mItem : story.getMediaItems()) {
                if (mediaItemIdsForStory.contains(mItem.getIdentifier())) {
                    existingMediaItems.add(mItem);
                } else {
                    newMediaItems.add(mItem);
                }
            }
            // Insert, update, then remove. The stale check compares the pre-merge ids with the
            // story's current ids, so rows just inserted here are never deleted.
            saveMediaItems(story, newMediaItems, cv);
            updateMediaItems(story, existingMediaItems, cv);
            removeStaleMediaItems(story, mediaItemIdsForStory);
        }
    }

    /**
     * A stored id is stale when it is in mediaItemIdsForStory but not among the story's current
     * item ids. Each stale id is removed from both the media and the scene tables. If nothing is
     * stale, both deletes loop over an empty list and touch nothing.
     */
    private void removeStaleMediaItems(Story story, List<String> mediaItemIdsForStory) {
        List<String> staleMediaIds = new ArrayList<>();
        List<String> mediaItemIds = getMediaItemIds(story);
        for (String mediaItemIdForStory : mediaItemIdsForStory) {
            if (!mediaItemIds.contains(mediaItemIdForStory)) {
                staleMediaIds.add(mediaItemIdForStory);
            }
        }
        deleteMediaItems(story.getIdentifier(), staleMediaIds);
        deleteSceneItems(story.getIdentifier(), staleMediaIds);
    }

    /**
     * Collects the story's media item ids in the story's own order.
     */
    private static List<String> getMediaItemIds(Story story) {
        List<String> mediaItemIds = new ArrayList<>();
        for (MediaItem mediaItem : story.getMediaItems()) {
            mediaItemIds.add(mediaItem.getIdentifier());
        }
        return mediaItemIds;
    }

    /**
     * Fills the story-level columns shared by insertStories and saveStories. The story type is
     * mapped to HOME_EVENT 1, AWAY_EVENT 2, TRIP_EVENT 3 and AD_HOC 4; any other value, including
     * null, stays 0. The auto-date flag is stored as 1 or 0.
     */
    private void populateContentValues(Story story, ContentValues cv) {
        String storyId = story.getIdentifier();
        logger.verboseFormat(logTag, "Populating content values for Story with Id --" + storyId);
        cv.put("story_id", storyId);
        // The same formatted start and end strings are stored and then passed to
        // storyDateUtil.setStoryDates further down.
        String startDate = dateFormat.format(story.getStartDate());
        cv.put("start_date", startDate);
        String endDate = dateFormat.format(story.getEndDate());
        cv.put("end_date", endDate);
        StoryType storyTypeReal = story.getStoryType();
        logger.verboseFormat(logTag, "Identifying the type of story");
        int storyType = 0;
        if (StoryType.HOME_EVENT == storyTypeReal) {
            storyType = 1;
        } else if (StoryType.AWAY_EVENT == storyTypeReal) {
            storyType = 2;
        } else if (StoryType.TRIP_EVENT == storyTypeReal) {
            storyType = 3;
        } else if (StoryType.AD_HOC == storyTypeReal) {
            storyType = 4;
        }
        logger.verboseFormat(logTag, "The story type while populating the Content values is--" + storyType);
        cv.put("story_type", storyType);
        cv.put("story_title", story.getTitle());
        cv.put("sdk_generated", true);
        if (story.isTitleAutoDateBased()) {
            cv.put("story_auto_date_based", 1);
        } else {
            cv.put("story_auto_date_based", 0);
        }
        // formatted_date holds the display text for the date range, and it is one of the columns
        // searched with LIKE in getStoryDescriptionsForType.
        String formattedDate = storyDateUtil.formatDateRange(story.getStartDate(), story.getEndDate());
        cv.put("formatted_date", formattedDate);
        // setStoryDates is called just before getMonthIndexes, using the strings stored above.
        // getStoryDescriptionsForType matches formatted_month_range against a pattern of the form
        // %;n;%, so this column is searched as a semicolon-delimited list.
        storyDateUtil.setStoryDates(startDate, endDate);
        cv.put("formatted_month_range", storyDateUtil.getMonthIndexes());
    }


    /**
     * Only a positive loadLimit sorts by end_date DESC; otherwise rows come in provider order.
     * Rows whose 1-based position is below goodToCard are skipped, and after that up to loadLimit
     * items are collected. Example: goodToCard 3 and loadLimit 2 skip rows 1 and 2, then stop once
     * two non-null items are gathered. A null loadLimit means no cap, and 0 yields an empty list.
     * The method returns null when the query gives no cursor. Exceptions are printed, and whatever
     * list had been built so far is returned.
     */
    @Override
    public final List<StoryDescriptionItem> getStoryDescriptionsByType(Integer loadLimit, int goodToCard) {
        logger.verboseFormat(logTag, "getStories");
        Cursor storiesCursor = null;
        String sortOrder = (loadLimit != null) && (loadLimit > 0) ? "end_date DESC " : null;
        logger.verboseFormat(logTag, "sortOrder : %s", sortOrder);
        List<StoryDescriptionItem> storyDescriptionItems = null;
        String selection = "sdk_generated = 1";
        storiesCursor = contentResolver.query(storyUri.getStoryUri(), null, selection, null, sortOrder);
        if (storiesCursor != null) {
            try {
                logger.verboseFormat(logTag, "Records count : %s", storiesCursor.getCount());
                storyDescriptionItems = new ArrayList<>();
                int count = 1;
                StoryDescriptionItem item ;
                while (storiesCursor.moveToNext()) {
                    // With goodToCard at 1 or below, no row is skipped.
                    if (goodToCard <= count) {
                        String storyId = storiesCursor.getString(storiesCursor.getColumnIndex("story_id"));
                        // The limit is checked before the item is built, so no further hero and
                        // vault lookups run once the list is full. Rows that produce null still
                        // advance count but do not count toward the limit.
                        if (loadLimit != null && storyDescriptionItems.size() >= loadLimit) {
                            break;
                        }
                        item = getStoryDescriptionFromCursor(storiesCursor, storyId);
                        if (item != null) {
                            storyDescriptionItems.add(item);
                        }
                    }
                    count++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCursor(storiesCursor);
            }
        }
        return storyDescriptionItems;
    }

    /**
     * Reads the cursor's current row, so the cursor must be positioned on a row and must include
     * the story columns used here; callers pass a null projection to get them all. The item is
     * kept only when the story has at least one hero item. Its total count is the number of hero
     * rows, and its saved count comes from vaultCursorBuilder. Otherwise the method returns null,
     * and the list builders drop that story.
     */
    @Override
    public final StoryDescriptionItem getStoryDescriptionFromCursor(Cursor cursor, String storyId) {
        StoryDescriptionItem item = new StoryDescriptionItem();
        item.setStoryID(storyId);
        item.setContentToken(storyId);
        item.setStoryStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
        item.setStoryEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
        item.setStoryTitle(cursor.getString(cursor.getColumnIndex("story_title")));
        item.setStoryType(cursor.getInt(cursor.getColumnIndex("story_type")));
        // A stored 1 means the title is date-based; any other value reads as false.
        item.setIsAutoDateBased(1 == cursor.getInt(cursor.getColumnIndex("story_auto_date_based")));
        item.setRenamedTitle(cursor.getString(cursor.getColumnIndex("renamed_title")));
        List<StoryItemDescription> storyItemDescriptions = getStoryItemDescriptions(storyId);
        if (!storyItemDescriptions.isEmpty()) {
            item.setStoryItems(storyItemDescriptions);
            item.setTotalStoryItemsCount(storyItemDescriptions.size());
            int savedItemsForStory = vaultCursorBuilder.countItemsInStory(storyId);
            item.setTotalSavedVideosCount(savedItemsForStory);
        } else {
            item = null;
        }
        return item;
    }

    /**
     * Returns only the rows flagged as hero items for the story, ordered by the creation_date
     * text. Each entry carries just the story id and the media id. The list is empty when there
     * are no hero items or no cursor.
     */
    @Override
    public final List<StoryItemDescription> getStoryItemDescriptions(String storyId) {
        List<StoryItemDescription> storyItemDescriptions = new ArrayList<>();
        Cursor mediaItemsCursor = contentResolver.query(mediaItemUri.getMediaItemUri(), null,
                "story_id = ? " + " AND " + "hero_item" + " = 1 ",
                new String[] {storyId}, "creation_date ASC ");
        if (mediaItemsCursor != null) {
            try {
                while (mediaItemsCursor.moveToNext()) {
                    StoryItemDescription itemDescription = new StoryItemDescription();
                    itemDescription.setStoryId(storyId);
                    String mediaId = mediaItemsCursor.getString(mediaItemsCursor.getColumnIndex("media_id"));
                    itemDescription.setMediaId(mediaId);
                    storyItemDescriptions.add(itemDescription);

                }
            } finally {
                closeCursor(mediaItemsCursor);
            }
        }
        return storyItemDescriptions;
    }

    /**
     * Unlike getStoryItemDescriptions, this returns every media row of the story, hero or not, in
     * provider order, with the media id used as the name. A null cursor is logged and yields an
     * empty list.
     */
    @NonNull
    @Override
    public final List<MediaItems> getMediaItems(String storyId) {
        List<MediaItems> mMediaItems = new ArrayList<>();
        Cursor mediaItemsCursor = contentResolver.query(mediaItemUri.getMediaItemUri(), null,
                "story_id = ? ", new String[] {storyId}, null);
        if (mediaItemsCursor != null) {
            try {
                while (mediaItemsCursor.moveToNext()) {
                   MediaItems mediaItems = new MediaItems();
                   mediaItems.setName(mediaItemsCursor.getString(mediaItemsCursor.getColumnIndex("media_id")));
                   mMediaItems.add(mediaItems);
                }
             } finally {
                closeCursor(mediaItemsCursor);
            }
        }else {
            logger.error(logTag, "mediaItemsCursor is null");
        }
        return mMediaItems;
    }

    /**
     * Builds the same values as saveMediaItems, but updates the row matched by both story_id and
     * media_id. This way the hero and representative flags of already stored items are recomputed
     * on every merge.
     */
    private void updateMediaItems(Story story, List<MediaItem> mediaItems, ContentValues cv) {
        logger.verboseFormat(logTag, "Saving Media Items into Story Store");
        List<MediaItem> heroItemsForStory = story.getHeroItems();
        List<MediaItem> representativeItemsForStory = story.getRepresentativeItems(3);
        for (MediaItem mediaItem : mediaItems) {
            String mediaId = mediaItem.getIdentifier();
            cv.put("media_id", mediaId);
            cv.put("story_id", story.getIdentifier());
            cv.put("creation_date", String.valueOf(mediaItem.getCreationDate()));
            if (heroItemsForStory.contains(mediaItem)) {
                cv.put("hero_item", 1);
            } else {
                cv.put("hero_item", 0);
            }
            if (representativeItemsForStory.contains(mediaItem)) {
                cv.put("representative_item", 1);
            } else {
                cv.put("representative_item", 0);
            }
            String storyId = story.getIdentifier();
            contentResolver.update(mediaItemUri.getMediaItemUri(), cv,
                    "story_id = ? " + " and " + "media_id = ? ",
                    new String[] {storyId, mediaId});
            cv.clear();
        }
    }

    /**
     * One delete per id, each matched on both story_id and media_id, so rows with the same media
     * id in other stories are untouched.
     */
    private void deleteMediaItems(String storyId, List<String> mediaItemIds) {
        for (String mediaItem : mediaItemIds) {
            contentResolver.delete(mediaItemUri.getMediaItemUri(), "story_id = ? " + " and " + "media_id = ? ",
                    new String[] {storyId, mediaItem});
        }
    }

    /**
     * Same per-id matching as deleteMediaItems, applied to the scene table.
     */
    private void deleteSceneItems(String storyId, List<String> mediaItemIds) {
        for (String mediaItem : mediaItemIds) {
            contentResolver.delete(sceneUri.getSceneUri(), "story_id = ? " + " and " + "media_id = ? ",
                    new String[] {storyId, mediaItem});
        }
    }

    /**
     * Returns the media ids currently stored for the story; the list is empty when the query
     * yields no cursor or no rows.
     */
    private List<String> getMediaItemIdsForStory(String storyId) {
        Cursor mediaItemCursor = contentResolver.query(mediaItemUri.getMediaItemUri(), new String[] {"media_id"},
                "story_id = ? ", new String[] {storyId}, null);

        List<String> mediaIds = new ArrayList<>();
        if ((mediaItemCursor != null) && (mediaItemCursor.getCount() > 0)) {
            try {
                while (mediaItemCursor.moveToNext()) {
                    String mediaId = mediaItemCursor.getString(mediaItemCursor.getColumnIndex("media_id"));
                    mediaIds.add(mediaId);
                }
            } finally {
                mediaItemCursor.close();
            }
        }
        return mediaIds;
    }

    /**
     * Writes the theme row as an upsert: hasTheme decides between updating the existing row for
     * the story and inserting a new one.
     */
    @Override
    public final void setStoryTheme(String storyId, String title, Theme theme) {
        ContentValues mThemeValues = buildThemeValues(storyId, title, theme);
        if (hasTheme(storyId)) {
            contentResolver.update(themeUri.getThemeUri(), mThemeValues, "story_id = ? ", new String[] {storyId});
        } else {
            contentResolver.insert(themeUri.getThemeUri(), mThemeValues);
        }
    }

    @Override
    public final void insertScene(String storyId, Scene scene) {
        ContentValues sceneValues = buildSceneValues(storyId, scene);
        String mediaId = scene.getMediaItem().getIdentifier();
        contentResolver.update(sceneUri.getSceneUri(), sceneValues, "story_id = ? " + " and " + "media_id = ? ",
                new String[] {storyId, mediaId});
    }

    @Override
    public final void updateScene(String storyId, Scene scene) {
        ContentValues sceneValues = buildSceneValues(storyId, scene);
        contentResolver.insert(sceneUri.getSceneUri(), sceneValues);
    }

    @Override
    public final void deleteScene(String storyId, Scene scene) {
        String mediaId = scene.getMediaItem().getIdentifier();
        contentResolver.delete(sceneUri.getSceneUri(), "story_id = ? " + " and " + "media_id =? ",
                new String[] {storyId, mediaId});
    }

    /**
     * Returns true only when the query returns a cursor with at least one row. The early returns
     * inside try still run the finally block, so the cursor is closed on every path.
     */
    private boolean hasTheme(String storyId) {
        boolean hasTheme = false;

        Cursor themeCursor = null;

        String[] projection = {"id"};
        String selection = "story_id = ? ";
        String[] selectionArgs = {storyId};

        try {
            themeCursor = contentResolver.query(themeUri.getThemeUri(), projection, selection, selectionArgs, null);

            if (themeCursor == null) {
                return hasTheme;
            }

            if (themeCursor.getCount() <= 0) {
                return hasTheme;
            }
        } finally {
            closeCursor(themeCursor);
        }

        return true;
    }

    @NonNull
    private ContentValues buildSceneValues(@NonNull String storyId, @NonNull Scene scene) {
        ContentValues sceneValues = contentValuesProvider.get();

        String mediaId = null;
        // -1 when the scene has no media item or an unknown media type
        int type = -1;
        MediaItem item = scene.getMediaItem();
        if (item != null) {
            mediaId = item.getIdentifier();
            if (MediaType.PHOTO == item.getMediaType()) {
                type = 0;
            } else if (MediaType.VIDEO == item.getMediaType()) {
                type = 1;
            }
        }

        sceneValues.put("media_id", mediaId);
        sceneValues.put("media_type", type);

        sceneValues.put("story_id", storyId);

        // Duration and start time are stored as Long, and getScenes parses them back with
        // Long.valueOf.
        sceneValues.put("duration", Long.valueOf(scene.getDuration()));
        sceneValues.put("start_time", Long.valueOf(scene.getStartTime()));
        return sceneValues;
    }

    /**
     * The theme object is serialized into a byte blob. If serialization throws IOException, the
     * stack trace is printed and the values are returned without the theme column, still holding
     * story_id and the title.
     */
    private ContentValues buildThemeValues(String storyId, String title, Theme theme) {
        ContentValues mThemeValues = contentValuesProvider.get();
        try {
            mThemeValues.put("story_id", storyId);
            mThemeValues.put("story_title", title);
            mThemeValues.put("theme", ObjectSerializer.serialize(theme));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mThemeValues;
    }

    /**
     * Deserializes the theme blob of the first matching row. If a row fails to deserialize, the
     * loop moves on to the next one. The method returns null when no row deserializes or the query
     * gives no cursor, and the finally block closes the cursor even after the early return.
     */
    @Override
    public final Theme getTheme(String storyId) {
        byte[] themeblob = new byte[0];
        Cursor themeCursor = null;

        String[] projection = {"theme"};
        String selection = "story_id = ? ";
        String[] selectionArgs = {storyId};

        try {
            themeCursor = contentResolver.query(themeUri.getThemeUri(), projection, selection, selectionArgs, null);

            int themeColumn = themeCursor != null ? themeCursor.getColumnIndex("theme") : 0;
            if (themeCursor != null) {
                while (themeCursor.moveToNext()) {
                    themeblob = themeCursor.getBlob(themeColumn);
                    try {
                        return (Theme) ObjectSerializer.deserialize(themeblob);
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            closeCursor(themeCursor);
        }

        return null;
    }

    /**
     * Rebuilds each stored scene, in provider order, from its four columns. Media type 0 becomes
     * PHOTO and 1 becomes VIDEO; any other code, such as the -1 written for an unknown type, gives
     * a MediaItem with a null type.
     */
    @Override
    public final List<Scene> getScenes(String storyId) {
        List<Scene> scenes = new ArrayList<>();
        Cursor sceneCursor = null;
        String[] projection = {"start_time", "duration", "media_id", "media_type"};

        String selection = "story_id = ? ";
        String[] selectionArgs = {storyId};
        try {
            sceneCursor = contentResolver.query(sceneUri.getSceneUri(), projection, selection, selectionArgs, null);
            if (sceneCursor != null) {
                while (sceneCursor.moveToNext()) {
                    String duration = sceneCursor.getString(sceneCursor.getColumnIndex("duration"));
                    String startTime = sceneCursor.getString(sceneCursor.getColumnIndex("start_time"));
                    String mediaId = sceneCursor.getString(sceneCursor.getColumnIndex("media_id"));
                    int type = sceneCursor.getInt(sceneCursor.getColumnIndex("media_type"));

                    MediaType mediaType = null;
                    if (0 == type) {
                        mediaType = MediaType.PHOTO;
                    } else if (1 == type) {
                        mediaType = MediaType.VIDEO;
                    }
                    MediaItem mediaItemForScene = new MediaItem(mediaType, mediaId);

                    // The values are read as strings and parsed back into the Long values that
                    // buildSceneValues wrote; the Scene constructor takes the start time before
                    // the duration.
                    Long durationLong = Long.valueOf(duration);
                    Long startTimeLong = Long.valueOf(startTime);

                    Scene scene = new Scene(mediaItemForScene, startTimeLong, durationLong);

                    scenes.add(scene);
                }
            }
        } finally {
            closeCursor(sceneCursor);
        }

        return scenes;
    }

    /**
     * Only renamed_title changes. story_title and the auto-date flag keep their stored values, and
     * saveStories does not overwrite this column.
     */
    @Override
    public final void renameStory(String storyId, String title) {
        logger.verboseFormat(logTag, "renameStory, StoryId : %s", storyId);
        ContentValues cv = new ContentValues();
        cv.put("renamed_title", title);
        contentResolver.update(storyUri.getStoryUri(), cv, "story_id = ? ", new String[] {storyId});
        cv.clear();
    }

    /**
     * Counts the sdk-generated story rows, returning 0 when the query gives no cursor. The cursor
     * is closed in finally after the count is read.
     */
    @Override
    public final int getStoriesCount() {
        Cursor cursor = null;
        try {
            String selection = "sdk_generated = 1";
            cursor = contentResolver.query(storyUri.getStoryUri(), null, selection, null, null);
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Looks up one story by id without the sdk_generated filter. If several rows match, the last
     * one wins. The result is null when nothing matches or when the story has no hero items, and
     * exceptions are printed with null or the last value returned.
     */
    @Override
    public final StoryDescriptionItem getStoryDescriptionById(String storyId) {
        logger.verboseFormat(logTag, "getStories::" + storyId);
        StoryDescriptionItem object = null;
        String whereClause = "story_id = ? ";
        Cursor cursor = this.contentResolver.query(storyUri.getStoryUri(), null, whereClause, new String[] {storyId}, null);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                logger.verboseFormat(logTag, "Records count : %s", cursor.getCount());
                while (cursor.moveToNext()) {
                    object = getStoryDescriptionFromCursor(cursor, storyId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }
        return object;
    }

    /**
     * Accepts null so that callers can close in finally whether or not the query returned a
     * cursor.
     */
    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Searches sdk-generated stories, newest end_date first. A story matches when its month range
     * contains ;goodToCard; or when the escaped search text appears anywhere in renamed_title or
     * formatted_date. Example: goodToCard 4 gives %;4;%, and the query 50%_off becomes 50\%\_off,
     * so the % and _ are matched literally. An empty query yields %% for the two text clauses,
     * which matches any non-null value. The method returns null when the query gives no cursor,
     * and stories without hero items are dropped.
     */
    @Override
    public final List<StoryDescriptionItem> getStoryDescriptionsForType(String searchQuery, int goodToCard) {
        logger.verboseFormat(logTag, "getStoriesBasedOnSearchQuery");
        List<StoryDescriptionItem> storyDescriptionItems = null;
        String sortOrder = "end_date DESC ";
        logger.verboseFormat(logTag, "sortOrder for search : %s", sortOrder);
        String typeToSearch = ";" + goodToCard + ";";
        if (!TextUtils.isEmpty(searchQuery)) {
            // escape the \, % and _
            searchQuery = searchQuery.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        }
        // Only the two clauses that take user text declare ESCAPE; the month pattern contains only
        // the number and the semicolons.
        String selection = "sdk_generated = 1 AND " +
                "(formatted_month_range LIKE ? " +
                " OR renamed_title LIKE ? ESCAPE '\\' " +
                " OR formatted_date LIKE ? ESCAPE '\\' )";
        Cursor cursor = this.contentResolver.query(storyUri.getStoryUri(), null, selection,
                new String[] {"%" + typeToSearch + "%", "%" + searchQuery + "%", "%" + searchQuery + "%"}, sortOrder);
        if (cursor != null) {
            try {
                logger.verboseFormat(logTag, "Search Records count : %s", cursor.getCount());
                storyDescriptionItems = new ArrayList<>();
                while (cursor.moveToNext()) {
                    String storyId = cursor.getString(cursor.getColumnIndex("story_id"));
                    StoryDescriptionItem storyItem = getStoryDescriptionFromCursor(cursor, storyId);
                    if (storyItem != null) {
                        storyDescriptionItems.add(storyItem);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
        }
        return storyDescriptionItems;
    }

    /**
     * Returns renamed_title from the first matching row. The result is null when no row matches or
     * the column holds no value, as happens for a date-based title that was never renamed.
     */
    @Override
    public final String getStoryTitle(String storyId) {
        Cursor cursor = null;
        String whereClause = "story_id = ? ";
        String[] projection = new String[] {"renamed_title"};
        try {
            cursor = contentResolver.query(storyUri.getStoryUri(), projection, whereClause, new String[] {storyId}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("renamed_title"));
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return null;
    }

    /**
     * A lighter listing that reads five columns and builds items straight from the row, with no
     * hero or vault lookups. Stories without hero items are therefore included here, and type,
     * renamed title and counts are left unset. The list is empty when there are no rows.
     */
    @Override
    public final List<StoryDescriptionItem> getAllStoryDescriptions() {
        logger.verboseFormat(logTag, "Fetching Story Ids from Story Store");
        String[] columns = {"story_id", "story_title", "story_auto_date_based", "start_date", "end_date"};
        String selection = "sdk_generated = 1";
        Cursor storiesCursor = contentResolver.query(storyUri.getStoryUri(), columns, selection, null, null);
        List<StoryDescriptionItem> stories = new ArrayList<>();
        if (storiesCursor != null && storiesCursor.getCount() > 0) {
            try {
                while (storiesCursor.moveToNext()) {
                    StoryDescriptionItem item = new StoryDescriptionItem();
                    item.setStoryID(storiesCursor.getString(storiesCursor.getColumnIndex("story_id")));
                    item.setStoryTitle(storiesCursor.getString(storiesCursor.getColumnIndex("story_title")));
                    item.setIsAutoDateBased(1 == storiesCursor.getInt(storiesCursor.getColumnIndex("story_auto_date_based")));
                    item.setStoryStartDate(storiesCursor.getString(storiesCursor.getColumnIndex("start_date")));
                    item.setStoryEndDate(storiesCursor.getString(storiesCursor.getColumnIndex("end_date")));
                    stories.add(item);
                }
            } finally {
                closeCursor(storiesCursor);
            }
        }

        return stories;
    }

}
