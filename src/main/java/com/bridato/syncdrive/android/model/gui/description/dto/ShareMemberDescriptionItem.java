package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.adapters.helpers.CursorViewHolder;
import com.bridato.syncdrive.android.model.cs.dto.NotificationResponse;
import com.bridato.syncdrive.android.model.visitor.ShareVisitor;
import com.bridato.syncdrive.android.model.visitor.StoryVisitor;

import java.util.Date;
import java.util.List;

/**
 * One member of a share: ids, contact details, tags, permissions, membership status and
 * notification response.
 */
public class ShareMemberDescriptionItem extends AbstractCursorDescriptionItem {

    private static final long serialVersionUID = 1L;

    /**
     * Returned by getItemUid as this member's identity, separate from mUserUid.
     */
    private String mUid;

    /**
     * Only written and printed here; no getter exposes it.
     */
    private String mUserUid;

    private String mFirstName;

    private String mLastName;

    private String mPhoneNumber;

    private String mEmail;

    /**
     * Stored as given and read only by toString.
     */
    private List<String> mTags;

    private String mContactId;

    private String mGroupId;

    private String mPermissions;

    private boolean mViewedSinceShareLastModified;

    private String mMembershipStatus;

    private NotificationResponse mNotificationResponse;

    private String mInviteKey;

    /**
     * @return the uid
     */
    public String getUid() {
        return mUid;
    }

    /**
     * @param uid the uid to set
     */
    public void setUid(String uid) {
        this.mUid = uid;
    }

    /**
     * @param userUid the userUid to set
     */
    public void setUserUid(String userUid) {
        this.mUserUid = userUid;
    }

    /**
     * @return the firstName
     */
    public String getFirstName() {
        return mFirstName;
    }

    /**
     * @param firstName the firstName to set
     */
    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    /**
     * @return the lastName
     */
    public String getLastName() {
        return mLastName;
    }

    /**
     * @param lastName the lastName to set
     */
    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    /**
     * @return the phoneNumber
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return mEmail;
    }

    /**
     * @param email the email to set
     */
    public void setEmail(String email) {
        this.mEmail = email;
    }

    /**
     * @param tags the tags to set
     */
    public void setTags(List<String> tags) {
        this.mTags = tags;
    }

    /**
     * @return the contactId
     */
    public String getContactId() {
        return mContactId;
    }

    /**
     * @param contactId the contactId to set
     */
    public void setContactId(String contactId) {
        this.mContactId = contactId;
    }

    /**
     * @return the groupId
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * @param groupId the groupId to set
     */
    public void setGroupId(String groupId) {
        this.mGroupId = groupId;
    }

    /**
     * @param permissions the permissions to set
     */
    public void setPermissions(String permissions) {
        this.mPermissions = permissions;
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
     * @param membershipStatus the membershipStatus to set
     */
    public void setMembershipStatus(String membershipStatus) {
        this.mMembershipStatus = membershipStatus;
    }

    /**
     * @param notificationResponse the notificationResponse to set
     */
    public void setNotificationResponse(NotificationResponse notificationResponse) {
        this.mNotificationResponse = notificationResponse;
    }

    /**
     * @param inviteKey the inviteKey to set
     */
    public void setInviteKey(String inviteKey) {
        this.mInviteKey = inviteKey;
    }

    /**
     * Includes names, phone number and email, so logging this string writes those values out.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("Member{")
                .append("mUid='").append(mUid).append('\'')
                .append(", mUserUid='").append(mUserUid).append('\'')
                .append(", mFirstName='").append(mFirstName).append('\'')
                .append(", mLastName='").append(mLastName).append('\'')
                .append(", mPhoneNumber='").append(mPhoneNumber).append('\'')
                .append(", mEmail='").append(mEmail).append('\'')
                .append(", mTags=").append(mTags)
                .append(", mContactId='").append(mContactId).append('\'')
                .append(", mGroupId='").append(mGroupId).append('\'')
                .append(", mPermissions='").append(mPermissions).append('\'')
                .append(", mViewedSinceShareLastModified=").append(mViewedSinceShareLastModified)
                .append(", mMembershipStatus='").append(mMembershipStatus).append('\'')
                .append(", mNotificationResponse=").append(mNotificationResponse)
                .append(", mInviteKey='").append(mInviteKey).append('\'')
                .append('}').toString();
    }

    /**
     * Deliberately a no-op, so share visitors render nothing for a member through this path.
     */
    @Override
    public void acceptVisitor(ShareVisitor descriptionVisitor, CursorViewHolder viewHolder) {
    }

    /**
     * Deliberately a no-op for story visitors.
     */
    @Override
    public void acceptVisitor(StoryVisitor descriptionVisitor, CursorViewHolder viewHolder) {
    }

    /**
     * Always null; members carry no modification date.
     */
    @Override
    public Date getLastModifiedDate() {
        return null;
    }

    /**
     * Uses the member uid, unlike ShareDescriptionItem, which uses the content token.
     */
    @Override
    public String getItemUid() {
        return mUid;
    }

}
