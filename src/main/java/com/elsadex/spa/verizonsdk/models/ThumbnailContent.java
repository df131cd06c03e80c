/*
 * Holds one image's content token, checksum, pixel size, rotation and thumbnail URL, plus an
 * active flag that starts as true.
 */
package com.elsadex.spa.verizonsdk.models;

import com.elsadex.spa.verizonsdk.imagepicker.ImagePickerElement;

import java.io.Serializable;

/**
 * Class that holds the image properties
 * 
 */
public class ThumbnailContent implements ImagePickerElement, Serializable {
    /**
     * mThumbnailUrl stays null until setThumbnailUrl is called, so getThumbnail returns null
     * before then.
     */
    private String mContentToken, mChecksum, mThumbnailUrl;
    public int imageWidth, imageHeight, orientation;

	public int getOrientation() {
		return orientation;
	}

	/**
	 * This is a boxed Boolean, so setActive(null) stores null and getActive can return it.
	 * Unboxing that result to a boolean would throw a NullPointerException.
	 */
	private Boolean active;

    public ThumbnailContent(String contentToken, String checksum,
                         int width, int height, int rotation) {

        this.mContentToken = contentToken;
        this.mChecksum = checksum;
        this.imageWidth = width;
        this.imageHeight = height;
        this.orientation = rotation;
        this.active = true;
    }

    public String getThumbnail() { return mThumbnailUrl;    }
    
    public String getContentToken() {
        return mContentToken;
    }

    public String getChecksum() {
        return mChecksum;
    }

    public void setThumbnailUrl(String url) {
        mThumbnailUrl = url;
    }

	public Boolean getActive() {
		return this.active;
	}
	
	public void setActive(Boolean active) {
		this.active = active;
	}
}
