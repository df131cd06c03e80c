/*
 * Builds the list of carousel items in the background and hands it to the callback on completion.
 * When the "smartAlbums" feature flag is on, it queries the story content URI for up to six
 * SDK-generated stories, newest end date first, and turns each row into a description item through
 * the story store. If flashbacks are enabled, the latest flashback is then appended, displacing
 * the last story when six are already present. The constructor sets every field once, and
 * doInBackground only reads them; a null context yields a null result.
 */
package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import android.content.Context;
import android.database.Cursor;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.GuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.SimpleGuiCallback;
import com.bridato.syncdrive.android.model.flashbacks.dataStore.FlashBacksStore;
import com.bridato.syncdrive.android.model.gui.carousel.CarouselItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.stories.dataStore.StoriesContract;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.ArrayList;
import java.util.List;

public class RecentStoriesTask extends AsyncTask {

    private StoryStore storyStore;
    private FlashBacksStore flashBacksStore;
    private GuiCallback<List<CarouselItem>> callback;
    private ApiConfigManager apiConfigManager;

    @Override
    protected Object doInBackground(Object[] params) {
        Cursor cursor = null;
        Cursor cursorStories = null;
        List<CarouselItem> items = null;
        List<CarouselItem> itemsToReturn = null;
        // Without a context no query runs and null is returned, which onPostExecute still passes
        // to the callback.
        if (context != null) {
            // When the flag is off, cursorStories stays null, so the list can hold at most the
            // flashback item.
            if (apiConfigManager.isFeatureFlagOn("smartAlbums")) {
                // The LIMIT clause rides on the sort-order argument and caps the rows at six, the
                // same six that the flashback step below checks against.
                cursor = context.getContentResolver().query(storyUri.getStoryUri(), null,
                        "sdk_generated = 1", null,
                        "end_date DESC  LIMIT 6");
                // Both variables refer to one cursor: the loop advances it through cursor and the
                // close below also uses cursor, so they must remain the same object.
                cursorStories = cursor;
            }
            items = new ArrayList<CarouselItem>();
            if (cursorStories != null && cursorStories.getCount() > 0) {
                if (cursorStories.moveToFirst()) {
                    do {
                        // The story_id column supplies the external id, which is passed with the
                        // cursor positioned on the current row; a null description for a row is
                        // dropped rather than added.
                        String externalId = cursorStories.getString(
                                cursorStories.getColumnIndex("story_id"));

                        StoryDescriptionItem item = storyStore
                                .getStoryDescriptionFromCursor(cursorStories, externalId);
                        if (item != null) {
                            items.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            }

            if (apiConfigManager.isFlashBackEnabled()) {
                StoryDescriptionItem flashbackStory = flashBacksStore.getLatestFlashback();
                if (flashbackStory != null) {
                    mLog.verbose("RecentStoriesTask", "flashBack item is available !");
                    // keep at most six entries: the flashback replaces the last story
                    if (items.size() == 6) {
                        // Example: six stories plus a flashback become five stories followed by
                        // the flashback, while four stories plus a flashback simply give five
                        // entries.
                        items.remove(items.size()-1);
                    }
                    items.add(flashbackStory);
                }
            }
            // The cursor is closed only after the flashback step, once every row has been turned
            // into an item.
            if (cursorStories != null) {
                cursor.close();
            }

            itemsToReturn = items;

        }
        return itemsToReturn;
    }

    @Override
    protected void onPostExecute(Object o) {
        // Unchecked cast of the list, or null, returned by doInBackground; a null callback means
        // the result is discarded.
        List<CarouselItem> items = (List<CarouselItem>) o;
        if (callback != null) {
            callback.onResult(items);
        }
    }

    /**
     * storyUri supplies the URI that gets queried, and the logger passed to the superclass is the
     * mLog used for the verbose flashback message.
     */
    public RecentStoriesTask(Log log, LooperUtils looperUtils, StoryStore storyStore,
                             FlashBacksStore flashBacksStore, StoriesContract.StoryUri storyUri,
                             Context context, ApiConfigManager apiConfigManager,
                             SimpleGuiCallback<List<CarouselItem>> callback) {
        super(log, looperUtils);
        this.storyStore = storyStore;
        this.flashBacksStore = flashBacksStore;
        this.context = context;
        this.storyUri = storyUri;
        this.apiConfigManager = apiConfigManager;
        this.callback = callback;
    }

    private Context context;
    private StoriesContract.StoryUri storyUri;
}
