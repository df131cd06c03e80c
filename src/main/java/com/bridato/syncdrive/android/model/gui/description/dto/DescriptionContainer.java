/*
 * One page of description items in a longer result. It records the page's start and end positions,
 * the total count, and next and previous links. It also keeps a UID, a RAM-cache flag, a
 * last-access time and a reload flag. Pages compare by their end position.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import java.io.Serializable;
import java.util.List;

public class DescriptionContainer<T extends AbstractDescriptionItem> implements Serializable,
        Comparable<DescriptionContainer<T>> {

    private static final long serialVersionUID = 2196577104935005563L;

    private List<T> mResultList;
    private int mStartItem;
    private int mEndItem;
    private int mTotalCount;
    private Serializable mNextLink;
    private Serializable mPrevLink;
    /**
     * Both flags default to true, so a new container counts as both the first and the final page
     * until it is told otherwise.
     */
    private boolean mFinalContainer = true;
    private boolean mFirstContainer = true;
    /**
     * The UID stays -1 until setUid is called.
     */
    private int mUid = -1;
    private boolean mIsFromRamCache;
    /**
     * Set to the creation time, and changed only through updateLastAccessTimeStamp.
     */
    private long mLastAccessTimeStamp = System.currentTimeMillis();
    private boolean mNeedToReload;

    public long getLastAccessTimeStamp() {
        return mLastAccessTimeStamp;
    }

    public void updateLastAccessTimeStamp(long lastAccessTimeStamp) {
        this.mLastAccessTimeStamp = lastAccessTimeStamp;
    }

    public boolean isFromRamCache() {
        return mIsFromRamCache;
    }

    public void setFromRamCache(boolean isFromRamCache) {
        this.mIsFromRamCache = isFromRamCache;
    }

    public int getUid() {
        return mUid;
    }

    public void setUid(int mUid) {
        this.mUid = mUid;
    }

    public boolean isFirstContainer() {
        return mFirstContainer;
    }

    public void setFirstContainer(boolean mFirstContainer) {
        this.mFirstContainer = mFirstContainer;
    }

    public boolean isFinalContainer() {
        return mFinalContainer;
    }

    public void setFinalContainer(boolean mFinalContainer) {
        this.mFinalContainer = mFinalContainer;
    }

    public List<T> getResultList() {
        return mResultList;
    }

    public void setResultList(List<T> resultList) {
        this.mResultList = resultList;
    }

    /**
     * Turns a list index into an absolute position: with start item 20, an item found at index 3
     * is at position 23. A missing item gives -1. The result list must be set first, and lookup
     * uses equals.
     */
    public int getItemPosition(T item) {
        final int index = mResultList.indexOf(item);
        final int itemPosition = (-1 != index) ? (mStartItem + index) : -1;

        return itemPosition;
    }

    public int getStartItem() {
        return mStartItem;
    }

    public void setStartItem(int startItem) {
        this.mStartItem = startItem;
    }

    public int getEndItem() {
        return mEndItem;
    }

    public void setEndItem(int endItem) {
        this.mEndItem = endItem;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public void setTotalCount(int totalCount) {
        this.mTotalCount = totalCount;
    }

    /**
     * A null list counts as zero items. The stored total count may be larger than this count.
     */
    public int getRealItemsCount() {
        return (mResultList == null) ? 0 : mResultList.size();
    }

    /**
     * Returns false for this class.
     */
    public boolean isNull() {
        return false;
    }

    public Serializable getNextLink() {
        return mNextLink;
    }

    public void setNextLink(Serializable nextLink) {
        this.mNextLink = nextLink;
    }

    public Serializable getPrevLink() {
        return mPrevLink;
    }

    public void setPrevLink(Serializable prevLink) {
        this.mPrevLink = prevLink;
    }

    /**
     * Orders pages by end item alone. For example, an end of 50 against 100 gives -1. Equal end
     * items, or a null argument, give 0.
     */
    @Override
    public int compareTo(DescriptionContainer<T> another) {
        int result = 0;
        if (another != null) {
            if (mEndItem != another.mEndItem) {
                result = (mEndItem > another.mEndItem) ? 1 : -1;
            }
        }
        return result;
    }

    public void setNeedToReload(boolean needToReload) {
        this.mNeedToReload = needToReload;
    }

    public boolean needsToReload() {
        return mNeedToReload;
    }

    @Override
    public String toString() {
        // When the result list is null, this falls back to Object's toString.
        if (mResultList != null) {
            return "[start, end, total]: count {[" + mStartItem + ", " + mEndItem
                    + ", " + mTotalCount + "]: " + mResultList.size() + "}, needsReload: " + mNeedToReload;
        }
        return super.toString();
    }
}
