/*
 * Models one share member, whose twelve values are stored as properties under fixed keys and
 * described to the serializer by getPropertyInfo. The accessors read and write those keys. Three
 * setters are extra names for keys that other setters also write, so they can overwrite each
 * other's value. uid is flagged as an attribute and the rest as elements, and viewed is the only
 * Boolean.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

/**
 * A member of a share, a contact or one of a group.
 */
public class Member extends CSObject {

    /**
     * Twelve keys, each with a branch in getPropertyInfo below, so adding a property means
     * changing both places, plus its accessors.
     */
    private static final String[] propertyNames = {"uid", "name", "displayName", "firstName", "lastName", "email", "phoneNumber", "contactGuid", "groupGuid", "inviteKey", "membershipStatus", "viewed"};

    public Member() {
        typeName = "member";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getUid() {
        return (String) getProperty("uid");
    }

    public final void setUid(String value) {
        setProperty("uid", value);
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getDisplayName() {
        return (String) getProperty("displayName");
    }

    public final void setDisplayName(String value) {
        setProperty("displayName", value);
    }

    public final String getFirstName() {
        return (String) getProperty("firstName");
    }

    public final void setFirstName(String value) {
        setProperty("firstName", value);
    }

    public final String getLastName() {
        return (String) getProperty("lastName");
    }

    public final void setLastName(String value) {
        setProperty("lastName", value);
    }

    /**
     * The getter name says email address, but the stored key is "email", the same key that
     * getPropertyInfo describes.
     */
    public final String getEmailAddress() {
        return (String) getProperty("email");
    }

    public final void setEmailAddress(String value) {
        setProperty("email", value);
    }

    public final String getPhoneNumber() {
        return (String) getProperty("phoneNumber");
    }

    public final void setPhoneNumber(String value) {
        setProperty("phoneNumber", value);
    }

    public final String getContactGuid() {
        return (String) getProperty("contactGuid");
    }

    public final void setContactGuid(String value) {
        setProperty("contactGuid", value);
    }

    public final String getGroupGuid() {
        return (String) getProperty("groupGuid");
    }

    public final void setGroupGuid(String value) {
        setProperty("groupGuid", value);
    }

    public final String getInviteKey() {
        return (String) getProperty("inviteKey");
    }

    public final void setInviteKey(String value) {
        setProperty("inviteKey", value);
    }

    public final String getMembershipStatus() {
        return (String) getProperty("membershipStatus");
    }

    public final void setMembershipStatus(String value) {
        setProperty("membershipStatus", value);
    }

    /**
     * The return is a Boolean object, not a boolean, so callers that unbox it must handle null
     * themselves.
     */
    public final Boolean getViewed() {
        return (Boolean) getProperty("viewed");
    }

    public final void setViewed(Boolean value) {
        setProperty("viewed", value);
    }

    /**
     * setEmail writes the same "email" key as setEmailAddress, so whichever runs last wins.
     */
    public final void setEmail(String value) {
        setProperty("email", value);
    }

    /**
     * setContactId stores under "contactGuid", so it replaces a value set with setContactGuid and
     * is read back by getContactGuid.
     */
    public final void setContactId(String value) {
        setProperty("contactGuid", value);
    }

    /**
     * Likewise, setGroupId writes "groupGuid", the key shared with setGroupGuid and getGroupGuid.
     */
    public final void setGroupId(String value) {
        setProperty("groupGuid", value);
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // The chain compares key with each name in turn. For key "email" it passes five branches
        // before matching and then reports a String element.
        if ("uid".equals(key)) {
            property.name = "uid";
            property.type = "java.lang.String";
            // uid is the only property of Member flagged ATTRIBUTE.
            property.flags = PropertyInfo.ATTRIBUTE;
        } else if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("displayName".equals(key)) {
            property.name = "displayName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("firstName".equals(key)) {
            property.name = "firstName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("lastName".equals(key)) {
            property.name = "lastName";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("email".equals(key)) {
            property.name = "email";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("phoneNumber".equals(key)) {
            property.name = "phoneNumber";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contactGuid".equals(key)) {
            property.name = "contactGuid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("groupGuid".equals(key)) {
            property.name = "groupGuid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("inviteKey".equals(key)) {
            property.name = "inviteKey";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("membershipStatus".equals(key)) {
            property.name = "membershipStatus";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("viewed".equals(key)) {
            // viewed is typed java.lang.Boolean to match the cast in getViewed, so the type here
            // and the cast there must change together.
            property.name = "viewed";
            property.type = "java.lang.Boolean";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Unknown keys reach CSObject, which maps root names such as "member" or "share" to
            // model classes and leaves the property untouched for anything else.
            super.getPropertyInfo(key, property);
        }
    }

    /**
     * Returns the static array, the same object for every Member.
     */
    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
