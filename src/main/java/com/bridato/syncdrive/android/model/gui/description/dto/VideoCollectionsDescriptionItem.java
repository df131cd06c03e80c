/*
 * Describes one video playlist group for display. It identifies the group by its group uid and
 * sends itself to the visitor's video collections handler. Its title comes from the collection
 * name, and its type key is always "video".
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class VideoCollectionsDescriptionItem extends GroupDescriptionItem {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean equals(Object o) {
        // Equality uses the group uid only. mGroupUid must be set first, or the call throws a
        // NullPointerException. Any object of another type gives false without calling the parent
        // equals.
        if (o instanceof VideoCollectionsDescriptionItem) {
            VideoCollectionsDescriptionItem item = (VideoCollectionsDescriptionItem) o;
            return mGroupUid.equals(item.getGroupUID());
        }
        return false;
    }

    @Override
    public void setGroupUID(String groupUID) {
        mGroupUid = groupUID;
    }

    @Override
    public String getDisplayedTitle() {
        // The displayed title is simply the collection name.
        return getCollectionName();
    }

	@Override
	public int getNumberOfElements() {
		return mNumberOfElements;
	}

	@Override
	public void setNumberOfElements(int numberOfElements) {
		mNumberOfElements = numberOfElements;
	}

    @Override
    public void acceptVisitor(DescriptionVisitor descriptionVisitor, ViewHolder holder) {
        descriptionVisitor.visitVideoCollectionsItem(this, holder);
    }

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.VIDEO_PLAYLIST;
    }

    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return "video";
    }
}
