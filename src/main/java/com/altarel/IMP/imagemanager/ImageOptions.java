/*
 * Holds the per-request settings for loading and caching an image, each stored as a byte or a
 * flag. ImageManager passes its single default instance to any request given null options, so
 * changing that instance changes every such request.
 */
package com.altarel.IMP.imagemanager;

/**
 * Options that tune how an image is loaded and cached.
 */
public final class ImageOptions
{
    private byte quality; // [0, 100]
    private byte scale;
    private byte priority;
    private boolean cacheInMemory;
    private boolean fadeIn;
    private boolean cacheOnDisk;

    /**
     * Instantiate default object.
     */
    public ImageOptions()
    {
        // Defaults are quality 50 out of 100, scale 2 and priority 1, with memory caching, disk
        // caching and fade-in all on.
        quality = 50;
        scale = 2;
        priority = 1;
        cacheInMemory = true;
        fadeIn = true;
        cacheOnDisk = true;
    }

    public final int getQuality()
    {
        return quality;
    }

    public final void setQuality(int nominalQuality)
    {
        // Clamps before narrowing to a byte, so the stored value always stays within 0 to 100; for
        // example, 150 becomes 100 and -5 becomes 0.
        quality = (byte) Math.max(Math.min(nominalQuality, 100), 0);
    }

    public final int getScale()
    {
        return scale;
    }

    public final void setScale(int scale)
    {
        this.scale = (byte) scale;
    }

    public final int getPriority()
    {
        return priority;
    }

    public final void setPriority(int priority)
    {
        this.priority = (byte) priority;
    }

    public final boolean isCacheInMemory()
    {
        return cacheInMemory;
    }

    public final void setCacheInMemory(boolean fastFetch)
    {
        this.cacheInMemory = fastFetch;
    }

    public final boolean isCacheOnDisk()
    {
        return cacheOnDisk;
    }

    public final void setCacheOnDisk(boolean cacheOnDisk)
    {
        this.cacheOnDisk = cacheOnDisk;
    }

    public final boolean isFadeIn()
    {
        return fadeIn;
    }
}
