/*
 * Carries the query text, field, start offset, count, optional range and sort for a search
 * request. Unlike the two detail classes it does not extend QueryParameters. It only uses that
 * class's static getStringValue to format fields in toString.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;

import java.io.Serializable;

/**
 * Search paging, range and sort parameters. toString serves as the identity: hashCode hashes it
 * and equals compares it, so a field left out of toString does not affect equality.
 */
public class SearchQueryParameters implements Serializable
{
    private static final long serialVersionUID = -599806699136055821L;

    private String            mQuery;
    private SortInfoDto       mSort;
    private int               mStart;
    private int               mCount;
    private RangeInfoDto      mRange;
    private String            mField;


	/**
	 * Query and field start empty and sort starts as a new object, while range stays null and
	 * start and count stay 0.
	 */
	public SearchQueryParameters()
    {
        mQuery = "";
        mSort = new SortInfoDto();
        mField = "";
    }

    public String getQuery()
    {
        return mQuery;
    }

    public void setQuery(String query)
    {
        mQuery = query;
    }

    public SortInfoDto getSort()
    {
        return mSort;
    }

    public void setSort(SortInfoDto sort)
    {
        mSort = sort;
    }

    public int getStart()
    {
        return mStart;
    }

    public void setStart(int start)
    {
        mStart = start;
    }

    public int getCount()
    {
        return mCount;
    }

    public void setCount(int count)
    {
        mCount = count;
    }

    /**
     * Hashes the same string that equals compares, which keeps the two consistent. That string is
     * rebuilt on every call.
     */
    @Override
    public int hashCode()
    {
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("query=");
        builder.append(QueryParameters.getStringValue(mQuery));
        builder.append(",");
        builder.append("field=");
        builder.append(QueryParameters.getStringValue(mField));
        builder.append(",");
        builder.append("start=");
        builder.append(mStart);
        builder.append(",");
        builder.append("count=");
        builder.append(mCount);
        builder.append(",");
        // The range segment and its trailing comma appear only when a range is set, so a null
        // range and a set range are told apart. Sort is appended last with no comma after it.
        if (mRange != null)
        {
            builder.append("range=");
            builder.append(QueryParameters.getStringValue(mRange));
            builder.append(",");
        }
        // A null sort drops the whole sort={...} segment.
        if (mSort != null)
        {
            builder.append("sort={");
            builder.append(QueryParameters.getStringValue(mSort));
            builder.append("}");
        }
        return builder.toString();
    }

    /**
     * Any two instances whose toString text matches are equal, so a setter that changes a field
     * written in toString also changes equality and the hash.
     */
    @Override
    public boolean equals(Object other)
    {
        return (other instanceof SearchQueryParameters)
                && ((SearchQueryParameters) other).toString().equals(this.toString());
    }

    public RangeInfoDto getRange()
    {
        return mRange;
    }

    public void setRange(RangeInfoDto range)
    {
        this.mRange = range;
    }

    public String getField()
    {
        return mField;
    }

    public void setField(String field)
    {
        mField = field;
    }
}
