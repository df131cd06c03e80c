/*
 * A group item for a picture album. It reports PICTURE_ALBUM and the "image" key, shows the
 * collection name as its title, and stores its element count in the inherited protected field.
 * Visitors are routed to their picture-album method, and two albums are equal when their group
 * uids match.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class PictureAlbumsDescriptionItem extends GroupDescriptionItem {

    private static final long serialVersionUID = 1L;

    @Override
    public void setGroupUID(String uid) {
        // Sets the inherited mGroupUid that equals compares.
        this.mGroupUid = uid;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof PictureAlbumsDescriptionItem) {
            final PictureAlbumsDescriptionItem item = (PictureAlbumsDescriptionItem) o;
            // Calls equals on this album's own uid, so setGroupUID must have given it a non-null
            // value first. A null uid on the other album simply gives false.
            isEqual = this.mGroupUid.equals(item.getGroupUID()); 
        }
        return isEqual;
    }

    @Override
    public int getNumberOfElements() {
        // Uses the protected parent field rather than a private copy.
        return mNumberOfElements;
    }

    @Override
    public void setNumberOfElements(int numberOfElements) {
        mNumberOfElements = numberOfElements;
    }

    @Override
    public String getDisplayedTitle(){
        return getCollectionName();
    }

    @Override
    public void acceptVisitor(DescriptionVisitor descriptionVisitor, ViewHolder viewHolder) 
    {
        descriptionVisitor.visitPictureAlbumsItem(this, viewHolder);
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.PICTURE_ALBUM;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return GROUP_TYPE_PICTURE;
    }

}
