/*
 * A placeholder cursor item with no data of its own. Its last-modified date is null, its uid is
 * the inherited content token, and both cursor-holder visit overloads do nothing.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

import java.util.Date;

public class NullCursorDescriptionItem extends AbstractCursorDescriptionItem {

    private static final long serialVersionUID = 1L;
    
    @Override
    public Date getLastModifiedDate() {
        return null;
    }

    @Override
    public void acceptVisitor(ShareVisitor descriptionVisitor, CursorViewHolder viewHolder) {
    }

    @Override
    public void acceptVisitor(ShareVisitor descriptionVisitor, ViewHolder viewHolder){
        // Unlike the cursor-holder overloads, this one still reaches the share visitor, passing
        // only the plain holder and not this item.
        descriptionVisitor.visitViewHolder(viewHolder);
    }

    @Override
    public void acceptVisitor(StoryVisitor storyVisitor, CursorViewHolder viewHolder) {
    }

    @Override
    public String getItemUid() {
        return mContentToken;
    }

}
