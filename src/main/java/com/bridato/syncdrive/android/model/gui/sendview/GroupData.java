/*
 * Describes a contact group for sending: its identifiers, its name, a previously-shared flag and
 * its member contacts. Members are added one at a time through addContact, which creates the list
 * on first use.
 */
package com.bridato.syncdrive.android.model.gui.sendview;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupData implements Serializable {
    private String groupId;
    private String groupName;
    private String groupGuid;
    private String groupWSGUID;
    private boolean isPreviouslyShared;
    private List<ContactData> contactDataList;

    public GroupData() {
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }


    public void setGroupWSGUID(String groupWSGUID) {
        this.groupWSGUID = groupWSGUID;
    }

    public boolean isPreviouslyShared() {
        return isPreviouslyShared;
    }

    public void setPreviouslyShared(boolean previouslyShared) {
        isPreviouslyShared = previouslyShared;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public List<ContactData> getContactDataList() {
        return contactDataList;
    }

    /**
     * The list is created here on first use, so getContactDataList returns null until a contact is
     * added. Duplicates are not checked and are appended again.
     */
    public void addContact(ContactData contactData) {
        if(this.contactDataList == null) {
            this.contactDataList = new ArrayList<ContactData>();
        }
        this.contactDataList.add(contactData);
    }
}
