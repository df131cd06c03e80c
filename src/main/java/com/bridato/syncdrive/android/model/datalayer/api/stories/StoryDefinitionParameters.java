/*
 * Holds the parameters of one stories request in a mutable, serializable bean: a loading type, a
 * count, a previous uid, a direction flag and a filter uid. Plain getters and setters read and
 * write them without checks.
 */
package com.bridato.syncdrive.android.model.datalayer.api.stories;

import com.bridato.syncdrive.android.model.datalayer.api.LoadingType;

import java.io.Serializable;

public class StoryDefinitionParameters implements Serializable {

    /**
     * Fixed explicitly, so serialized instances stay readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private LoadingType mLoadingType;

    /**
     * Starts at 0, and the setter accepts any int, negatives included.
     */
    private int mCount;

    private String mPrevUid;

    private boolean mMovingTowardsTop;

    private String mFilterUid;

    public LoadingType getLoadingType() {
        return mLoadingType;
    }

    public void setLoadingType(LoadingType loadingType) {
        this.mLoadingType = loadingType;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public String getPrevUid() {
        return mPrevUid;
    }

    public void setPrevUid(String prevUid) {
        this.mPrevUid = prevUid;
    }

    public boolean isMovingTowardsTop() {
        return mMovingTowardsTop;
    }

    public void setMovingTowardsTop(boolean movingTowardsTop) {
        this.mMovingTowardsTop = movingTowardsTop;
    }

    public String getFilterUid() {
        return mFilterUid;
    }

    public void setFilterUid(String filterUid) {
        this.mFilterUid = filterUid;
    }
}
