/*
 * Holds one music grouping whose kind is a type string given at construction. That string decides
 * two things: "ALBUMS" turns on the icon passed to the visitor, and "PLAYLISTS" or "GENRES" make
 * isPlaylists() true. Equality compares group UIDs when both sides have one, otherwise collection
 * names, otherwise the inherited equality. The group type and its key are always MUSIC_PLAYLIST
 * and "music", whatever the type string.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class SongGroupsDescriptionItem extends GroupDescriptionItem {

    private final String mTypeOfItem;
    private static final long serialVersionUID = 1L;
    private final boolean mShowIcon;
    private String mAlbumArtPath;
    /**
     * The field is public, so it can be set directly as well as through setFavItemType.
     */
    public boolean isFavItemType;

    public SongGroupsDescriptionItem(String itemType) {
        mTypeOfItem = itemType;
        // Fixed at construction; it is passed as the third argument to visitSongGroupsItem.
        mShowIcon = "ALBUMS".equals(itemType);
    }
    
    public void setFavItemType(boolean isFav){
    	isFavItemType =isFav;
    }
    
    public String getTypeOfItem() {
        return mTypeOfItem;
    }

    public void setAlbumArtPath(String albumArtPath) {
        mAlbumArtPath = albumArtPath;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof SongGroupsDescriptionItem) {
            SongGroupsDescriptionItem item = (SongGroupsDescriptionItem) obj;
            // UIDs are compared only when both are non-empty. For example, if one side has a UID
            // and the other does not, the collection names decide. Objects of any other type are
            // never equal.
            if (!TextUtils.isEmpty(getGroupUID()) && !TextUtils.isEmpty(item.getGroupUID())) {
                equals = getGroupUID().equals(item.getGroupUID());
            } else if (!TextUtils.isEmpty(getCollectionName()) &&
                    !TextUtils.isEmpty(item.getCollectionName())) {
                equals = getCollectionName().equals(item.getCollectionName());
            } else {
                equals = super.equals(obj);
            }
        }

        return equals;
    }

    @Override
    public String getDisplayedTitle() {
        return getCollectionName();
    }

    public String getAlbumArtPath(ApiConfigManager configManager, boolean notNeedingFullURL) {
        // A thumbnail builder takes priority over the stored path, and the flag is passed on
        // unchanged. configManager must then be non-null, because getPath() is called on the
        // returned link.
        return mThumbnailLinkBuilder != null ? mThumbnailLinkBuilder.getThumbnailLink(
                configManager, notNeedingFullURL).getPath() : mAlbumArtPath;
    }

    public boolean isPlaylists() {
        return "PLAYLISTS".equals(mTypeOfItem) || "GENRES".equals(mTypeOfItem);
    }

	@Override
	public void setGroupUID(String songGroupUID) {
		mGroupUid=songGroupUID;
		
	}

	@Override
	public int getNumberOfElements() {
		
		return mNumberOfElements;
	}

	@Override
	public void setNumberOfElements(int numberOfElements) {
		mNumberOfElements=numberOfElements;
		
	}

	 /**
     * {@inheritDoc}
     */
	@Override
	public void acceptVisitor(DescriptionVisitor v, ViewHolder vh) {
		 v.visitSongGroupsItem(this, vh, mShowIcon);		
	}

    @Override
    public GroupDescriptionItemType getGroupDescriptionItemType() {
        return GroupDescriptionItemType.MUSIC_PLAYLIST;
     }
 
    @Override
    public String getKeyOfGroupDescriptionItemType() {
        return "music";
    }
    
}
