/*
 * Models a share as keyed properties kept by CSObject, mixing scalar fields, nested objects and
 * lists. Scalars have typed getters and setters; owner, members and resources each hold one nested
 * object (User, Members, Resources); resourceSummaryGroup and link are Vectors read without
 * setters. getMembers and getResources reach into the nested Members and Resources and create them
 * on first use, so reading a list can add a property to the share. getPropertyInfo describes all
 * seventeen keys to the serializer.
 */
package com.bridato.lcc.cs.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Date;
import java.util.Vector;

/**
 * A share: what it holds, who is in it, when it expires and the links to it.
 */
public class Share extends CSObject {

    /**
     * Unlike Resource, every key here is flagged ELEMENT, shareUid included; the array order is
     * the order getPropertyNames reports, and each entry has a branch in getPropertyInfo.
     */
    private static final String[] propertyNames = {"shareUid", "id", "name", "title", "type", "visibility", "expiration", "expiresIn", "creationDate", "lastModifiedDate", "inboundLastModified", "viewed", "owner", "members", "resources", "resourceSummaryGroup", "link"};

    public Share() {
        typeName = "share";
        namespace = "http://cloud.share.bridato.com/ns/1.0";
    }

    public final String getShareUid() {
        return (String) getProperty("shareUid");
    }

    public final void setShareUid(String value) {
        setProperty("shareUid", value);
    }

    public final String getId() {
        return (String) getProperty("id");
    }

    public final void setId(String value) {
        setProperty("id", value);
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getTitle() {
        return (String) getProperty("title");
    }

    public final void setTitle(String value) {
        setProperty("title", value);
    }

    public final String getType() {
        return (String) getProperty("type");
    }

    public final void setType(String value) {
        setProperty("type", value);
    }

    public final String getVisibility() {
        return (String) getProperty("visibility");
    }

    public final void setVisibility(String value) {
        setProperty("visibility", value);
    }

    /**
     * expiration and expiresIn are separate keys, both boxed Integers; setting one does not touch
     * the other, and unboxing either throws NullPointerException when its stored value is null.
     */
    public final Integer getExpiration() {
        return (Integer) getProperty("expiration");
    }

    public final void setExpiration(Integer value) {
        setProperty("expiration", value);
    }

    public final Integer getExpiresIn() {
        return (Integer) getProperty("expiresIn");
    }

    public final void setExpiresIn(Integer value) {
        setProperty("expiresIn", value);
    }

    public final Date getCreationDate() {
        return (Date) getProperty("creationDate");
    }

    public final void setCreationDate(Date value) {
        setProperty("creationDate", value);
    }

    public final Date getLastModifiedDate() {
        return (Date) getProperty("lastModifiedDate");
    }

    public final void setLastModifiedDate(Date value) {
        setProperty("lastModifiedDate", value);
    }

    public final Date getInboundLastModified() {
        return (Date) getProperty("inboundLastModified");
    }

    public final void setInboundLastModified(Date value) {
        setProperty("inboundLastModified", value);
    }

    public final Boolean getViewed() {
        return (Boolean) getProperty("viewed");
    }

    public final void setViewed(Boolean value) {
        setProperty("viewed", value);
    }

    /**
     * The owner is stored under the key owner, and User sets its own typeName to owner too, so the
     * nested object and the key carry the same name.
     */
    public final User getOwner() {
        return (User) getProperty("owner");
    }

    public final void setOwner(User value) {
        setProperty("owner", value);
    }

    /**
     * getMemberList returns the nested Members object, which can be null; getMembers below returns
     * the list inside it and creates the object when it is missing.
     */
    public final Members getMemberList() {
        return (Members) getProperty("members");
    }

    public final void setMemberList(Members value) {
        setProperty("members", value);
    }

    public final Resources getResourceList() {
        return (Resources) getProperty("resources");
    }

    public final void setResourceList(Resources value) {
        setProperty("resources", value);
    }

    /**
     * Summary groups and links have no setters and no creation on demand, unlike members and
     * resources; callers get whatever is stored under the key, cast to Vector.
     */
    public final Vector getResourceSummaryGroups() {
        return (Vector) getProperty("resourceSummaryGroup");
    }

    public final Vector getLinks() {
        return (Vector) getProperty("link");
    }

    /**
     * The members, kept in the share's members element.
     */
    public final Vector getMembers() {
        // When no Members is stored yet, an empty one is created and stored, so the share gains a
        // members property even if nothing is then added, and the next call finds it.
        if (getMemberList() == null) {
            setMemberList(new Members());
        }
        // The list comes from the nested Members object's member key, not from a key of the share
        // itself.
        return getMemberList().getMembers();
    }

    /**
     * The resources, kept in the share's resources element.
     */
    public final Vector getResources() {
        // Same pattern as getMembers: a missing Resources is replaced by a new, empty one before
        // its resource list is read.
        if (getResourceList() == null) {
            setResourceList(new Resources());
        }
        // The nested Resources also holds a link list of its own; only its resource key is
        // returned here.
        return getResourceList().getResources();
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        if ("shareUid".equals(key)) {
            property.name = "shareUid";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("id".equals(key)) {
            property.name = "id";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("title".equals(key)) {
            property.name = "title";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("type".equals(key)) {
            property.name = "type";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("visibility".equals(key)) {
            property.name = "visibility";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("expiration".equals(key)) {
            property.name = "expiration";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("expiresIn".equals(key)) {
            property.name = "expiresIn";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("creationDate".equals(key)) {
            property.name = "creationDate";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("lastModifiedDate".equals(key)) {
            property.name = "lastModifiedDate";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("inboundLastModified".equals(key)) {
            property.name = "inboundLastModified";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("viewed".equals(key)) {
            property.name = "viewed";
            property.type = "java.lang.Boolean";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("owner".equals(key)) {
            property.name = "owner";
            // owner, members and resources name model classes as their type and set no
            // elementType, since each holds one nested object.
            property.type = "com.bridato.lcc.cs.model.User";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("members".equals(key)) {
            property.name = "members";
            property.type = "com.bridato.lcc.cs.model.Members";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("resources".equals(key)) {
            property.name = "resources";
            property.type = "com.bridato.lcc.cs.model.Resources";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("resourceSummaryGroup".equals(key)) {
            property.name = "resourceSummaryGroup";
            property.type = "java.util.Vector";
            // resourceSummaryGroup and link are the only Vector keys in Share, and only these two
            // set elementType.
            property.elementType = "com.bridato.lcc.cs.model.ResourceSummaryGroup";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("link".equals(key)) {
            property.name = "link";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.cs.model.Link";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            // Any other key is described by CSObject.
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
