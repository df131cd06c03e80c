package com.altarel.IMP.imagemanager;

import com.altarel.util.URL;

/**
 * The resolved source of an image at one size: the URL to load, the bucket id (for a local
 * image, the packed flags that LocalImageLoader decodes; for a cloud image, the variant's size)
 * and whether that source is the cached/original one.
 */
public class ImageBucket {

    private final URL url;
    private final int bid;
    private final boolean cached;

    public ImageBucket(URL url, int bid, boolean cached) {
        this.url = url;
        this.bid = bid;
        this.cached = cached;
    }

    public final URL getUrl() {
        return url;
    }

    public final int getBid() {
        return bid;
    }

    public final int getBucketId() {
        return bid;
    }

    public final int getFlags() {
        return bid;
    }

    public final boolean isCached() {
        return cached;
    }

    @Override
    public String toString() {
        return "ImageBucket{" + url + ", bid: " + bid + ", cached: " + cached + "}";
    }
}
