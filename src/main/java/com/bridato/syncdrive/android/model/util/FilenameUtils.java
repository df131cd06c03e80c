package com.bridato.syncdrive.android.model.util;

/**
 * A set of utility methods to work with file names.
 */
public final class FilenameUtils {
    private FilenameUtils() { }

    /**
     * Returns the text after the last dot in the final path segment, "" when there is none, and
     * null for null. For example, "a/b.tar.gz" gives "gz" and "a.b/c" gives "".
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        final int index = path.lastIndexOf('.');
        final int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return index > separator ? (-1 == index ? "" : path.substring(index + 1)) : "";
    }
}
