/*
 * Draws one Drawable scaled and offset on the canvas. setImage sets the image bounds to its
 * intrinsic size and clears fitted, so the next onDraw calls fitToParent. That call picks the
 * smaller of the width and height ratios so the whole image fits, then centers it. The scale and
 * offsets stay between draws until the next fit.
 */
package com.norritix.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class FullscreenImageView extends View {


    private Drawable image;

    private float mScaleFactor = 1.0f;
    private float mPosX = 0;
    private float mPosY = 0;

    boolean fitted = false;

    public FullscreenImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public FullscreenImageView(Context context) {
        this(context,null,0);
    }

    public FullscreenImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public void setImage(Drawable bitmap){
        this.image = bitmap;
        if (bitmap != null) bitmap.setBounds(0, 0, bitmap.getIntrinsicWidth(), bitmap.getIntrinsicHeight());
        fitted = false;
        this.invalidate();
    }

    public int imageHeight(){
        return this.image != null ? this.image.getIntrinsicHeight() : 0;
    }
    public int imageWidth(){
        return this.image != null ? this.image.getIntrinsicWidth() : 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(image != null){

            // save and restore keep the translate and scale from leaking into later drawing on
            // this canvas.
            canvas.save();

            if(!fitted)
                fitToParent();

            // The translate comes before the scale, so mPosX and mPosY are in view pixels and are
            // not multiplied by mScaleFactor.
            canvas.translate(mPosX, mPosY);

            //we scale the canvas, which will scale the images drawn onto this canvas
            canvas.scale(mScaleFactor,mScaleFactor);

            this.image.draw(canvas);

            canvas.restore();
        }
    }

    /**
     * With a 1080x1920 view and a 2000x1000 image, the ratios are 0.54 and 1.92, so the scale is
     * 0.54. Then mPosX = 540 - 540 = 0 and mPosY = 960 - 270 = 690, which centers the image
     * vertically.
     */
    public void fitToParent(){
        int w = imageWidth(),
            h = imageHeight();

        float ratioWidth = getWidth() / (float)w;
        float ratioHeight = getHeight() / (float)h;

        float ratio = ratioWidth < ratioHeight ? ratioWidth : ratioHeight;
        this.mScaleFactor = ratio;

        this.mPosY = (getHeight() / 2) - ((h * this.mScaleFactor) / 2);
        this.mPosX = (getWidth() / 2)-  ((w * this.mScaleFactor) / 2);
        fitted = true;
    }

}
