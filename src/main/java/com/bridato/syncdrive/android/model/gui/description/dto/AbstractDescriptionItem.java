/*
 * Serializable base state shared by description items: selection, deletion and cache flags, a
 * content token, a content number, a creation date and a title. Subclasses supply the UID and the
 * last-modified date.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.io.Serializable;
import java.util.Date;

public abstract class AbstractDescriptionItem implements Serializable{

    private static final long serialVersionUID = -7074131173840072372L;
    protected boolean mIsSelected;
    /**
     * Both transient flags are skipped by serialization, so a deserialized item reports false for
     * deleted and loaded-from-cache.
     */
    protected transient boolean mIsDeleted;
    protected transient boolean mLoadedFromCache;
    protected String mContentToken;
    protected int mContentNumber;
    protected Date mCreationDate;

    /**
     * Starts as an empty string, so getTitle returns non-null until setTitle is given null.
     */
    protected String mTitle = "";

    /**
     * The content number starts at -1 until setContentNumber is called.
     */
    protected AbstractDescriptionItem() {
        mContentNumber = -1;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        this.mIsSelected = isSelected;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.mIsDeleted = isDeleted;
    }

    public String getContentToken() {
        return mContentToken;
    }

    public void setContentToken(String mContentToken) {
        this.mContentToken = mContentToken;
    }

    /**
     * There is no setter here, so only subclasses and classes in this package can set this
     * protected flag.
     */
    public boolean isLoadedFromCache() {
        return mLoadedFromCache;
    }
    public abstract String getItemUid();

    public abstract Date getLastModifiedDate();

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public Date getCreationDate() {
        return mCreationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.mCreationDate = creationDate;
    }

	public int getContentNumber() {
		return mContentNumber;
	}

	public void setContentNumber(int mContentNumber) {
		this.mContentNumber = mContentNumber;
	}


	
}
