package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

import java.util.Date;

/**
 * One media item of a story (or flashback): the story it belongs to and the media id by which
 * its DescriptionItem is found.
 */
public class StoryItemDescription extends AbstractCursorDescriptionItem {

    private static final long serialVersionUID = 1L;

    private String storyId;
    private String mediaId;

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    @Override
    public void acceptVisitor(ShareVisitor shareVisitor, CursorViewHolder cursorViewHolder) {
    }

    @Override
    public void acceptVisitor(StoryVisitor storyVisitor, CursorViewHolder cursorViewHolder) {
    }

    @Override
    public void acceptVisitor(StoryVisitor storyVisitor, ViewHolder viewHolder) {
        storyVisitor.visitStoryItemDescription(this, viewHolder);
    }

    @Override
    public Date getLastModifiedDate() {
        return null;
    }

    /**
     * The media id names the item.
     */
    @Override
    public String getItemUid() {
        return mediaId;
    }
}
