/*
 * Builds and holds the list of media entities a gallery pages through, with the index to start at
 * and optional context (share event, group, notification, auto-start flag). The public factory
 * picks a path from the type of the initial entity: null filters the context list, a
 * RealTimesGroup yields a one-entry list, a MediaItemGroup expands its items, and any other
 * non-custom entity is located within the filtered context list. Every path ends in the
 * constructor, which rejects empty lists and out-of-range indexes. isValidInfo then checks each
 * entity against MediaPresenterAdapter's supported types before presentation.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.util.TagLogger;

import java.util.ArrayList;
import java.util.List;

public class MediaPresentationInfo {
    private MediaEntity mInitalEntity;
    /**
     * Index into mMediaPlaylist; mInitalEntity is the entry at this index, captured once in the
     * constructor.
     */
    private int mInitalIndex;
    private List<MediaEntity> mMediaPlaylist;
    private ShareEvent mSocialContext;
    /**
     * Defaults to true, so the initial page may auto-start unless a caller turns it off.
     */
    private boolean mIsAutoStartMode = true;
    private MediaItemGroup mGroupContext;
    private Notification mNotification;

    /**
     * The valid range is 0 to size-1: for three entities, 0, 1 and 2 pass and 3 throws. The list
     * is copied, so later changes to the caller's list do not reach this object.
     */
    public MediaPresentationInfo(int initialIndex, List<MediaEntity> mediaEntities) {
        if(mediaEntities == null || mediaEntities.size() == 0) {
            throw new IllegalArgumentException(
                    "MediaPresentationInfo: missing media entities!");
        }

        if(initialIndex < 0 || initialIndex > mediaEntities.size() - 1) {
            throw new IndexOutOfBoundsException(
                    "MediaPresentationInfo: invalid initialIndex: " + initialIndex);
        }

        mInitalIndex = initialIndex;
        mInitalEntity = mediaEntities.get(mInitalIndex);
        mMediaPlaylist = new ArrayList<>(mediaEntities);
    }

    public int getInitalIndex() {
        return mInitalIndex;
    }

    public void setNotification(Notification notification) {
        mNotification = notification;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public MediaEntity getInitalItem() {
        return mInitalEntity;
    }

    public MediaEntity getItemAtIndex(int index) {
        // Out-of-range indexes return null instead of throwing.
        return index >= 0 && index < mMediaPlaylist.size() ? mMediaPlaylist.get(index) : null;
    }

    public List<MediaEntity> getMediaEntities() {
        // Returns the internal list itself; MediaPresenterAdapter keeps this reference and clears
        // it in doCleanUp.
        return mMediaPlaylist;
    }

    /**
     * RealTimesGroup is tested before MediaItemGroup, so an entity that is both gets the one-entry
     * RealTimes path.
     */
    public static MediaPresentationInfo getPresentationInfoForEntities(
            MediaEntity initalItem, List<MediaEntity> allItemsInContext) {
        MediaPresentationInfo result = null;

        if(initalItem == null) {
            // With no initial item the context list must be non-empty, else this throws, and
            // playback starts at index 0.
            result = getPresentationInfoForEntities(allItemsInContext);
        } else if(initalItem instanceof RealTimesGroup) {
            result = getPresentationInfoForRealTimes(initalItem, allItemsInContext);
        } else if(initalItem instanceof MediaItemGroup) {
            result = getPresentationInfoForMediaItems(((MediaItemGroup) initalItem).getItems());
        } else if(!initalItem.isCustomAction()) {
            // Single media item.
            int initalIndex = -1;
            List<MediaEntity> mediaPlaylist = new ArrayList<>();

            if (allItemsInContext == null || allItemsInContext.size() == 0) {
                // Single not custom action MediaItem.
                mediaPlaylist.add(initalItem);
                initalIndex = 0;
            } else {
                // Multiple MediaItem entities.
                for (MediaEntity entity : allItemsInContext) {
                    // Only non-custom MediaItem entries are kept, so the initial item itself can
                    // be dropped if it is not a MediaItem.
                    if ((entity instanceof MediaItem) && !entity.isCustomAction()) {
                        mediaPlaylist.add(entity);

                        // The first equal entry wins, and the index is taken in the filtered list:
                        // context [custom A, B, C] with initial C gives playlist [B, C] and index
                        // 1.
                        if (initalIndex == -1 && entity.equals(initalItem)) {
                            initalIndex = mediaPlaylist.size() - 1;
                        }
                    }
                }
            }

            // An initial item not found leaves -1, clamped to 0 so the first entry is shown; if
            // filtering left the list empty the constructor throws IllegalArgumentException.
            result = new MediaPresentationInfo(Math.max(0, initalIndex), mediaPlaylist);
        } else {
            // Custom action entities are not valid initial items.
            throw new IllegalArgumentException(
                    "getPresentationInfoForEntities - Invalid initalItem: " + initalItem);
        }

        return result;
    }

    private static MediaPresentationInfo getPresentationInfoForRealTimes(MediaEntity initalItem,
                                                                         List<MediaEntity> allItemsInContext) {
        // The context list is ignored; the group is presented alone.
        List<MediaEntity> mediaPlaylist = new ArrayList<>();
        mediaPlaylist.add(initalItem);
        return new MediaPresentationInfo(0, mediaPlaylist);
    }

    private static MediaPresentationInfo getPresentationInfoForMediaItems(List<MediaItem> mediaItems) {
        if(mediaItems == null || mediaItems.size() == 0) {
            throw new IllegalArgumentException(
                    "getPresentationInfoForMediaItems - Invalid argument: " + mediaItems);
        }

        List<MediaEntity> mediaPlaylist = new ArrayList<>();
        for(MediaItem item : mediaItems) {
            mediaPlaylist.add(item);
        }

        return new MediaPresentationInfo(0, mediaPlaylist);
    }

    private static MediaPresentationInfo getPresentationInfoForEntities(List<MediaEntity> mediaItems) {
        if(mediaItems == null || mediaItems.size() == 0) {
            throw new IllegalArgumentException(
                    "getPresentationInfoForEntities - Invalid argument: " + mediaItems);
        }

        // Entries that are not non-custom MediaItems are skipped; if none remain, the constructor
        // throws.
        List<MediaEntity> mediaPlaylist = new ArrayList<>();
        for(MediaEntity entity : mediaItems) {
            // We don't support MediaEntity types different then MediaItem.
            if((entity instanceof MediaItem) && !entity.isCustomAction()) {
                mediaPlaylist.add(entity);
            }
        }

        return new MediaPresentationInfo(0, mediaPlaylist);
    }

    public void setIsAutoStartMode(boolean isAutoStartMode) {
        mIsAutoStartMode = isAutoStartMode;
    }

    public boolean getIsAutoStartMode() {
        return mIsAutoStartMode;
    }

    public void setSocialContext(ShareEvent socialContext) {
        mSocialContext = socialContext;
    }

    public ShareEvent getSocialContext() {
        return mSocialContext;
    }

    public void setGroupContext(MediaItemGroup groupContext) {
        mGroupContext = groupContext;
    }

    public MediaItemGroup getGroupContext() {
        return mGroupContext;
    }

    public static boolean isValidInfo(MediaPresentationInfo info) {
        // A null info or a null or empty playlist is invalid; otherwise the first unsupported
        // entity is logged and makes the whole info invalid.
        if(info != null && !(info.mMediaPlaylist == null || info.mMediaPlaylist.isEmpty())) {
            for(MediaEntity entity : info.mMediaPlaylist) {
                if(!MediaPresenterAdapter.isSupportedMediaType(entity)) {
                    TagLogger.debug("RP-Gallery", "invalid media type: " + entity);
                    return false;
                }
            }

            // All media items are of valid type.
            return true;
        }

        return false;
    }

    public static MediaPresentationInfo getPresentationInfoWithSpecialTypeGroup(RealTimesGroup
                                                                                        group) {
        List<MediaEntity> mediaPlaylist = new ArrayList<>();
        // The group is wrapped in GalleryRealTimesGroupWithSpinner and shown as the only page.
        mediaPlaylist.add(new GalleryRealTimesGroupWithSpinner(group));
        return new MediaPresentationInfo(0, mediaPlaylist);
    }
}
