/*
 * Describes a document entry: it reports the fixed type "DOCUMENT", shows its title, routes
 * rendering to visitDocumentItem, and keeps a one-letter section index derived from the title.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class DocumentDescriptionItem extends DescriptionItem {
    private static final long serialVersionUID = 1L;

    private String sectionIndex = "";

    public String getSectionTile() {
        // A section index set to null through setSectionIndex comes back as an empty string.
        if (null == sectionIndex){
            return "";
        }
        return sectionIndex;
    }

    public void setSectionIndex(String sectionIndex) {
        this.sectionIndex = sectionIndex;
    }

    @Override
    public String getDisplayedTitle() {
        return getTitle();
    }


    @Override
    public String getFileType() {
        return "DOCUMENT";
    }


    @Override
    public void acceptVisitor(DescriptionVisitor visitor,
                              final ViewHolder aViewHolder) {
        visitor.visitDocumentItem(this, aViewHolder);
    }

    @Override
    public void setTitle(final String aTitle) {
        super.setTitle(aTitle);

        // The index is the uppercased first character of the title, so "report" gives "R"; a null
        // or empty title keeps the previous index.
        if (aTitle != null && !aTitle.isEmpty()) {
            sectionIndex = aTitle.substring(0, 1).toUpperCase();
        }
    }
}
