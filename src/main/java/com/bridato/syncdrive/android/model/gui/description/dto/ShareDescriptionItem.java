package com.bridato.syncdrive.android.model.gui.description.dto;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ShareViewHolder;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.Link;
import com.bridato.syncdrive.android.model.cs.dto.ResourceSummaryGroup;
import com.bridato.syncdrive.android.model.cs.dto.User;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

import java.util.Date;
import java.util.List;

/**
 * A share read from a cursor, holding its links, owner and sharer, resources and members with
 * their totals, dates and resource summary groups.
 */
public class ShareDescriptionItem extends AbstractCursorDescriptionItem {

    private static final long serialVersionUID = 1L;

    private List<Link> mLinks;

    private User mOwner;

    private User mSharer;

    private List<ShareResourceDescriptionItem> mResources;

    /**
     * Set separately from mResources; nothing here keeps it equal to the list size.
     */
    private int mTotalResourceCount;

    private List<ShareMemberDescriptionItem> mMembers;

    /**
     * Set separately from mMembers; nothing here keeps the two in step.
     */
    private int mTotalMemberCount;

    private String mNotificationMessage;

    private String mPermissions;

    private int mExpiresIn;

    private Date mExpirationDate;

    private Date mLastModifiedDate;
    
    private Date mInboundLastModifiedDate;

    private String mVisibility;

    private String mPublicInviteKey;

    private List<ResourceSummaryGroup> mResourceSummaryGroups;

    /**
     * Transient cache for the formatted creation date. It is not serialized and is rebuilt on the
     * first call after deserialization.
     */
    private transient String displayedCreationDate;

    private boolean mViewedSinceShareLastModified;

    /**
     * @return the links
     */
    public List<Link> getLinks() {
        // The stored list itself is returned, so changes made by the caller change this item.
        return mLinks;
    }

    /**
     * @param links the links to set
     */
    public void setLinks(List<Link> links) {
        this.mLinks = links;
    }

    /**
     * @param owner the owner to set
     */
    public void setOwner(User owner) {
        this.mOwner = owner;
    }

    /**
     * @return the sharer
     */
    public User getSharer() {
        return mSharer;
    }

    /**
     * @param sharer the sharer to set
     */
    public void setSharer(User sharer) {
        this.mSharer = sharer;
    }

    /**
     * @return the resources
     */
    public List<ShareResourceDescriptionItem> getResources() {
        return mResources;
    }

    /**
     * @param resources the resources to set
     */
    public void setResources(List<ShareResourceDescriptionItem> resources) {
        this.mResources = resources;
    }

    /**
     * @return the totalResourceCount
     */
    public int getTotalResourceCount() {
        return mTotalResourceCount;
    }

    /**
     * @param totalResourceCount the totalResourceCount to set
     */
    public void setTotalResourceCount(int totalResourceCount) {
        this.mTotalResourceCount = totalResourceCount;
    }

    /**
     * @return the members
     */
    public List<ShareMemberDescriptionItem> getMembers() {
        return mMembers;
    }

    /**
     * @param member the members to set
     */
    public void setMember(List<ShareMemberDescriptionItem> member) {
        this.mMembers = member;
    }

    /**
     * @param totalMemberCount the totalMemberCount to set
     */
    public void setTotalMemberCount(int totalMemberCount) {
        this.mTotalMemberCount = totalMemberCount;
    }

    /**
     * @param notificationMessage the notificationMessage to set
     */
    public void setNotificationMessage(String notificationMessage) {
        this.mNotificationMessage = notificationMessage;
    }

    /**
     * @param permissions the permissions to set
     */
    public void setPermissions(String permissions) {
        this.mPermissions = permissions;
    }

    /**
     * @param expiresIn the expiresIn to set
     */
    public void setExpiresIn(int expiresIn) {
        this.mExpiresIn = expiresIn;
    }

    /**
     * @param expirationDate the expirationDate to set
     */
    public void setExpirationDate(Date expirationDate) {
        this.mExpirationDate = expirationDate;
    }

