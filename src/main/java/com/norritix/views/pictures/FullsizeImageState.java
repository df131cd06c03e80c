/*
 * Holds the display state for a full-size image view: three bitmaps (center, left and right), a
 * scale and a thumbnail flag for each, the current index and a full-size-loaded flag. It is a
 * plain value holder with no logic. Each getter returns exactly what its setter last stored, and
 * nothing checks or links the fields. Before any setter runs, the fields keep Java defaults: null
 * bitmaps, index 0, scales 0.0f and flags false.
 */
package com.norritix.views.pictures;

import android.graphics.Bitmap;

public class FullsizeImageState {
    /**
     * Nothing here copies, recycles or owns these bitmaps; whoever sets them remains responsible
     * for their lifetime.
     */
    private Bitmap centerImage;
    private Bitmap leftImage;
    private Bitmap rightImage;
    private int currentInd;
    private float scale;
    private float scaleL;
    private float scaleR;
    private boolean imageThumbnail;
    private boolean imageLThumbnail;
    private boolean imageRThumbnail;
    private boolean fullsizeLoaded;

    public boolean isImageRThumbnail() {
        return imageRThumbnail;
    }
    public void setImageRThumbnail(boolean imageRThumbnail) {
        this.imageRThumbnail = imageRThumbnail;
    }
    public boolean isImageLThumbnail() {
        return imageLThumbnail;
    }
    public void setImageLThumbnail(boolean imageLThumbnail) {
        this.imageLThumbnail = imageLThumbnail;
    }
    public boolean isImageThumbnail() {
        return imageThumbnail;
    }
    public void setImageThumbnail(boolean imageThumbnail) {
        this.imageThumbnail = imageThumbnail;
    }
    public void setCenterImage(Bitmap centerImage) {
        this.centerImage = centerImage;
    }
    public Bitmap getCenterImage() {
        return centerImage;
    }
    public void setLeftImage(Bitmap leftImage) {
        this.leftImage = leftImage;
    }
    public Bitmap getLeftImage() {
        return leftImage;
    }
    public void setRightImage(Bitmap rightImage) {
        this.rightImage = rightImage;
    }
    public Bitmap getRightImage() {
        return rightImage;
    }
    public void setCurrentInd(int currentInd) {
        this.currentInd = currentInd;
    }
    public int getCurrentInd() {
        return currentInd;
    }
    public void setScale(float scale) {
        this.scale = scale;
    }
    public float getScale() {
        return scale;
    }
    public void setScaleL(float scaleL) {
        this.scaleL = scaleL;
    }
    public float getScaleL() {
        return scaleL;
    }
    public void setScaleR(float scaleR) {
        this.scaleR = scaleR;
    }
    public float getScaleR() {
        return scaleR;
    }
    public void setFullsizeLoaded(boolean fullsizeLoaded) {
        this.fullsizeLoaded = fullsizeLoaded;
    }
    public boolean isFullsizeLoaded() {
        return fullsizeLoaded;
    }
}
