/*
 * ImageView that sizes itself to its drawable's aspect ratio. The constructor injects helpers
 * through the application's Injector. onMeasure keeps the larger of the offered width and height
 * and derives the other from the drawable's intrinsic proportions, rounding up. Without a drawable
 * it measures as a plain ImageView.
 */
package com.bridato.syncdrive.android.ui.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.view.View;

import javax.inject.Inject;

@SuppressLint("AppCompatCustomView")
public class FixedCropImageView extends ImageView {

    @Inject
    View.MeasureSpec measureSpec;

    @Inject
    com.minonia.mockable.java.lang.Math math;

    @Inject
    Log mLog;

    public FixedCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The application context must implement Injector, or this cast throws ClassCastException.
        Injector application = (Injector) context.getApplicationContext();
        application.inject(FixedCropImageView.this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            // scale the smaller dimension to keep the drawable's aspect ratio
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);

            // For example, width 400 and height 300 with a 200 by 100 drawable take this branch,
            // and height becomes ceil(400 * 100 / 200) = 200, giving a 400 by 200 measurement.
            if (width >= height) {
                height = (int) com.minonia.mockable.java.lang.Math.ceil(
                        width * (float) d.getIntrinsicHeight() / d.getIntrinsicWidth());
            } else {
                width = (int) com.minonia.mockable.java.lang.Math.ceil(
                        height * (float) d.getIntrinsicWidth() / d.getIntrinsicHeight());
            }
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
