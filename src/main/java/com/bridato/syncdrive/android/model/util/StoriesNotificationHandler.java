/*
 * Turns a Story into a StoryDescriptionItem and shows a story notification with a hero image.
 * handleStory copies the story's fields, enriches them from StoryStore, and passes the item to
 * showStoryNotification. That method tries three sources in order: a decoded and rotated local
 * file, then a cached thumbnail drawable, and finally a download request to the downloader, which
 * takes over instead of posting. Both paths set the FIRST_STORY_NOTIFICATION flag, and posted
 * notifications use id 42733.
 */
package com.bridato.syncdrive.android.model.util;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.flashbacks.HeroImageDownloaderUtil;
import com.bridato.syncdrive.android.model.flashbacks.ImageDownloadUriHelper;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.StoryItemDescription;
import com.bridato.syncdrive.android.model.stories.VaultCursorBuilder;
import com.bridato.syncdrive.android.model.stories.dataStore.StoryStore;
import com.bridato.syncdrive.android.model.stories.utils.StoryPreferences;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.graphics.BitMapUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * This implements the Notification handling when a story is created.
 *
 */
public class StoriesNotificationHandler {

    private static final String TAG = StoriesNotificationHandler.class.getSimpleName();
    private final NotificationCreator notificationCreator;
    private final NotificationUtils notificationUtils;
    private final StoryPreferences storyPreferences;
    private final Log log;
    private final Context context;
    private final StoryStore storyStore;
    private final HeroImageDownloaderUtil heroImageDownloaderUtil;
    private final ImageDownloadUriHelper imageDownloadUriHelper;
    private final VaultCursorBuilder vaultCursorBuilder;
    private final BitMapUtils bitMapUtils;

    @Inject
    public StoriesNotificationHandler(NotificationCreator notificationCreator, NotificationUtils notificationUtils,
                                      StoryPreferences storyPreferences, Log log, Context context, StoryStore storyStore,
                                      HeroImageDownloaderUtil heroImageDownloaderUtil,
                                      ImageDownloadUriHelper imageDownloadUriHelper, VaultCursorBuilder vaultCursorBuilder, BitMapUtils bitMapUtils) {
        this.notificationCreator = notificationCreator;
        this.notificationUtils = notificationUtils;
        this.storyPreferences = storyPreferences;
        this.log = log;
        this.context = context;
        this.storyStore = storyStore;
        this.heroImageDownloaderUtil = heroImageDownloaderUtil;
        this.imageDownloadUriHelper = imageDownloadUriHelper;
        this.vaultCursorBuilder = vaultCursorBuilder;
        this.bitMapUtils = bitMapUtils;
    }

    /**
     * This Api shows the Notification to user
     */
    public final void handleStory(Story story, int size) {
        // A null story or a size of zero or less does nothing and leaves the flag unset.
        if (null != story && size > 0) {
            log.verboseFormat(TAG, "The story size is -->" + size);
            String storyID = story.getIdentifier();
            StoryDescriptionItem sItem = new StoryDescriptionItem();
            sItem.setStoryID(storyID);
            sItem.setContentToken(storyID);
            StoryType storyType = story.getStoryType();
            // Types map to HOME_EVENT 1, AWAY_EVENT 2, TRIP_EVENT 3 and AD_HOC 4, and any other
            // type stays 0.
            int storyTypeInt = 0;
            if (StoryType.HOME_EVENT == storyType) {
                storyTypeInt = 1;
            } else if (StoryType.AWAY_EVENT == storyType) {
                storyTypeInt = 2;
            } else if (StoryType.TRIP_EVENT == storyType) {
                storyTypeInt = 3;
            } else if (StoryType.AD_HOC == storyType) {
                storyTypeInt = 4;
            }
            sItem.setStoryType(storyTypeInt);
            sItem.setStoryStartDate(String.valueOf(story.getStartDate()));
            sItem.setStoryEndDate(String.valueOf(story.getEndDate()));
            sItem.setStoryTitle(story.getTitle());
            // Starts from the hero-item count, which is replaced below when the store holds item
            // descriptions for this story.
            sItem.setTotalStoryItemsCount(story.getHeroItems().size());
            final String renamedTitle = storyStore.getStoryTitle(storyID);
            // Uses the stored renamed title when one exists, otherwise the story's own title.
            sItem.setRenamedTitle(renamedTitle != null ? renamedTitle : story.getTitle());

            final List<StoryItemDescription> storyItems = storyStore.getStoryItemDescriptions(storyID);
            // An empty list keeps the hero count and leaves the saved-videos count unset.
            if (!storyItems.isEmpty()) {
                sItem.setStoryItems(storyItems);
                sItem.setTotalStoryItemsCount(storyItems.size());
                sItem.setTotalSavedVideosCount(vaultCursorBuilder.countItemsInStory(storyID));
            }
            showStoryNotification(sItem, size);
            storyPreferences.putBoolean("story_preference", "FIRST_STORY_NOTIFICATION", true);
        }
    }


