package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.thumbnails.RecyclingBitmapDrawable;

/**
 * An ImageView that tells the RecyclingBitmapDrawable it shows when it starts and stops showing
 * it, so the thumbnail caches hand a bitmap back to the recycler only once no view shows it.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A view taken off the window shows nothing any more: its drawable is let go.
     */
    @Override
    protected void onDetachedFromWindow() {
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    /**
     * The new drawable is marked as shown before the old one is let go, so a drawable set again
     * is never recycled in between.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        final Drawable previousDrawable = getDrawable();
        super.setImageDrawable(drawable);
        notifyDrawable(drawable, true);
        notifyDrawable(previousDrawable, false);
    }

    private static void notifyDrawable(Drawable drawable, final boolean isDisplayed) {
        if (drawable instanceof RecyclingBitmapDrawable) {
            ((RecyclingBitmapDrawable) drawable).setDisplaying(isDisplayed);
        } else if (drawable instanceof LayerDrawable) {
            // A fade-in shows the bitmap inside a layer drawable.
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, z = layerDrawable.getNumberOfLayers(); i < z; i++) {
                notifyDrawable(layerDrawable.getDrawable(i), isDisplayed);
            }
        }
    }
}