    /**
     * Null until setLastModifiedDate is called.
     */
    @Override
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * @param lastModifiedDate the lastModifiedDate to set
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        this.mLastModifiedDate = lastModifiedDate;
    }
    
    /**
     * Kept apart from mLastModifiedDate; setting one never changes the other.
     */
    public Date getInboundLastModifiedDate() {
        return mInboundLastModifiedDate;
    }

    /**
     * @param inboundLastModifiedDate the inboundLastModifiedDate to set
     */
    public void setInboundLastModifiedDate(Date inboundLastModifiedDate) {
        this.mInboundLastModifiedDate = inboundLastModifiedDate;
    }

    /**
     * @return the visibility
     */
    public String getVisibility() {
        return mVisibility;
    }

    /**
     * @param visibility the visibility to set
     */
    public void setVisibility(String visibility) {
        this.mVisibility = visibility;
    }

    /**
     * @param publicInviteKey the publicInviteKey to set
     */
    public void setPublicInviteKey(String publicInviteKey) {
        this.mPublicInviteKey = publicInviteKey;
    }

    /**
     * @return the mResourceSummaryGroups
     */
    public List<ResourceSummaryGroup> getResourceSummaryGroups() {
        return mResourceSummaryGroups;
    }

    /**
     * @param mResourceSummaryGroups the mResourceSummaryGroups to set
     */
    public void setResourcesSummaryGroup(List<ResourceSummaryGroup> mResourceSummaryGroups) {
        this.mResourceSummaryGroups = mResourceSummaryGroups;
    }

    /**
     * Synchronized on this item. The holder must be a ShareViewHolder, or the cast throws
     * ClassCastException.
     */
    @Override
    public synchronized void acceptVisitor(ShareVisitor shareVisitor, CursorViewHolder viewHolder) {
        shareVisitor.visitShareItem(this, (ShareViewHolder)viewHolder);
    }
    
    /**
     * Takes the same lock as the cursor overload, so the two visits never run at once on one item.
     */
    @Override
    public synchronized void acceptVisitor(ShareVisitor shareVisitor, ViewHolder viewHolder){
       shareVisitor.visitShareItemWithHolder(this, viewHolder);
    }
    
    /**
     * Deliberately a no-op; shares are not rendered by story visitors.
     */
    @Override
    public void acceptVisitor(StoryVisitor descriptionVisitor, CursorViewHolder viewHolder) {
    }

    public int getResourceSummaryGroupCount() {
        int count = 0;

        // A null summary list counts as zero groups.
        if (mResourceSummaryGroups != null) {
            count = mResourceSummaryGroups.size();
        }
        return count;
    }

    /**
     * The result is cached after the first call, so a later change to the creation date is not
     * reflected.
     */
    public String getDisplayedCreationDate(Converter converter) {
        if (displayedCreationDate == null) {
            displayedCreationDate = Converter.formatLongDateTime(getCreationDate());
        }
        return displayedCreationDate;
    }

    /**
     * @return the mViewedSinceShareLastModified
     */
    public boolean isViewedSinceShareLastModified() {
        return mViewedSinceShareLastModified;
    }

    /**
     * @param viewedSinceShareLastModified the mViewedSinceShareLastModified to set
     */
    public void setViewedSinceShareLastModified(boolean viewedSinceShareLastModified) {
        this.mViewedSinceShareLastModified = viewedSinceShareLastModified;
    }

    /**
     * The creation date field prints null until getDisplayedCreationDate has run once.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("ShareDescriptionItem{")
                .append("mLinks=").append(mLinks)
                .append(", mOwner=").append(mOwner)
                .append(", mSharer=").append(mSharer)
                .append(", mResources=").append(mResources)
                .append(", mTotalResourceCount=").append(mTotalResourceCount)
                .append(", mMembers=").append(mMembers)
                .append(", mTotalMemberCount=").append(mTotalMemberCount)
                .append(", mNotificationMessage='").append(mNotificationMessage).append('\'')
                .append(", mPermissions='").append(mPermissions).append('\'')
                .append(", mExpiresIn=").append(mExpiresIn)
                .append(", mExpirationDate=").append(mExpirationDate)
                .append(", mLastModifiedDate=").append(mLastModifiedDate)
                .append(", mInboundLastModifiedDate=").append(mInboundLastModifiedDate)
                .append(", mVisibility='").append(mVisibility).append('\'')
                .append(", mPublicInviteKey='").append(mPublicInviteKey).append('\'')
                .append(", mResourceSummaryGroups=").append(mResourceSummaryGroups)
                .append(", mDisplayedCreationDate='").append(displayedCreationDate).append('\'')
                .append(", mViewedSinceShareLastModified=").append(mViewedSinceShareLastModified)
                .append('}').toString();
    }

    /**
     * The content token is this share's identity.
     */
    @Override
    public String getItemUid() {
        return mContentToken;
    }

    @Override
    public boolean equals(Object obj) {
        // A null or empty content token makes the item equal only to itself.
        // Otherwise two shares are equal when their tokens match.
        return this == obj || (obj instanceof ShareDescriptionItem && !TextUtils.isEmpty(mContentToken)
                && mContentToken.equals(((ShareDescriptionItem) obj).mContentToken));
    }

    /**
     * Without a content token this falls back to the parent hash, in line with equals matching
     * only the same instance.
     */
    @Override
    public int hashCode() {
        return !TextUtils.isEmpty(mContentToken) ? mContentToken.hashCode() : super.hashCode();
    }
}
