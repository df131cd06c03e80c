/*
 * Holds the state of one scan of a storage root: the canonical folder pools found under it, the
 * items and groups collected by the type scanners, and the token of any reconcile in progress.
 * Scanners call computeScanFlags and classifyPath while filling itemsByPath and groupsByName.
 * reset must run first, since both maps start null. A reconcile method then pushes the collected
 * entries to the MediaLibrary for sourceName, and release drops them. cancel forwards to whatever
 * token is active, under the same lock that publishes it.
 */
package com.altarel.IMP.scanner;

import android.util.SparseArray;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageLocator;
import com.altarel.util.TagLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The fields are public and written by scanners directly. Only activeToken is guarded, by the
 * instance lock.
 */
public final class ScanSession {
    public String canonicalRoot;
    public File rootDir;
    public ArrayList<File> hiddenFolders;
    public ArrayList<File> extraFolders;
    public SparseArray<ArrayList<File>> foldersByType;
    public ArrayList<File> allFolders;
    public Map<String, MediaItem> itemsByPath;
    public Map<String, MediaItemGroup> groupsByName;
    public String sourceName;
    /**
     * Set when the root no longer exists. Every reconcile method returns at once while it is set,
     * and reset clears it.
     */
    public boolean stopped;
    private MediaLibrary.OperationToken activeToken;
    /**
     * Library properties sent with every reconcile call; fixed at construction.
     */
    private HashSet<MediaProperty> properties;

    public ScanSession(String sourceName, File rootDir) throws IOException {
        this.sourceName = sourceName;
        this.rootDir = rootDir;
        // Resolving the root can throw IOException, which fails construction. The result is what
        // toString returns and what importCursorRow tests for existence.
        canonicalRoot = rootDir.getCanonicalPath();
        loadFolders();
        this.properties = new HashSet<>();
        this.properties.add(MediaEntity.PROPERTY_LAST_MODIFICATION_DATE);
        this.properties.add(MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE);
        this.properties.add(MediaItem.playCount);
        this.properties.add(MediaEntity.PROPERTY_GLOBAL_PERSISTENT_ID);
        this.properties.add(MediaEntity.PROPERTY_TITLE);
        this.properties.add(MediaEntity.PROPERTY_TITLE_NORMALIZED);
        this.properties.add(MediaItem.assetSource);
        this.properties.add(MediaItem.localFileOrigin);
        this.properties.add(MediaItem.PROPERTY_LOCATION_NAME);
        this.properties.add(MediaItem.PROPERTY_RELEASE_DATE);
    }
    
    @Override
    public final String toString() {
        return canonicalRoot;
    }
    
    // folders are looked up by StorageLocator's numeric folder kinds
    private void loadFolders() {
        // Only kinds 2, 1, 4 and 3 join allFolders. Kind 0 is kept only in foldersByType. Kinds 7
        // and 5 get their own lists, which are always set but may be empty.
        StorageLocator sl = StorageLocator.getInstance();
        foldersByType = new SparseArray<ArrayList<File>>();
        allFolders = new ArrayList<>();
        hiddenFolders = toCanonicalFiles(sl.findFolderIn(rootDir, 7));
        extraFolders = toCanonicalFiles(sl.findFolderIn(rootDir, 5));
        
        Collection<File> c = sl.findFolderIn(rootDir, 0);
        // Kinds with no folders are left out of foldersByType, so a lookup there returns null
        // rather than an empty list.
        if (!c.isEmpty()) {
            ArrayList<File> l = toCanonicalFiles(c);
            foldersByType.put(0, l);
        }
        
        c = sl.findFolderIn(rootDir, 2);
        if (!c.isEmpty()) {
            ArrayList<File> l = toCanonicalFiles(c);
            foldersByType.put(2, l);
            allFolders.addAll(l);
        }
        
        c = sl.findFolderIn(rootDir, 1);
        if (!c.isEmpty()) {
            ArrayList<File> l = toCanonicalFiles(c);
            foldersByType.put(1, l);
            allFolders.addAll(l);
        }
        
        c = sl.findFolderIn(rootDir, 4);
        if (!c.isEmpty()) {
            ArrayList<File> l = toCanonicalFiles(c);
            foldersByType.put(4, l);
            allFolders.addAll(l);
        }
        
        c = sl.findFolderIn(rootDir, 3);
        if (!c.isEmpty()) {
            ArrayList<File> l = toCanonicalFiles(c);
            foldersByType.put(3, l);
            allFolders.addAll(l);
        }
    }
    
