/*
 * A media item for a still picture. It reports the file type "PICTURE", shows its title, and
 * routes visitors to their picture-item method. Besides resolution and orientation strings, it
 * holds a sort-info object exposed through the sort-info overrides, its own element count, an
 * album-hero flag and a thumbnail bitmap. The bitmap is transient, so it is not written when the
 * item is serialized.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class PictureDescriptionItem extends MediaDescriptionItem {

    private static final long serialVersionUID = 1L;

    private String mResolution;

    private String mOrientation;
    
    /**
     * Backs getSortInfo and setSortInfo, and stays null until it is set.
     */
    private SortInfoDto mSortInfoDto;

    /**
     * Private count used by the element-count overrides, separate from any parent field.
     */
    private int numberofElements;

    private transient Bitmap thumbNailBitmap;
    
    /**
     * Package-private, unlike the other fields, so classes in this package can read or set it
     * directly as well as through the accessors.
     */
    boolean isAlbumHeroImage;

    public boolean isAlbumHeroImage(){
        return isAlbumHeroImage;
    }
    
    public void setIsAlbumHeroImage(boolean isAlbumHeroImage){
        this.isAlbumHeroImage = isAlbumHeroImage ;
    }
    
    public String getResolution() {
        return mResolution;
    }

    public void setResolution(String resolution) {
        this.mResolution = resolution;
    }

    public String getOrientation() {
        return mOrientation;
    }

    public void setOrientation(String orientation) {
        this.mOrientation = orientation;
    }

    @Override
    public SortInfoDto getSortInfo() {
        return mSortInfoDto;
    }

    @Override
    public void setSortInfo(SortInfoDto mSortInfoDto) {
        this.mSortInfoDto = mSortInfoDto;
    }

    @Override
    public String getDisplayedTitle(){
        return getTitle();
    }

    @Override
    public String getFileType() {
        return "PICTURE";
    }

    @Override
    public void acceptVisitor(DescriptionVisitor descriptionVisitor, ViewHolder viewHolder) 
    {
        // Double dispatch to the visitor's picture handling.
        descriptionVisitor.visitPictureItem(this, viewHolder);
    }

	@Override
	public int getNumberOfElements() {
		return numberofElements;
	}

	@Override
	public void setNumberOfElements(int numberOfElements) {
		this.numberofElements = numberOfElements;
	}

    public void setThumbNailBitmap(Bitmap thumbNailBitmap) {
        this.thumbNailBitmap = thumbNailBitmap;
    }

}
