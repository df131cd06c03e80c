package com.altarel.IMP.device;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Global persistent ids: the same file (by name and size) gets the same id on every device and
 * in the cloud, so copies of it are recognised as one item.
 */
public final class MediaIdHelper {

    private MediaIdHelper() {
    }

    /** MD5 (hex) of the lower-cased file name, ':' and the size. */
    public static String buildGpid(String fileName, String size) {
        String key = (fileName == null ? "" : fileName.toLowerCase(Locale.US)) + ":" + size;
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String buildGpid(String fileName, long size) {
        return buildGpid(fileName, String.valueOf(size));
    }

    public static String buildGpid(MediaItem item) {
        return buildGpid(item.getFileName(), item.getFileSize());
    }

    /** The item's global id is the one its name and size give. */
    public static boolean hasMatchingGpid(MediaItem item) {
        String gpid = item.getGlobalPersistentID();
        return gpid != null && gpid.equals(buildGpid(item));
    }
}
