/*
 * A media item for a video. It reports the file type "MOVIE", uses its title as the displayed
 * title, and passes itself to the visitor's movie-specific method. It also keeps a duration
 * string, its own element count, a hero-video flag and a thumbnail bitmap. The bitmap is
 * transient, so it is not written when the item is serialized.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.graphics.Bitmap;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

public class MovieDescriptionItem extends MediaDescriptionItem {

    private static final long serialVersionUID = 1L;

    private String mDuration;

    /**
     * Separate field backing the element-count overrides below.
     */
    private int numberofElements;

    private transient Bitmap thumbNailBitmap;

    protected boolean isAlbumHeroVideo;

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

	@Override
	public String getFileType() {
		return "MOVIE";
	}
	
	@Override
    public String getDisplayedTitle(){
        return getTitle();
    }

    @Override
    public void acceptVisitor(DescriptionVisitor descriptionVisitor, ViewHolder viewHolder) {
        // Double dispatch: the visitor chooses its movie handling from this call rather than by
        // checking the item's type.
        descriptionVisitor.visitMovieItem(this, viewHolder);
    }

    public void setThumbNailBitmap(Bitmap thumbNailBitmap) {
        this.thumbNailBitmap = thumbNailBitmap;
    }

	@Override
	public int getNumberOfElements() {
		return numberofElements;
	}

	@Override
	public void setNumberOfElements(int numberOfElements) {
		this.numberofElements = numberOfElements;
	}

    public boolean isAlbumHeroVideo(){
        return isAlbumHeroVideo;
    }
    
    public void setIsAlbumHeroVideo(boolean isAlbumHeroVideo) {
        this.isAlbumHeroVideo = isAlbumHeroVideo;
    }
}
