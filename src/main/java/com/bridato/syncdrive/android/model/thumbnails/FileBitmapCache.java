/*
 * Disk-backed thumbnail cache: put compresses a bitmap as JPEG into a DiskLruCache entry unless
 * the key already has one, and get reads the entry back into a BitmapDrawable, decoding into a
 * bitmap taken from the shared pool when it can. The constructor turns DeviceProperties into
 * static size and quality fields that ImageCacheParams copies, then opens the disk cache. Opening,
 * writing, clearing and closing run under diskCacheLock, and readers wait on it while
 * diskCacheLoading is true. Decoding runs under bitmapReadLock because the decode options, input
 * stream and byte buffer are fields reused by every read.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.util.BufferedBitmapInputStream;
import com.minonia.android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class FileBitmapCache implements BitmapCache {
    private static final Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * Static, so each new instance overwrites the values seen by any ImageCacheParams created
     * afterwards.
     */
    private static int maxDiskCacheSize;
    private static int compressQuality;
    /**
     * Holds the whole compressed entry during a read; both decode passes start from its buffer.
     */
    private final ReusableByteArrayOutputStream reusableOutputStream;
    private DiskLruCacheWrapper diskCache;
    private final Object diskCacheLock = new Object();
    private final Object bitmapReadLock = new Object();
    /**
     * Starts true so the first reader waits until initDiskCache has run; configure sets it again
     * while rebuilding.
     */
    private boolean diskCacheLoading = true;
    private BufferedBitmapInputStream bufferedInputStream;
    /**
     * One Options object shared by every decode; resetDecodeOptions returns it to defaults between
     * passes.
     */
    private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private DiskLruCacheFactory diskLruCacheFactory;
    private BitmapRecyclar bitmapPool;
    private ImageCacheParams cacheParams;
    private Log log;
    private Resources resources;


    FileBitmapCache(final Resources resources, final DeviceProperties deviceProperties,
                    final Log log, final DiskLruCacheFactory diskLruFactory,
                    final File cacheDir, final File diskCacheDir,
                    final BitmapRecyclar bitmapPool) {
        super();
        this.log = log;
        this.resources = resources;
        this.bitmapPool = bitmapPool;
        diskLruCacheFactory = diskLruFactory;
        maxDiskCacheSize = (int)deviceProperties.getFileCacheSize();
        // Quality 85 only for a thumbnail width of 128 with at least 20971520 bytes of cache, else
        // 70; e.g. width 128 with a 10485760-byte cache gets 70.
        if ((128 == deviceProperties.getThumbnailWidth()) &&
                (20971520L <= maxDiskCacheSize)) {
            compressQuality = 85;
        } else {
            compressQuality = 70;
        }
        log.verboseFormat("FileBitmapCache", "mDiskCacheSize: %d, mCompressQuality: %d ", maxDiskCacheSize, compressQuality);

        // Must follow the static assignments above, since the params copy them at construction.
        cacheParams = new ImageCacheParams(cacheDir, diskCacheDir);
        // memoryCacheEnabled is always true in ImageCacheParams, so the disk cache is opened here
        // during construction.
        if (cacheParams.isMemoryCacheEnabled()) {
            initDiskCacheSynchronized();
        }
        // Starts with no source; each decode pass sets its own input stream.
        bufferedInputStream = new BufferedBitmapInputStream(null, 16384);
        reusableOutputStream = new ReusableByteArrayOutputStream();
    }

    /**
     * initDiskCache calls notifyAll, which needs the monitor, so it has to run inside this lock.
     */
    private void initDiskCacheSynchronized() {
        synchronized (diskCacheLock) {
            initDiskCache();
        }
    }

    /**
     * Builds a cache only when none is open, disk caching is on, a directory is set and that
     * directory has more usable space than maxSize; otherwise diskCache keeps its current value.
     * It clears diskCacheLoading and wakes waiting readers on every path, so readers stop waiting
     * even when nothing could be opened.
     */
    private void initDiskCache() {
        if ((diskCache == null) || diskCache.isClosed()) {
            final File directory = cacheParams.getCacheDir();
            final File diskCacheDir = cacheParams.getDiskCacheDir();
            if (cacheParams.isDiskCacheEnabled() && (directory != null)) {
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                if (directory.getUsableSpace() > cacheParams.getMaxSize()) {
                    try {
                        final long start = System.currentTimeMillis();
                        DiskLruCache cache = diskLruCacheFactory
                                .createCache(diskCacheDir, directory, 18, 1,
                                        cacheParams.maxSize);
                        diskCache = new DiskLruCacheWrapper(cache);
                        log.verboseFormat("FileBitmapCache", "Disk cache initialized, took: %dms, size: %dbytes",
                                (System.currentTimeMillis() - start), cacheParams.maxSize);
                    } catch (final IOException e) {
                        // With cacheDir null, later calls skip creation and diskCache stays null,
                        // so get and put fall through to null.
                        cacheParams.cacheDir = null;
                        log.verboseWithThrowable("FileBitmapCache", "initDiskCache - %s", e);
                    }
                }
            }
        }
        diskCacheLoading = false;
        diskCacheLock.notifyAll();
    }

    /**
     * Writes only when the key has no entry, so an existing entry is never replaced; a null editor
     * means nothing is written. Callers must hold diskCacheLock with diskCache set.
     */
    private void writeBitmapToDiskCache(final String key, final Bitmap bitmap) throws IOException {
        DiskLruCacheWrapper db = diskCache;
        DiskLruCacheWrapper.SnapshotWrapper snapshot = getSnapshotWrapper(key);
        if (snapshot == null) {
            final DiskLruCache.Editor editor = db.getEditor(key);
            DiskLruCacheWrapper.EditorWrapper editorWrapper = null;
            if (editor != null) {
                editorWrapper = new DiskLruCacheWrapper.EditorWrapper(editor);
            }
            if (editorWrapper != null) {
                final OutputStream os = editorWrapper.newOutputStream(0);
                bitmap.compress(cacheParams.compressFormat, cacheParams.compressQuality, os);
                editorWrapper.commitEdit();
                os.close();
                db.flush();
            }
        } else {
            snapshot.getInputStream(0).close();
        }
    }

    @SuppressLint("NewApi")
    private void resetDecodeOptions() {
        decodeOptions.inBitmap = null;
        decodeOptions.inMutable = false;
        decodeOptions.inDensity = 0;
        decodeOptions.inDither = false;
        decodeOptions.inScaled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            decodeOptions.inPremultiplied = true;
        }
        decodeOptions.inInputShareable = false;
        decodeOptions.inJustDecodeBounds = false;
        decodeOptions.inPreferQualityOverSpeed = false;
        decodeOptions.inPreferredConfig = null;
        decodeOptions.inPurgeable = false;
        decodeOptions.inSampleSize = 1;
        decodeOptions.inScreenDensity = 0;
        decodeOptions.inTargetDensity = 0;
        decodeOptions.inTempStorage = null;
        decodeOptions.mCancel = false;
        decodeOptions.outHeight = 0;
        decodeOptions.outMimeType = null;
        decodeOptions.outWidth = 0;
    }

    /**
     * Reads an entry in two decode passes over the same in-memory bytes: a bounds-only pass fills
     * outWidth and outHeight, then a full pass decodes into a pool bitmap of that size. If the
     * pooled bitmap is rejected with IllegalArgumentException, the entry is read again from a
     * fresh snapshot and decoded without inBitmap. Returns null when no cache is open, the key is
     * missing or an IOException occurs.
     */
    private Bitmap getBitmapFromDiskCache(final String key) {
        synchronized (diskCacheLock) {
            // An interrupt is swallowed and the flag is checked again.
            while (diskCacheLoading) {
                try {
                    diskCacheLock.wait();
                } catch (final InterruptedException e) { }//NOSONAR
            }
            // Reopens a cache closed by closeDiskCache; does nothing when one is already open.
            initDiskCache();
        }

        // The disk lock is released before decoding, so put can write while a read decodes; the
        // shared decode state is guarded here instead.
        synchronized (bitmapReadLock) {
            final DiskLruCacheWrapper db = diskCache;
            if (db != null) {
                try (final DiskLruCacheWrapper.SnapshotWrapper snapshot = getSnapshotWrapper(key)) {
                    if (snapshot != null) {
                        Bitmap bitmap = null;
                        try (final InputStream in = snapshot.getInputStream(0)) {
                            if (in != null) {
                                // The entry is copied whole so both passes can read it from
                                // memory.
                                reusableOutputStream.resetAndShrink();
                                reusableOutputStream.readFrom(in);

                                // at first try to get only the width and the height
                                bufferedInputStream.setInputStream(new ByteArrayInputStream(reusableOutputStream.getBuffer()));
                                bufferedInputStream.resetPosition();
                                resetDecodeOptions();
                                decodeOptions.inJustDecodeBounds = true;
                                decodeOptions.inTempStorage = reusableOutputStream.getReadBuffer();
                                // The result is discarded; with inJustDecodeBounds only outWidth
                                // and outHeight are filled.
                                decodeBitmapFromStream();

                                // a second try to decode the stream into a previously allocated bitmap
                                final Bitmap cachedBitmap = bitmapPool.acquire(decodeOptions.outWidth, decodeOptions.outHeight);
                                resetDecodeOptions();
                                decodeOptions.inMutable = true;
                                decodeOptions.inTempStorage = reusableOutputStream.getReadBuffer();
                                decodeOptions.inBitmap = cachedBitmap;
                                // A new ByteArrayInputStream is needed because the first pass
                                // consumed the previous one.
                                bufferedInputStream.setInputStream(new ByteArrayInputStream(reusableOutputStream.getBuffer()));
                                bufferedInputStream.resetPosition();
                                try {
                                    bitmap = decodeBitmapFromStream();
                                } catch (final IllegalArgumentException e) {
                                    e.printStackTrace();

                                    // try to decode the stream without inBitmap
                                    final DiskLruCacheWrapper.SnapshotWrapper newSnapshot = getSnapshotWrapper(key);
                                    if (newSnapshot != null) {
                                        resetDecodeOptions();
                                        decodeOptions.inMutable = true;
                                        try (final InputStream newIn = newSnapshot.getInputStream(0)){
                                            if (newIn != null) {
                                                bufferedInputStream.setInputStream(newIn);
                                                bufferedInputStream.resetPosition();
                                                bitmap = decodeBitmapFromStream();
                                            }
                                        }
                                    }
                                    // Both sizes are logged only when a bitmap was decoded and a
                                    // pooled one had been offered.
                                    if ((bitmap != null) && (cachedBitmap != null)) {
                                        log.error("FileBitmapCache",
                                                "inBitmap can't be reused, decode as normal, bmp {w: %d, h: %d}, inBmp {w: %d, h: %d}",
                                                bitmap.getWidth(), bitmap.getHeight(), cachedBitmap.getWidth(), cachedBitmap.getHeight());
                                    } else {
                                        log.verboseFormat("FileBitmapCache",
                                                "inBitmap can't be reused, decode as normal, bmp: %s", bitmap);
                                    }
                                }
                            }
                        }
                        return bitmap;
                    }
                } catch (final IOException e) {
                    log.verboseWithThrowable("FileBitmapCache", "getBitmapFromDiskCache - %s", e);
                } finally {
                    // Runs on every path out of the try, including the return with a bitmap.
                    reusableOutputStream.resetAndShrink();
                }
            }
            return null;
        }
    }

    private Bitmap decodeBitmapFromStream() {
        return BitmapFactory.decodeStream(bufferedInputStream, null, decodeOptions);
    }

    @NonNull
    private DiskLruCacheWrapper.SnapshotWrapper getSnapshotWrapper(final String key) throws IOException {
        final DiskLruCacheWrapper db = diskCache;
        final DiskLruCacheWrapper.SnapshotWrapper snapshot;
        final DiskLruCache.Snapshot s = db.getSnapshot(key);
        if (s != null) {
            snapshot = new DiskLruCacheWrapper.SnapshotWrapper(s);
        } else {
            snapshot = null;
        }
        return snapshot;
    }

    @Override
    public final boolean contains(final String key) {
        final DiskLruCacheWrapper db = diskCache;
        return (db != null) && db.containsKey(key);
    }

    @Override
    public final BitmapDrawable get(final String data, final boolean immediate) {
        BitmapDrawable bitmapDrawable = null;
        final Bitmap bitmap = getBitmapFromDiskCache(data);
        if (bitmap != null) {
            bitmapDrawable = new RecyclingBitmapDrawable(log, resources, bitmap, bitmapPool);
        }
        return bitmapDrawable;
    }

    /**
     * Synchronized on the instance, a monitor separate from diskCacheLock and bitmapReadLock.
     */
    public final synchronized BitmapDrawable getCachedDrawable(final String data) {
        return get(data, false);
    }

    @Override
    public final BitmapDrawable put(final String data, final Bitmap value, final long contentModificationTime,
                                    final boolean onlyIfNotExists) {
        if ((data == null) || (value == null)) {
            return null;
        }

        synchronized (diskCacheLock) {
            DiskLruCacheWrapper db = diskCache;
            if (db != null) {
                try {
                    writeBitmapToDiskCache(data, value);
                } catch (final IOException e) {
                    log.verboseFormat("FileBitmapCache", "try to recreate dir of cache");
                    if (db.isWritable()) {
                        try {
                            writeBitmapToDiskCache(data, value);
                        } catch (final IOException e1) {
                            log.verboseWithThrowable("FileBitmapCache", "addBitmapToCache after IO - %s", e1);
                        }
                    }
                    log.verboseWithThrowable("FileBitmapCache", "addBitmapToCache - %s", e);
                    e.printStackTrace();
                } catch (final Exception e) {
                    log.verboseWithThrowable("FileBitmapCache", "addBitmapToCache - %s", e);
                }
            }
            return null;
        }
    }

    @Override
    public final void configure(final boolean enableMemory, final boolean enableDisk) {
        synchronized (diskCacheLock) {
            if ((diskCache != null) && !diskCache.isClosed()) {
                diskCacheLoading = true;
                try {
                    diskCache.clearDiskCache();
                    log.verboseFormat("FileBitmapCache", "Disk cache cleared");
                } catch (final IOException e) {
                    log.verboseWithThrowable("FileBitmapCache", "clearCache - %s", e);
                }
                // Null makes initDiskCache create a new cache instead of keeping the deleted one.
                diskCache = null;
                initDiskCacheSynchronized();
            }
        }
    }

    /**
     * After closing, diskCache is null, contains returns false and the next get reopens it.
     */
    public final void closeDiskCache() {
        synchronized (diskCacheLock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.closeCache();
                        diskCache = null;
                        log.verboseFormat("FileBitmapCache", "Disk cache closed");
                    }
                } catch (final IOException e) {
                    log.verboseWithThrowable("FileBitmapCache", "close - %s", e);
                }
            }
        }
    }

    /**
     * Settings copied from the outer class's static fields when constructed, so later constructor
     * runs do not change an existing instance; both enable flags are always true.
     */
    public static class ImageCacheParams {
        private Bitmap.CompressFormat compressFormat;
        private File diskCacheDir;
        private boolean diskCacheEnabled;
        private File cacheDir;
        private boolean memoryCacheEnabled;
        private int compressQuality;
        private int maxSize;

        public ImageCacheParams(final File cacheDir, final File diskCacheDir) {
            compressFormat = FileBitmapCache.compressFormat;
            diskCacheEnabled = true;
            memoryCacheEnabled = true;
            compressQuality = FileBitmapCache.compressQuality;
            maxSize = FileBitmapCache.maxDiskCacheSize;
            this.diskCacheDir = diskCacheDir;
            this.cacheDir = cacheDir;
        }

        public final int getMaxSize() {
            return maxSize;
        }

        public final boolean isMemoryCacheEnabled() {
            return memoryCacheEnabled;
        }

        public final File getCacheDir() {
            return cacheDir;
        }

        public final File getDiskCacheDir() {
            return diskCacheDir;
        }

        public final boolean isDiskCacheEnabled() {
            return diskCacheEnabled;
        }
    }

    /**
     * Delegates each operation to the wrapped DiskLruCache and rejects a null one at construction;
     * isWritable delegates to recreateDirectory.
     */
    static class DiskLruCacheWrapper {
        private DiskLruCache diskLruCache;

        DiskLruCacheWrapper(final DiskLruCache diskLruCache) {
            if (diskLruCache != null) {
                this.diskLruCache = diskLruCache;
            } else {
                throw new NullPointerException("Can't be null the parameter for the class: "
                        + DiskLruCacheWrapper.class.getName());
            }
        }

        public final boolean isClosed() {
            return diskLruCache.isClosed();
        }

        public final DiskLruCache.Snapshot getSnapshot(final String key) throws IOException {
            return diskLruCache.get(key);
        }

        public final DiskLruCache.Editor getEditor(final String key) throws IOException {
            return diskLruCache.edit(key);
        }

        public final void flush() throws IOException {
            diskLruCache.flush();
        }

        final boolean isWritable() {
            return diskLruCache.recreateDirectory();
        }

        public final void clearDiskCache() throws IOException {
            diskLruCache.delete();
        }

        public final void closeCache() throws IOException {
            diskLruCache.close();
        }

        public final boolean containsKey(final String key) {
            return diskLruCache.containsKey(key);
        }

        /**
         * Closeable so callers can use try-with-resources; getInputStream always opens value 0,
         * the only index callers pass.
         */
        static class SnapshotWrapper implements Closeable {
            DiskLruCache.Snapshot snapshot;

            SnapshotWrapper(final DiskLruCache.Snapshot snapshot)
                    throws IOException {
                if (snapshot != null) {
                    this.snapshot = snapshot;
                } else {
                    throw new NullPointerException("Can't be null the parameter for the class: "
                            + SnapshotWrapper.class.getName());
                }
            }

            @Override
            public void close() throws IOException {
                snapshot.close();
            }

            public final InputStream getInputStream(final int index) {
                return snapshot.getInputStream(0);
            }
        }

        /**
         * Same null check; newOutputStream always writes value 0.
         */
        static class EditorWrapper {
            private final DiskLruCache.Editor editor;

            EditorWrapper(final DiskLruCache.Editor editor) {
                if (editor != null) {
                    this.editor = editor;
                } else {
                    throw new NullPointerException("Can't be null the parameter for the class: "
                            + EditorWrapper.class.getName());
                }
            }

            final OutputStream newOutputStream(final int index) throws IOException {
                return editor.newOutputStream(0);
            }

            public final void commitEdit() throws IOException {
                editor.commit();
            }
        }
    }
}
