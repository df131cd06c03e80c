/*
 * Posts the flashback notification for one hero media item. When the
 * "flashBacksEnLargeThumbnailNotification" feature flag is on, it looks up the item's description
 * entry and asks ImageDownloadUriHelper for an image URI plus a cache-only flag. It then loads a
 * bitmap from that URI. When the flag is off or no source resolves, the notification is built with
 * a null bitmap.
 */
package com.bridato.syncdrive.android.model.flashbacks;

import android.app.Notification;
import android.graphics.Bitmap;
import android.support.v4.util.Pair;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.model.util.NotificationUtils;
import com.altarel.realtimes.MediaItem;
import com.minonia.android.util.Log;

import javax.inject.Inject;

public class FlashBacksNotificationHandler {

    private final NotificationCreator notificationCreator;

    private final NotificationUtils notificationUtils;

    private final StoryToDescriptionItemConverter converter;

    private final Log log;

    private final ImageDownloadUriHelper imageUriHelper;

    protected final ApiConfigManager apiConfigManager;

    @Inject
    public FlashBacksNotificationHandler(final Log log,
                                         final NotificationCreator notificationCreator,
                                         final NotificationUtils notificationUtils,
                                         final StoryToDescriptionItemConverter converter,
                                         final ApiConfigManager apiConfigManager,
                                         final ImageDownloadUriHelper imageUriHelper) {
        this.log = log;
        this.notificationCreator = notificationCreator;
        this.notificationUtils = notificationUtils;
        this.converter = converter;
        this.apiConfigManager = apiConfigManager;
        this.imageUriHelper = imageUriHelper;
    }

    /**
     * heroMediaItem must not be null; only its identifier is used, to find the matching
     * description item.
     */
    final void showNotification(final MediaItem heroMediaItem) {
        Bitmap bitmap = null;
        if (apiConfigManager.isFeatureFlagOn("flashBacksEnLargeThumbnailNotification")) {
            final DescriptionItem heroItem = converter.getDescriptionItemByMediaId(
                            heroMediaItem.getIdentifier());
            // The pair holds the image URI first and, second, whether the bitmap may be loaded
            // only from cache.
            final Pair<String, Boolean> imageDownloadInfo =
                            imageUriHelper.resolveImageSource(heroItem);
            if (imageDownloadInfo != null) {
                final String imageUri = imageDownloadInfo.first;
                // second is unboxed here, so the resolved pair must carry a non-null flag.
                final boolean isCacheOnly = imageDownloadInfo.second;
                log.verboseFormat("FlashBacksNotificationHandler", "The ImageUrl for FlashBackNotification is -->"
                                + imageUri);
                bitmap = imageUriHelper.loadBitmap(imageUri, isCacheOnly);
            }
        }
        // The same id 42750 is passed to createImageNotification and notifyWithId; keep the two
        // values equal when changing either.
        final Notification notification = notificationCreator.createImageNotification(
                        42750, bitmap);
        notificationUtils.notifyWithId(42750,
                        notification);
    }
}
