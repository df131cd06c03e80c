package com.bridato.syncdrive.android.model.thumbnails;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import com.minonia.android.util.Log;

import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * BitmapRecyclarImpl handles the insertion and retrieval of Bitmap objects from a container.
 * Square bitmaps are stored and retrieved separately from the non-square objects.
 */
class BitmapRecyclarImpl implements BitmapRecyclar {

    /**
     * Concurrent queue, so hasSquareBitmaps can read it without the lock. Soft references let the
     * GC reclaim pooled bitmaps under memory pressure.
     */
    private final Queue<SoftReference<Bitmap>> squareBitmaps = new ConcurrentLinkedQueue<SoftReference<Bitmap>>();

    /**
     * Kept sorted by allocation size, smallest first, so acquire takes the first bitmap big
     * enough. It is a plain list, so it is only touched while holding lock.
     */
    private final List<SoftReference<Bitmap>> sizedBitmaps = new LinkedList<SoftReference<Bitmap>>();

    private final Log log;

    private final int squareSide;

    /**
     * Until it is set this is 0, and each square release then evicts before inserting, so the
     * square pool keeps only the newest bitmap.
     */
    private int maxPoolSize;

    /**
     * These counters only feed the debug line logged every 500 square reuses.
     */
    private final AtomicInteger reuseCount = new AtomicInteger();
    private final AtomicInteger acquireCount = new AtomicInteger();
    private final AtomicInteger nilCount = new AtomicInteger();
    private final AtomicInteger dropCount = new AtomicInteger();
    private final AtomicInteger recycleCount = new AtomicInteger();

    private final Object lock = new Object();

    /**
     * Creates a {@link BitmapRecyclarImpl} instance.
     * @param log                a logger
     * @param squareSide         the width and height for bitmaps in the container
     */
    public BitmapRecyclarImpl(Log log, int squareSide) {
        this.log = log;
        this.squareSide = squareSide;
    }

