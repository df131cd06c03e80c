/*
 * Holds the parameters of a request for one item: its repository path, display name, size, screen
 * dimensions, content token, sharing details and flags for preview, original link, progressive
 * loading and forced re-download. Callers fill it through setters and read it back through
 * getters, and no method here checks the values. Two queries count as equal when their paths are
 * equal, so mPath should be set before equals or getFileName is called.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class ItemQueryDto extends QueryDto {
    private Path mPath;

    private int mScreenWidth;

    private int mScreenHeight;

    /**
     * Starts as an empty string rather than null, so getContentToken returns a non-null value
     * until a caller sets null.
     */
    private String mContentToken = "";

    private String mName;

    private long mSize;

    private boolean mOnlyPreview;


    private boolean mIsOriginalLink;

    /**
     * Like mContentToken, this defaults to an empty string instead of null.
     */
    private String mTranscodedPath = "";

    private String mMimeType;

    private boolean mIsProgressive;

    private DescriptionItem mDescriptionItem;

    private boolean mForceReDownload;

    private String mShareUid;

    private String mServer;

    private boolean mIsPlaylistItemShareByMe;

    public String getTranscodedPath() {
        return mTranscodedPath;
    }

    public void setTranscodedPath(String transcodedPath) {
        this.mTranscodedPath = transcodedPath;
    }

    public void setMimeType(String mimeType) {
        this.mMimeType = mimeType;
    }


    public boolean getIsProgressive() {
        return mIsProgressive;
    }

    public void setIsProgressive(boolean isProgressive) {
        this.mIsProgressive = isProgressive;
    }

    public Path getPath() {
        return mPath;
    }

    public void setPath(Path path) {
        this.mPath = path;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.mScreenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.mScreenHeight = screenHeight;
    }

    /**
     * Returns the explicit name when one was set and otherwise falls back to the path's file path,
     * which needs mPath to be non-null. Setting the name back to null restores the fallback.
     */
    public String getFileName() {
        if (mName == null)
            return mPath.getFilePath();
        return mName;
    }

    public void setFileName(String fileName) {
        this.mName = fileName;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        this.mSize = size;
    }


    public String getContentToken() {
        return mContentToken;
    }

    public void setContentToken(String contentToken) {
        this.mContentToken = contentToken;
    }

    public boolean isOnlyPreview() {
        return mOnlyPreview;
    }

    public void setOnlyPreview(boolean mOnlyPreview) {
        this.mOnlyPreview = mOnlyPreview;
    }

    public boolean isOriginalLink() {
        return mIsOriginalLink;
    }

    public void setOriginalLink(boolean mIsOriginalLink) {
        this.mIsOriginalLink = mIsOriginalLink;
    }


    public boolean isForceReDownload() {
        return mForceReDownload;
    }

    public void setForceReDownload(boolean mForceReDownload) {
        this.mForceReDownload = mForceReDownload;
    }

    /**
     * Equality rests on mPath alone, so two queries for the same path with different sizes, tokens
     * or flags are equal; mPath must be non-null here, since it is dereferenced directly.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof ItemQueryDto) {
            final ItemQueryDto query = (ItemQueryDto) obj;
            isEqual = mPath.equals(query.getPath());
        }
        return isEqual;
    }

    public String getShareUid() {
        return mShareUid;
    }

    public void setShareUid(String shareUid) {
        this.mShareUid = shareUid;
    }

    /**
     * True only when a share uid is present and non-empty: TextUtils.isEmpty treats both null and
     * "" as empty, so either value marks the item as not shared.
     */
    public boolean isShareItem() {
        return !TextUtils.isEmpty(mShareUid);
    }

    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        this.mServer = server;
    }

    public boolean isPlaylistItemShareByMe() {
        return mIsPlaylistItemShareByMe;
    }

    public void setPlaylistItemShareByMe(boolean isPlaylistItemShareByMe) {
        this.mIsPlaylistItemShareByMe = isPlaylistItemShareByMe;
    }
}
