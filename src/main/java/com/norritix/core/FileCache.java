/*
 * Stores bitmaps as JPEG files under NorriTixActivity's cache directory, one subdirectory per
 * image type. addToCache writes only when existsInCache finds no file for the key. For ORIGINAL
 * images it first trims the folder, removing the files with the oldest millisecond stamp in their
 * names. THUMBNAIL lookups need the exact file name. Other types match on the name up to its last
 * underscore and rename the hit to a freshly built name, so reading an ORIGINAL renews its stamp.
 * Errors are printed and come back as false or null.
 */
package com.norritix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.norritix.NorriTixActivity;
import com.jalrorio.providers.MemoryCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Disk cache of bitmaps, with one subdirectory per ImageType under NorriTixActivity's cache
 * directory. Files are named <key hash>_<type>[_<millis>].jpg.
 */
public class FileCache {

    public static final String CACHE_DIR_NAME = ".NorriTix";
    private static long lastCacheDeletionDate = 0;
    private static long cacheDeletionInterval = 60 * 1000;
    //used only for full-res files...
    private static final int MAX_NUM_FULL_SIZE = 20;


    public static boolean isSDCardPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static File getStorageDirectory() {
        return NorriTixActivity.getCacheDirectory();
    }

    /**
     * Deletes files one at a time, oldest first, until at most size remain, listing the folder
     * again after each delete. It runs before the new file is written, so with size 20 the folder
     * can hold 21 files afterwards.
     */
    private static void makeSpaceInDirectory(int size, File dir) {
        try {
            File[] existingFiles = dir.listFiles();
            while(existingFiles != null && existingFiles.length > size){
                long oldestDate = 0;
                File toRemove = null;
                for (File f : existingFiles) {
                    String fName = f.getName();
                    // The stamp is the text between the last "_" and the last ".", so
                    // "42_ORIGINAL_5000.jpg" gives 5000. A name without a number there throws
                    // NumberFormatException, which is caught and stops the trimming.
                    long date = Long.valueOf(fName.substring(fName.lastIndexOf("_") + 1, fName.lastIndexOf(".")));
                    if (oldestDate == 0 || oldestDate > date) {
                        oldestDate = date;
                        toRemove = f;
                    }
                }
                toRemove.delete();
                existingFiles = dir.listFiles(); //regenerate list
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void addToCache(Bitmap bmp, String key, MemoryCache.ImageType type) {
        try {
            File dir = getStorageDirectory();
            File dirImageType = new File(dir, getCacheDirName(type));
            if (!dirImageType.exists()) {
                dirImageType.mkdirs();
            }
            // For ORIGINAL and other non-THUMBNAIL types this check also renames a matching file,
            // so an image that is already cached is kept and not written again.
            if (!existsInCache(key, type)) {
                if(type == MemoryCache.ImageType.ORIGINAL){
                    makeSpaceInDirectory(MAX_NUM_FULL_SIZE, dirImageType);
                }

                String fileName = getCacheFileName(key, type);
                File f = new File(dirImageType, fileName);
                f.createNewFile();
                f.deleteOnExit(); //regardless of SD card or internal storage, delete on exit.
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    // JPEG at quality 85 is written for every type, whatever format the bitmap
                    // came from.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean existsInCache(String key, MemoryCache.ImageType type) {
        try {
            File f = null;
            File cacheDir = getStorageDirectory();
            File dirImageType = new File(cacheDir, getCacheDirName(type));
            if (!dirImageType.exists()) {
                return false;
            }
            String targetName = getCacheFileName(key, type);
            File[] files = dirImageType.listFiles();
            // Without THUMBNAIL, "42_ORIGINAL_5000.jpg" gives the prefix "42_ORIGINAL", which the
            // new target "42_ORIGINAL_9000.jpg" starts with. The file is then renamed to the
            // target, which renews its stamp for makeSpaceInDirectory.
            if (type != MemoryCache.ImageType.THUMBNAIL) {
                for (File file : files) {
                    String fName = file.getName();
                    String startName = fName.substring(0, fName.lastIndexOf("_"));
                    if (targetName.startsWith(startName)) {
                        f = file;

                        File newFile = new File(dirImageType, targetName);
                        boolean succ = f.renameTo(newFile);
                        if (succ) {
                            f = newFile;
                        }
                        break;
                    }
                }
            } else {
                f = new File(dirImageType.getAbsolutePath(), targetName);
                if (!f.exists()) {
                    f = null;
                }
            }

            return f != null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Checks many keys against a single folder listing and never renames. Each file matches a key
     * when the text before its first "_" equals the key's hash, so key hash -7 matches
     * "-7_THUMBNAIL.jpg".
     */
    public static Boolean[] existsInCache(String[] keys, MemoryCache.ImageType type) {
        Boolean[] result = new Boolean[keys.length];
        try {
            File cacheDir = getStorageDirectory();
            File dirImageType = new File(cacheDir, getCacheDirName(type));
            if (!dirImageType.exists()) {
                for (int i = 0; i < keys.length; i++) {
                    result[i] = false;
                }
                return result;
            }
            // The folder is listed once and reused for every key, so the cost is one listing plus
            // keys times files name checks.
            File[] currentFiles = dirImageType.listFiles();

            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (key == null) { //TODO null keys are reported as cached, need better handling.
                    result[i] = true;
                    continue;
                }
                result[i] = false;
                String targetName = getCacheFileName(key, type);
                String prefixName = targetName.substring(0, targetName.indexOf("_"));
                for (File file : currentFiles) {
                    String fName = file.getName();
                    String startName = fName.substring(0, fName.indexOf("_"));
                    if (prefixName.equals(startName)) {
                        result[i] = true;
                    }
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Look for cache image in the storage directory.
     *
     * @param key  of the image to search for.
     * @param type of the image to search for.
     * @return Bitmap if it is currently found in our local storage
     */
    public static Bitmap getFromCache(String key, MemoryCache.ImageType type) {
        try {
            File f = null;
            File cacheDir = getStorageDirectory();
            File dirImageType = new File(cacheDir, getCacheDirName(type));
            if (!dirImageType.exists()) {
                return null;
            }
            String targetName = getCacheFileName(key, type);
            File[] files = dirImageType.listFiles();
            // Uses the same matching and renaming as existsInCache, so a read also refreshes an
            // ORIGINAL file's stamp.
            if (type != MemoryCache.ImageType.THUMBNAIL) {
                for (File file : files) {
                    String fName = file.getName();
                    String startName = fName.substring(0, fName.lastIndexOf("_"));
                    if (targetName.startsWith(startName)) {
                        f = file;

                        File newFile = new File(dirImageType, targetName);
                        boolean succ = f.renameTo(newFile);
                        if (succ) {
                            f = newFile;
                        }
                        break;
                    }
                }
            } else {
                f = new File(dirImageType.getAbsolutePath(), targetName);
                if (!f.exists()) {
                    f = null;
                }
            }

            if (f != null) {

                FileInputStream fis = new FileInputStream(f);
                Bitmap bitMap = null;

                // BitmapFactory.decodeStream returns null when the file cannot be decoded, and
                // that null is returned to the caller.
                bitMap = BitmapFactory.decodeStream(fis);
                fis.close();
                return bitMap;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Key hash 42 gives "42_THUMBNAIL.jpg". For ORIGINAL it gives "42_ORIGINAL_<current
     * millis>.jpg", so two calls seldom return the same name. Negative hashes start with "-", and
     * keys with equal hashCode map to the same name.
     */
    public static String getCacheFileName(String key, MemoryCache.ImageType type) {

        String fileName = "" + key.hashCode() + "_" + type.toString();
        if (type == MemoryCache.ImageType.ORIGINAL) {
            fileName += "_" + System.currentTimeMillis();
        }
        fileName += ".jpg";
        return fileName;
    }

    /**
     * For example, ".NorriTix_THUMBNAIL".
     */
    private static String getCacheDirName(MemoryCache.ImageType type) {
        return ".NorriTix_" + type.toString();
    }

}
