/*
 * Models a command that carries a full file record: name, parentPath, repository, size, dates,
 * checksum, content token, comment data, version numbers, an author and two Attribute lists. All
 * of these are child elements read and written by key through getProperty and setProperty. It
 * extends Command and sets storeFile as its element name. getAttributes returns a merged list of
 * client and system attributes whose add methods also write into the client list. getPropertyInfo
 * describes every key to the serializer and passes unknown ones up.
 */
package com.bridato.lcc.dv.model;

import com.bridato.serialization.PropertyInfo;

import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * Creates or updates the file at the path.
 */
public class StoreFile extends Command {

    /**
     * Same order as the branches of getPropertyInfo; unlike File, there is no uid, path,
     * description or uploadFolder key.
     */
    private static final String[] propertyNames = {"name", "parentPath", "repository", "size", "versionCreated", "checksum", "contentToken", "commentsUpdated", "commentCount", "version", "fromVersion", "author", "systemAttribute", "clientAttribute"};

    public StoreFile() {
        typeName = "storeFile";
        namespace = "http://dv.bridato.com/ns/1.0";
    }

    public final String getName() {
        return (String) getProperty("name");
    }

    public final void setName(String value) {
        setProperty("name", value);
    }

    public final String getParentPath() {
        return (String) getProperty("parentPath");
    }

    public final void setParentPath(String value) {
        setProperty("parentPath", value);
    }

    public final String getRepository() {
        return (String) getProperty("repository");
    }

    public final void setRepository(String value) {
        setProperty("repository", value);
    }

    public final Long getSize() {
        return (Long) getProperty("size");
    }

    public final void setSize(Long value) {
        setProperty("size", value);
    }

    public final Date getVersionCreated() {
        return (Date) getProperty("versionCreated");
    }

    public final void setVersionCreated(Date value) {
        setProperty("versionCreated", value);
    }

    public final String getChecksum() {
        return (String) getProperty("checksum");
    }

    public final void setChecksum(String value) {
        setProperty("checksum", value);
    }

    public final String getContentToken() {
        return (String) getProperty("contentToken");
    }

    public final void setContentToken(String value) {
        setProperty("contentToken", value);
    }

    public final Date getCommentsUpdated() {
        return (Date) getProperty("commentsUpdated");
    }

    public final void setCommentsUpdated(Date value) {
        setProperty("commentsUpdated", value);
    }

    public final Integer getCommentCount() {
        return (Integer) getProperty("commentCount");
    }

    public final void setCommentCount(Integer value) {
        setProperty("commentCount", value);
    }

    public final Integer getVersion() {
        return (Integer) getProperty("version");
    }

    public final void setVersion(Integer value) {
        setProperty("version", value);
    }

    public final Integer getFromVersion() {
        return (Integer) getProperty("fromVersion");
    }

    public final void setFromVersion(Integer value) {
        setProperty("fromVersion", value);
    }

    /**
     * author is a nested UserDetails object; author is also a DVObject root name mapped to the
     * same class.
     */
    public final UserDetails getAuthor() {
        return (UserDetails) getProperty("author");
    }

    public final void setAuthor(UserDetails value) {
        setProperty("author", value);
    }

    public final Vector getSystemAttributes() {
        return (Vector) getProperty("systemAttribute");
    }

    /**
     * The client attributes, then the system ones the server gives (Timeline-Date, Mime-Type), as the
     * sync reads both here; what is added to it is added to the client attributes.
     */
    public final Vector getAttributes() {
        // client is the Vector getProperty returns, held without copying so the overrides below
        // can add to it. If it is null, new Vector(client) throws NullPointerException.
        final Vector client = (Vector) getProperty("clientAttribute");
        Vector all = new Vector(client);
        // all is client followed by system: client [a, b] and system [s] give [a, b, s]. A missing
        // system list makes addAll throw NullPointerException.
        all.addAll(getSystemAttributes());
        // The returned view is a copy of all, so remove, set, addElement and insertElementAt
        // change only the view. Only the three overrides below also reach client, and their
        // synchronization is on the view, not on client.
        return new Vector(all) {
            @Override
            public synchronized boolean addAll(Collection more) {
                // Adds to client first, then to the view. more goes at the end of both, so in the
                // view it follows the system attributes, while in client it follows the earlier
                // client attributes.
                client.addAll(more);
                return super.addAll(more);
            }

            @Override
            public synchronized boolean add(Object o) {
                // The same write-through for a single item: with client [a, b] and system [s],
                // add(x) gives view [a, b, s, x] and client [a, b, x].
                client.add(o);
                return super.add(o);
            }

            @Override
            public synchronized void add(int index, Object o) {
                // The view is changed first, so an index past its size throws before client is
                // touched. The client index is clamped to client's end because view positions past
                // the client part fall among the system attributes. With view [a, b, s], add(3, x)
                // gives view [a, b, s, x] and client [a, b, x]; add(1, x) gives view [a, x, b, s]
                // and client [a, x, b].
                super.add(index, o);
                client.add(Math.min(index, client.size()), o);
            }
        };
    }

    @Override
    public void getPropertyInfo(String key, PropertyInfo property) {
        // Every key here is a child element. The attribute lists declare Attribute as elementType,
        // author is a nested UserDetails, and keys not listed go to the superclass.
        if ("name".equals(key)) {
            property.name = "name";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("parentPath".equals(key)) {
            property.name = "parentPath";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("repository".equals(key)) {
            property.name = "repository";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("size".equals(key)) {
            property.name = "size";
            property.type = "java.lang.Long";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("versionCreated".equals(key)) {
            property.name = "versionCreated";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("checksum".equals(key)) {
            property.name = "checksum";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("contentToken".equals(key)) {
            property.name = "contentToken";
            property.type = "java.lang.String";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("commentsUpdated".equals(key)) {
            property.name = "commentsUpdated";
            property.type = "java.util.Date";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("commentCount".equals(key)) {
            property.name = "commentCount";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("version".equals(key)) {
            property.name = "version";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("fromVersion".equals(key)) {
            property.name = "fromVersion";
            property.type = "java.lang.Integer";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("author".equals(key)) {
            property.name = "author";
            property.type = "com.bridato.lcc.dv.model.UserDetails";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("systemAttribute".equals(key)) {
            property.name = "systemAttribute";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Attribute";
            property.flags = PropertyInfo.ELEMENT;
        } else if ("clientAttribute".equals(key)) {
            property.name = "clientAttribute";
            property.type = "java.util.Vector";
            property.elementType = "com.bridato.lcc.dv.model.Attribute";
            property.flags = PropertyInfo.ELEMENT;
        } else {
            super.getPropertyInfo(key, property);
        }
    }

    @Override
    public String[] getPropertyNames() {
        return propertyNames;
    }
}
