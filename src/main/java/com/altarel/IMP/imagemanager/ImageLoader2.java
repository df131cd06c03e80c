package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.util.URL;

import java.io.IOException;

/**
 * Base class of the image source loaders.
 */
abstract public class ImageLoader2
{
    /**
     * Use URL scheme to create the best suited loader instance.
     *
     * @param url the source URL
     * @return a subclass of the base, cannot be <b>null</b>
     */
    public static ImageLoader2 createLoader(URL url)
    {
        ImageLoader2 loader;
        // A null url throws NullPointerException here.
        String scheme = url.getScheme();

        // Branch order matters: a URL matching several tests gets the first loader, so file, asset
        // and media-store always go to LocalImageLoader.
        if (url.isFile() || scheme.equals("asset") || scheme.equals("media-store"))
        {
            loader = new LocalImageLoader();
        }
        else if (url.isResource())
        {
            loader = new ResourceImageLoader();
        }
        else if (url.isRemote())
        {
            loader = new NetworkImageLoader();
        }
        else if (scheme.equals("rta"))
        {
            loader = new RemoteImageLoader();
        }
        else if (scheme.equals("tth"))
        {
            loader = new VideoImageLoader();
        }
        else
        {
            // Any scheme not matched above falls back to this loader, so the result is never null.
            loader = new TokenRefreshLoader();
        }

        return loader;
    }

    /**
     * Only subclasses create instances.
     */
    protected ImageLoader2()
    {
    }

    /**
     * Resolve the image bucket for the given source and size.
     */
    public abstract ImageBucket fetchBucket(URL url, int width, int height) throws IOException;

    /**
     * Load the image of the given bucket and construct a new {@link com.altarel.IMP.imagemanager.Image} instance.
     */
    public abstract Image load(ImageRequest request, ImageBucket bucket, Context context) throws IOException;

    /**
     * Allow the resulting bitmap to be saved in an on-disk cache.
     *
     * @return <b>true</b> allow caching, <b>false</b> otherwise
     */
    public abstract boolean isCacheable();

    /**
     * Release resources; does nothing by default.
     */
    public void release()
    {
    }
}
