/*
 * Declares the contract for preloading, loading, cancelling and caching thumbnail drawables per
 * request, along with helper types. These are a registry of downloaders keyed by a type string, a
 * listener for load results, URLs and drawable transforms, and plain tag objects attached to
 * requests. A request exposes a key and a separate cache key, a path, a settable tag and named
 * extras.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.ModelException;

import java.io.InputStream;
import java.util.List;

public interface ThumbnailCacheManager {

    enum MediaType{PICTURE, VIDEO, SONG, DOC};

    interface Downloaders {
        /**
         * Maps a type string to the Downloader used for that type.
         */
        void setDownloader(String type, Downloader downloader);
        Downloader getDownloader(String type);
    }

    interface Downloader {
        /**
         * Returns the raw thumbnail data as a stream and reports failure with ModelException.
         */
        InputStream download(String thumbnailUrl, String userId, Object tag) throws ModelException;
    }

    interface OnLoadResponseListener {
        void onLoaded(LoadRequest request, Drawable response);
        void onLoadError(LoadRequest request, Throwable exception);
        void onLoadUrl(LoadRequest request, String thumbnailUrl);
        /**
         * Receives a drawable together with its request and returns the drawable to use in its
         * place.
         */
        Drawable transformDrawable(Drawable drawable, LoadRequest request);
    }

    interface LoadRequest {
        String getKey();
        String getCacheKey();
        String getPath();
        void setTag(Object tag);
        Object getTag();
        Object getExtra(String id);
    }

    public static class ThumbnailRequestTag {
        public String parentId;
        public String thumbnailUrl;
        public long lastModified;
        public MediaType mediaType;
        public String id;
        public String path;
        public boolean isFullSize;

        /**
         * This constructor leaves lastModified at 0, isFullSize false and parentId null.
         */
        public ThumbnailRequestTag(MediaType mediaType, String id, String path, String thumbnailUrl) {
            this.mediaType = mediaType;
            this.id = id;
            this.path = path;
            this.thumbnailUrl = thumbnailUrl;
        }

        public ThumbnailRequestTag(MediaType mediaType, String id, String path, long lastModified,
                boolean isFullSize, String parentId, String thumbnailUrl) {
            this.mediaType = mediaType;
            this.id = id;
            this.path = path;
            this.lastModified = lastModified;
            this.isFullSize = isFullSize;
            this.parentId = parentId;
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    public static class ShareCollectionItemRequestTag {
        public final String itemId;
        public final String collectionId;
        public final String userId;
        public final String displayName;
        public final boolean readOnly;

        /**
         * All fields are final, so a tag cannot change once built.
         */
        public ShareCollectionItemRequestTag(String itemId, String collectionId, String userId, String displayName, boolean readOnly) {
            this.itemId = itemId;
            this.collectionId = collectionId;
            this.userId = userId;
            this.displayName = displayName;
            this.readOnly = readOnly;
        }
    }

    /**
     * Adds no members to LoadRequest.
     */
    public interface ImageLoadRequest extends LoadRequest{
    }

    void preload(LoadRequest request);
    void cancelLoad(LoadRequest request);
    void trimMemory(int level);
    void setMemoryCacheEnabled(boolean enabled);
    void clearCache();
    Drawable getDrawable(LoadRequest request);
    Drawable loadDrawable(LoadRequest request);
    /**
     * Stores and returns bitmaps by an int drawable id, a key separate from the request-keyed
     * drawables.
     */
    void putBitmap(int drawableId, Bitmap bitmap);
    Bitmap getBitmap(int drawableId);
    void clearAll();
    int getCachedCount();
    int countCachedKeys(List<String> identifiers);
}
