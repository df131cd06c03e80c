/*
 * Serializable description of one link: a path, a rel value, a content type, and an optional width
 * and height. The width and height are kept both as the text given and as parsed ints. Every
 * constructor routes the type through setContentType, so the jpg spelling is normalised whichever
 * constructor is used.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.Serializable;

public class Link implements Serializable {
    private static final long serialVersionUID = -403894193267893079L;
    private String mContentType;
    /**
     * Stays 0 when the matching text is null, empty or not a valid int.
     */
    private int mIntHeight;
    private int mIntWidth;
    protected String mPath;
    protected String mRel;
    private String mHeight;
    private String mWidth;

    public Link(String path, String rel, String type) {
        this.mPath = path;
        this.mRel = rel;
        setContentType(type);
    }

    public Link(String path, String rel, String type, String width) {
        // Delegates with a null height, so getHeight returns null and getIntHeight returns 0.
        this(path, rel, type, width, null);
    }

    public Link(String path, String rel, String type, String width, String height) {
        this.mPath = path;
        this.mRel = rel;
        setContentType(type);
        this.mWidth = width;
        this.mHeight = height;
        if (!isNullOrEmpty(this.mWidth)) {
            // Any parse failure is swallowed. A width of "abc" keeps the text while mIntWidth
            // stays 0, and "12" gives 12.
            try {
                this.mIntWidth = Integer.parseInt(this.mWidth);
            } catch (Exception e) {
            }
        }
        if (!isNullOrEmpty(this.mHeight)) {
            try {
                this.mIntHeight = Integer.parseInt(this.mHeight);
            } catch (Exception e2) {
            }
        }
    }

    private static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public String getPath() {
        return this.mPath;
    }

    public String getContentType() {
        return this.mContentType;
    }

    protected void setContentType(String contentType) {
        // Maps "image/jpg" to "image/jpeg", so getContentType never returns the first spelling.
        // Any other value, null included, is stored unchanged.
        if ("image/jpg".equals(contentType)) {
            contentType = "image/jpeg";
        }
        this.mContentType = contentType;
    }

    public String getRel() {
        return this.mRel;
    }

    public String getWidth() {
        return this.mWidth;
    }

    public int getIntWidth() {
        return this.mIntWidth;
    }

    public String getHeight() {
        return this.mHeight;
    }

    public int getIntHeight() {
        return this.mIntHeight;
    }

    @Override
    public String toString() {
        return String.format("link: mContentType=%s, mPath=%s, mRel=%s, mWidth=%s, mHeight=%s", new Object[]{this.mContentType, this.mPath, this.mRel, this.mWidth, this.mHeight});
    }
}
