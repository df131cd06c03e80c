package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

/**
 * A file of a kind the app does not show (neither picture, video, song nor document): listed by
 * its title.
 */
public class NotSupportedDescriptionItem extends DescriptionItem {
    private static final long serialVersionUID = 1L;

    @Override
    public String getDisplayedTitle() {
        return getTitle();
    }

    @Override
    public void acceptVisitor(DescriptionVisitor visitor, final ViewHolder aViewHolder) {
        visitor.visitNotSupportedItem(this, aViewHolder);
    }
}
