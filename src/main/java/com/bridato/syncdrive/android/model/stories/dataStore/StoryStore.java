/*
 * Declares the story data operations used across the model: bulk insert, save and delete of
 * stories, lookups of ids, titles, themes and media items, scene edits keyed by story id, and
 * description queries. StoriesDataBase uses the description queries when filling its upgraded
 * columns.
 */
package com.bridato.syncdrive.android.model.stories.dataStore;

import android.database.Cursor;

import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.dto.MediaItems;
import com.bridato.syncdrive.android.model.stories.exception.StoryException;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.Theme;

import java.util.List;

public interface StoryStore {

    int getStoriesCount();

    void insertStories(List<Story> stories) throws StoryException;

    List<String> getStoryIds() throws StoryException;

    void deleteStories(List<String> deletedStoriesId) throws StoryException;

    void saveStories(List<Story> stories);

    List<Scene> getScenes(String storyId);

    void renameStory(String newTitle, String storyId);

    void setStoryTheme(String storyId, String theme, Theme t);

    Theme getTheme(String storyId);

    void updateScene(String storyId, Scene scene);

    void insertScene(String storyId, Scene scene);

    void deleteScene(String storyId, Scene scene);

    String getStoryTitle(String storyId);

    List<MediaItems> getMediaItems(String storyId);

    List<StoryItemDescription> getStoryItemDescriptions(String descValue);

    List<StoryDescriptionItem> getStoryDescriptionsByType(Integer type, int numStories);

    StoryDescriptionItem getStoryDescriptionById(String storyId);

    StoryDescriptionItem getStoryDescriptionFromCursor(Cursor cursor, String storyId);

    /**
     * StoriesDataBase's upgrade code walks this list by index and calls getStoryID,
     * isAutoDateBased and getStoryTitle on each item. A null list there is caught only inside
     * transferFromSharedPref.
     */
    List<StoryDescriptionItem> getAllStoryDescriptions();

    List<StoryDescriptionItem> getStoryDescriptionsForType(String descValue, int nabCategoryStoryType);
}
