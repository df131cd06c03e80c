package com.elsadex.libs.spa.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.elsadex.libs.spa.FFImage;
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener;

/**
 * This class does all the heavy lifting of creating the base64 string of the image thumbnail.
 * This should be dealt with on the background thread.
 *
 */
public class SPAThumbnailTask extends AsyncTask {

    /**
     * Passed back to the listener unchanged.
     */
    private boolean flagForListener;
    private FFImage image;
    private SPAThumbnailTaskListener listener = null;
    private Context context;

    @Override
    protected Object doInBackground(Object[] params) {

        Log.d("fujifilm.spa.sdk", String.valueOf(this.image.getImageType()));

        String url = this.image.getThumbnailUrl();

        // Remote urls are returned as they are and loaded via http; local images become a base64 string
        if(!url.startsWith("http")){

            // The MediaStore thumbnail by id is tried first. Otherwise the local path is decoded
            // at a 128-pixel target.
            Bitmap bitmap = SPAHelper.getThumbnailBitmap(this.image.id, this.context);

            if (bitmap == null) {
                bitmap = SPAHelper.decodeSampledBitmapFromPath(url, 128, 128);
            }

            if (bitmap != null) {
                url = SPAHelper.encodeToBase64(bitmap);
            }
            else{
                // The bare prefix still gives the listener a data URL when nothing could be
                // decoded.
                url = "data:image/jpeg;base64,";
            }

        }

        return url;

    }

    @Override
    protected void onPostExecute(Object result) {

        // doInBackground always returns a String.
        String base64EncodedBitmap = (String) result;

        // Cancelled tasks never notify the listener.
        if (this.listener != null && !isCancelled()) {
            this.listener.onThumbnailReady(this.image, base64EncodedBitmap, this.flagForListener);
        }

    }

    public SPAThumbnailTask(final SPAThumbnailTaskListener listener, final FFImage image,
                            final Context context, final boolean flagForListener) {

        this.listener = listener;
        this.image = image;
        this.context = context;
        this.flagForListener = flagForListener;
    }


}
