/*
 * Describes a list request: an item window (start, end, page size), a repository name, sorting,
 * range, summary field, filter uid and date range, on top of the QueryDto fields. Setters for the
 * fields that feed the content string raise the inherited needsRehash flag, and hashCode rebuilds
 * its cached value from buildContentString only while that flag is set. toString returns that same
 * content string.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query.RangeInfoDto;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;

public class ListQueryDto extends QueryDto {
    private static final long serialVersionUID = -1875618102267693652L;

    /**
     * Defaults to FULL_QUERY; it is left out of equals and the content string, so changing density
     * changes neither equality nor the hash.
     */
    private QueryDensity mQueryDensity = QueryDensity.FULL_QUERY;

    public enum QueryDensity {
        FULL_QUERY, SLIM_QUERY, ID_QUERY;
    }

    private SortInfoDto mSorting = new SortInfoDto();
    private int mStartItem;
    private int mEndItem;
    private RangeInfoDto mRange;
    private int mPageSize;
    private String mDateRange;

    private boolean mSyncAllowed = true;

    private String mSummaryField;
    private String mFilterUid;

    private int mType;

    public ListQueryDto() {
        super();
    }

    /**
     * Copies the common query fields and the paging, repo, sorting, range and summary values;
     * mSorting and mRange are shared by reference through their setters. mDateRange, mFilterUid,
     * mQueryDensity and mType are not copied and keep their defaults.
     */
    public ListQueryDto(ListQueryDto other) {
        super();
        setCollectionName(other.getCollectionName());
        setTypeOfItem(other.getTypeOfItem());
        this.setEndItem(other.mEndItem);
        this.setStartItem(other.mStartItem);
        this.setSorting(other.mSorting);
        this.setRepoName(other.mRepoName);
        this.setGenreName(other.getGenreName());
        this.setArtistName(other.getArtistName());
        this.setTitle(other.getTitle());
        this.setPageSize(other.mPageSize);
        this.setRangeInfo(other.mRange);
        this.setSummaryField(other.mSummaryField);
        this.mSyncAllowed = other.mSyncAllowed;
        this.setMaxAllowedConcurrentQueries(other.getMaxAllowedConcurrentQueries());
        this.setQuietQuery(other.isQuietQuery());
    }

    public ListQueryDto(String typeOfItem) {
        super();
        setTypeOfItem(typeOfItem);
    }
    /**
     * Takes only the item type from the given query; every field of this class stays at its
     * default.
     */
    public ListQueryDto(final QueryDto copy) {
        super();
        setTypeOfItem(copy.getTypeOfItem());
    }

    public RangeInfoDto getRangeInfo() {
        return mRange;
    }

    /**
     * Each setter whose field appears in buildContentString raises needsRehash, so the next
     * hashCode call recomputes instead of returning a stale cached value.
     */
    public void setRangeInfo(RangeInfoDto mRange) {
        this.mRange = mRange;
        this.needsRehash.set(true);
    }

    public QueryDensity getQueryDensity() {
        return mQueryDensity;
    }

    public void setQueryDensity(QueryDensity queryDensity) {
        this.mQueryDensity = queryDensity;
    }

    public boolean isSyncAllowed() {
        return mSyncAllowed;
    }

    /**
     * This setter raises no needsRehash, as mSyncAllowed takes no part in the content string or
     * equals.
     */
    public void setSyncAllowed(boolean syncAllowed) {
        this.mSyncAllowed = syncAllowed;
    }

    public SortInfoDto getSorting() {
        return mSorting;
    }

    public void setSorting(SortInfoDto mSorting) {
        this.mSorting = mSorting;
        this.needsRehash.set(true);
    }

    public int getStartItem() {
        return mStartItem;
    }

    public void setStartItem(int startItem) {
        this.mStartItem = startItem;
        this.needsRehash.set(true);
    }

    public int getEndItem() {
        return mEndItem;
    }

    public void setEndItem(int endItem) {
        this.mEndItem = endItem;
        this.needsRehash.set(true);
    }

    public String getRepoName() {
        return mRepoName;
    }

    /**
     * Defaults to an empty string, which buildContentString treats like null and leaves out.
     */
    protected String mRepoName = "";

    public void setRepoName(String repoName) {
        this.mRepoName = repoName;
        this.needsRehash.set(true);
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        this.mPageSize = pageSize;
        this.needsRehash.set(true);
    }

    public String getDateRange() {
        return mDateRange;
    }

    public void setDateRange(String dateRange) {
        this.mDateRange = dateRange;
        this.needsRehash.set(true);
    }

    /**
     * Null-aware equality: true when both are null or when o0 equals o1, so compareObjects(null,
     * x) with a non-null x is false.
     */
    protected boolean compareObjects(Object o0, Object o1) {
        return ((o0 == null && o1 == null) || (o0 != null && o0.equals(o1)));
    }

    public String getSummaryField() {
        return mSummaryField;
    }

    public void setSummaryField(String mSumarryField) {
        this.mSummaryField = mSumarryField;
        this.needsRehash.set(true);
    }

    public String getFilterUid() {
        return mFilterUid;
    }

    public void setFilterUid(String filterUid) {
        this.mFilterUid = filterUid;
        this.needsRehash.set(true);
    }

    @Override
    public boolean equals(final Object obj) {
        boolean isEqual = false;
        if (obj instanceof ListQueryDto) {
            final ListQueryDto other = (ListQueryDto) obj;
            // Start, end and page size compare by value, and the strings compare through
            // TextUtils.equals, which also counts two nulls as equal; the final super.equals adds
            // the QueryDto fields.
            isEqual = this.mEndItem == other.mEndItem
                    && this.mPageSize == other.mPageSize
                    && this.mStartItem == other.mStartItem
                    && TextUtils.equals(this.mRepoName, other.mRepoName)
                    && compareObjects(this.mSorting, other.mSorting)
                    && compareObjects(this.mRange, other.mRange)
                    && compareObjects(this.mSummaryField, other.mSummaryField)
                    && TextUtils.equals(this.mFilterUid, other.mFilterUid)
                    && super.equals(obj);
        }
        return isEqual;
    }

    @Override
    public String toString() {
        return buildContentString().toString();
    }

    private StringBuilder buildContentString() {
        final StringBuilder sb = getContents(96);

        sb.append('@').append(mStartItem);
        sb.append('@').append(mEndItem);
        sb.append('@').append(mPageSize);
        sb.append('@');
        if (!TextUtils.isEmpty(mRepoName)) {
            sb.append(mRepoName);
        }
        sb.append('@');
        if (!TextUtils.isEmpty(mSummaryField)) {
            sb.append(mSummaryField);
        }
        sb.append('@');
        if (mSorting != null) {
            mSorting.appendSortInfoDto(sb);
        }
        sb.append('@');
        if (mRange != null) {
            mRange.appendRangeInfoDto(sb);
        }
        sb.append('@');
        if (!TextUtils.isEmpty(mFilterUid)) {
            sb.append(mFilterUid);
        }

        return sb;
    }

    @Override
    public synchronized int hashCode() {
        // compareAndSet clears the flag and claims the recompute in one atomic step, so repeated
        // calls without changes reuse the cached hashCode field. The loop is the 31-based
        // polynomial that String.hashCode uses, with int overflow wrapping; for the text "ab" it
        // gives 31*97+98 = 3105.
        if (needsRehash.compareAndSet(true, false)) {
            int hash = 0;
            final StringBuilder sb = buildContentString();
            final int len = sb.length();
            for (int i = 0; i < len; i++) {
                hash = 31 * hash + sb.charAt(i);
            }
            hashCode = hash;
        }
        return hashCode;
    }

    /**
     * mType stays outside equals, hashCode and the content string, and its setter marks no rehash.
     */
    public int getFragmentItemType() {
        return mType;
    }

    public void setFragmentItemType(int type) {
        this.mType = type;
    }
}
