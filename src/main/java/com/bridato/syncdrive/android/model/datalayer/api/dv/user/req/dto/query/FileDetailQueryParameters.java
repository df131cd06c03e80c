/*
 * Holds the request settings for fetching one file's details: a content token, two integer values
 * mTw and mTh, an item type, preview and original-link flags, a share uid, a server and a playlist
 * share flag. It is a plain bean in which each setter stores its argument unchanged and each
 * getter returns it. Only isShareItem derives a value.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.dto.query;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.datalayer.api.dv.user.req.QueryParameters;

public class FileDetailQueryParameters extends QueryParameters
{

    private static final long serialVersionUID = 1726518524208449338L;

    /**
     * Content token and item type start as empty strings, while share uid and server start as null
     * until they are set.
     */
    private String   mContentToken = "";

    private int      mTw;
    private int      mTh;

    private String   mTypeOfItem   = "";

    private boolean  mOnlyPreview;

    private boolean  mIsOriginalLink;

    private String   mShareUid;

    private String   mServer;
    
    private boolean mIsPlaylistItemShareByMe;


    public String getContentToken()
    {
        return mContentToken;
    }

    public void setContentToken(String mContentToken)
    {
        this.mContentToken = mContentToken;
    }

    public int getTw()
    {
        return mTw;
    }

    public void setTw(int mTw)
    {
        this.mTw = mTw;
    }

    public int getTh()
    {
        return mTh;
    }

    public void setTh(int mTh)
    {
        this.mTh = mTh;
    }

    public String getTypeOfItem()
    {
        return mTypeOfItem;
    }

    public void setTypeOfItem(String mTypeOfItem)
    {
        this.mTypeOfItem = mTypeOfItem;
    }

    public boolean isOnlyPreview()
    {
        return mOnlyPreview;
    }

    public void setOnlyPreview(boolean onlyPreview)
    {
        this.mOnlyPreview = onlyPreview;
    }

    public boolean isOriginalLink()
    {
        return mIsOriginalLink;
    }

    public void setOriginalLink(boolean isOriginalLink)
    {
        this.mIsOriginalLink = isOriginalLink;
    }

    public String getShareUid()
    {
        return mShareUid;
    }

    public void setShareUid(String mShareUid)
    {
        this.mShareUid = mShareUid;
    }

    /**
     * The item counts as shared only when the share uid is non-empty, so both null and the empty
     * string give false.
     */
    public boolean isShareItem()
    {
        return !TextUtils.isEmpty(mShareUid);
    }

    public String getServer()
    {
        return mServer;
    }

    public void setServer(String mServer)
    {
        this.mServer = mServer;
    }

    public boolean isPlaylistItemShareByMe() {
        return mIsPlaylistItemShareByMe;
    }

    public void setPlaylistItemShareByMe(boolean playlistItemShareByMe) {
        mIsPlaylistItemShareByMe = playlistItemShareByMe;
    }

}
