/*
 * Draws one image fitted to the view, scales it by a zoom from 1 to 4 and shifts it by an offset
 * from centre. Pinches change the zoom through the scale detector, and one-finger moves change the
 * offset. clampOffsets keeps the offset within half of what the scaled image overflows the view.
 * canScrollHorizontally and canScrollVertically let a caller ask whether a drag would still move
 * the image. setImage and zoomToFit reset the zoom and the offset.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;

/**
 * The presenter page's photo: an Image fitted into the view (its orientation applied), zoomed by a
 * pinch and moved by a drag while it is larger than the view.
 */
public class PhotoView extends View {

    private static final float MAX_ZOOM = 4.0f;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mDrawMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    private Image mImage;
    /**
     * 1 means fitted; the scale listener keeps it within [1, MAX_ZOOM].
     */
    private float mZoom = 1.0f;
    private float mOffsetX;
    private float mOffsetY;
    /**
     * The last pointer position, so each move adds only the finger's change since the previous
     * event.
     */
    private float mLastX;
    private float mLastY;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamped after multiplying: at zoom 3 a factor of 1.5 gives 4.5, which is stored
                // as 4. The offsets are clamped again because a smaller zoom narrows their allowed
                // range.
                mZoom = Math.max(1.0f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor()));
                clampOffsets();
                invalidate();
                return true;
            }
        });
    }

    public Image getImage() {
        return mImage;
    }

    public void setImage(Image image) {
        mImage = image;
        zoomToFit(false);
    }

    /**
     * Shows the whole image again, centred.
     */
    public void zoomToFit(boolean animated) {
        mZoom = 1.0f;
        mOffsetX = 0;
        mOffsetY = 0;
        invalidate();
    }

    public boolean isScrollableHorizontally() {
        return getScaledWidth() > getWidth();
    }

    public boolean isScrollableVertically() {
        return getScaledHeight() > getHeight();
    }

    /**
     * Whether a drag by distanceX (positive towards the left) still moves the image rather than
     * the page.
     */
    public boolean canScrollHorizontally(MotionEvent e1, float distanceX, float distanceY) {
        // Half the overflow is how far the image can move each way. A scaled width of 2000 in a
        // 1000-pixel view gives 500, so a leftward drag is allowed while the offset is above -500.
        float limit = Math.max(0, (getScaledWidth() - getWidth()) / 2);
        return isScrollableHorizontally() && (distanceX > 0 ? mOffsetX > -limit : mOffsetX < limit);
    }

    public boolean canScrollVertically(MotionEvent e1, float distanceX, float distanceY) {
        float limit = Math.max(0, (getScaledHeight() - getHeight()) / 2);
        return isScrollableVertically() && (distanceY > 0 ? mOffsetY > -limit : mOffsetY < limit);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the scale detector first. During a pinch, moves do not pan, but the
        // last position is still updated, so panning resumes without a jump.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress()) {
                    mOffsetX += event.getX() - mLastX;
                    mOffsetY += event.getY() - mLastY;
                    clampOffsets();
                    invalidate();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap counts as a click only at zoom 1 and under 300 ms from down to up. Exact
                // comparison works because the clamp stores exactly 1.0f.
                if (mZoom == 1.0f && event.getEventTime() - event.getDownTime() < 300) {
                    performClick();
                }
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
        // coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before layout gives a size or while no bitmap is there.
        if (mImage == null || mImage.getBitmap() == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The order matters: fit the image into the view, scale it by the zoom, then translate it
        // to the centre plus the offset.
        mDrawMatrix.set(mImage.scaledMatrix(getWidth(), getHeight(), 1));
        mDrawMatrix.postScale(mZoom, mZoom);
        mDrawMatrix.postTranslate((getWidth() - getScaledWidth()) / 2 + mOffsetX, (getHeight() - getScaledHeight()) / 2 + mOffsetY);
        canvas.drawBitmap(mImage.getBitmap(), mDrawMatrix, mPaint);
    }

    private float getScaledWidth() {
        // The fitted display width times the zoom, or 0 with no image, which makes both scroll
        // checks false.
        return (mImage == null) ? 0 : mImage.getDisplayWidth() * mImage.computeScale(getWidth(), getHeight(), 1).x * mZoom;
    }

    private float getScaledHeight() {
        return (mImage == null) ? 0 : mImage.getDisplayHeight() * mImage.computeScale(getWidth(), getHeight(), 1).y * mZoom;
    }

    private void clampOffsets() {
        float limitX = Math.max(0, (getScaledWidth() - getWidth()) / 2);
        float limitY = Math.max(0, (getScaledHeight() - getHeight()) / 2);
        // The offset is clamped to [-limit, limit]; with no overflow the limit is 0 and the image
        // stays centred.
        mOffsetX = Math.max(-limitX, Math.min(limitX, mOffsetX));
        mOffsetY = Math.max(-limitY, Math.min(limitY, mOffsetY));
    }
}
