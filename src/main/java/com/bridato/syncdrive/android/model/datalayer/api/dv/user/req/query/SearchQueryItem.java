/*
 * Wraps one search string, which serves as the item's string form and decides its equality and
 * hash.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query;

import java.io.Serializable;

public class SearchQueryItem implements Serializable
{
    private static final long serialVersionUID = 7174319327498165466L;
    private String            mQuery;

    public SearchQueryItem()
    {
        super();
        mQuery = "";
    }

    public SearchQueryItem(String pQuery)
    {
        super();
        mQuery = pQuery;
    }

    public String getQuery()
    {
        return mQuery;
    }

    public void setQuery(String query)
    {
        mQuery = query;
    }

    @Override
    public String toString()
    {
        return mQuery;
    }

    /**
     * Calls equals on this item's query, so this query must be non-null. A null query on the other
     * side simply compares false.
     */
    @Override
    public boolean equals(Object other)
    {
        if (other instanceof SearchQueryItem)
        {
            SearchQueryItem item = (SearchQueryItem) other;
            return mQuery.equals(item.toString());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // A null query hashes to 0 instead of throwing.
        return mQuery == null ? 0 : mQuery.hashCode();
    }
}
