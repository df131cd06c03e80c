/*
 * Base for description items shown through a CursorViewHolder. Subclasses must implement share and
 * story visitor dispatch for that holder. The ViewHolder overloads do nothing unless a subclass
 * overrides them.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

/**
 * Description item whose view data is accessed via a CursorViewHolder.
 */

public abstract class AbstractCursorDescriptionItem extends AbstractDescriptionItem {
    private static final long serialVersionUID = -3726345971545728476L;
    
    /**
     * The overload that runs is chosen at compile time from the declared type of the holder
     * argument.
     */
    public abstract void acceptVisitor(ShareVisitor shareVisitor, CursorViewHolder cursorViewHolder);
    public abstract void acceptVisitor(StoryVisitor storyVisitor, CursorViewHolder cursorViewHolder);

    /*
     * No-op implementations of "acceptVisitor" with a ViewHolder parameter.
     */
    public void acceptVisitor(ShareVisitor shareVisitor, ViewHolder viewHolder) {}
    public void acceptVisitor(StoryVisitor storyVisitor, ViewHolder viewHolder) {}
}
