/*
 * Mutable, serializable holder for the values a share-definition listing is built from: loading
 * type, direction, a since/until time window, a count, a previous uid, a moving-towards-top flag
 * and a filter uid. The setters store whatever they are given without checks, so a field that was
 * never set reads back as null, 0 or false.
 */
package com.bridato.syncdrive.android.model.datalayer.api.cs;

import com.bridato.syncdrive.android.model.datalayer.api.LoadingType;

import java.io.Serializable;
import java.util.Date;

public class ShareDefinitionParameters implements Serializable {

    /**
     * Named values for the direction field; setDirection accepts any string and never compares it
     * against these.
     */
    public static final String IN_BOUND_DIRECTION = "inbound";
    public static final String OUT_BOUND_DIRECTION = "outbound";
    public static final String UNVIEWED_IN_BOUND_DIRECTION = "unviewed";

    /**
     * Kept at 1 so serialized instances stay compatible; a change to the set of fields or their
     * types means revisiting it.
     */
    private static final long serialVersionUID = 1L;
    private LoadingType mLoadingType;
    private String mDirection;
    private Date mSince;
    private Date mUntil;
    private int mCount;
    private String mPrevUid;
    private boolean mMovingTowardsTop;
    private String mFilterUid;

    public LoadingType getLoadingType() {
        return mLoadingType;
    }

    public void setLoadingType(LoadingType pLoadingType) {
        mLoadingType = pLoadingType;
    }

    public String getDirection() {
        return mDirection;
    }

    public void setDirection(String pDirection) {
        mDirection = pDirection;
    }

    public Date getSince() {
        return mSince;
    }

    public void setSince(Date pSince) {
        mSince = pSince;
    }

    public Date getUntil() {
        return mUntil;
    }

    public void setUntil(Date pUntil) {
        mUntil = pUntil;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int pCount) {
        mCount = pCount;
    }

    public String getPrevUid() {
        return mPrevUid;
    }

    public void setPrevUid(String pPrevUid) {
        mPrevUid = pPrevUid;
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

    public void setFilterUid(String pFilterUid) {
        mFilterUid = pFilterUid;
    }
}
