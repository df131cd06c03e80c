/*
 * Snapshots every attribute of an Apache HttpClient Cookie into final fields of a Serializable
 * class. A cookie can then be written with Java serialization and read back as a Cookie. The
 * getters return the captured values.
 */
package com.bridato.lcc.platform.android;

import java.io.Serializable;
import java.util.Date;

import org.apache.http.cookie.Cookie;

/**
 * A copy of an HTTP cookie that can be written to the local cookie file.
 */
class SerializableCookie implements Cookie, Serializable {
    /**
     * The serial version is fixed, so after the fields change, cookies written earlier can load
     * with missing fields set to defaults, or fail to load.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;
    private final String comment;
    private final String commentUrl;
    private final Date expiryDate;
    private final boolean persistent;
    private final String domain;
    private final String path;
    private final int[] ports;
    private final boolean secure;
    private final int version;

    /**
     * Captures the values present at construction, so later setter calls on the source cookie are
     * not seen here.
     */
    SerializableCookie(Cookie cookie) {
        name = cookie.getName();
        value = cookie.getValue();
        comment = cookie.getComment();
        commentUrl = cookie.getCommentURL();
        expiryDate = cookie.getExpiryDate();
        persistent = cookie.isPersistent();
        domain = cookie.getDomain();
        path = cookie.getPath();
        ports = cookie.getPorts();
        secure = cookie.isSecure();
        version = cookie.getVersion();
    }

    @Override public String getName() { return name; }
    @Override public String getValue() { return value; }
    @Override public String getComment() { return comment; }
    @Override public String getCommentURL() { return commentUrl; }
    @Override public Date getExpiryDate() { return expiryDate; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public String getDomain() { return domain; }
    @Override public String getPath() { return path; }
    @Override public int[] getPorts() { return ports; }
    @Override public boolean isSecure() { return secure; }
    @Override public int getVersion() { return version; }

    @Override
    public boolean isExpired(Date date) {
        // A cookie without an expiry date never counts as expired. Otherwise it is expired when
        // the expiry is at or before date, e.g. expiry 1000 ms against date 1000 ms counts as
        // expired. A null date throws NullPointerException once an expiry is set.
        return expiryDate != null && expiryDate.getTime() <= date.getTime();
    }
}
