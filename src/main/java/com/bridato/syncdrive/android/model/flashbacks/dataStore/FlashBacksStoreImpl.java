/*
 * Persists flashback stories through the ContentResolver into the story and media-item tables, and
 * reads them back as StoryDescriptionItem objects. saveFlashback writes one story row keyed by the
 * story identifier plus "FB", then one media row per hero item under that same key. The readers
 * rebuild items from those rows, attaching up to 16 media ids per story. deletePreviousFlashbacks
 * removes story rows with a positive year together with their media rows. Each cursor is closed in
 * a finally block or in the branch for an empty or null result.
 */
package com.bridato.syncdrive.android.model.flashbacks.dataStore;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.stories.dataStore.StoriesContract;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.Story;
import com.minonia.android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class FlashBacksStoreImpl implements FlashBacksStore{

    private final static String logTag = FlashBacksStore.class.getSimpleName();

    /**
     * Shared by all saves; it formats start and end dates as year-month-day, a literal T, then the
     * time with milliseconds, and uses Locale.US so the digits do not vary with the device locale.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    private final Log log;

    /**
     * One ContentValues is obtained per saveFlashback call and reused for the story row and every
     * media row, cleared after each insert.
     */
    private final Provider<ContentValues> contentValuesProvider;

    private final StoriesContract.StoryUri storyUri;

    private final StoriesContract.MediaItemUri mediaItemUri;

    private final StoryToDescriptionItemConverter converter;

    private final ContentResolver contentResolver;

    @Inject
    public FlashBacksStoreImpl(Context context,
                               Log log,
                               Provider<ContentValues> contentValuesProvider,
                               StoriesContract.StoryUri storyUri,
                               StoriesContract.MediaItemUri mediaItemUri,
                               StoryToDescriptionItemConverter converter) {
        this.log = log;
        this.contentValuesProvider = contentValuesProvider;
        this.storyUri = storyUri;
        this.mediaItemUri = mediaItemUri;
        this.converter = converter;

        this.contentResolver = context.getContentResolver();
    }

    /**
     * Writes nothing for a null story or one with no hero items, so each stored flashback gets at
     * least one media row. Story rows carry year, story_type 2, is_flashback 1 and sdk_generated
     * false. deletePreviousFlashbacks and getFlashbacks filter on year > 0, so a year of 0 or less
     * leaves the row out of both.
     */
    @Override
    public final void saveFlashback(int year, Story flashBack) {
        log.verboseFormat(logTag, "Saving flashbacks into FlashBack Store");

        if (flashBack == null) {
            return;
        }

        if (flashBack.getHeroItems().isEmpty()) {
            return;
        }

        final ContentValues contentValues = contentValuesProvider.get();

        // Example: a story identifier abc is stored as abcFB; saveMediaItems builds the same
        // suffix, so media rows carry the same story_id as this row.
        String storyId = flashBack.getIdentifier() + "FB";
        log.verboseFormat(logTag, "Populating content values for FlashBack with Id --" + storyId);
        contentValues.put("story_id", storyId);
        contentValues.put("year", year);
        contentValues.put("start_date", dateFormat.format(flashBack.getStartDate()));
        contentValues.put("end_date", dateFormat.format(flashBack.getEndDate()));
        contentValues.put("story_type", 2);
        contentValues.put("story_title", flashBack.getTitle());
        contentValues.put("sdk_generated", false);
        contentValues.put("story_auto_date_based", 0);
        contentValues.put("is_flashback", 1);
        contentResolver.insert(storyUri.getStoryUri(), contentValues);
        // Clearing is needed before saveMediaItems reuses this instance; otherwise the story
        // columns would be carried into each media insert.
        contentValues.clear();

        saveMediaItems(flashBack, contentValues);
    }

    /**
     * Stores only hero items, each with hero_item 1. representative_item is 1 when the item is
     * among the story's top three representative items, matched by List.contains and so by equals.
     * Representative items that are not hero items get no row.
     */
    private void saveMediaItems(Story story, ContentValues contentValues) {
        log.verboseFormat(logTag, "Saving Media Items into Story Store");

        List<MediaItem> heroItems = story.getHeroItems();
        List<MediaItem> representativeItems = story.getRepresentativeItems(3);

        for (final MediaItem mediaItem : heroItems) {

            contentValues.put("media_id", mediaItem.getIdentifier());
            contentValues.put("story_id", story.getIdentifier() + "FB");
            contentValues.put("creation_date", String.valueOf(mediaItem.getCreationDate()));
            contentValues.put("hero_item", 1/*hero asset  true or false*/);
            //Save the top 3 representative items
            if (representativeItems.contains(mediaItem)) {
                contentValues.put("representative_item"
                        , 1);
            } else {
                contentValues.put("representative_item"
                        , 0);
            }

            contentResolver.insert(mediaItemUri.getMediaItemUri(), contentValues);
            // Cleared after each row so a value set for one item never carries into the next
            // insert.
            contentValues.clear();
        }

    }


    /**
     * Collects story ids with a positive year and, for each, deletes the story row and then the
     * media rows with the same story_id. Stories with year 0 or less are untouched. Nothing
     * happens when the query finds no rows, since queryStoryIds then returns null.
     */
    @Override
    public final void deletePreviousFlashbacks() {
        ArrayList<String> storyIds = queryStoryIds();
        if (storyIds != null && !storyIds.isEmpty()) {
            log.verboseFormat(logTag, "deletePreviousFlashbackFromDB");
            for (final String storyId : storyIds) {

                final String storyCondition =
                        "story_id" + " = ? ";

                String[] storyDeletionValue = {storyId};
                contentResolver.delete(storyUri.getStoryUri(), storyCondition, storyDeletionValue);

                final String mediaCondition =
                        "story_id" + " = ? ";
                String[] mediaDeletionValue = {storyId};
                contentResolver.delete(mediaItemUri.getMediaItemUri(), mediaCondition, mediaDeletionValue);

           }
        }
    }

    /**
     * Returns null, not an empty list, when the query yields no rows; deletePreviousFlashbacks
     * checks for both. Column 0 is story_id because the projection names only that column.
     */
    private ArrayList<String> queryStoryIds() {
        Cursor cursor = null;
        // Delete only flashbacks
        final String selection = "year" + " > ? ";
        final String[] selectionArgs = {"0"};
        final String[] projection = {"story_id"};
        final String sortOrder = null;
        ArrayList<String> arrayOfStories;
        cursor = queryStory(projection, selection, selectionArgs,
                sortOrder);
        if (cursor != null && cursor.getCount() > 0) {
            arrayOfStories = new ArrayList<String>();
            try {
                while (cursor.moveToNext()) {
                    final String storyId = cursor.getString(0);
                    arrayOfStories.add(storyId);
                }
            } finally {
                closeQuietly(cursor);
            }
        } else {
            closeQuietly(cursor);
            arrayOfStories = null;
        }
        return arrayOfStories;
    }


    /**
     * Returns the stories with a positive year and is_flashback 1, highest year first, each built
     * with its media items. Returns null rather than an empty list when none match.
     */
    @Override
    public final List<StoryDescriptionItem> getFlashbacks() {
        List<StoryDescriptionItem> flashbacks = null;
        StoryDescriptionItem flashbackItem;
        Cursor cursor = null;
        log.verboseFormat(logTag, "getFlashbacks");

        final String sortOrder = "year" + " DESC ";
        log.verboseFormat(logTag, "sortOrder : %s", sortOrder);

        final String selection = "year" + " > 0 AND "
                + "is_flashback" + " = 1";
        cursor = queryStory(null, selection, null, sortOrder);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                log.verboseFormat(logTag, "Records count : %s", cursor.getCount());
                flashbacks = new ArrayList<>();
                while (cursor.moveToNext()) {
                    final String flashBackId = cursor.getString(cursor.getColumnIndex("story_id"));
                    flashbackItem = buildStoryItem(cursor, flashBackId);
                    flashbacks.add(flashbackItem);
                }
            } finally {
                closeQuietly(cursor);
            }
        } else {
            closeQuietly(cursor);
        }
        return flashbacks;
    }
    /**
     * Maps the current cursor row to a StoryDescriptionItem and uses the story id as its content
     * token as well. Story items and the total count are set only when media rows exist; otherwise
     * neither setter is called.
     */
    @NonNull
    private StoryDescriptionItem buildStoryItem(Cursor cursor, String storyId) {
        final StoryDescriptionItem stories = new StoryDescriptionItem();
        stories.setStoryID(storyId);
        stories.setContentToken(storyId);
        stories.setStoryStartDate(cursor.getString(cursor.getColumnIndex("start_date")));
        stories.setStoryEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
        stories.setStoryTitle(cursor.getString(cursor.getColumnIndex("story_title")));
        stories.setStoryType(cursor.getInt(cursor.getColumnIndex("story_type")));
        stories.setFlashBack(1==cursor.getInt(cursor.getColumnIndex("is_flashback")));

        final List<StoryItemDescription> items = queryStoryItems(storyId);
        if (!items.isEmpty()) {
            stories.setStoryItems(items);
            stories.setTotalStoryItemsCount(items.size());
        }
        return stories;
    }

    /**
     * Walks every media row for the story but keeps only the first 16 in cursor order; with 20
     * rows, rows 17 to 20 are read and dropped. No sort order is passed, so which 16 are kept
     * depends on the provider's default order.
     */
    private List<StoryItemDescription> queryStoryItems(String storyId) {
        List<StoryItemDescription> items = new ArrayList<>();
        StoryItemDescription storyItem;
        Cursor cursor;
        cursor = queryMediaCursor(storyId);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    final String mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
                    // At most 16 items are kept per story
                    if (items.size() < 16) {
                        storyItem = new StoryItemDescription();
                        storyItem.setStoryId(storyId);
                        storyItem.setMediaId(mediaId);
                        items.add(storyItem);
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
        } else {
            closeQuietly(cursor);
        }
        return items;
    }

    private Cursor queryMediaCursor(String storyId) {
        final String condition =
                "story_id" + " = ? ";
        final String[] selectionArguments = {storyId};

        return queryMediaItem(null, condition, selectionArguments,
                null);
    }

    private Cursor queryStory(String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {

        return contentResolver.query(
                storyUri.getStoryUri(),
                projection, selection, selectionArgs, sortOrder);
    }

    private Cursor queryMediaItem(String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        return contentResolver.query(
                mediaItemUri.getMediaItemUri(),
                projection, selection, selectionArgs, sortOrder);
    }


    /**
     * Takes the first media row for the story, in the provider's default order, and resolves it
     * through converter.getDescriptionItemByMediaId. Returns null when the story has no media
     * rows. The finally block closes the cursor even on the early return.
     */
    @Override
    public final DescriptionItem getMediaItem(final String storyId) {
        final Cursor cursor = queryMediaCursor(storyId);
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    final String mediaId = cursor.getString(cursor.getColumnIndex("media_id"));
                    return converter.getDescriptionItemByMediaId(mediaId);
                }
            } finally {
                closeQuietly(cursor);
            }
        } else {
            closeQuietly(cursor);
        }
        return null;
    }

    /*
     * Returns the flashback with the latest year, or null if none is stored.
     */
    @Override
    public final StoryDescriptionItem getLatestFlashback() {
        Cursor cursor = null;
        String selection = "is_flashback" + " = 1 ";
        try {
            // Unlike getFlashbacks, this has no year > 0 filter, so any row with is_flashback 1
            // can be returned. The DESC order puts the highest year first for moveToFirst.
            cursor = queryStory(null, selection, null, "year" + " DESC ");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final String storyId = cursor.getString(cursor.getColumnIndex("story_id"));
                return buildStoryItem(cursor, storyId);
            }
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Null-safe close, used on the paths where a query may have returned null.
     */
    private static void closeQuietly(final Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
