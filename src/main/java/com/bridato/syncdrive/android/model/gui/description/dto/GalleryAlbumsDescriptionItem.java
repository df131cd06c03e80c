/*
 * Describes a gallery album group. Its title is the collection name and it keeps a real element
 * count. It reports the GALLERY_ALBUM type with the key "image-video" and routes rendering to
 * visitGalleryAlbumsItem.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class GalleryAlbumsDescriptionItem extends GroupDescriptionItem {
    private static final long serialVersionUID = 1L;

    @Override
    public void setGroupUID(String aGroupUID){
      mGroupUid = aGroupUID; 
    }

    public boolean equals(final Object aImageScreen){
        boolean result = false;

        if(aImageScreen instanceof GalleryAlbumsDescriptionItem){
            final GalleryAlbumsDescriptionItem lImageScreen = (GalleryAlbumsDescriptionItem) aImageScreen;
            // Albums are equal whenever their group uids match, whatever their other fields hold.
            result = mGroupUid.equals(lImageScreen.getGroupUID());
        }

        return result;
    }

    @Override
    public int getNumberOfElements() {
      // Unlike the base item, which reports 0 and ignores the setter, this reads and writes the
      // inherited element-count field.
      return mNumberOfElements;
    }
    @Override
    public void setNumberOfElements(int numberOfElements) {
      mNumberOfElements = numberOfElements;
    }
    @Override
    public String getDisplayedTitle() {
        return getCollectionName();
    }


    @Override
    public void acceptVisitor(DescriptionVisitor visitor,
            final ViewHolder aViewHolder) {
        visitor.visitGalleryAlbumsItem(this,aViewHolder);
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
      return GroupDescriptionItemType.GALLERY_ALBUM;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
      return "image-video";
    }

}
