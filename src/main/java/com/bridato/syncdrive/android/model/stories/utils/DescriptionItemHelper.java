package com.bridato.syncdrive.android.model.stories.utils;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * This is a helper class that converts {@link StoryItemDescription} items to {@link DescriptionItem} items.
 */
public  class DescriptionItemHelper {

    protected final StoryToDescriptionItemConverter converter;

    /**
     * Constructor
     *
     * @param converter A converter to convert from story items to description items
     */
    @Inject
    public DescriptionItemHelper(ApiConfigManager apiConfigManager, StoryToDescriptionItemConverter converter) {
        this.converter = converter;
    }

    /**
     * Converts story items to description items
     *
     * @param stories A list of story items
     *
     * @return The created description items
     */
    public final List<DescriptionItem> toDescriptionItems(List<StoryItemDescription> stories) {
        List<DescriptionItem> descriptionItems = new ArrayList<DescriptionItem>();
        // A null list throws NullPointerException. A null entry adds a null element, so the output
        // always matches the input in size and order.
        for (StoryItemDescription storyItem : stories) {
            descriptionItems.add(toDescriptionItem(storyItem));
        }
        return descriptionItems;
    }

    /**
     * Converts a story item to a description item
     *
     * @param story A story item
     *
     * @return The created description item, or null if there is none
     */
    public final DescriptionItem toDescriptionItem(StoryItemDescription story) {
        DescriptionItem descriptionItem = null;
        if (story != null) {
            String mediaId = story.getMediaId();
            // The lookup uses only the media id, and whatever the converter returns, including
            // null, is passed back unchanged.
            descriptionItem = converter.getDescriptionItemByMediaId(mediaId);
        }
        return descriptionItem;
    }
}
