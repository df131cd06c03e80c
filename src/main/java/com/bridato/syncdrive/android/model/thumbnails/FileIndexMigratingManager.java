/*
 * Matches content items to thumbnail files left in the thumbnails directory. On the first
 * getMappedChecksumValues call it lists that directory and records every name except "journal" and
 * ".tmp" files as pending; then, for each item, collectChecksumValues builds the request paths for
 * the item's value types and loadMappedValue reads the pending "<path>.0" file, whose text is
 * taken as a file path. Each lookup yields a ChecksumValueParams with the checksum, key prefix,
 * that path and its file length, and each matched name is removed so it is found at most once per
 * instance.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.text.TextUtils;

import com.bridato.syncdrive.android.model.util.DataStorage;
import com.bridato.syncdrive.android.model.util.IOUtils;
import com.minonia.android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FileIndexMigratingManager {

    /**
     * Used as an ordered set of file names not yet matched; values are always null.
     */
    private final LinkedHashMap<String, String> pendingKeys = new LinkedHashMap<>();
    private final Log log;
    private final DataStorage dataStorage;
    /**
     * Created on first use and reset before each file read.
     */
    private ByteArrayOutputStream readBuffer;
    private String cacheDirPath;
    /**
     * Set after the directory scan; the fields loadMappedValue needs are assigned before it.
     */
    private volatile boolean initialized;

    @Inject
    public FileIndexMigratingManager(Log log, DataStorage dataStorage) {
        this.log = log;
        this.dataStorage = dataStorage;
    }

    /**
     * Reads mappedID plus ".0", e.g. "abc" opens cacheDirPath + "abc.0", only while that name is
     * pending; the whole file becomes the returned string in the platform default charset. The
     * name leaves pendingKeys only after a successful read; an IOException is swallowed and yields
     * null. Needs cacheDirPath and readBuffer from getMappedChecksumValues.
     */
    private String loadMappedValue(final String mappedID) {
        String value = null;
        final String mappedIDFull = mappedID + ".0";
        if (!pendingKeys.isEmpty() && pendingKeys.containsKey(mappedIDFull)) {
            final File file = new File(cacheDirPath + mappedIDFull);
            if (file.exists()) {
                try {
                    readBuffer.reset();
                    final InputStream is = new FileInputStream(file);
                    try {
                        IOUtils.copy(is, readBuffer);
                    } finally {
                        is.close();
                    }
                    value = new String(readBuffer.toByteArray());
                    pendingKeys.remove(mappedIDFull);
                    log.verboseFormat("FileIndexMigratingManager", "find key: %s, remaining: %d", mappedIDFull,
                            pendingKeys.size());
                } catch (IOException e) { }
            }
        }
        return value;
    }

    /**
     * Adds one entry per lookup even when no file matched, with a null path and size 0; IMAGE
     * looks up the preview prefix and then the image prefix, so it adds two.
     */
    private void collectChecksumValues(final List<ChecksumValueParams> values, final String uid,
                                       final ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType[] valueTypes,
                                       final String checksum) {
        if (valueTypes.length > 0) {
            ThumbnailCacheManagerImpl.ValueLoadRequest request;
            String cacheFilePath;
            for (ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType valueType : valueTypes) {
                // Only uid and type are given; the other three arguments are null.
                request = new ThumbnailCacheManagerImpl.ValueLoadRequest(uid, valueType, null, null, null);
                if (ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE == valueType) {
                    request.usePreviewPrefix();
                    cacheFilePath = loadMappedValue(request.getPath());
                    values.add(new ChecksumValueParams(checksum, request.getKeyPrefix(), cacheFilePath, getFileLength(cacheFilePath)));
                    request.useImagePrefix();
                    cacheFilePath = loadMappedValue(request.getPath());
                    values.add(new ChecksumValueParams(checksum, request.getKeyPrefix(), cacheFilePath, getFileLength(cacheFilePath)));
                } else {
                    cacheFilePath = loadMappedValue(request.getPath());
                    values.add(new ChecksumValueParams(checksum, request.getKeyPrefix(), cacheFilePath, getFileLength(cacheFilePath)));
                }
            }
        }
    }

    /**
     * 0 for a null or empty path or a missing file.
     */
    private static long getFileLength(String cacheFilePath) {
        long fileSize = 0;
        if (!TextUtils.isEmpty(cacheFilePath)) {
            File file = new File(cacheFilePath);
            if (file.exists()) {
                fileSize = file.length();
            }
        }
        return fileSize;
    }

    /**
     * Initializes on the first call, then maps each item's media type to the value types to look
     * up; SONG checks SONG then IMAGE, and other types are skipped. E.g. a PICTURE item adds two
     * entries and a SONG three. Returns an empty list when the input is null or empty or no names
     * are pending.
     */
    public final List<ChecksumValueParams> getMappedChecksumValues(
            final List<ContentTokenChecksumParams> tokenChecksumPairs) {
        final long start = System.currentTimeMillis();
        if (!initialized) {
            final String cacheDirectory = dataStorage.getThumbnailsPath();
            File dir = new File(cacheDirectory);
            // Trailing separator so a key name can be appended directly.
            cacheDirPath = dir.getAbsolutePath() + "/";
            readBuffer = new ByteArrayOutputStream();
            // list returns null when the path is not a directory or cannot be read.
            String[] files = dir.list();
            if (files != null && files.length > 0) {
                for (String keyTo : files) {
                    if (keyTo != null && !"journal".equals(keyTo) && !keyTo.endsWith(".tmp")) {
                        pendingKeys.put(keyTo, null);
                    }
                }
            }
            log.verboseFormat("FileIndexMigratingManager", "init, indexer.size: %d", pendingKeys.size());
            initialized = true;
        }

        final List<ChecksumValueParams> values = new ArrayList<>();

        if (tokenChecksumPairs != null && !tokenChecksumPairs.isEmpty() && !pendingKeys.isEmpty()) {
            for (ContentTokenChecksumParams tokenChecksumPair : tokenChecksumPairs) {
                if (ThumbnailCacheManager.MediaType.DOC == tokenChecksumPair.mediaType) {
                    collectChecksumValues(values, tokenChecksumPair.contentId,
                            new ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType[]{
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.DOCS},
                            tokenChecksumPair.checksum);
                } else if (ThumbnailCacheManager.MediaType.PICTURE == tokenChecksumPair.mediaType) {
                    collectChecksumValues(values, tokenChecksumPair.contentId,
                            new ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType[]{
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE},
                            tokenChecksumPair.checksum);
                } else if (ThumbnailCacheManager.MediaType.VIDEO == tokenChecksumPair.mediaType) {
                    collectChecksumValues(values, tokenChecksumPair.contentId,
                            new ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType[]{
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO},
                            tokenChecksumPair.checksum);
                } else if (ThumbnailCacheManager.MediaType.SONG == tokenChecksumPair.mediaType) {
                    collectChecksumValues(values, tokenChecksumPair.contentId,
                            new ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType[]{
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.SONG,
                                    ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE}, tokenChecksumPair.checksum);
                }
                // Stops early once every pending name has been consumed.
                if (pendingKeys.isEmpty()) {
                    break;
                }
            }

            log.verboseFormat("FileIndexMigratingManager", "getMappedValue, took: %dms, for %d items",
                    (System.currentTimeMillis() - start), tokenChecksumPairs.size());
        }
        return values;
    }

    public static class ContentTokenChecksumParams {
        public final String contentId;
        public final String checksum;
        public final ThumbnailCacheManager.MediaType mediaType;

        public ContentTokenChecksumParams(final String contentId, final String checksum,
                                          final ThumbnailCacheManager.MediaType mediaType) {
            this.contentId = contentId;
            this.checksum = checksum;
            this.mediaType = mediaType;
        }
    }

    /**
     * Filled by collectChecksumValues with the checksum as contentId, the request's key prefix as
     * key, and the path text read from the matched cache file.
     */
    public static class ChecksumValueParams {
        public final String key;
        public final String cacheFilePath;
        public final String contentId;
        public final long fileSize;

        public ChecksumValueParams(final String contentId, final String key, final String cacheFilePath,
                                   final long fileSize) {
            this.contentId = contentId;
            this.key = key;
            this.cacheFilePath = cacheFilePath;
            this.fileSize = fileSize;
        }
    }
}
