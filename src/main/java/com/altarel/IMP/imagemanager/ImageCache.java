/*
 * Memory cache of bitmaps keyed by image id, holding several sizes per id within a byte budget. A
 * HashMap maps each id to its newest entry, and older entries for the same id follow through
 * hashNext. Every entry also sits in one of two doubly linked recency lists, ordered from least to
 * most recently used. put appends at a list's tail and, when the budget would overflow, evicts
 * from the heads, list 0 first; getImage moves a hit to its list's tail. All shared state is
 * guarded by lock, which findEntry expects its caller to hold.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

final class ImageCache
{
    /**
     * Guards the map, both lists and the size counters; findEntry does not take it itself, so any
     * outside caller must hold it.
     */
    public final Object lock = new Object();
    
    /**
     * Maps an id to its newest entry; older entries for the same id follow through hashNext.
     */
    private HashMap<String, Entry> entriesByKey = new HashMap<String, Entry>();
    /**
     * Heads and tails of the two recency lists, indexed by an entry's listIndex, so listIndex must
     * be 0 or 1; the head is the least recently used entry.
     */
    private Entry [] heads = new Entry [2];
    private Entry [] tails = new Entry [2];

    /**
     * Sum of sizeOf over all cached bitmaps, in bytes.
     */
    private int size;
    private int maxSize;
    /**
     * Largest bitmap put accepts: half of maxSize.
     */
    private int maxEntrySize;

    public ImageCache()
    {
        // Default budget is 2 MiB (2,097,152 bytes), so a single entry may take at most 1,048,576
        // bytes.
        this.maxSize = 1024 * 1024 * 2;
        this.maxEntrySize = this.maxSize / 2;
    }
    
    public final int getMaxSize()
    {
        int msize;
        
        synchronized (lock)
        {
            msize = this.maxSize;
        }
        
        return msize;
    }
    
    public final void setMaxSize(int maxSize)
    {
        synchronized (lock)
        {
            this.maxSize = maxSize;
            // Lowering the budget evicts nothing by itself; existing entries stay until a later
            // put overflows the new limit.
            this.maxEntrySize = maxSize / 2;
        }
    }

    /**
     * Looks up an entry by findEntry's rules. If its bitmap was recycled the entry is dropped;
     * otherwise it becomes most recently used and is wrapped in a new Image. Returns null on a
     * miss or a recycled hit.
     */
    public final Image getImage(String imageId, int width, int height, int flags)
    {
        Image image = null;
        
        synchronized (lock)
        {
            Entry e = findEntry(imageId, width, height, flags);
            if (e != null)
            {
                if (e.bitmap.isRecycled())
                {
                    removeEntry(e);
                }
                else
                {
                    byte listIndex = e.listIndex;

                    // Moves the hit to the tail of its list. A tail entry is already most recent.
                    // Any other entry has a successor, so unlinking it leaves the tail unchanged
                    // and non-null for the append below.
                    if (tails[listIndex] != e)
                    {
                        if (e.prev != null)
                            e.prev.next = e.next;
                        else
                            heads[listIndex] = e.next;
                        
                        if (e.next != null)
                            e.next.prev = e.prev;
                        else
                            tails[listIndex] = e.prev;
                        
                        tails[listIndex].next = e;
                        
                        e.next = null;
                        e.prev = tails[listIndex];
                        tails[listIndex] = e;
                    }
                    
                    // Hint bit 1 becomes the Image's validity flag.
                    image = new Image(e.bitmap, e.orientation, (e.hints & 1) != 0, e.bid);
                }
            }
        }
        
        return image;
    }
    
    /**
     * Stores a bitmap under imageId and returns whether it did. Recycled bitmaps and bitmaps
     * larger than maxEntrySize are refused. An entry with the same id and exact size is replaced,
     * while one with the same id but another size stays beside the new one.
     */
    public final boolean put(
            String imageId,
            Bitmap bitmap,
            int orientation, int bid,
            int listIndex,
            int flags)
    {
        boolean stored = false;
        
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        
        if (!bitmap.isRecycled())
        {
            // For example, a 100x100 ARGB_8888 bitmap has 400 row bytes, so it counts as 40,000
            // bytes.
            int bitmapSize = sizeOf(bitmap);
            
            if (bitmapSize <= maxEntrySize)
            {
                synchronized (lock)
                {
                    Entry e = findEntry(imageId, w, h, 0);
                    if (e != null)
                        removeEntry(e);
                    
                    // Asks evict for at least the whole new bitmap's size, not just the overflow;
                    // if both lists empty out first, the entry is still added.
                    if (this.size + bitmapSize > this.maxSize)
                        evict(bitmapSize);
                    
                    e = new Entry();
                    e.bitmap = bitmap;
                    e.width = (short)w;
                    e.height = (short)h;
                    e.orientation = (byte)orientation;
                    e.hints = (byte)flags;
                    e.key = imageId;
                    e.listIndex = (byte)listIndex;
                    e.bid = bid;
                    
                    // The caller's bit 1 is mirrored into bit 2, which the fitting lookups in
                    // findEntry (flags 1 to 3) require.
                    if ((flags & 1) != 0)
                        e.hints |= 2;

                    // Prepends to the id's chain so the newest entry is found first.
                    Entry e2 = this.entriesByKey.get(imageId);
                    if (e2 != null)
                        e.hashNext = e2;
                    
                    this.entriesByKey.put(imageId, e);
                    this.size += bitmapSize;

                    // Appends as most recently used; an empty list gets e as both head and tail.
                    if (tails[listIndex] != null)
                    {
                        tails[listIndex].next = e;
                        e.prev = tails[listIndex];
                        tails[listIndex] = e;
                    }
                    else
                    {
                        heads[listIndex] = e;
                        tails[listIndex] = e;
                    }
                    
                    stored = true;
                }
            }
        }

        return stored;
    }
    
    /**
     * Drops every entry without recycling its bitmap; maxSize is kept.
     */
    public final void clear()
    {
        synchronized (lock)
        {
            this.entriesByKey.clear();
            
            for (int i = 0; i < this.heads.length; i++)
                heads[i] = tails[i] = null;
            
            this.size = 0;
        }
    }

    /**
     * Rebuilds the cache from chosen entries. For each key (every key when keys is null), at most
     * flags entries no larger than width by height are kept, newest first; then everything is
     * cleared and those are put back. Keys without entries contribute nothing. Kept entries return
     * to their own list but at the tail in scan order, so earlier recency order is lost.
     */
    public final void trimOversized(Collection<String> keys, int width, int height, int flags)
    {
        synchronized (lock)
        {
            if (keys == null)
                keys = this.entriesByKey.keySet();
            
            ArrayList<Entry> outliers = new ArrayList<ImageCache.Entry>(keys.size());
            for (String key : keys)
            {
                int count = 0;
                
                for (Entry e = this.entriesByKey.get(key) ; e != null ; e = e.hashNext)
                {
                    if (e.width <= width && e.height <= height)
                    {
                        // Here flags is a per-key count limit; for example, flags 1 keeps only the
                        // newest fitting entry of each key.
                        if (count < flags)
                        {
                            outliers.add(e);
                            ++count;
                        }
                    }
                }
            }
            
            // Must follow the scan: when keys is the map's own key set view, clearing first would
            // leave nothing to keep.
            clear();
            
            // put repeats the size and budget checks, and hints passed as flags keep both bit 1
            // and bit 2.
            for (Entry e : outliers)
                put(e.key, e.bitmap, e.orientation, e.bid, e.listIndex, e.hints);
        }
    }
    
    /**
     * Walks the key's chain from newest to oldest. A negative width or height picks the first
     * entry with hint bit 1. Otherwise flags chooses the rule: 0 needs the exact size; 1 and 2
     * need hint bit 2 and one matching side, with the other side at most (1) or at least (2) the
     * request; 3 takes the closest entry with bit 2. Other flags values, or no match, give null.
     */
    public final Entry findEntry(String key, int width, int height, int flags)
    {
        Entry result = null ;
        Entry e = entriesByKey.get(key);
        
        if (e != null)
        {
            if (width < 0 || height < 0)
            {
                do
                {
                    if ((e.hints & 1) != 0)
                    {
                        result = e ;
                        break ;
                    }
                    
                    e = e.hashNext ;
                }
                while (e != null);
            }
            else if (flags == 0)
            {
                do
                {
                    if (e.width == width && e.height == height)
                    {
                        result = e ;
                        break ;
                    }
                    
                    e = e.hashNext ;
                }
                while (e != null);
            }
            else if (flags == 1)
            {
                do
                {
                    if ((e.hints & 2) != 0)
                    {
                        if ((e.width == width && e.height <= height) || (e.height == height && e.width <= width))
                        {
                            result = e ;
                            break ;
                        }
                    }
                    
                    e = e.hashNext ;
                }
                while (e != null);
            }
            else if (flags == 2)
            {
                do
                {
                    if ((e.hints & 2) != 0)
                    {
                        if ((e.width == width && e.height >= height) || (e.height == height && e.width >= width))
                        {
                            result = e ;
                            break ;
                        }
                    }
                    
                    e = e.hashNext ;
                }
                while (e != null);
            }
            else if (flags == 3)
            {
                // Starts at the largest distance so the first entry with bit 2 always qualifies.
                int dx = Integer.MAX_VALUE ;
                int dy = Integer.MAX_VALUE ;
                
                do
                {
                    int dx2 = Math.abs(e.width - width) ;
                    int dy2 = Math.abs(e.height - height) ;
                    
                    // A candidate must be no farther on either axis than the current best. For a
                    // 100x100 request, 120x90 (20, 10) is taken, then 110x95 (10, 5) replaces it,
                    // and a later 130x80 (30, 20) is skipped; an exact 100x100 ends the walk.
                    if ((e.hints & 2) != 0 && dx2 <= dx && dy2 <= dy)
                    {
                        if (dx2 == 0 && dy2 == 0)
                        {
                            result = e;
                            break;
                        }
                        
                        dx = dx2 ;
                        dy = dy2 ;
                        result = e ;
                    }
                    
                    e = e.hashNext ;
                }
                while (e != null);
            }
        }
        
        return result;
    }
    
    /**
     * Unlinks e from its id chain and its recency list and returns its byte size, or 0 for null; e
     * must be present in both. e's own prev and next links are left as they are.
     */
    private int removeEntry(Entry e)
    {
        int freed = 0;
        
        if (e != null)
        {
            String key = e.key;
            Entry e2 = this.entriesByKey.get(key);

            Entry prev = null;
            
            // Finds e's predecessor in the chain; when e heads the chain, the map is repointed to
            // its successor, or the key is removed if e was alone.
            for (Entry n = e2; n != e; n = n.hashNext)
                prev = n;
            
            if (prev != null)
                prev.hashNext = e.hashNext;
            else if (e.hashNext != null)
                this.entriesByKey.put(key, e.hashNext);
            else
                this.entriesByKey.remove(key);
            
            byte listIndex = e.listIndex;

            if (e.prev != null)
                e.prev.next = e.next;
            else
                heads[listIndex] = e.next;
            
            if (e.next != null)
                e.next.prev = e.prev;
            else
                tails[listIndex] = e.prev;
            
            freed = sizeOf(e.bitmap);
            this.size -= freed;
        }
        
        return freed;
    }
    
    private int evict(int atLeastBytes)
    {
        int freed = 0;
        
        // evict from lists with smaller indexes first
        
        for (int i = 0; i < this.heads.length; i++)
        {
            // try to evict only one entry at a time,
            // starting from least-recently used,
            // until we free up enough room
            
            for (Entry e = heads[i]; e != null; e = e.next)
            {
                // removeEntry leaves e.next intact, so the loop can still step to the following
                // entry.
                freed += removeEntry(e);
                if (freed >= atLeastBytes)
                    break;
            }
            
            if (freed >= atLeastBytes)
                break;
        }
        
        return freed;
    }
    
    private static int sizeOf(Bitmap bitmap)
    {
        // Bytes in the pixel buffer: row stride times rows.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
    
    /**
     * Example: heap 64 MiB, cacheQuota 0.125, maxQuota 0.25, 1080x1920 screen, multiplier 2. Then
     * quotaBytes = 8,388,608, screenBytes = 16,588,800 and maxBytes = 16,777,216, so the result
     * is 16,588,800.
     */
    public static int computeMaxSize(@NonNull Context ctx, float cacheQuota, float maxQuota, float screenMultiplier)
    {
        long maxMemory = Runtime.getRuntime().maxMemory();
        // An unbounded VM limit is treated as 16 MiB.
        if (maxMemory == Long.MAX_VALUE)
            maxMemory = 1024 * 1024 * 16;
        
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay(); 
        Point size = new Point();
        disp.getSize(size);

        float quotaBytes = (float)maxMemory * cacheQuota;
        // Four bytes per screen pixel, scaled by screenMultiplier.
        float screenBytes = (size.x * 4) * size.y * screenMultiplier;
        float maxBytes = (float)maxMemory * maxQuota;
        
        // Takes the larger of the heap quota and the screen estimate, capped at the maxQuota share
        // of the heap.
        return (int)Math.min(Math.max(quotaBytes, screenBytes), maxBytes);
    }

    /**
     * One cached bitmap, linked into its id chain through hashNext and into a recency list through
     * prev and next.
     */
    private static final class Entry
    {
        String key;
        Entry prev;
        Entry next;
        Entry hashNext;
        Bitmap bitmap;
        short width;
        short height;
        byte orientation;
        /**
         * Bit 1 is the caller's validity flag; bit 2 makes the entry eligible for findEntry's
         * fitting lookups.
         */
        byte hints;
        byte listIndex;
        int bid;
        
        @Override
        public final String toString()
        {
            StringBuilder sb = new StringBuilder();
            String fmt = "%,d KB";
            // Size in whole KiB, printed with grouping separators; 40,000 bytes prints as 39 KB.
            int size = sizeOf(bitmap) / 1024;
            
            sb.append("   Image(\"");
            sb.append(key);
            sb.append("\", w: ");
            sb.append(width);
            sb.append(", h: ");
            sb.append(height);
            sb.append(", o: ");
            sb.append(orientation);
            sb.append(", hints: ");
            sb.append(hints);
            sb.append(", bid: ");
            sb.append(bid);
            sb.append(", size: ");
            sb.append(String.format(fmt, size));
            sb.append(")\n");
            return sb.toString();
        }
    }
}
