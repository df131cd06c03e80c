package com.altarel.IMP.editing;

import android.os.Handler;
import android.os.Looper;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Stand-in for the photo editor the player hands a photo to (an outside editing SDK that is not
 * part of this build): no editor opens, so every edit ends unsaved, reported to the listener on
 * the main thread with the reason as its error.
 */
public final class MediaEditor {

    public interface PhotoEditListener {
        void onPhotoEdited(boolean saved, MediaItem originalItem, MediaItem newlyCreatedItem, Exception error);
    }

    private static final MediaEditor sInstance = new MediaEditor();

    public static MediaEditor getInstance() {
        return sInstance;
    }

    public void edit(MediaItem item, Image image, boolean saveAsCopy, PhotoEditListener listener) {
        editPhoto(item, saveAsCopy, listener);
    }

    public void edit(MediaItem item, boolean saveAsCopy, PhotoEditListener listener) {
        editPhoto(item, saveAsCopy, listener);
    }

    public void editPhoto(final MediaItem item, boolean saveAsCopy, final PhotoEditListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPhotoEdited(false, item, null, new UnsupportedOperationException("no photo editor in this build"));
            }
        });
    }
}
