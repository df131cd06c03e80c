package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.TagLogger;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads images from a device and retries once after reconnecting the device when loading fails.
 */
final class TokenRefreshLoader extends NetworkImageLoader
{
    /**
     * These fields are filled by fetchBucket and read by the retry in load, so load must follow
     * fetchBucket on the same instance.
     */
    private URL url;
    private int width;
    private int height;
    private Device device;

    /*================================================= Base class stuff ================================================*/

    @Override
    public final ImageBucket fetchBucket(URL url, int maxWidth, int maxHeight) throws IOException
    {
        // Save the request attributes for a possible retry.
        this.url = url;
        this.width = maxWidth;
        this.height = maxHeight;

        // Look up the device by the URL host.
        this.device = DeviceManager.getInstance().getDeviceByName(url.getHost());
        // An unknown host is reported as a FileNotFoundException carrying the URL.
        if (device == null)
        {
            throw new FileNotFoundException(url.toString());
        }

        return device.createThumbnailRequest(url, maxWidth, maxHeight, true);
    }

    @Override
    public final Image load(ImageRequest request, ImageBucket bucket, Context context) throws IOException
    {
        Image image;

        try
        {
            // Only ImageLoadingException triggers the retry; other IOExceptions pass straight
            // through.
            image = super.load(request, bucket, context);
        }
        catch (ImageLoadingException le)
        {
            // Re-throw the exception if the device does not handle this status.
            if (!device.isTypeSupported(le.getHttpStatus()))
            {
                throw le;
            }

            // Re-connect the device.
            device.reconnect();

            // Get a new bucket and load it again.
            bucket = device.createThumbnailRequest(url, width, height, true);
            TagLogger.debug("RP-Images", "accessTokenRefreshedBucket(" + bucket + ")");
            // This second attempt is not guarded, so there is at most one reconnect per load, and
            // a second failure goes to the caller.
            image = super.load(request, bucket, context);
        }

        return image;
    }
}
