/*
 * Serializable wrapper around one path or URL string, with static helpers that split a
 * slash-separated path into parent, file name and extension. getFilePath pulls out the
 * slash-decoded value after a "path=" or "uri=" marker, and getFileName builds on it. equals and
 * hashCode compare the raw string, so two Paths match only when their text is identical.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.Serializable;

public class Path implements Serializable {
    public static final String ENCODED_PATH = "path=%2F";
    public static final String SYS_DIR_SEPARATOR = "/";
    private static final long serialVersionUID = -6144630553335464893L;
    protected String mPath = "";

    public Path(String path) {
        this.mPath = path;
    }

    /**
     * Avoids a doubled separator at the root: ("/", "a") gives "/a", while ("/docs", "a") gives
     * "/docs/a".
     */
    public Path(String parentPath, String item) {
        String str;
        if (SYS_DIR_SEPARATOR.equals(parentPath)) {
            str = parentPath + item;
        } else {
            str = parentPath + SYS_DIR_SEPARATOR + item;
        }
        this.mPath = str;
    }

    /**
     * Returns the part after the last slash, so "/a/b.txt" gives "b.txt". A value with no slash,
     * null, or an empty string comes back unchanged.
     */
    public static String retrieveFileNameFromPath(String path) {
        if (path != null && !path.isEmpty()) {
            int lastIndex = path.lastIndexOf(SYS_DIR_SEPARATOR);
            if (-1 != lastIndex) {
                return path.substring(lastIndex + 1);
            }
        }
        return path;
    }

    /**
     * "/a/b" gives "/a", and "/a" gives the empty string. A value without any slash gives null,
     * while null or empty input comes back as it is.
     */
    public static String retrieveParentFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return path;
        }
        int lastIndexOfFileSeparator = path.lastIndexOf(SYS_DIR_SEPARATOR);
        if (-1 == lastIndexOfFileSeparator) {
            return null;
        }
        return path.substring(0, lastIndexOfFileSeparator);
    }

    /**
     * Takes the text after the last dot: "a.tar.gz" gives "gz", and "a." gives "". Null, or a name
     * with no dot, also gives "".
     */
    public static String retrieveExtension(String fileName) {
        if (fileName == null || fileName.lastIndexOf('.') < 0) {
            return "";
        }
        return fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
    }

    @Override
    public String toString() {
        return this.mPath;
    }

    public int getLength() {
        if (this.mPath == null) {
            return 0;
        }
        return this.mPath.length();
    }

    public String getFileName() {
        String name = getFilePath();
        if (name != null) {
            return retrieveFileNameFromPath(name);
        }
        return null;
    }

    public String getFilePath() {
        if (this.mPath != null) {
            // Only the first "path=" is used, and everything after it is kept.
            // "…/file?path=%2Fdocs%2Fa.txt" gives "/docs/a.txt". "uri=" is tried only when "path="
            // is absent, and only the upper-case "%2F" escape is decoded.
            int index = this.mPath.indexOf("path=");
            if (-1 != index) {
                return this.mPath.substring("path=".length() + index).replace("%2F", SYS_DIR_SEPARATOR);
            }
            int index2 = this.mPath.indexOf("uri=");
            if (-1 != index2) {
                return this.mPath.substring("uri=".length() + index2).replace("%2F", SYS_DIR_SEPARATOR);
            }
        }
        return null;
    }

    public String getContentPath() {
        if (this.mPath == null) {
            return null;
        }
        // The pattern is a regex with the question mark escaped, so each "file?path" becomes
        // "file/content?path".
        return this.mPath.replaceAll("file\\?path", "file/content?path");
    }

    public String getPath() {
        return this.mPath;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    @Override
    public int hashCode() {
        return this.mPath.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Path)) {
            return false;
        }
        return this.mPath.equals(((Path) obj).mPath);
    }
}
