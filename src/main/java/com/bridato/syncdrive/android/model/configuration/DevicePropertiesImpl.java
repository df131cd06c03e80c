/*
 * Derives file and thumbnail cache sizes from the total size of the data partition, and thumbnail
 * dimensions from screen layout, cache size and display size. Thumbnail qualities and the swap
 * switch come from total RAM. Dimensions are fixed in the constructor, and cache sizes are
 * recomputed through StatFs on every call. RAM is read lazily once, on the first quality or swap
 * query, and is guarded by double-checked locking on the volatile ramSize.
 */
package com.bridato.syncdrive.android.model.configuration;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.graphics.Point;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.Environment;
import com.minonia.mockable.android.os.StatFsFactory;

import java.io.RandomAccessFile;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class DevicePropertiesImpl implements DeviceProperties {
    /**
     * The MB constants are sizes in bytes, counted in units of 1048576;
     * MIN_STORAGE_REQUIRED_FOR_CACHING is 900 such units.
     */
    private static final long MB15 = 15728640;
    private static final long MB2_5 = 2621440;
    private static final long MB256 = 268435456;
    private static final long MB5 = 5242880;
    private static final long MB50 = 52428800;
    private static final long MB512 = 536870912;
    private static final long MIN_STORAGE_REQUIRED_FOR_CACHING = 943718400;
    private static final int THUMBNAIL_LARGE_QUALITY_FOR_GB = 1200;
    private static final int THUMBNAIL_MEDIUM_QUALITY_FOR_GB = 72;
    private final ActivityManager activityManager;
    private final Environment environment;
    /**
     * -1 marks RAM as not yet read. The field is volatile so that the unlocked first check in
     * ensureRamInfo sees another thread's write.
     */
    private volatile long ramSize = -1;
    private int thumbnailHeight;
    private int thumbnailWidth;
    private final Log log;
    private final WindowManager windowManager;
    private final StatFsFactory statFsFactory;
    private volatile boolean thumbnailSwapEnabled;

    @Inject
    public DevicePropertiesImpl(Log log, Environment environment, StatFsFactory statFsFactory, WindowManager windowManager,
            ActivityManager activityManager, @Named("screenLayout") int screenLayout) {
        this.log = log;
        this.environment = environment;
        this.statFsFactory = statFsFactory;
        this.windowManager = windowManager;
        this.activityManager = activityManager;
        // Masking with 15 keeps the Configuration screen-size bits. Normal, large and xlarge (2,
        // 3, 4) qualify, while small (1) and undefined (0) do not.
        int displayCategory = screenLayout & 15;
        boolean isLargeCandidate0 = 4 == displayCategory || 3 == displayCategory || 2 == displayCategory;
        log.verboseFormat("DevicePropertiesImpl", "mIsLargeCandidate0: %b, displayCategory: %d", Boolean.valueOf(
                isLargeCandidate0), Integer.valueOf(displayCategory));
        // The cast to int is safe because the file cache size never exceeds 50 MiB.
        int allowedFileCacheSize = (int) getFileCacheSize();
        log.verboseFormat("DevicePropertiesImpl", "allowedFileCacheSize: %d", Integer.valueOf(allowedFileCacheSize));
        // Large thumbnails need a qualifying screen and a file cache of at least 15 MiB. Because
        // the cache is 1.25% of storage, that requires at least 1200 MiB of total storage.
        boolean isLargeCandidate = 15728640 <= ((long) allowedFileCacheSize) && isLargeCandidate0;
        log.verboseFormat("DevicePropertiesImpl", "mIsLargeCandidate: %b", Boolean.valueOf(isLargeCandidate));
        if (isLargeCandidate) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.windowManager.getDefaultDisplay().getMetrics(metrics);
            thumbnailWidth = 320;
            thumbnailHeight = 320;
        } else {
            thumbnailWidth = 64;
            thumbnailHeight = 180;
        }
        // The height is raised to the short screen side in density-independent pixels when that is
        // larger. Example: a 1080x1920 screen at density 3.0 gives 360, which replaces either 320
        // or 180.
        if (this.windowManager != null) {
            Display display = this.windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = (size.x > size.y ? size.y : size.x);
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int proposedHeight = (int) (screenWidth / dm.density);
            if (proposedHeight > thumbnailHeight) {
                thumbnailHeight = proposedHeight;
            }
        }
    }

    /**
     * ramSize is written only inside the lock and after thumbnailSwapEnabled, so a thread that
     * sees ramSize != -1 also sees the swap flag. Swap turns on at 512 MiB of RAM or more.
     */
    private void ensureRamInfo() {
        if (-1 == ramSize) {
            synchronized (DevicePropertiesImpl.this) {
                if (-1 == ramSize) {
                    long size = readRamSize();
                    thumbnailSwapEnabled = MB512 <= size;
                    log.verboseFormat("DevicePropertiesImpl", "mThumbnailSwapEnabled: %b", Boolean.valueOf(thumbnailSwapEnabled));
                    ramSize = size;
                }
            }
        }
    }

    @Override
    public final long getFileCacheSize() {
        long total = getTotalStorageBytes();
        if (MIN_STORAGE_REQUIRED_FOR_CACHING <= total) {
            if (4294967296L < total) {
                return MB50;
            }
            return Math.min(Math.max((long) (total * 0.0125), MB5), MB50);
        }
        return MB5;
    }

    private long getTotalStorageBytes() {
        StatFs statFs = StatFsFactory.createStatFs(Environment.getDataDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        // getBlockCount's int is multiplied by a long block size, so the product is computed in
        // long and does not overflow on large partitions.
        return statFs.getBlockCount() * blockSize;
    }

    @Override
    public final int getThumbnailWidth() {
        return this.thumbnailWidth;
    }

    @Override
    public final long getThumbnailCacheSize() {
        long total = getTotalStorageBytes();
        if (MIN_STORAGE_REQUIRED_FOR_CACHING <= total) {
            if (4294967296L < total) {
                return MB15;
            }
            return Math.min(Math.max((long) (total * 0.00625), MB2_5), MB15);
        }
        return MB2_5;
    }

    @Override
    public final boolean isThumbnailSwapEnabled() {
        ensureRamInfo();
        return this.thumbnailSwapEnabled;
    }

    @SuppressLint({"NewApi"})
    private long readRamSize() {
        long size = MB256;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            reader.close();
            String[] toks = load.split(" kB")[0].split(" ");
            size = Long.parseLong(toks[toks.length - 1]) * 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            if (this.activityManager != null) {
                this.activityManager.getMemoryInfo(memoryInfo);
                size = memoryInfo.totalMem;
                log.verboseFormat("DevicePropertiesImpl", "version 16,  memoryInfo.totalMem: %d", Long.valueOf(memoryInfo.totalMem));
            }
        }
        if (MB256 > size) {
            log.verboseFormat("DevicePropertiesImpl", "The read tm is less than MIN_DEFAULT_RAM_SIZE: %d, correct it now",
                    Long.valueOf(MB256));
            size = MB256;
        }
        log.verboseFormat("DevicePropertiesImpl", "ram size: %d", Long.valueOf(size));
        return size;
    }

    @Override
    public final long getMaxFileCacheSize() {
        // The maximum is the same value getFileCacheSize computes at this moment, not a separate
        // limit.
        return getFileCacheSize();
    }

    @Override
    public final int getMediumThumbnailQuality() {
        ensureRamInfo();
        return (int) (isHighRam() ? (float) THUMBNAIL_MEDIUM_QUALITY_FOR_GB
                : isMidRam() ? 72.0f * (((float) this.ramSize) / 1.07374182E9f) :
                        (28.8d * ((double) this.ramSize)) / 5.36870912E8d);
    }

    private boolean isMidRam() {
        // The mid range runs from 512 MiB inclusive to 1 GiB exclusive.
        return MB512 <= this.ramSize && 1073741824 > this.ramSize;
    }

    private boolean isHighRam() {
        return 1073741824 <= this.ramSize;
    }

    @Override
    public final int getLargeThumbnailQuality() {
        ensureRamInfo();
        return (int) (isHighRam() ? (float) THUMBNAIL_LARGE_QUALITY_FOR_GB
                : isMidRam() ? 1200.0f * (((float) this.ramSize) / 1.07374182E9f) :
                        (480.0d * ((double) this.ramSize)) / 5.36870912E8d);
    }

    @Override
    public final int getThumbnailHeight() {
        return this.thumbnailHeight;
    }
}
