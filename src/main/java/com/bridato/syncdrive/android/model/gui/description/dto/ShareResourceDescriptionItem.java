/*
 * Describes one shared resource read from a cursor. Setters fill plain fields. The extension,
 * formatted size and formatted date are computed on their first request and then kept in fields.
 * As a ResourceGroup it stands for a group of one: the count is 1 and the sample is the item
 * itself. For display, a ShareVisitor receives the item with its holder cast to
 * ResourceViewHolder, and a StoryVisitor is ignored.
 */
package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ResourceViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.Link;
import com.bridato.syncdrive.android.model.cs.dto.ResourceGroup;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

import java.util.Date;
import java.util.List;

public class ShareResourceDescriptionItem extends AbstractCursorDescriptionItem implements ResourceGroup {
    
    private static final long serialVersionUID = 1L;

    private List<Link> mLinks;
    private String mUid;
    private String mName;
    private String mExtension;
    private String mType;
    private String mSubType;
    private String mMimeType;
    private String mResourceId;
    private String mLocation;
    private long mSize;
    private String mFormattedSize;
    private Date mLastModifiedDate;
    private String mFormattedLastModifiedDate;

    public List<Link> getLinks() {
        return mLinks;
    }

    public void setLinks(List<Link> links) {
        mLinks = links;
    }

    public String getUid() {
        return mUid;
    }
    
    public void setUid(String uid) {
        mUid = uid;
    }

    public String getName() {
        return mName;
    }
    
    public void setName(String name) {
        mName = name;
    }

    /**
     * The extension is the text after the last '.' in the name and is cached on first use. For
     * example, "photo.jpg" gives "jpg", while "readme" and ".profile" (dot at index 0) give "". A
     * null name leaves it null, so it is tried again on the next call. Once cached, a later
     * setName does not change it.
     */
    public String getExtension() {
        if(mExtension == null && mName != null) {
            int extensionIndex = mName.lastIndexOf('.');
            mExtension = "";
            if(extensionIndex > 0) {
                mExtension = mName.substring(extensionIndex + 1);
            }
        }

        return mExtension;
    }

    @Override
    public String getType() {
        return mType;
    }
    
    public void setType(String type) {
        mType = type;
    }

    @Override
    public String getSubType() {
        return mSubType;
    }
    
    public void setSubType(String subType) {
        mSubType = subType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public void setResourceId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    public String getFormattedLastModifiedDate(Converter converter) {
        // The formatted date is cached only when it is non-empty, so an empty result from the
        // converter is recomputed on every call. The converter must be non-null whenever nothing
        // is cached.
        if (TextUtils.isEmpty(mFormattedLastModifiedDate)) {
            mFormattedLastModifiedDate = converter.formatDateTime(mLastModifiedDate);
        }
        return mFormattedLastModifiedDate;
    }

    public String getFormattedSize(Converter converter) {
        // The converter argument is not used; the static Converter.toByteUnitValue formats the
        // size. The result is cached, so a later setSize does not change the text.
        if (mFormattedSize == null) {
            mFormattedSize = Converter.toByteUnitValue(mSize).toString();
        }
        return mFormattedSize;
    }
    
    @Deprecated 
    @Override
    public int getCount() {
        // One resource, so the count is fixed at 1.
        return 1;
    }
    
	/**
     * Return self as sample
     */
    @Override
    public ShareResourceDescriptionItem getSample() {
        return this;
    }
    
    @Override
    public String toString() {
        // mContentToken is inherited from the parent class. The extension and the cached formatted
        // values are not included.
        return "ShareResourceDescriptionItem{" +
                "mLinks=" + mLinks +
                ", mUid='" + mUid + '\'' +
                ", mName='" + mName + '\'' +
                ", mType='" + mType + '\'' +
                ", mSubType='" + mSubType + '\'' +
                ", mMimeType='" + mMimeType + '\'' +
                ", mResourceId='" + mResourceId + '\'' +
                ", mLocation='" + mLocation + '\'' +
                ", mContentToken='" + mContentToken + '\'' +
                ", mSize=" + mSize +
                ", mLastModifiedDate=" + mLastModifiedDate +
                '}';
    }
    
    @Override
    public void acceptVisitor(ShareVisitor v, CursorViewHolder vh) {
        // The holder must be a ResourceViewHolder; any other holder throws ClassCastException
        // here.
        v.visitShareResourceItem(this, (ResourceViewHolder) vh);
    }

    @Override
    public void acceptVisitor(StoryVisitor v, CursorViewHolder vh) {
        
    }

        /**
     * {@inheritDoc}
     */
    @Override
    public String getItemUid() {
        // The item uid is the same value as getUid().
        return mUid;
    }
}