    /**
     * Sets the maximum number of recylable Bitmap objects allowed in the pool.
     * @param maxPoolSize    the max number of Bitmap elements in the pool
     */
    @Override
    public final void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * A container-optimized version of the recycle method.
     * @param bitmap    the bitmap to recycle
     */
    @SuppressLint("NewApi")
    @Override
    public final void release(Bitmap bitmap) {
        // Only mutable ARGB_8888 or RGB_565 bitmaps can be reconfigured and reused. Any other
        // bitmap is left untouched and not pooled.
        if (bitmap.isMutable() && (Bitmap.Config.ARGB_8888 == bitmap.getConfig() || Bitmap.Config.RGB_565 == bitmap.getConfig())) {
            synchronized (lock) {
                // Checked again under the lock. A bitmap that is no longer mutable here is counted
                // as dropped and not pooled.
                if (bitmap.isMutable()) {
                    recycleCount.incrementAndGet();
                    if (bitmap.getWidth() == squareSide && bitmap.getHeight() == squareSide) {
                        // A full pool evicts its head, the oldest entry, and recycles it so its
                        // pixel memory is freed at once instead of waiting for the GC.
                        if (squareBitmaps.size() >= maxPoolSize) {
                            // pop the oldest element (FIFO)
                            SoftReference<Bitmap> bitmapRef = squareBitmaps.poll();
                            if (null != bitmapRef) {
                                Bitmap b = bitmapRef.get();
                                if (null != b) {
                                    b.recycle();
                                }
                                dropCount.incrementAndGet();
                            }
                        }
                        // There is no duplicate check, so releasing the same bitmap twice queues
                        // it twice.
                        squareBitmaps.offer(new SoftReference<Bitmap>(bitmap));
                    } else {
                        // getAllocationByteCount and reconfigure need API 19. On older devices,
                        // non-square bitmaps are never pooled.
                        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                            int byteCount = bitmap.getAllocationByteCount();

                            boolean insertOkay = false;

                            if (!sizedBitmaps.isEmpty()) {

                                // too many, drop the last one...
                                if (sizedBitmaps.size() >= maxPoolSize) {
                                    SoftReference<Bitmap> bitmapRef = sizedBitmaps.remove(sizedBitmaps.size() - 1);
                                    if (null != bitmapRef) {
                                        Bitmap b = bitmapRef.get();
                                        if (null != b) {
                                            b.recycle();
                                        }
                                        dropCount.incrementAndGet();
                                    }

                                }

                                // insert, sort by smallest first, largest last
                                for (int i = 0; i < sizedBitmaps.size(); ++i) {
                                    SoftReference<Bitmap> bitmapRef = sizedBitmaps.get(i);
                                    if (null == bitmapRef || null == bitmapRef.get()) {
                                        sizedBitmaps.remove(i); // remove the nulls
                                        --i;
                                        continue;
                                    }

                                    if (byteCount < bitmapRef.get().getAllocationByteCount()) {
                                        sizedBitmaps.add(i, new SoftReference<Bitmap>(bitmap));
                                        insertOkay = true;
                                        break;
                                    }

                                }
                            }

                            // The list is empty or has no larger entry, so append at the end as
                            // the largest.
                            if (!insertOkay) {
                                sizedBitmaps.add(new SoftReference<Bitmap>(bitmap));
                            }
                        }
                    }
                } else {
                    dropCount.incrementAndGet();
                }
            }
        }
    }

    /**
     * A container-optimized version of the acquire method
     * @param width     width of the Bitmap
     * @param height    the Bitmap height
     * @return a Bitmap instance from the pool, or null if none fits
     */
    @SuppressLint("NewApi")
    @Override
    public final Bitmap acquire(int width, int height) {
        // The whole body runs under lock because sizedBitmaps is a non-thread-safe list shared
        // with release.
        synchronized (lock) {
            acquireCount.incrementAndGet();
            Bitmap bitmap = null;
            // Only exactly squareSide by squareSide uses the square queue. Any other size,
            // including a square with another side, searches the sized list.
            if (width != height || width != squareSide) {
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                    // Assumes 4 bytes per pixel. For example, 100x50 needs 20000 bytes, halved to
                    // 10000 when the candidate is RGB_565.
                    int size = width * height * 4;

                    if (!sizedBitmaps.isEmpty()) {

                        for (int i = 0; i < sizedBitmaps.size(); ++i) {
                            SoftReference<Bitmap> bitmapRef = sizedBitmaps.get(i);
                            Bitmap b = null == bitmapRef ? null : bitmapRef.get();
                            // Cleared or recycled entries are removed, and the index steps back so
                            // the following entry is still checked.
                            if (null == b || b.isRecycled()) {
                                sizedBitmaps.remove(i); // nulls happen, remove them
                                --i;
                                continue;
                            }

                            int s = size;
                            if (Bitmap.Config.ARGB_8888 == b.getConfig()) {
                                // four bytes per pixel, the full size applies
                            } else if (Bitmap.Config.RGB_565 == b.getConfig()) {
                                s /= 2;
                            } else {
                                // not sure if this can happen...
                                log.error("BitmapRecyclarImpl", "unexpected config, %s", b.getConfig());
                                // A bitmap with an unexpected config is dropped from the pool
                                // without being recycled.
                                sizedBitmaps.remove(i);
                                --i;
                                continue;
                            }

                            // First fit: because the list is smallest first, this is the smallest
                            // buffer that holds the request. reconfigure keeps the candidate's
                            // config, so an RGB_565 bitmap stays RGB_565.
                            if (s <= b.getAllocationByteCount()) {
                                sizedBitmaps.remove(i);
                                b.reconfigure(width, height, b.getConfig()); // ugh, API 19 and newer
                                bitmap = b;
                                break;
                            }
                        }



                    }
                }
            } else {
                if (!squareBitmaps.isEmpty()) {

                    // Pops until a live, unrecycled bitmap is found or the queue is empty. Cleared
                    // references count toward nilCount, and recycled ones are discarded. If
                    // nothing usable remains, null is returned.
                    do {
                        SoftReference<Bitmap> bitmapRef = squareBitmaps.poll(); // pop
                        if (null != bitmapRef) {
                            bitmap = bitmapRef.get();
                            if (null == bitmap) {
                                nilCount.incrementAndGet();
                            } else if (!bitmap.isRecycled()) {
                                reuseCount.incrementAndGet();
                                if (reuseCount.get() % 500 == 0) {
                                    log.debug("BitmapRecyclarImpl", "acqC: %d, reuseC: %d, recylC: %d, nilC: %d, dC: %d, rate: %s", acquireCount.get(),
                                            reuseCount.get(), recycleCount.get(), nilCount.get(), dropCount.get(),
                                            ((double) reuseCount.get()) / ((double) acquireCount.get()));
                                }
                                break;
                            } else {
                                log.debug("BitmapRecyclarImpl", "oops, bitmap: %s is recycled!", bitmap);
                                bitmap = null;
                            }
                        }
                    } while (!squareBitmaps.isEmpty());
                }
            }

            return bitmap;
        }
    }

    /**
     * Gets the bitmap width and height used by the squared bitmap pool.
     * @return the width (or height) of bitmaps used by the square bitmap pool
     */
    @Override
    public final int getSquareSide() {
        return squareSide;
    }

    /**
     * Checks whether the square bitmap container has any elements.
     * @return true if this class can provide square bitmaps, false otherwise
     */
    @Override
    public final boolean hasSquareBitmaps() {
        // Reads without the lock, so the answer may be stale by the time acquire runs.
        return !squareBitmaps.isEmpty();
    }
}
