/*
 * Loads images stored on the device: files, MediaStore thumbnails and album art, addressed by
 * media-store, asset and file URLs. fetchBucket resolves a URL into an ImageBucket whose int flags
 * pack a sample factor, an orientation, an asset type and an id bit, and load unpacks them later.
 * A negative sample factor routes loading through MediaStore, while a positive one decodes the
 * file at that subsampling. The static builders create asset URLs from a path or a MediaStore id.
 * isCacheable reports false.
 */
package com.altarel.IMP.imagemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.format.MediaFormats;
import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class LocalImageLoader extends ImageLoader2
{
    @Override
    public final boolean isCacheable() { return false; }
    
    @Override
    public final ImageBucket fetchBucket(URL url, int width, int height) throws IOException
    {
        ImageBucket bucket ;

        String scheme = url.getScheme();

        if (scheme.equals("media-store"))
            bucket = resolveMediaStore(url, width, height);
        else if (scheme.equals("asset"))
        {
            // Host image, video or album maps to 0, 1 or 2; any other host throws
            // MalformedURLException.
            int mediaType = getMediaType(url);
            // Videos and albums always go through resolveAsset, as do images that carry an id.
            boolean hasId = url.getQueryParameter("id") != null;

            // images without an id are decoded from their file
            if (mediaType != 1 && mediaType != 2 && !hasId)
                bucket = resolveAssetPath(url, width, height);
            else
                bucket = resolveAsset(url, width, height, mediaType, hasId);
        }
        else if (scheme.equals("file"))
            bucket = resolveFile(url, width, height);
        else
            throw new FileNotFoundException(url.toString());
        
        return bucket;
    }

    @Override
    public final Image load(ImageRequest request, ImageBucket bucket, Context ctx) throws IOException
    {
        Image image;
        
        BitmapFactory.Options opts = request.getDecodeOptions();
        // Low byte of the flags read as a signed byte, so a stored -2 (0xFE) reads back as -2.
        byte subsample = (byte)((bucket.getFlags() >>> 0) & 0xff);

        // negative sample factors mark MediaStore thumbnails
        if (subsample < 0)
        {
            image = loadFromMediaStore(bucket, opts, ctx);
        }
        else if (subsample > 0)
        {
            image = loadFromFile(bucket, opts, ctx);
        }
        else
        {
            throw new FileNotFoundException(bucket.getUrl().toString());
        }

        return image;
    }
    
    static URL buildPathUrl(String pathname, int width, int height, int orientation) throws IOException
    {
        String u;
        
        int section = MediaFormats.getMediaCategory(pathname);
        
        switch (section)
        {
        case 1:
            u = "video";
            width = -1;
            height = 0;
            orientation = -1;
            break;
            
        case 2:
            u = "image";
            
            if (width < 0 || height < 0)
            {
                Point size = getImageSize(pathname);
                width = size.x;
                height = size.y;
            }
            
            if (orientation <= 0)
                orientation = readExifOrientation(pathname);
            
            break;
            
        default:
            throw new IOException(pathname);
        }
        
        u = "asset://" + u + "?p=" + UrlEncoder.encode(pathname);

        if (width >= 0 && height >= 0)
            u += "&w=" + width + "&h=" + height;
        
        if (orientation > 0)
            u += "&o=" + orientation;
        
        return new URL(u);
    }

    static URL buildIdUrl(long id, int assetType) throws IOException
    {
        String u;
        switch (assetType)
        {
        case 0:
            u = "album";
            break;
        case 1:
            u = "video";
            break;
        case 2:
            u = "image";
            break;
        default:
            throw new IOException(Long.toString(id));
        }
        
        u = "asset://" + u + "?id=" + id;

        return new URL(u);
    }

    private static Point getImageSize(String fileName) throws IOException
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the header, filling outWidth and outHeight without allocating pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, opts);
        return new Point(opts.outWidth, opts.outHeight);
    }

    private static int readExifOrientation(String fileName) throws IOException
    {
        ExifInterface ei = new ExifInterface(fileName);
        int o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // A missing or undefined orientation (0) becomes ORIENTATION_NORMAL.
        return o != 0 ? o : ExifInterface.ORIENTATION_NORMAL;
    }
    
    private static int getMediaType(URL url) throws MalformedURLException
    {
        int mediaType;

        String ustr = url.getHost();
        if (ustr.equals("image"))
            mediaType = 0;
        else if (ustr.equals("video"))
            mediaType = 1;
        else if (ustr.equals("album"))
            mediaType = 2;
        else
            throw new MalformedURLException(url.toString());
        
        return mediaType;
    }
    
    /**
     * A path whose second character is 'v' means video, anything else an image. The o parameter in
     * degrees (0, 90, 180, 270) maps to the matching EXIF value, and any other value maps to
     * normal. The requested size is ignored: the bucket always asks for a mini thumbnail (-2) by
     * id.
     */
    private ImageBucket resolveMediaStore(URL url, int width, int height) throws IOException
    {
        int mediaType = (url.getPath().charAt(1) == 'v') ? 1 : 0;

        int orientation;
        switch (url.getIntQueryParameter("o", 0))
        {
        case 0:
            orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
            
        case 90:
            orientation = ExifInterface.ORIENTATION_ROTATE_90;
            break;
            
        case 180:
            orientation = ExifInterface.ORIENTATION_ROTATE_180;
            break;
            
        case 270:
            orientation = ExifInterface.ORIENTATION_ROTATE_270;
            break;
            
        default:
            orientation = ExifInterface.ORIENTATION_NORMAL;
            break;
        }
        
        return makeSpec(url, true, mediaType, orientation, -2, false);
    }
    
    private ImageBucket resolveAsset(URL url, int width, int height, int mediaType, boolean hasId) throws IOException
    {
        // -1 selects the micro thumbnail, other negative values the mini thumbnail or album art
        int sampleFactor = -2;
        
        switch (mediaType)
        {
        case 0:
        case 1:
            // Only requests of known size within 96x96 use the micro thumbnail.
            if (width >= 0 && height >= 0 && width <= 96 && height <= 96)
                sampleFactor = -1;
            break;
            
        case 2:
            // Albums use -3; like any negative factor, it routes loading to MediaStore.
            sampleFactor = -3;
            break;
            
        default:
            throw new IllegalArgumentException();
        }
        
        // Orientation is fixed to 1 (normal) for these thumbnails.
        return makeSpec(url, hasId, mediaType, 1, sampleFactor, false);
    }

    /**
     * Resolves an asset URL holding a file path in p, using the w, h and o parameters when present
     * and reading them from the file otherwise.
     */
    public final ImageBucket resolveAssetPath(URL url, int width, int height) throws IOException
    {
        String p = url.getQueryParameter("p");
        int w = url.getIntQueryParameter("w", -1);
        int h = url.getIntQueryParameter("h", -1);
        int o = url.getIntQueryParameter("o", -1);
        
        if (w == -1 || h == -1)
        {
            Point size = getImageSize(p);
            w = size.x;
            h = size.y;
        }

        if (o == -1)
            o = readExifOrientation(p);
        
        // After this step, h holds the width as displayed and w the height as displayed, whatever
        // the orientation. A 4000x3000 file with o=1 gives w=3000, h=4000; with o=6 it stays
        // w=4000, h=3000, that is, 3000 wide once rotated.
        if (o < ExifInterface.ORIENTATION_TRANSPOSE || o > ExifInterface.ORIENTATION_ROTATE_270)
        {
            int t = w;
            w = h;
            h = t;
        }
        
        boolean isValid;
        int sampleFactor;
        
        // A request of unknown size, or one equal to the displayed size, decodes the whole file
        // (factor 1, valid).
        if (width >= 0 && height >= 0 && (width != h || height != w))
        {
            // Requests wider than 768 or taller than 576 decode the file subsampled; smaller ones
            // use MediaStore thumbnails, micro up to 96x96 and mini otherwise.
            if (width > 768 || height > 576)
            {
                int maxRatioX = h / width;
                int maxRatioY = w / height;
                
                int S;
                
                // Smallest power of two at or above the larger ratio of displayed to requested
                // size. For 4000x3000 displayed and 1024x768 requested, both ratios are 3 and S
                // goes 1, 2, 4, giving factor 4.
                for (S = 1; S < Math.max(maxRatioX, maxRatioY); S *= 2)
                    ;
                
                sampleFactor = S;
            }
            else
            {
                sampleFactor = width <= 96 && height <= 96 ? -1 : -2;
            }
                
            // Only a full-resolution decode is marked valid.
            isValid = sampleFactor == 1;
        }
        else
        {
            isValid = true;
            sampleFactor = 1;
        }
        
        return makeSpec(url, false, 0, o, sampleFactor, isValid);
    }

    /**
     * Same sizing as resolveAssetPath for a plain file path, except that size and orientation are
     * always read from the file, and any mismatch subsamples the file rather than using
     * thumbnails.
     */
    public final ImageBucket resolveFile(URL url, int width, int height) throws IOException
    {
        String p = url.getPath();
        int o = readExifOrientation(p);
        Point size = getImageSize(p);
        int w = size.x;
        int h = size.y;
        
        if (o < ExifInterface.ORIENTATION_TRANSPOSE || o > ExifInterface.ORIENTATION_ROTATE_270)
        {
            int t = w;
            w = h;
            h = t;
        }
        
        boolean isValid;
        int sampleFactor;
        
        if (width >= 0 && height >= 0 && (width != h || height != w))
        {
            int maxRatioX = h / width;
            int maxRatioY = w / height;
            
            int S;
            
            for (S = 1; S < Math.max(maxRatioX, maxRatioY); S *= 2)
                ;
            
            sampleFactor = S;
            isValid = sampleFactor == 1;
        }
        else
        {
            isValid = true;
            sampleFactor = 1;
        }
        
        return makeSpec(url, false, 0, o, sampleFactor, isValid);
    }

    private ImageBucket makeSpec(URL url, boolean hasId, int assetType, int orientation, int sampleFactor, boolean isValid)
    {
        // bits 0-7: sample factor, 8-11: orientation, 12-15: asset type, bit 16: lookup by id
        int flags = (hasId ? 0x10000 : 0) | ((orientation & 0xf) << 8) | ((sampleFactor & 0xff) << 0) | ((assetType & 0xf) << 12);
        // For example, no id, orientation 6, factor -2 and asset type 0 pack to 0x600 | 0xFE =
        // 0x6FE.
        return new ImageBucket(url, flags, isValid);
    }

    /**
     * Loads a MediaStore thumbnail or album art. Factor -1 selects the micro kind, and other
     * negative values select the mini kind. The id comes from the URL's id parameter or, without
     * one, from a lookup of the p path. A missing id or a null bitmap throws
     * FileNotFoundException. The Image is marked not valid and carries the packed flags as its
     * bid.
     */
    private Image loadFromMediaStore(ImageBucket spec, BitmapFactory.Options opts, Context ctx) throws IOException
    {
        URL url = spec.getUrl();
        int flags = spec.getFlags();

        byte sampleFactor = (byte)((flags >>> 0) & 0xff);
        byte orientation = (byte)((flags >>> 8) & 0xf);
        byte assetType = (byte)((flags >>> 12) & 0xf);
        boolean hasId = (flags & 0x10000) != 0;
        
        ContentResolver cres = ctx.getContentResolver();
        
        Uri contentUri;
        long id = -1;
        int kind = -1;
        
        switch (assetType)
        {
        case 0:
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            kind = sampleFactor == -1 ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND;
            break;
        
        case 1:
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            kind = sampleFactor == -1 ? MediaStore.Video.Thumbnails.MICRO_KIND : MediaStore.Video.Thumbnails.MINI_KIND;
            break;
        
        // Albums need no content URI or kind, since getAlbumArt queries the album table by id.
        case 2:
            contentUri = null;
            break;
            
        default:
            throw new FileNotFoundException();
        }
        
        if (hasId)
        {
            // An absent id parameter yields -1 and fails the check below.
            id = spec.getUrl().getIntQueryParameter("id", -1);
        }
        else
        {
            String pathname = url.getQueryParameter("p");
            id = queryMediaId(pathname, contentUri, cres);
        }
        
        if (id == -1L)
            throw new FileNotFoundException();
        
        Bitmap bitmap = null;
        
        if (assetType == 0)
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cres, id, kind, opts);
        else if (assetType == 1)
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(cres, id, kind, opts);
        else if (assetType == 2)
            bitmap = getAlbumArt(cres, id, kind, opts);
        
        if (bitmap == null)
            throw new FileNotFoundException(url.toString());
        
        boolean isValid = false;
        int bid = flags;
        
        return new Image(bitmap, orientation, isValid, bid);
    }
    
    /**
     * Reads the album's ALBUM_ART path and decodes that file with the request's options. Returns
     * null when the album or its art path is missing. The cursor is closed in every case.
     */
    private Bitmap getAlbumArt(ContentResolver cres, long id, int kind, BitmapFactory.Options opts)
    {
        Bitmap result = null;
        
        Cursor c = cres.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART },
                MediaStore.Audio.Albums._ID + "=?", 
                new String[] { String.valueOf(id) },
                null);
        
        try
        {
            if (c != null && c.moveToFirst())
            {
                String albumArtPath = c.getString(c.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART));
                if (albumArtPath != null)
                    result = BitmapFactory.decodeFile(albumArtPath, opts);
            }
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return result;
    }

    /**
     * Finds a media row whose DATA column equals the path and returns the _ID of the first row, or
     * -1.
     */
    private int queryMediaId(String pathname, Uri contentUri, ContentResolver cres)
    {
        int id = -1;
        
        Cursor c = cres.query(contentUri, new String[] { MediaStore.MediaColumns._ID }, MediaStore.MediaColumns.DATA + "=?", new String[] { pathname }, null);
        try
        {
            if (c != null && c.moveToFirst())
                id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
        }
        catch (Exception x)
        {
            // a failed lookup leaves the id at -1
        }
        finally
        {
            if (c != null)
                c.close();
        }
        
        return id;
    }

    /**
     * Decodes the file at the packed sample factor, taking the path from a file URL or from the p
     * parameter.
     */
    private Image loadFromFile(ImageBucket spec, BitmapFactory.Options opts, Context ctx) throws IOException
    {
        URL url = spec.getUrl();
        String pathname = url.isFileUrl() ? url.getPath() : url.getQueryParameter("p");

        int flags = spec.getFlags();
        
        byte sampleFactor = (byte)((flags >>> 0) & 0xff);
        byte orientation = (byte)((flags >>> 8) & 0xf);

        // A fresh Options object carries over only dither, config and quality preference, so
        // setting inSampleSize leaves the request's own options untouched.
        BitmapFactory.Options opts2 = new BitmapFactory.Options();
        opts2.inDither = opts.inDither;
        opts2.inPreferredConfig = opts.inPreferredConfig;
        opts2.inPreferQualityOverSpeed = opts.inPreferQualityOverSpeed;
        // Factor 4 decodes a 4000x3000 file to about 1000x750.
        opts2.inSampleSize = sampleFactor;
        
        Bitmap bitmap = BitmapFactory.decodeFile(pathname, opts2);
        if (bitmap == null)
            throw new FileNotFoundException(url.toString());
        
        // The packed flags become the bid, as for MediaStore loads.
        boolean isValid = sampleFactor == 1;
        
        return new Image(bitmap, orientation, isValid, flags);
    }
}
