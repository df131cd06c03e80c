/*
 * Loads images over HTTP. http and https URLs are fetched directly; other URLs get a thumbnail
 * bucket from the Device that DeviceManager finds for them. load opens the connection, requires
 * status 200, and either decodes the body or streams it into the request's disk cache. stream,
 * connection and cancelled are shared with release, which may run on another thread, and lock
 * makes each check of cancelled and each publication of stream or connection atomic with respect
 * to release.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.format.MediaFormats;
import com.altarel.IMP.mediaserver.DeviceInfo2;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class NetworkImageLoader extends ImageLoader2
{
    /**
     * Current body stream and connection, published under lock so release can close them, and
     * cleared after each load.
     */
    private volatile InputStream stream ;
    private volatile HttpURLConnection connection ;

    /**
     * Set by release and never reset, so after a release every later load returns null.
     */
    private volatile boolean cancelled ;
    
    private final Object lock = new Object();
    
    @Override
    public boolean isCacheable()
    {
        return true;
    }

    @Override
    public ImageBucket fetchBucket(URL url, int width, int height) throws IOException
    {
        ImageBucket bucket ;

        String s = url.getScheme() ;
        
        // Web URLs need no device: flags 0, marked valid.
        if ("http".equals(s) || "https".equals(s))
        {
            bucket = new ImageBucket(url, 0, true) ;
        }
        else
        {
            Device d = DeviceManager.getInstance().findDeviceForUrl(url) ;
            if (d == null)
                throw new FileNotFoundException(url.toString()) ;
            
            // Other schemes are delegated to the owning device, which builds the bucket for the
            // requested size.
            bucket = d.createThumbnailRequest(url, width, height, true) ;
        }
        
        return bucket;
    }

    @Override
    public Image load(ImageRequest request, ImageBucket bucket, Context ctx) throws IOException
    {
        Image image = null;
        BitmapFactory.Options opts = request.getDecodeOptions();
        // The bucket's flags travel with the image as its bid.
        int bid = bucket.getFlags();
        URL url = bucket.getUrl();
        // Headers come from the device owning the URL; an unknown device adds none.
        Map<String, String> headers = buildHeaders(url);

        try
        {
            // Because cancelled is checked and connection published under one lock, a release
            // either comes first and stops the load or sees the connection and can disconnect it.
            synchronized (lock)
            {
                if (cancelled)
                    return image ;
                
                connection = (HttpURLConnection)url.openConnection() ;
            }
            
            configureConnection(connection, request, headers);
            
            connection.setDoOutput(false);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);

            connection.connect();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new ImageLoadingException("HTTP status: " + status + ", URL: " + url, status);

            InputStream in = connection.getInputStream();
            
            synchronized (lock)
            {
                // Publishes the stream before re-checking cancelled, so any release from here on
                // can close it.
                stream = in ;
                if (cancelled)
                    return image ;
            }
            
            image = decodeImage(request, in, opts, bid);
        }
        catch (Exception x)
        {
            x.printStackTrace();
            // IOExceptions pass through unchanged, and other exceptions are wrapped in one.
            if (x instanceof IOException)
                throw (IOException)x;
            
            throw new IOException(x);
        }
        finally
        {
            // Closes and forgets the stream and connection on every exit, after success, error or
            // cancel.
            synchronized (lock)
            {
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException x)
                    {
                    }
                }
                
                if (connection != null)
                    connection.disconnect();

                stream = null ;
                connection = null ;
            }
        }

        return image;
    }

    private Map<String, String> buildHeaders(URL url)
    {
        Map<String, String> headers ;
        Device d = DeviceManager.getInstance().findDeviceForUrl(url);
        
        if (d != null)
            headers = d.getHeaders(url);
        else
            headers = new HashMap<String, String>();

        return headers;
    }
    
    protected void configureConnection(
            HttpURLConnection connection,
            ImageRequest request,
            Map<String, String> headers)
    {
        // One timeout value serves both connecting and each read.
        int t = request.getTimeout();
        connection.setReadTimeout(t);
        connection.setConnectTimeout(t);
        
        connection.setRequestProperty("User-Agent", DeviceInfo2.getUserAgent());
        // Identity asks for an uncompressed body.
        connection.setRequestProperty("Accept-Encoding", "identity");

        // Device headers are set last, so they replace the defaults above when names match.
        for (String header : headers.keySet())
            connection.setRequestProperty(header, headers.get(header));
    }

    private Image decodeImage(ImageRequest request, InputStream in, BitmapFactory.Options opts, int bid) throws IOException
    {
        
        Image image ;
        
        // With a disk cache the body is streamed into it. The type comes from the Content-Type's
        // default extension, or else is JPEG's.
        if (isCacheable() && request.getDiskCache() != null)
        {
            String mediaId = request.getCacheKey();
            DiskImageCache diskCache = request.getDiskCache();
            
            String mimeType = connection.getHeaderField("Content-Type");
            mimeType = MediaFormats.getDefaultExtension(mimeType);
            if (mimeType == null)
                mimeType = MediaFormats.getDefaultExtension("image/jpeg");
            
            image = diskCache.putStream(mediaId, stream, mimeType, bid, 1, 1, opts);
        }
        else
        {
            // Without a disk cache, the body is decoded straight to a bitmap with normal
            // orientation and marked valid; BitmapFactory returns null for data it cannot decode.
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opts);
            if (bitmap == null)
                throw new IOException("corrupted image: " + request);
            
            image = new Image(bitmap, ExifInterface.ORIENTATION_NORMAL, true, bid);
        }
        
        return image;
    }
    
    /**
     * Cancels this loader for good and closes any open stream and connection, ignoring errors, so
     * a load running on another thread loses its connection.
     */
    @Override
    public void release()
    {
        synchronized (lock)
        {
            cancelled = true ;
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Exception x)
                {
                    
                }
            }

            if (connection != null)
            {
                try
                {
                    connection.disconnect();
                }
                catch (Exception x)
                {
                    
                }
            }
        }
    }
}
