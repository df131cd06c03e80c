/*
 * Extends the list query with share-specific state: location, sub-folder link, share id, cursor,
 * owner flag and three server strings. The copy constructor carries over the inherited query plus
 * six of these fields. The cursor and owner flag are not copied, so a copy starts with a null
 * cursor and mIsOwner false. None of these fields are part of the inherited equals or hashCode.
 */
package com.bridato.syncdrive.android.model.gui.description.dto.query;

public class ShareResourcesQueryDto extends ListQueryDto {

    private static final long serialVersionUID = 5988604555772498490L;

    protected String mShareLocation;
    protected String mSubFolderLink;
    protected String mShareUid;
    protected String mCursor;
    protected boolean mIsOwner;
    protected String mServer;
    protected String mShareMediaServer;
    protected String mDvServer;

    /**
     * Leaves every share field null and mIsOwner false. Callers fill them through the setters.
     */
    public ShareResourcesQueryDto() {
    }

    /**
     * Constructs a ShareResourcesQueryDto object and use info contained in a existing query
     *
     * @param q pre-existing filled query
     */
    public ShareResourcesQueryDto(ShareResourcesQueryDto q) {
        // Copies the inherited state first, then the share fields below.
        super(q);

        mShareUid = q.mShareUid;
        mServer = q.mServer;
        mShareLocation = q.mShareLocation;
        mSubFolderLink = q.mSubFolderLink;
        mShareMediaServer = q.mShareMediaServer;
        // The assignments copy references, and since Strings are immutable the copy and q cannot
        // affect each other through these fields.
        mDvServer = q.mDvServer;
    }

    public String getShareUid() {
        return mShareUid;
    }

    public void setShareUid(String shareUid) {
        mShareUid = shareUid;
    }

    public String getShareLocation() {
        return mShareLocation;
    }

    public void setShareLocation(String shareLocation) {
        mShareLocation = shareLocation;
    }

    public String getSubFolderLink() {
        return mSubFolderLink;
    }
    public void setSubFolderLink(String subFolderLink) {
        mSubFolderLink = subFolderLink;
    }

    public String getCursor() {
        return mCursor;
    }

    public void setCursor(String cursor) {
        mCursor = cursor;
    }

    public boolean isOwner() {
        return mIsOwner;
    }

    public void setOwner(boolean isOwner) {
        mIsOwner = isOwner;
    }
    public String getServer() {
        return mServer;
    }

    public void setServer(String server) {
        mServer = server;
    }
    public String getDvServer() {
        return mDvServer;
    }

    public void setDvServer(String dvServer) {
        mDvServer = dvServer;
    }

    public String getMediaServer() {
        return mShareMediaServer;
    }

    public void setMediaServer(String server) {
        mShareMediaServer = server;
    }
}
