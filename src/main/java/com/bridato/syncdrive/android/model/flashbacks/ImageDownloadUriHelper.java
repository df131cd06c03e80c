/*
 * Works out where a story item's image should be read from and loads it as a Bitmap through the
 * injected Stories Picasso instance. resolveImageSource returns a (path, isLocal) pair, preferring
 * a locally cached file for pictures and otherwise the thumbnail URL. loadBitmap takes those two
 * values and loads from a File or from a URL accordingly.
 */
package com.bridato.syncdrive.android.model.flashbacks;

import android.graphics.Bitmap;
import android.support.v4.util.Pair;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.squareup.picasso.Picasso;
import com.minonia.android.util.Log;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class ImageDownloadUriHelper {

    private final static String logTag = ImageDownloadUriHelper.class.getSimpleName();

    protected final ApiConfigManager apiConfigManager;

    private final Picasso picasso;

    private final LocalFileCache localFileCache;

    private final Log log;

    @Inject
    public ImageDownloadUriHelper(Log log, ApiConfigManager apiConfigManager, LocalFileCache localFileCache, @Named("Stories") Picasso picasso) {
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.localFileCache = localFileCache;
        this.picasso = picasso;
    }

    /**
     * Loads synchronously through Picasso's get(), which throws IllegalStateException when called
     * on the main thread; that exception and IOException are logged and give null. isLocal must
     * not be null, because unboxing it would throw an exception that neither catch clause handles.
     */
    final Bitmap loadBitmap(String url, Boolean isLocal) {
        Bitmap result = null;
        try {
            if (isLocal) {
                result = picasso.load(new File(url)).get();
            } else {
                result = picasso.load(url).get();
            }
        } catch (IOException e) {
            log.verboseWithThrowable(logTag, "Exception while getting image", e);
        } catch (IllegalStateException e) {
            log.verboseWithThrowable(logTag, "IllegalStateException while getting image", e);
        }
        return result;
    }

    /**
     * Uses the local file only for a picture that has a cache entry and a nonzero EXIF
     * orientation, paired with true. Otherwise it returns the thumbnail URL, or the path of the
     * link built by the item's thumbnail link builder, paired with false. Returns null for a null
     * item or when that URL is null.
     */
    public final Pair<String, Boolean> resolveImageSource(DescriptionItem item) {
        Pair<String, Boolean> result = null;
        if (item != null) {
            String imagePath = null;
            if (item instanceof PictureDescriptionItem) {
                imagePath = getLocalPath(item);
            }
             if (imagePath != null && 0 != item.getExifOrientation()) {
                result = new Pair(imagePath, true);
             } else {
                String imageUrl = item.isThumbnailUrlSet() ? item.getThumbnailUrl(null) : item.getThumbnailLinkBuilder().getThumbnailLink(apiConfigManager, true).getPath();
                if (imageUrl != null) {
                    result = new Pair(imageUrl, false);
                } else {
                    result = null;
                }
            }

        }
        return result;
    }

    /**
     * Looks up the item's uid in the local file cache; a null result means no cached file exists
     * for it.
     */
    public final String getLocalPath(DescriptionItem item) {
        String path = null;
        String uid = item.getItemUid();
        String localPath = localFileCache.getValueForKey(uid);
        if (localPath != null) {
            path = localPath;
        }
        return path;
    }
}