    /**
     * Size is passed through unchanged to either the notification or the download request.
     */
    public final void showStoryNotification(StoryDescriptionItem sItem,int size) {
        Bitmap bitmap = null;
        boolean fileExists = false;
        DescriptionItem descriptionItem =  heroImageDownloaderUtil.findHeroItem(sItem);

        String filePath = imageDownloadUriHelper.getLocalPath(descriptionItem);
        if(null != filePath) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes at half the width and height, so a 4000x3000 file yields
            // a 2000x1500 bitmap.
            options.inSampleSize = 2;
            bitmap = bitMapUtils.decodeFile(filePath,options);
            if(bitmap != null) {
                log.verboseFormat(TAG, "The Image for storynotification displayed " +
                        "from local path -->" + filePath);
                // Applies the file's orientation, e.g. 90 degrees, so the picture appears upright;
                // the local path counts only if this transformed bitmap is non-null.
                int rotation = heroImageDownloaderUtil.getImageOrientationInDegrees(filePath);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = bitMapUtils.createTransformedBitmap(bitmap, 0, 0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix, true);
                fileExists = bitmap != null;
            }
        }
        if (!fileExists) {
            Drawable thumbDrawable = heroImageDownloaderUtil.getThumbnailDrawable(descriptionItem);
            if (thumbDrawable != null) {
                log.verboseFormat(TAG, "The Image for storynotification displayed " +
                        "from local cache -->" + thumbDrawable);
                // A BitmapDrawable with a bitmap is used as-is, without copying.
                if (thumbDrawable instanceof BitmapDrawable
                        && ((BitmapDrawable) thumbDrawable).getBitmap() != null) {
                    bitmap = ((BitmapDrawable) thumbDrawable).getBitmap();
                } else {
                    // Render the drawable onto a new bitmap, at least 1x1 in size
                    if (thumbDrawable.getIntrinsicWidth() > 0 && thumbDrawable.getIntrinsicHeight() > 0) {
                        bitmap = BitMapUtils.createBitmap(thumbDrawable.getIntrinsicWidth(),
                                thumbDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    } else {
                        bitmap = BitMapUtils.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    }
                    // The drawable is stretched to fill the whole bitmap, so a drawable with no
                    // intrinsic size is drawn into a single pixel.
                    Canvas canvas = new Canvas(bitmap);
                    thumbDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    thumbDrawable.draw(canvas);
                }
                fileExists = true;
            }
        }
        // With no usable image, no notification is posted here; the hero item, size and
        // description are handed to the downloader.
        if(!fileExists) {
            log.verboseFormat(TAG, "The Image for storynotification is requested from server");
            heroImageDownloaderUtil.downloadPicture(descriptionItem,size,sItem);
        } else {
            postNotification(size, sItem, bitmap);
        }
        // Set whether the notification was posted or a download was requested.
        storyPreferences.putBoolean("story_preference", "FIRST_STORY_NOTIFICATION", true);
    }

    /**
     * Posts whatever the creator returns under the fixed story id.
     */
    private void postNotification(int size, StoryDescriptionItem sItem, Bitmap bitmap) {
        Notification notification = notificationCreator.createStoryNotification(42733, sItem,size, bitmap);
        notificationUtils.notifyWithId(42733, notification);
    }
}
