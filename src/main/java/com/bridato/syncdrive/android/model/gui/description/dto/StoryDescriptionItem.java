/*
 * Holds one story read from a cursor: its id, start and end dates as strings, an int type, the
 * original and renamed titles, the list of story item descriptions, totals and two flags. Only a
 * StoryVisitor renders it, with the holder cast to StoryViewHolder; a ShareVisitor call does
 * nothing. The last-modified date and the item uid are always null for stories.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.StoryViewHolder;
import com.bridato.syncdrive.android.model.gui.carousel.CarouselItem;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

import java.util.Date;
import java.util.List;

public class StoryDescriptionItem extends AbstractCursorDescriptionItem implements CarouselItem{
  
    private String storyID;
    /**
     * The start and end dates stay as strings and are not parsed here.
     */
    private String storyStartDate;
    private String storyEndDate;
    private int storyType;
    private String storyTitle;
    /**
     * The renamed title is kept separate from the story title, and neither getter falls back to
     * the other.
     */
    private String renamedTitle;
    /**
     * The setter stores the caller's list reference directly.
     */
    private List<StoryItemDescription> storyItems;
    /**
     * The totals are set independently and are not derived from the size of storyItems.
     */
    private int totalStoryItemsCount;
    private int totalSavedVideosCount;
    private boolean isAutoDateBased;
    private boolean isFlashBack;

    public String getStoryID() {
        return storyID;
    }

    public void setStoryID(String storyID) {
        this.storyID = storyID;
    }

    public String getStoryStartDate() {
        return storyStartDate;
    }

    public void setStoryStartDate(String storyStartDate) {
        this.storyStartDate = storyStartDate;
    }

    public String getStoryEndDate() {
        return storyEndDate;
    }

    public void setStoryEndDate(String storyEndDate) {
        this.storyEndDate = storyEndDate;
    }

    public int getStoryType() {
        return storyType;
    }

    public void setStoryType(int storyType) {
        this.storyType = storyType;
    }

    public String getStoryTitle() {
        return storyTitle;
    }

    public void setStoryTitle(String storyTitle) {
        this.storyTitle = storyTitle;
    }

    public List<StoryItemDescription> getStoryItems() {
        return storyItems;
    }

    public void setStoryItems(List<StoryItemDescription> storyItems) {
        this.storyItems = storyItems;
    }
    
    @Override
    public void acceptVisitor(ShareVisitor v, CursorViewHolder vh) {
        
    }

    @Override
    public void acceptVisitor(StoryVisitor v, CursorViewHolder vh) {
        // The holder must be a StoryViewHolder; any other holder throws ClassCastException here.
        v.visitStoryItem(this, (StoryViewHolder) vh);
    }

    @Override
    public Date getLastModifiedDate() {
        return null;
    }

    @Override
    public String getItemUid() {
        return null;
    }

    public int getTotalStoryItemsCount() {
        return totalStoryItemsCount;
    }

    public void setTotalStoryItemsCount(int totalStoryItemsCount) {
        this.totalStoryItemsCount = totalStoryItemsCount;   
    }

    public int getTotalSavedVideosCount() {
        return totalSavedVideosCount;
    }

    public void setTotalSavedVideosCount(int totalSavedVideosCount) {
        this.totalSavedVideosCount = totalSavedVideosCount;
    }

    public boolean isAutoDateBased() {
        return isAutoDateBased;
    }

    /**
     * The setter name differs from the getter, isAutoDateBased().
     */
    public void setIsAutoDateBased(boolean isAutoDateBased) {
        this.isAutoDateBased = isAutoDateBased;
    }

    public String getRenamedTitle() {
        return renamedTitle;
    }

    public void setRenamedTitle(String renamedTitle) {
        this.renamedTitle = renamedTitle;
    }

    public boolean isFlashBack() {
        return isFlashBack;
    }

    public void setFlashBack(boolean isFlashBack) {
        this.isFlashBack = isFlashBack;
    }
}
