/*
 * Holds a gap, a start and an end string for a range, which only the constructor sets. It offers
 * an '@'-separated form for building keys and value equality over the three strings.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import android.text.TextUtils;

import java.io.Serializable;

public class RangeInfoDto implements Serializable
{
    private static final long serialVersionUID = 1L;

    public static final String LOCAL_DATE_FORMAT    = "MM yyyy";

    public static final String RANGE_GAP_1MONTH = "+1MONTH";

    public static final String RANGE_DEFAULT_START = "NOW/YEAR-2100YEARS";

    public static final String RANGE_DEFAULT_END   = "NOW/MONTH+3000YEARS";


    private String      gap;
    private String      start;
    private String      end;

    /**
     * Lazily cached hash. Because it is transient, it is 0 after deserialization and is recomputed
     * on first use.
     */
    protected transient int mHashCode;

    public RangeInfoDto(String gap, String start, String end)
    {
        this.gap = gap;
        this.start = start;
        this.end = end;
    }

    public RangeInfoDto()
    {
    }

    @Override
    public String toString()
    {
        return "{gap=" + gap + ", start=" + start + ", end=" + end + "}";
    }

    /**
     * Null and empty parts both write nothing, so they produce the same key here even though
     * equals tells null from empty.
     */
    public void appendRangeInfoDto(StringBuilder builder)
    {
        builder.append('@');
        if (!TextUtils.isEmpty(gap))
        {
            builder.append(gap);
        }
        builder.append('@');
        if (!TextUtils.isEmpty(start))
        {
            builder.append(start);
        }
        builder.append('@');
        if (!TextUtils.isEmpty(end))
        {
            builder.append(end);
        }
    }

    @Override
    public int hashCode()
    {
        // A real hash of 0 looks the same as a hash not yet computed, so it is recomputed on each
        // call. The cache stays valid because no shown code changes the fields after construction.
        if (mHashCode == 0)
        {
            mHashCode = toString().hashCode();
        }
        return mHashCode;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof RangeInfoDto)
        {
            RangeInfoDto range = (RangeInfoDto) other;
            return TextUtils.equals(gap, range.gap) && TextUtils.equals(start, range.start)
                    && TextUtils.equals(end, range.end);
        }
        return false;
    }
}