    private ArrayList<File> toCanonicalFiles(Collection<File> c) {
        ArrayList<File> l = new ArrayList<>(c.size());
        for (File f : c) {
            // A folder whose canonical path cannot be resolved is dropped, so the result may be
            // shorter than the input.
            try { l.add(f.getCanonicalFile()); } catch (Exception e) { /* ignore */ }
        }
        return l;
    }
    
    /**
     * Returns the first kind 0 folder, or null when none was found.
     */
    public final File getFirstFolder() {
        ArrayList<File> l = foldersByType.get(0);
        if (l != null && !l.isEmpty()) {
            return l.get(0);
        }
        return null;
    }
    
    /**
     * The _camera shortcut returns 8 with no idle bit added. Otherwise the pools are checked in a
     * fixed order: extra folders give 8, kind 0 folders give 2, kind 3 folders give 16, and hidden
     * folders give 129. Finally, 4 is added when idle and not hidden, else 1. Example: an idle
     * file under a kind 0 folder yields 2|4 = 6, and one under a hidden folder yields 129|1 = 129.
     */
    public final int computeScanFlags(String localUrl, boolean idle) {
        // files named *_camera* are flagged directly
        String fileName = PathUtils.getFileName(localUrl);
        if (fileName.contains("_camera")) {
            return 8;
        }
        
        // Otherwise, search the folder pools; the first matching pool wins
        int bits = 0;
        
        for (File f : extraFolders) {
            if (PathUtils.isChildOfFile(localUrl, f)) {
                bits = 8;
            }
        }
        
        if (bits == 0) {
            ArrayList<File> folders = foldersByType.get(0);
            if (folders != null) {
                for (File f : folders) {
                    if (PathUtils.isChildOfFile(localUrl, f)) {
                        bits = 2;
                    }
                }
            }
        }
        
        if (bits == 0) {
            ArrayList<File> folders = foldersByType.get(3);
            if (folders != null) {
                for (File f : folders) {
                    if (PathUtils.isChildOfFile(localUrl, f)) {
                        bits = 16;
                    }
                }
            }
        }
        
        boolean hidden = false;
        if (bits == 0) {
            for (File f : hiddenFolders) {
                if (PathUtils.isChildOfFile(localUrl, f)) {
                    bits = 129;
                    hidden = true;
                }
            }
        }
        
        if (idle && !hidden) {
            bits |= 4;
        } else {
            bits |= 1;
        }
        
        return bits;
    }
    
    /**
     * The second argument receives the flags from computeScanFlags, as MusicScanner passes them.
     * The tests run in order: camera name, realtime name, hidden folder, then bit 8 of the flags.
     * Example: flags 8 from an extra folder give 16, and flags 6 give 1.
     */
    public final int classifyPath(String localUrl, int mediaType) {
        String fileName = PathUtils.getFileName(localUrl);
        if (fileName.contains("_camera")) {
            // camera: ".../xx_camera.mp4"
            return 16;
        } else if (isRealtimePath(fileName)) {
            // realtime: ".../realtime_<timestamp>.xxx" and variations
            return 256;
        } else {
            for (File f : hiddenFolders) {
                if (PathUtils.isChildOfFile(localUrl, f)) {
                    // anything in a hidden folder counts as realtime
                    return 256;
                }
            }
        }
        
        // otherwise decided by the scan flags
        return (mediaType & 8) == 8 ? 16 :
                1;
    }
    
    /**
     * Must run before scanners add entries. The fresh maps also drop anything left from an earlier
     * scan.
     */
    public final void reset() {
        itemsByPath = new HashMap<>();
        groupsByName = new HashMap<>();
        stopped = false;
    }
    
    /**
     * Pushes copies of the collected items and groups as changes for sourceName. The token is
     * published under the lock so cancel can reach it during the library call, and the finally
     * block clears it even when that call throws. Bit 4 in the returned flags triggers
     * touchLastUpdate.
     */
    public final void reconcileFlash() throws AbortedException {
        if (stopped) {
            return;
        }
        
        MediaLibrary ml = MediaLibrary.getInstance();
        MediaLibrary.OperationToken ot = ml.newOperationToken();
        synchronized (this) {
            activeToken = ot;
        }
        
        int saveFlags;
        try {
            log("reconciling-flash");
            saveFlags = ml.reconcileChangesForDeviceWithIdentifier(
                    sourceName,
                    null, new ArrayList(itemsByPath.values()),
                    null, new ArrayList(groupsByName.values()),
                    properties,
                    4, ot);
        } finally {
            synchronized (this) {
                activeToken = null;
            }
        }
        
        if ((saveFlags & 4) != 0) {
            ml.touchLastUpdate();
        }
    }

