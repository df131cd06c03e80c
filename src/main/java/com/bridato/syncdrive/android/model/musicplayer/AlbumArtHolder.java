package com.bridato.syncdrive.android.model.musicplayer;

import android.graphics.Bitmap;

/**
 * The album art the player's notification shows: the bitmap loaded for one album art path, until
 * another song's art replaces it.
 */
public class AlbumArtHolder {

    private final String albumArtPath;
    private Bitmap bitmap;

    public AlbumArtHolder(String albumArtPath, Bitmap bitmap) {
        this.albumArtPath = albumArtPath;
        this.bitmap = bitmap;
    }

    /** Whether this art was loaded for the given path. */
    public boolean isFor(String path) {
        return albumArtPath != null && albumArtPath.equals(path);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Frees the bitmap; the holder shows nothing after. */
    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
