/*
 * Holds the current multi-select selection as two lists: one of DescriptionItem and one of
 * StoryItemDescription. The getters return the live lists, so any caller that reads them sees
 * later changes and can change the selection itself.
 */
package com.bridato.syncdrive.android.model.flashbacks.util;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FlashBacksMultiSelectState {
    private List<DescriptionItem> items;
    private List<StoryItemDescription> storyItems;

    @Inject
    public FlashBacksMultiSelectState() {
        items = new ArrayList<>();
        storyItems = new ArrayList<>();
    }

    /**
     * Duplicates are allowed. If an item is added twice, one removeItem call takes away only its
     * first occurrence.
     */
    public final void addItem(DescriptionItem item) {
        items.add(item);
    }

    /**
     * Removal matches by equals; an item that is not in the list leaves it unchanged.
     */
    public final void removeItem(DescriptionItem item) {
        if (!items.isEmpty()) {
            items.remove(item);
        }
    }

    public final List<DescriptionItem> getItems() {
        return items;
    }

    public final void clearItems() {
        if (!items.isEmpty()) {
            items.clear();
        }
    }

    public final void addStoryItem(StoryItemDescription storyItem) {
        storyItems.add(storyItem);
    }

    public final void removeStoryItem(StoryItemDescription storyItem) {
        if (!storyItems.isEmpty()) {
            storyItems.remove(storyItem);
        }
    }

    public final List<StoryItemDescription> getStoryItems() {
        return storyItems;
    }

    public final void clearStoryItems() {
        if (!storyItems.isEmpty()) {
            storyItems.clear();
        }
    }
}