    /**
     * Makes the same library call with the same arguments as reconcileFlash; only the log text
     * differs.
     */
    public final void reconcileIncremental() throws AbortedException {
        if (stopped) {
            return;
        }
        
        MediaLibrary ml = MediaLibrary.getInstance();
        MediaLibrary.OperationToken ot = ml.newOperationToken();
        synchronized (this) {
            activeToken = ot;
        }
        
        int saveFlags;
        try {
            log("reconciling-incremental");
            saveFlags = ml.reconcileChangesForDeviceWithIdentifier(
                    sourceName,
                    null, new ArrayList(itemsByPath.values()),
                    null, new ArrayList(groupsByName.values()),
                    properties,
                    4, ot);
        } finally {
            synchronized (this) {
                activeToken = null;
            }
        }
        
        if ((saveFlags & 4) != 0) {
            ml.touchLastUpdate();
        }
    }

    /**
     * Skips the library call when the summed modification times equal the value stored for this
     * source. Unlike the change-based methods, it passes the live collections rather than copies.
     */
    public final void reconcileFullIfChanged() throws AbortedException {
        if (stopped) {
            return;
        }
        
        long newHash = computeGenHash();
        long oldHash = loadGenHash();
        log("new gen-hash: "+newHash+", old gen-hash: "+oldHash);
        if (newHash == oldHash) {
            return;
        }
        MediaLibrary ml = MediaLibrary.getInstance();
        MediaLibrary.OperationToken ot = ml.newOperationToken();
        synchronized (this) {
            activeToken = ot;
        }
        
        int saveFlags;
        try {
            log("reconciling-full");
            saveFlags = ml.reconcileDeviceWithIdentifier(sourceName,
                    itemsByPath.values(),
                    groupsByName.values(),
                    properties,
                    4, ot);
        } finally {
            synchronized (this) {
                activeToken = null;
            }
        }
        // Stored only after the call returns, so if it throws or aborts, the old value stays and
        // the next call tries again.
        AppConfig.putLong(sourceName+"_gen_hash", newHash);
        
        if ((saveFlags & 4) != 0) {
            ml.touchLastUpdate();
        }
    }
    
    /**
     * With no reconcile running, this does nothing.
     */
    public final void cancel() {
        synchronized (this) {
            if (activeToken != null) {
                activeToken.cancel();
            }
        }
    }
    
    /**
     * After this both maps are null, so reset must run again before the session is filled or
     * reconciled.
     */
    public final void release() {
        itemsByPath = null;
        groupsByName = null;
    }
    
    /**
     * Sums modification times in milliseconds, with null dates counting as 0. Example: items at
     * 1000 and 2500 plus a group at 500 give 4000.
     */
    private long computeGenHash() {
        long newHash = 0L;
        
        for (MediaItem t : itemsByPath.values()) {
            Date d = t.getLastModificationDate();
            long ts = d != null ? d.getTime() : 0L;
            newHash += ts;
        }
        
        for (MediaItemGroup g : groupsByName.values()) {
            Date d = g.getLastModificationDate();
            long ts = d != null ? d.getTime() : 0L;
            newHash += ts;
        }
        
        return newHash;
    }
    
    private long loadGenHash() {
        // Kept per source under the key sourceName followed by _gen_hash; 0 when nothing has been
        // saved.
        return AppConfig.getLong(sourceName+"_gen_hash", 0L);
    }
    
    private void log(String format) {
        String newFormat = new StringBuilder(format.length() + 8 + sourceName.length())
                .append(format)
                .append("    [")
                .append(sourceName)
                .append("]")
                .
                toString();        
        // The message is logged with the source name appended in brackets after four spaces.
        TagLogger.debug("RP-MediaScanner", newFormat);
    }
    
    /**
     * The prefixes realtime_ and realtimes_ match outright. rt_ matches only when positions 3 to 6
     * are digits. Example: rt_1234a.mp4 matches; rt_12x4.mp4 does not, and neither does rt_12,
     * which is shorter than seven characters.
     */
    private boolean isRealtimePath(String fileName) {
        if (fileName.startsWith("realtime_") || fileName.startsWith("realtimes_")) {
            return true;
        } else if (fileName.startsWith("rt_") && fileName.length() >= 7) {
            for (int i = 3, n = 7; i < n; i++) {
                if (!Character.isDigit(fileName.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
