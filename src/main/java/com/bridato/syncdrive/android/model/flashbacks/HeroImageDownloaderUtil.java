/*
 * Builds flashback story notifications with a hero image. findHeroItem converts a story's items
 * and picks one picture, or a movie if there is no picture. downloadPicture enqueues that item on
 * AdHocDownloader with a bundle of path and content keys. The PictureAdHocDownloaderCallback it
 * creates decodes the downloaded file at half size, rotates it by its EXIF orientation and posts
 * it under notification id 42733. If the download fails or decoding throws, the same id is posted
 * without a bitmap, so a story notification is shown either way; getThumbnailDrawable separately
 * loads a circle-cropped thumbnail from the thumbnail cache.
 */
package com.bridato.syncdrive.android.model.flashbacks;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MediaDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManagerImpl;
import com.bridato.syncdrive.android.model.transport.AdHocDownloader;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.graphics.BitMapUtils;
import com.minonia.mockable.android.os.BundleFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class HeroImageDownloaderUtil {
    private final static String logTag = HeroImageDownloaderUtil.class.getSimpleName();

    /**
     * Package-private and not final; getThumbnailDrawable skips the cache lookup and returns null
     * when this is null, and it calls get() for each lookup rather than once at construction.
     */
    Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;

    protected final ApiConfigManager apiConfigManager;

    private final BitMapUtils bitMapUtils;

    private final StoryToDescriptionItemConverter converter;

    private final BundleFactory bundleFactory;

    private final AdHocDownloader adHocDownloader;

    private final NotificationCreator notificationCreator;

    private final NotificationUtils notificationUtils;

    private final Log log;

    @Inject
    public HeroImageDownloaderUtil(Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
                                   ApiConfigManager apiConfigManager,
                                   BitMapUtils bitMapUtils,
                                   StoryToDescriptionItemConverter converter,
                                   BundleFactory bundleFactory,
                                   AdHocDownloader adHocDownloader,
                                   NotificationCreator notificationCreator,
                                   NotificationUtils notificationUtils,
                                   Log log) {
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.apiConfigManager = apiConfigManager;
        this.bitMapUtils = bitMapUtils;
        this.converter = converter;
        this.bundleFactory = bundleFactory;
        this.adHocDownloader = adHocDownloader;
        this.notificationCreator = notificationCreator;
        this.notificationUtils = notificationUtils;
        this.log = log;
    }

    /**
     * Builds a fresh CloudLoadRequest for the item and asks the thumbnail cache for a drawable.
     * The request is initialized at 320x320 and then given a target size from the item's own
     * thumbnail width and height. It is circle-cropped and does not use the disk cache. Returns
     * null when no provider is set or when the cache yields nothing.
     */
    public final Drawable getThumbnailDrawable(DescriptionItem descriptionItem) {
        Drawable drawable = null;
        if (thumbnailCacheManagerProvider != null) {
            ThumbnailCacheManagerImpl.CloudLoadRequest request =
                    ThumbnailCacheManagerImpl.CloudLoadRequest.obtain();
            request.initialize(descriptionItem.getItemUid(),
                    descriptionItem.isThumbnailUrlSet() ? descriptionItem.getThumbnailUrl(null) : "",
                    descriptionItem.getThumbnailLinkBuilder(),
                    320, 320, null, "media_downloader");

            request.setTargetSize(
                    descriptionItem.getThumbnailWidth(apiConfigManager),
                    descriptionItem.getThumbnailHeight(apiConfigManager));
            request.setCircleCrop(true);
            request.setSource(descriptionItem.getItemUid());

            request.setValueType(ThumbnailCacheManagerImpl.ValueLoadRequest.ValueType.from(descriptionItem));
            request.setUseDiskCache(false);

            drawable = thumbnailCacheManagerProvider.get().getDrawable(request);
        }

        if (drawable == null) {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Returns null when the story's item list is null or empty, or when none of the converted
     * items is a picture or a movie. Pictures always win over movies: a story with one portrait
     * photo and ten landscape videos yields the photo. Within the chosen group, pickBestItem
     * applies the shape rules.
     */
    @Nullable
    public final DescriptionItem findHeroItem(StoryDescriptionItem storyDescriptionItem) {
        List<StoryItemDescription> storyItems = storyDescriptionItem.getStoryItems();
        List<MediaDescriptionItem> imageItems = new ArrayList<>();
        List<MediaDescriptionItem> videoItems = new ArrayList<>();
        if (storyItems != null && !storyItems.isEmpty()) {
            List<DescriptionItem> descItems = converter.convertToDescriptionItems(storyItems);
            for (DescriptionItem descItem : descItems) {
                if (descItem instanceof PictureDescriptionItem) {
                    imageItems.add((PictureDescriptionItem) descItem);
                } else if (descItem instanceof MovieDescriptionItem) {
                    videoItems.add((MovieDescriptionItem) descItem);
                }
            }
            // We prioritise image items.
            if (!imageItems.isEmpty()) {
                return pickBestItem(imageItems);
            } else if (!videoItems.isEmpty()) {
                return pickBestItem(videoItems);
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans in list order and returns the first landscape item whose EXIF orientation is at most
     * 4. Failing that, it returns the last square item seen, because each square match overwrites
     * squareItem, and finally the first element. The list must be non-empty, which findHeroItem
     * ensures by checking isEmpty first. Example: [portrait, square A, 800x600 with orientation 6,
     * square B] gives square B, since 4 >= 6 fails for the landscape item.
     */
    private MediaDescriptionItem pickBestItem(List<MediaDescriptionItem> list) {
        // Prioritise landscape, non-rotated media.
        // If not possible, prioritise square media.
        // If not possible, just pick whatever is first in the list.
        MediaDescriptionItem squareItem = null;
        for (MediaDescriptionItem item : list) {
            if (item.getWidth() > item.getHeight() && 4 >= item.getExifOrientation()) {
                return item;
            } else if (item.getWidth() == item.getHeight()) {
                squareItem = item;
            }
        }

        if (squareItem != null) {
            return squareItem;
        } else {
            return list.get(0);
        }
    }
    /**
     * Chooses a URL, then enqueues the download with a callback tied to position and story.
     * Non-pictures, and pictures whose getFileSize exceeds 102400, use the 320x320 preview URL.
     * Smaller pictures use the full download URL and also set download_original to false. Example:
     * a picture of size 50000 takes the download URL, one of 200000 the preview URL.
     */
    public final void downloadPicture(DescriptionItem pictureDesItem, int position, StoryDescriptionItem storyDescriptionItem) {
        final Bundle downloadBundle = BundleFactory.createBundle();
        final String path;
        if (!(pictureDesItem instanceof PictureDescriptionItem) ||
                102400L <  pictureDesItem.getFileSize()) {
            path = pictureDesItem.getPreviewUrl(apiConfigManager, 320, 320);
        } else {
            path = pictureDesItem.getDownloadUrl(apiConfigManager);
            downloadBundle.putBoolean("download_original", false);
        }
        log.verboseFormat(logTag, "Download, path: %s", path);
        downloadBundle.putString("path", path);
        log.verboseFormat(logTag, "pictureDesItem.getContentNumber() : %s", pictureDesItem.getContentNumber());

        downloadBundle.putString("item_type", "PICTURE");
        downloadBundle.putString("content_token", pictureDesItem.getContentToken());
        downloadBundle.putString("itemUid", pictureDesItem.getItemUid());
        downloadBundle.putString("mime_type", pictureDesItem.getContentType().getType());

        // The callback keeps a reference to this util so it can reach bitMapUtils,
        // notificationCreator, notificationUtils and log when the download finishes.
        final AdHocDownloader.AdHocDownloaderCallback callback = new PictureAdHocDownloaderCallback(this, position,
                storyDescriptionItem);
        adHocDownloader.enqueueDownload(downloadBundle, callback);
    }

    /**
     * Posts the story notification with a null bitmap under id 42733, the same id the download
     * callback uses for the version with an image.
     */
    final void showHeroNotification(int position, StoryDescriptionItem storyDescriptionItem) {

        final Notification heroNotification =
                notificationCreator.createStoryNotification(42733, storyDescriptionItem, position, null);
        notificationUtils.notifyWithId(42733, heroNotification);
    }

    /**
     * Maps the EXIF orientation tag to degrees for Matrix.postRotate: ROTATE_90, ROTATE_180 and
     * ROTATE_270 give 90, 180 and 270. A missing tag (read as ORIENTATION_NORMAL), the mirrored
     * and transposed values, and any exception while reading the file all give 0; an exception is
     * also logged.
     */
    public final int getImageOrientationInDegrees(String imagePath) {
        int rotationInDegrees = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (ExifInterface.ORIENTATION_ROTATE_90 == rotation) {
                rotationInDegrees = 90;
            } else if (ExifInterface.ORIENTATION_ROTATE_180 == rotation) {
                rotationInDegrees = 180;
            } else if (ExifInterface.ORIENTATION_ROTATE_270 == rotation) {
                rotationInDegrees = 270;
            }
        } catch (Exception e) {
            log.warnWithThrowable(logTag, "getImageOrientationInDegrees: %s", e);
        }
        return rotationInDegrees;
    }

    /**
     * Static nested callback holding the util, the notification position and the story, so it can
     * build the hero notification once AdHocDownloader reports the result.
     */
    static class PictureAdHocDownloaderCallback extends AdHocDownloader.AdHocDownloaderCallback {

        private HeroImageDownloaderUtil util;

        int position;

        StoryDescriptionItem storyItem;

        PictureAdHocDownloaderCallback(HeroImageDownloaderUtil util, int position, StoryDescriptionItem storyItem) {
            this.util = util;
            this.position = position;
            this.storyItem = storyItem;
        }

        /**
         * Expects the downloaded file's path under localPath in the result bundle. Decodes it with
         * inSampleSize 2, so a 4000x3000 file decodes to about 2000x1500, then makes a filtered
         * copy rotated by the EXIF-derived matrix and posts it under id 42733. Any exception in
         * reading, decoding, transforming or posting falls back to showHeroNotification, so the
         * story is still shown without an image.
         */
        @Override
        public final void onDownloaded(Object file, Bundle bundle) {
            final String imagePath = bundle.getString("localPath");
            // The matrix rotates the transformed bitmap by the file's EXIF orientation.
            final Matrix matrix = new Matrix();
            matrix.postRotate(util.getImageOrientationInDegrees(imagePath));
            try {
                Bitmap bitmap;
                BitMapUtils bitMapUtils = util.bitMapUtils;
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                bitmap = bitMapUtils.decodeFile(imagePath, options);
                // If decodeFile returns null, getWidth throws. The catch below then logs it and
                // posts the notification without an image.
                Bitmap newBitmap = bitMapUtils.createTransformedBitmap(
                        bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap = newBitmap;
                Notification heroNotification =
                        util.notificationCreator.createStoryNotification(
                                42733,
                                storyItem, position, bitmap);
                util.notificationUtils.notifyWithId(42733, heroNotification);
            } catch (Exception E) {
                util.log.verboseWithThrowable(logTag, "Error in displaying HeroImage Stories.", E);
                util.showHeroNotification(position, storyItem);
            }


        }

        @Override
        public final boolean onFailed(Bundle bundle) {
            // If Image Downloading is failed , Still we have to show the Story Notification.
            util.showHeroNotification(position, storyItem);
            return false;
        }
    }
}
