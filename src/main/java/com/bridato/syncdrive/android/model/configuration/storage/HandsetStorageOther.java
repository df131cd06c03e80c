/*
 * Works out where primary shared storage, a removable SD card and the app's own files directory
 * are on the handset, and writes them into a HandsetStorageDetails. fillDetails looks for an SD
 * card once: first through the StorageManager volume list reached by reflection, then by parsing
 * the output of the df command if that finds nothing. It keeps the answer in sdCardDirectory. The
 * static needsCheck flag is raised by MicroSDCardBroadcastReceiver on media events and makes the
 * next fillDetails call scan again; otherwise the stored path is reused.
 */
package com.bridato.syncdrive.android.model.configuration.storage;

import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.ObjectArray;
import com.minonia.android.di.InjectedBroadcastReceiver;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HandsetStorageOther extends HandsetStorage {
    /**
     * Static and volatile so the receiver, which holds no reference to an instance, can ask for a
     * rescan. It starts true, so the first fillDetails call after the class loads always scans.
     */
    private static volatile boolean needsCheck = true;
    private final Context context;
    private final StorageManager storageManager;
    /**
     * Result of the last scan. Null means no SD card was found, and the value is kept until
     * needsCheck is raised again.
     */
    private String sdCardDirectory;
    private final Environment environment;

    @Inject
    public HandsetStorageOther(Log log, Environment environment, Context context, StorageManager storageManager) {
        super(log);
        this.environment = environment;
        this.context = context;
        this.storageManager = storageManager;
    }

    /**
     * Synchronized so two callers cannot scan at once or read sdCardDirectory while it is being
     * replaced. Storage type 0 is set on every call.
     */
    public synchronized final void fillDetails(HandsetStorageDetails details) {
        details.setStorageType(0);
        if (needsCheck) {
            long timeCheck = System.currentTimeMillis();
            // The flag is cleared before scanning, so a media event that arrives during the scan
            // raises it again and forces another scan on the next call instead of being lost.
            needsCheck = false;
            sdCardDirectory = findVolumeSdCardPath();
            // The df scan runs only when the volume list gave null or an empty path.
            if (TextUtils.isEmpty(sdCardDirectory)) {
                sdCardDirectory = findDfSdCardPath();
            }
            log.verboseFormat("HandsetStorageOther", "check sd card, mSDCardDirectory: %s, took: %dms", sdCardDirectory, System.currentTimeMillis() - timeCheck);
        }
        // With no SD card, primary shared storage is reported as the external storage and internal
        // storage is marked unavailable.
        if (sdCardDirectory == null) {
            details.setInternalStorageAvailable(false);
            details.setInternalStorageDirectory((File) null);
            details.setInternalStorageState((String) null);
            details.setExternalStorageDirectory(Environment.getExternalStorageDirectory());
            details.setExternalStorageState(Environment.getExternalStorageState());
            details.setExternalStorageAvailable(true);
        } else {
            details.setInternalStorageAvailable(true);
            details.setInternalStorageDirectory(Environment.getExternalStorageDirectory());
            details.setInternalStorageState(Environment.getExternalStorageState());
            details.setExternalStorageAvailable(true);
            details.setExternalStorageDirectory(new File(sdCardDirectory));
            details.setExternalStorageState("mounted");
        }

        // Set in both branches from the app's external files directory, whichever volume was
        // picked.
        details.setAppDirectory(context.getExternalFilesDir(null));
    }

    /**
     * Runs df and returns the first column of the first line that names a usable path with an
     * acceptable size, or null if there is none. The second column is read as the size. A value in
     * M must be above 64: "512M" is accepted, while "60.0M" or an unparsable "abcM" is skipped.
     * Any value with G is accepted, any with K is skipped, and a size with none of these letters
     * is accepted.
     */
    private String findDfSdCardPath() {
        Process p = null;
        String sdCardPath = null;
        try {
            p = java.lang.Runtime.getRuntime().exec("df");
            final BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = null;
            // Paths under primary storage are rejected by isUsableStoragePath, so a folder inside
            // it is not mistaken for a card.
            final String sdCardPrefix = Environment.getExternalStorageDirectory().getAbsolutePath();
            while ((line = in.readLine()) != null) {
                String[] col = line.split("[ \t]+");
                log.verboseFormat("HandsetStorageOther", "column: %s", new ObjectArray(col));
                // Lines with fewer than four columns are ignored, which also guards the col[1]
                // access below.
                if ((4 <= col.length) && isUsableStoragePath(sdCardPrefix, col[0])) {
                    String size = col[1].toUpperCase();
                    if (size.contains("M")) {
                        int end = size.indexOf('M');
                        try {
                            final String sizeString = size.substring(0, end);
                            final double sizeValue = Double.parseDouble(sizeString);
                            if (64 >= sizeValue) {
                                log.error("HandsetStorageOther", "storage is too small, size: %.2fM", sizeValue);
                                continue;
                            } else {
                                log.verboseFormat("HandsetStorageOther", "storage size: %.2fM", sizeValue);
                            }
                        } catch (Exception e) {
                            log.warnWithThrowable("HandsetStorageOther", "exc: %s", e);
                            continue;
                        }
                    } else if (size.contains("G")) {
                        // no-op
                    } else if (size.contains("K")) {
                        continue;
                    }
                    sdCardPath = col[0];
                    break;
                }
            }
            return sdCardPath;
        } catch (final java.io.IOException e) {
            e.printStackTrace();
        } finally {
            // The df process is destroyed on every way out, whether the scan succeeded or failed.
            if (null != p) {
                p.destroy();
            }
        }
        return sdCardPath;
    }

    /**
     * Reads the volume list from StorageManager through reflection. It returns the path of the
     * first non-emulated, removable volume with nonzero total space; failing that, the first
     * volume with nonzero space whose path differs from primary storage; otherwise null.
     * Reflection failures are logged and give null.
     */
    private String findVolumeSdCardPath() {
        String sdCardPath = null;
        final Method getVolumeListMethod = findMethod(StorageManager.class, "getVolumeList", new Class[0]);
        if (getVolumeListMethod != null) {
            try {
                final Object[] storageVolumeObjects = (Object[]) getVolumeListMethod.invoke(storageManager);
                if (storageVolumeObjects != null) {
                    List<Volume> volumes = new ArrayList<>();
                    for (final Object storageVolumeObject : storageVolumeObjects) {
                        final Method isEmulatedMethod = findMethod(storageVolumeObject.getClass(), "isEmulated");
                        final Method isRemovableMethod = findMethod(storageVolumeObject.getClass(), "isRemovable");
                        final Method getPathMethod = findMethod(storageVolumeObject.getClass(), "getPath");
                        // A volume whose class lacks any of the three methods is left out of both
                        // selection passes.
                        if ((isEmulatedMethod != null) && (isRemovableMethod != null) && (getPathMethod != null)) {
                            Volume volume = new Volume();
                            volume.path = (String) getPathMethod.invoke(storageVolumeObject);
                            volume.emulated = (boolean) isEmulatedMethod.invoke(storageVolumeObject);
                            volume.removable = (boolean) isRemovableMethod.invoke(storageVolumeObject);
                            // getTotalSpace gives 0 for a path that names no partition, so a
                            // listed but unmounted volume fails the nonzero size test in both
                            // passes.
                            volume.size = (new File(volume.path)).getTotalSpace();
                            log.verboseFormat("HandsetStorageOther", volume.toString());
                            volumes.add(volume);
                        }
                    }
                    for (Volume v : volumes) {
                        if (!v.emulated && v.removable && 0 < v.size) {
                            log.verboseFormat("HandsetStorageOther", "Selected %s", v);
                            sdCardPath = v.path;
                            break;
                        }
                    }
                    if (sdCardPath == null) {
                        // Otherwise any volume with nonzero size other than the primary
                        // storage itself.
                        final String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                        for (Volume v : volumes) {
                            if (0 < v.size && !primaryPath.equals(v.path)) {
                                log.verboseFormat("HandsetStorageOther", "Selected: %s", v);
                                sdCardPath = v.path;
                                break;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                log.verboseWithThrowable("HandsetStorageOther", "getSDCardPathfromStorageService(): IllegalArgumentException", e);
            } catch (IllegalAccessException e) {
                log.verboseWithThrowable("HandsetStorageOther", "getSDCardPathfromStorageService(): IllegalAccessException", e);
            } catch (InvocationTargetException e) {
                log.verboseWithThrowable("HandsetStorageOther", "getSDCardPathfromStorageService(): InvocationTargetException", e);
            }
        }
        return sdCardPath;
    }

    /**
     * A path is usable only if it contains none of the excluded substrings, does not start with
     * prefix, and names an existing directory the app can both read and write. The test is a
     * substring match, so "/data" also rejects "/mnt/data2". With prefix "/storage/emulated/0",
     * the path "/storage/emulated/0/foo" is rejected as a subfolder.
     */
    private boolean isUsableStoragePath(String prefix, String path) {
        boolean isUsableSdCardPath = false;
        String[] excluded = {"/dev", "/mnt/asec", "/mnt/obb", "/system", "/data", "/cache", "/efs", "/Android/obb", "/Android/asec", "/firmware", "/mnt/secure"};
        for (int i = 0; i < excluded.length; i++) {
            if (path.contains(excluded[i])) {
                return false;
            }
        }
        if (path.startsWith(prefix)) {
            // skip
            log.verboseFormat("HandsetStorageOther", "subfolder, e: %s, f: %s", path, prefix);
        } else {
            final File f = new File(path);
            if (!f.exists() || !f.isDirectory() || !f.canRead() || !f.canWrite()) {
                log.verboseFormat("HandsetStorageOther", "%s {exists: %b, isDir: %b, canRead: %b, canWrite: %b}", path, f.exists(), f.isDirectory(), f.canRead(), f.canWrite());
                return false;
            }
            isUsableSdCardPath = true;
        }
        return isUsableSdCardPath;
    }

    /**
     * Raises needsCheck when media is ejected, mounted, unmounted or scanned, so the next
     * fillDetails call scans again instead of reusing the stored path.
     */
    public static class MicroSDCardBroadcastReceiver extends InjectedBroadcastReceiver {
        @Inject
        Log mLog;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            super.onReceive(context, intent);
            if ("android.intent.action.MEDIA_EJECT".equals(intent.getAction())
                    || "android.intent.action.MEDIA_MOUNTED".equals(intent.getAction())
                    || "android.intent.action.MEDIA_UNMOUNTED".equals(intent.getAction())
                    || "android.intent.action.MEDIA_SCANNER_FINISHED".equals(intent.getAction()))
            {
                needsCheck = true;
                mLog.verboseFormat("HandsetStorageOther", "microsd card changed");
            }
        }
    }

    /**
     * Holds the values read by reflection for one storage volume. size is total space in bytes and
     * is 0 when the path names no partition.
     */
    private static class Volume {
        public long size;
        public String path;
        public boolean removable;
        public boolean emulated;

        @Override
        public String toString() {
            return path + " (emulated:" + emulated + " removable:" + removable + " size:" + size + ")";
        }
    }
}
