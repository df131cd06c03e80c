/*
 * Loads four shadow bitmaps and four pixel sizes from app resources once, then wraps drawables in
 * a ShadowDrawable built from them. loadShadowResources must run before createShadowDrawable,
 * since the arrays stay null until then. The instance is a singleton, so the loaded arrays are
 * shared by every caller.
 */
package com.bridato.syncdrive.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.widget.ShadowDrawable;
import com.minonia.android.util.Log;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThumbnailShadowsUtils {

    private static final String TAG = "ThumbnailShadowsUtils";

    private final Log log;

    private Context context;

    private ResourcesHelper resourcesHelper;

    /**
     * Four entries, filled by loadShadowResources; a slot is null when its resource failed to
     * decode. Positions line up with shadowDimens when both are passed to ShadowDrawable.
     */
    private Bitmap[] shadowBitmaps;

    private int[] shadowDimens;

    @Inject
    public ThumbnailShadowsUtils(Log log, Context context, ResourcesHelper resourcesHelper) {
        this.log = log;
        this.context = context;
        this.resourcesHelper = resourcesHelper;
    }

    public final void loadShadowResources() {
        // Each array is loaded only while it is still null, so repeated calls reuse the first
        // results.
        if (shadowBitmaps == null) {
            shadowBitmaps = new Bitmap[4];
            shadowBitmaps[0] = loadBitmap(R.drawable.cO);
            shadowBitmaps[1] = loadBitmap(R.drawable.dB);
            shadowBitmaps[2] = loadBitmap(R.drawable.dK);
            shadowBitmaps[3] = loadBitmap(R.drawable.b);
        }

        if (shadowDimens == null) {
            shadowDimens = new int[4];
            shadowDimens[0] = resourcesHelper.getDimensionPixels(R.dimen.A);
            shadowDimens[1] = resourcesHelper.getDimensionPixels(R.dimen.B);
            shadowDimens[2] = resourcesHelper.getDimensionPixels(R.dimen.C);
            shadowDimens[3] = resourcesHelper.getDimensionPixels(R.dimen.z);
        }
    }

    private Bitmap loadBitmap(int resourceId) {
        Bitmap result;
        try {
            // decodeResource returns null when the data cannot be decoded. Any exception is logged
            // with the resource id and also yields null.
            result = BitmapFactory.decodeResource(context.getResources(), resourceId);
        } catch (Exception e) {
            log.warn(TAG, "ERROR loading bitmap from resources: %d", resourceId);
            result = null;
        }

        return result;
    }

    public final ShadowDrawable createShadowDrawable(Drawable drawable, boolean lightshadow) {
        // Throws NullPointerException if loadShadowResources has not run. Slots 0 to 3 of both
        // arrays are passed in that order, followed by lightshadow.
        return new ShadowDrawable(drawable, this.shadowBitmaps[0], this.shadowBitmaps[1],
                this.shadowBitmaps[2], this.shadowBitmaps[3],this.shadowDimens[0],
                this.shadowDimens[1], this.shadowDimens[2], this.shadowDimens[3], lightshadow);
    }
}
