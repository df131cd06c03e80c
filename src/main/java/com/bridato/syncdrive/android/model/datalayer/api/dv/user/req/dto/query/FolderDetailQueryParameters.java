/*
 * Describes a folder listing request with paging, sort, search text, version, repository and share
 * fields, plus a transient list callback. buildKey writes a chosen subset of these fields into one
 * '#'-separated string. toString returns that string, and hashCode and equals are both derived
 * from it, so two instances with the same key act as one key in hash maps and sets. Changing which
 * fields buildKey writes changes equality and hashing together.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Path;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.query.SearchQueryItem;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.ListGuiCallback;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class FolderDetailQueryParameters extends QueryParameters
{

    private static final long                                           serialVersionUID = 5503378989414835904L;
    private SearchQueryItem                                             mSearchQuery;
    private String                                                      mVersionUid;
    private String                                                      mTypeOfItem;
    private String                                                      mRepoName;
    private boolean                                                     mShowDeleted;
    private SortInfoDto                                                 mSort;
    private Integer                                                     mCount;
    private Integer                                                     mPage;
    private String                                                      mShareUid;
    private String                                                      mShareLocation;
    private String                                                      mServer;
    private String                                                      mSubFolderLinks;
    private String                                                      mMediaServer;
    /**
     * Marked transient so it is not serialized, which means a deserialized instance has a null
     * callback.
     */
    private transient ListGuiCallback<DescriptionContainer<DescriptionItem>> callback;

    /**
     * Page and count start at 0 rather than null because buildKey unboxes them. Sort and search
     * query start as fresh objects, while type, repo, share and server fields start as null.
     */
    public FolderDetailQueryParameters()
    {
        mSearchQuery = new SearchQueryItem();
        mVersionUid = "";
        mShowDeleted = false;
        mSort = new SortInfoDto();
        mCount = 0;
        mPage = 0;
    }

    public String getVersionUid()
    {
        return mVersionUid;
    }

    public void setVersionUid(String uid)
    {
        mVersionUid = uid;
    }

    public String getTypeOfItem()
    {
        return mTypeOfItem;
    }

    public void setTypeOfItem(String type)
    {
        mTypeOfItem = type;
    }
    
    public void setRepoName(String repoNmae)
    {
    	this.mRepoName = repoNmae;
    }

    public boolean isShowDeleted()
    {
        return mShowDeleted;
    }

    public void setShowDeleted(boolean show)
    {
        mShowDeleted = show;
    }

    public SortInfoDto getSort()
    {
        return mSort;
    }

    public void setSort(SortInfoDto sort)
    {
        mSort = sort;
    }

    public Integer getCount()
    {
        return mCount;
    }

    public void setCount(Integer count)
    {
        mCount = count;
    }

    public Integer getPage()
    {
        return mPage;
    }

    public void setPage(Integer page)
    {
        mPage = page;
    }

    public SearchQueryItem getSearchQuery()
    {
        return mSearchQuery;
    }

    public void setSearchQuery(SearchQueryItem searchQuery)
    {
        mSearchQuery = searchQuery;
    }

    public ListGuiCallback<DescriptionContainer<DescriptionItem>> getCallback()
    {
        return callback;
    }


    /**
     * Runs the same multiply-by-31 loop as String.hashCode over the key without turning it into a
     * String, so the result equals toString().hashCode() and stays consistent with equals. Int
     * overflow wraps silently, as it does in String.
     */
    @Override
    public int hashCode()
    {
        CharSequence key = buildKey();
        int len = key.length();
        int hash = 0;
        int i = 0;
        while (i < len)
            hash = hash * 31 + key.charAt(i++);
        return hash;
    }

    /**
     * Writes page, count, show-deleted, sort, version uid, search query, the inherited branch list
     * and repo name in that fixed order. Type, share uid, share location, server, sub-folder
     * links, media server and callback are left out and never affect equality. With page 2, count
     * 50, show-deleted false, sort null and every other part empty or null, the key is
     * #2#50#0#####.
     */
    private StringBuilder buildKey()
    {
        StringBuilder builder = new StringBuilder(96);
        // Page and count must be non-null here, or intValue throws NullPointerException. The '#'
        // separators keep page 1 with count 23 (#1#23) apart from page 12 with count 3 (#12#3).
        builder.append('#').append(mPage.intValue());
        builder.append('#').append(mCount.intValue());
        builder.append('#').append(mShowDeleted ? 1 : 0);
        builder.append('#');
        if (mSort != null)
        {
            mSort.appendSortInfoDto(builder);
        }
        builder.append('#');
        // A null and an empty version uid both write nothing, so they give the same key and
        // compare equal.
        if (!TextUtils.isEmpty(mVersionUid))
        {
            builder.append(mVersionUid);
        }
        builder.append('#');
        if (mSearchQuery != null)
        {
            builder.append(mSearchQuery);
        }
        builder.append('#');
        // A null list writes nothing, while an empty list writes a lone '$', so null and empty
        // branch lists give different keys. Two paths p and q give $p$q$.
        if (mListOfBranches != null)
        {
            for (Path s : mListOfBranches)
            {
                builder.append('$').append(s);
            }
            builder.append('$');
        }
        builder.append('#');
        if (!TextUtils.isEmpty(mRepoName))
        {
            builder.append(mRepoName);
        }
        return builder;
    }

    @Override
    public String toString()
    {
        return buildKey().toString();
    }

    public String getShareUid()
    {
        return mShareUid;
    }

    public void setShareUid(String shareToken)
    {
        mShareUid = shareToken;
    }

    public String getShareLocation()
    {
        return mShareLocation;
    }

    public void setShareLocation(String shareLocation)
    {
        mShareLocation = shareLocation;
    }

    public boolean isShareItem()
    {
        return !TextUtils.isEmpty(mShareUid);
    }

    /**
     * True when the sub-folder links string is non-empty, whatever the share uid holds.
     */
    public boolean isSharedSubFolder()
    {
        return !TextUtils.isEmpty(mSubFolderLinks);
    }

    public String getServer()
    {
        return mServer;
    }

    public void setServer(String server)
    {
        this.mServer = server;
    }

    public String getSubFolderLinks()
    {
        return mSubFolderLinks;
    }

    public void setSubFolderLinks(String subFolderLinks)
    {
        mSubFolderLinks = subFolderLinks;
    }

    public String getMediaServer()
    {
        return mMediaServer;
    }

    public void setMediaServer(String server)
    {
        this.mMediaServer = server;
    }

    @Override
    public boolean equals(Object other)
    {
        // Equality is decided by comparing the built keys, so it covers exactly the fields
        // written into the key.
        return (other instanceof FolderDetailQueryParameters)
                && ((FolderDetailQueryParameters) other).toString().equals(this.toString());
    }
}
