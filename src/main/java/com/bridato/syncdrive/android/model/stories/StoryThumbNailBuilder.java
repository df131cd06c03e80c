/*
 * Supplies the paths MediaItemBuilder turns into asset and thumbnail URIs for stories.
 * getCachedThumbnailPath looks up a checksum in the local file cache. getPreviewPath and
 * getThumbnailLinkPath build remote link paths through ThumbnailLinkBuilder using the API
 * configuration. Screen metrics are captured once at construction and size every preview.
 */
package com.bridato.syncdrive.android.model.stories;

import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.ThumbnailLinkBuilder;
import com.bridato.syncdrive.android.model.thumbnails.LocalFileCache;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.altarel.realtimes.MediaType;
import com.minonia.mockable.android.util.DisplayUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryThumbNailBuilder {

    private final LocalFileCache localFileCache;
    private final ApiConfigManager apiConfigManager;

    protected DisplayMetrics displayMetrics;

    @Inject
    public StoryThumbNailBuilder(LocalFileCache localFileCache,
            ApiConfigManager apiConfigManager, DisplayUtil displayUtil) {
        this.localFileCache = localFileCache;
        this.apiConfigManager = apiConfigManager;
        // Read once, so previews keep the display size as it was when this singleton was built.
        displayMetrics = displayUtil.getDisplayMetrics();

    }

    /**
     * Returns null for a null checksum or when no prefix or cache entry is found. Every type other
     * than PHOTO uses the video prefix.
     */
    public final String getCachedThumbnailPath(String checksum, MediaType type) {
        String cachedThumbnailPath = null;
        if (checksum != null) {
            String prefix = null;
            if (MediaType.PHOTO == type) {
                prefix = ThumbnailCacheManagerImpl.ValueLoadRequest.prefixFor(
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.IMAGE);
            } else {
                prefix = ThumbnailCacheManagerImpl.ValueLoadRequest.prefixFor(
                        ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.VIDEO);
            }

            if (prefix != null) {
                cachedThumbnailPath = localFileCache.findValue(prefix, checksum);
            }
        }
        return cachedThumbnailPath;
    }

    /**
     * The preview is requested at full screen width and height, passed both to the constructor and
     * to getPreviewLink.
     */
    public final String getPreviewPath(String contentToken, ThumbnailLinkBuilder.MediaType mediaType) {
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return new ThumbnailLinkBuilder(contentToken, width, height, mediaType).getPreviewLink(
                apiConfigManager, width, height).getPath();
    }

    /**
     * Any type other than PHOTO, including null, produces a video link. The caller appends the
     * short-lived token to the returned path.
     */
    public final String getThumbnailLinkPath(String contentToken, MediaType mediaType) {
        ThumbnailLinkBuilder thumbnailLinkBuilder = null;
        if (MediaType.PHOTO == mediaType) {
            thumbnailLinkBuilder = createThumbnailLinkBuilder(
                    ThumbnailLinkBuilder.MediaType.PHOTO, contentToken);
        } else {
            thumbnailLinkBuilder = createThumbnailLinkBuilder(
                    ThumbnailLinkBuilder.MediaType.VIDEO, contentToken);
        }
        return thumbnailLinkBuilder.getThumbnailLink(apiConfigManager, false).getPath();
    }

    @NonNull
    private ThumbnailLinkBuilder createThumbnailLinkBuilder(ThumbnailLinkBuilder.MediaType mediaType,
            String contentToken) {
        return new ThumbnailLinkBuilder(contentToken, apiConfigManager.getCarrierIndex(),
                apiConfigManager.getCarrierSubIndex(), mediaType);
    }

}
