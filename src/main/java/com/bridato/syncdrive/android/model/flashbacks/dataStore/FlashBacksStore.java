package com.bridato.syncdrive.android.model.flashbacks.dataStore;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.altarel.realtimes.Story;

import java.util.List;

/**
 * Interface to access Flash back data from DB.
 */
public interface FlashBacksStore {

    /** Delete all previously saved flashbacks from DB. */
    void deletePreviousFlashbacks();

    /**
     * save Flashback in story table.
     * @param year :Year of the flash back.
     * @param flashBack :Story object representing flash back for given year.
     */
    void saveFlashback(int year, Story flashBack);

    /**
     * Get the list of all story description items which are flash backs
     * @return List of Flash Backs present in DataBase.
     */
    List<StoryDescriptionItem> getFlashbacks();

    /**
     * Get the Media Item of a given Flash back
     * @param storyId Id of the flash back.
     * @return Media item in story id.
     */
    DescriptionItem getMediaItem(String storyId);

    /**
     * Returns the stored flashback with the highest year, or null when none is stored.
     */
    StoryDescriptionItem getLatestFlashback();
}
