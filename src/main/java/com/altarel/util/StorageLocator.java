package com.altarel.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the media folders on the device's storage volumes. Folders are asked for by numeric kind:
 * 0 camera roll, 1 pictures, 2 movies, 3 downloads, 4 screenshots, 5 the Instagram folders, 6 the
 * camera folders created under DCIM, 7 the SDK's own hidden media folder.
 */
public final class StorageLocator {

    private static final String[][] FOLDER_NAMES = new String[][] {
        { "DCIM/Camera", "DCIM/100ANDRO", "DCIM/100MEDIA", "DCIM" },
        { "Pictures" },
        { "Movies" },
        { "Download" },
        { "Pictures/Screenshots", "DCIM/Screenshots" },
        { "Pictures/Instagram", "Movies/Instagram" },
        { "Camera" },
        { ".RealTimes" },
    };

    private static final String PUBLIC_MEDIA_FOLDER = "Movies/RealTimes";

    private static StorageLocator instance;

    public static synchronized StorageLocator getInstance() {
        if (instance == null) {
            instance = new StorageLocator();
        }
        return instance;
    }

    private StorageLocator() {
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /** The folder names of a kind, relative to a storage root, in the order they are preferred. */
    public String[] getFolderNames(int kind) {
        return FOLDER_NAMES[kind].clone();
    }

    /** The existing folders of a kind under one storage root. */
    public Collection<File> findFolderIn(File root, int kind) {
        ArrayList<File> folders = new ArrayList<File>();
        for (String name : FOLDER_NAMES[kind]) {
            File folder = new File(root, name);
            if (folder.isDirectory()) {
                folders.add(folder);
            }
        }
        return folders;
    }

    /** The existing folders of a kind on every storage root. */
    public Collection<File> findFolders(int kind) {
        ArrayList<File> folders = new ArrayList<File>();
        for (File root : getStorageRoots()) {
            folders.addAll(findFolderIn(root, kind));
        }
        return folders;
    }

    /** The primary external storage first, then any secondary volume the system names. */
    public Collection<File> getStorageRoots() {
        Set<File> roots = new LinkedHashSet<File>();
        roots.add(getExternalStorageDir());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (secondary != null) {
            for (String path : secondary.split(":")) {
                File root = new File(path);
                if (path.length() > 0 && root.isDirectory()) {
                    roots.add(root);
                }
            }
        }
        return roots;
    }

    /**
     * "primary" for the primary external storage, the volume's name when it has the "XXXX-XXXX"
     * form of a removable volume, else null.
     */
    public String getVolumeId(String path) {
        try {
            if (path.equals(getExternalStorageDir().getCanonicalPath())) {
                return "primary";
            }
        } catch (java.io.IOException e) {
            return null;
        }
        String name = new File(path).getName();
        return name.matches("[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}") ? name : null;
    }

    public boolean isNonEmptyDir(File dir) {
        String[] names = dir.list();
        return names != null && names.length > 0;
    }

    /** Where the SDK keeps the media it makes for itself (kind 7), created on demand. */
    public File getPrivateMediaDir() {
        return ensureDir(new File(getExternalStorageDir(), FOLDER_NAMES[7][0]));
    }

    /** Where media the user shares out is kept, created on demand. */
    public File getPublicMediaDir() {
        return ensureDir(new File(getExternalStorageDir(), PUBLIC_MEDIA_FOLDER));
    }

    public String getPictureInstagramDir() {
        return new File(getExternalStorageDir(), FOLDER_NAMES[5][0]).getPath();
    }

    public String getMovieInstagramDir() {
        return new File(getExternalStorageDir(), FOLDER_NAMES[5][1]).getPath();
    }

    private static File ensureDir(File dir) {
        dir.mkdirs();
        return dir;
    }
}
