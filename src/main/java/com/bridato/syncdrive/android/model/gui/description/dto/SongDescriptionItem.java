/*
 * Holds one song for display: track, length text, album art path and a share media address.
 * getTitle() and getDisplayedTitle() both return the inherited title unchanged. Both acceptVisitor
 * forms call DescriptionVisitor.visitSongItem, and the two-argument form passes false for the grid
 * flag. The id path is cached as the hash basis and drives equality.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;

/**
 * Songs are told apart by getIdPathFile. Equality checks the hash code and the id path, not the
 * other fields.
 */
public class SongDescriptionItem extends DescriptionItem {

    private static final long serialVersionUID = 1L;
    private String mAlbumArtPath;
    private String mTrack;
    private String mLenghtTime;
    private int mHashCode;
    private String mShareMediaAddr;

    public String getLenghtTime() {
        return mLenghtTime;
    }

    public void setLenghtTime(String lenghtTime) {
        mLenghtTime = lenghtTime;
    }

    @Override
    public String getFileType() {
        return "SONG";
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public String getDisplayedTitle() {
        return mTitle;
    }

    public void setAlbumArtPath(String albumArtPath) {
        mAlbumArtPath = albumArtPath;
    }

    public String getAlbumArtPath(ApiConfigManager configManager) {
        // A thumbnail builder, when present, takes priority over the stored art path. true selects
        // the builder's fixed maximum-size thumbnail. configManager must then be non-null, because
        // getPath() is called on the returned link.
        return mThumbnailLinkBuilder != null ? mThumbnailLinkBuilder.getThumbnailLink(configManager, true).getPath()
                : mAlbumArtPath;
    }

    public String getTrack() {
        return mTrack;
    }

    public void setTrack(String track) {
        mTrack = track;
    }

    @Override
    public void acceptVisitor(DescriptionVisitor v, ViewHolder vh) {
        v.visitSongItem(this, vh, false);
    }

    @Override
    public void acceptVisitor(DescriptionVisitor v, ViewHolder vh, boolean isGridInListView) {
        v.visitSongItem(this, vh, isGridInListView);
    }

    @Override
    public int hashCode() {
        // 0 means the hash has not been computed yet. An empty id path returns the inherited hash
        // without caching it. A path whose own hash is 0 is recomputed on every call.
        if (mHashCode == 0) {
            if (TextUtils.isEmpty(getIdPathFile()) ) {
                return super.hashCode();
            }
            mHashCode = getIdPathFile().hashCode();
        }

        return mHashCode;
    }

    @Override
    public boolean equals(Object o) {
        // Two songs are equal exactly when their hash codes and id paths match; other types fall
        // back to the inherited equality.
        return (o instanceof SongDescriptionItem) ? o.hashCode() == hashCode()
                && TextUtils.equals(((SongDescriptionItem) o).getIdPathFile(), getIdPathFile()) : super.equals(o);
    }

    /**
     * @return the mShareMediaAddr
     */
    public String getShareMediaAddr() {
        return mShareMediaAddr;
    }

    /**
     * @param shareMediaAddr the mShareMediaAddr to set
     */
    public void setShareMediaAddr(String shareMediaAddr) {
        mShareMediaAddr = shareMediaAddr;
    }
}
