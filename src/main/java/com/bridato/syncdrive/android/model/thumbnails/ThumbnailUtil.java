/*
 * Draws a source bitmap into a width-by-height target, rotating by an orientation code and scaling
 * so the image covers the whole target with its centre kept. The target comes from the recycler
 * when it supplies one, otherwise a new bitmap is created. A per-thread Canvas is reused and
 * detached after each draw.
 */
package com.bridato.syncdrive.android.model.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThumbnailUtil {

    private final ThreadLocal<Canvas> canvasHolder = new ThreadLocal<>();

    @Inject
    public ThumbnailUtil() {
    }

    public final Bitmap renderThumbnail(Bitmap source, int width, int height, int angle, Bitmap.Config bitmapConfig,
            BitmapRecyclar recycler) {
        // Only codes 3, 6 and 8 rotate; any other angle value draws unrotated.
        final int ORIENTATION_ROTATE_180 = 3;
        final int ORIENTATION_ROTATE_90 = 6;
        final int ORIENTATION_ROTATE_270 = 8;

        int degrees = 0;
        switch (angle) {
        case ORIENTATION_ROTATE_90:
            degrees = 90;
            break;
        case ORIENTATION_ROTATE_180:
            degrees = 180;
            break;
        case ORIENTATION_ROTATE_270:
            degrees = 270;
            break;
        }

        final Bitmap bitmap;
        Bitmap recycled = (null == recycler) ? null : recycler.acquire(width, height);
        // True when no recycled bitmap was obtained and a new one is created below.
        boolean acquired = (null == recycled);
        if (acquired) {
            recycled = Bitmap.createBitmap(width, height, bitmapConfig);
        }
        bitmap = recycled;

        Canvas canvas = canvasHolder.get();
        if (null == canvas) {
            canvas = new Canvas();
            canvasHolder.set(canvas);
        }

        canvas.setBitmap(bitmap);
        try {

            // Scales so the source's shorter side matches the target's longer side: a 400x300
            // source into 200x100 gives 200/300, drawing 267x200 centred and cropped.
            float scale = (float) Math.max(width, height) / Math.min(source.getWidth(), source.getHeight());
            Matrix matrix = new Matrix();
            matrix.preTranslate(-source.getWidth() / 2F, -source.getHeight() / 2F);
            matrix.postScale(scale, scale);
            matrix.postRotate(degrees);
            matrix.postTranslate(width / 2F, height / 2F);
            canvas.drawBitmap(source, matrix, null);

            // A newly created bitmap is returned as an immutable copy; a recycled one is returned
            // itself.
            return acquired ? bitmap.copy(bitmapConfig, false) : bitmap;
        } finally {
            canvas.setBitmap(null);
        }
    }
}
