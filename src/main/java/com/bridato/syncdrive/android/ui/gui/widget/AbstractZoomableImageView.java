/*
 * Abstract ImageView that zooms and pans its bitmap with two matrices. baseMatrix fits the bitmap
 * into the view, suppMatrix holds the user's zoom and scroll, and their product becomes the image
 * matrix. applyBitmap stores the bitmap and sets the zoom cap, and onLayout recomputes baseMatrix
 * from the view size. zoomAt and scrollByClamped change suppMatrix and then re-center the image
 * with ensureInBounds. animateZoom and animateScroll repeat those steps frame by frame on the
 * handler. Subclasses implement onScaleChanged to follow the scale.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import javax.inject.Inject;

@SuppressLint("AppCompatCustomView")
public abstract class AbstractZoomableImageView extends ImageView {

    /**
     * Reused by getDisplayMatrix to avoid allocating, so a caller that keeps the returned matrix
     * sees it overwritten on the next call.
     */
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    /**
     * Bound to the thread that builds the view; both animation loops post their frames here.
     */
    protected Handler handler = new Handler();
    boolean keepScale = true;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    protected Log mLog;
    private boolean fitToView;
    /**
     * Runs once on the next onLayout, after the view size is stored.
     */
    private Runnable pendingAction;
    private Bitmap bitmap;
    private Matrix baseMatrix = new Matrix();
    private Matrix suppMatrix = new Matrix();
    // Upper bound for the zoom scale.
    private float minScale = 2.0F;
    // These values are set by the ImageView parent layout
    private int viewWidth = -1;
    /**
     * Both stay -1 until the first layout, and applyBitmap divides by them.
     */
    private int viewHeight = -1;
    private RectF bitmapRect = new RectF();
    private RectF viewRect = new RectF();

    /**
     * Needs the application context to implement Injector, otherwise the cast throws
     * ClassCastException. Injection happens before initScaleType, so the injected fields are
     * already set when an override of it runs.
     */
    public AbstractZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ((Injector) context.getApplicationContext()).inject(this);
        initScaleType();
    }

    public AbstractZoomableImageView(Context context) {
        this(context, null);
    }

    public AbstractZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    protected void initScaleType() {
        setScaleType(ScaleType.CENTER);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        boolean consumed = false;
        try {
            consumed = super.onTouchEvent(motionEvent);
        } catch (IllegalArgumentException e) {
            mLog.e("AbstractZoomableImageView", "onTouchEvent, e: %s", e, new Object[0]);
        }
        return (consumed);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        viewHeight = bottom - top;
        // Cleared before it runs, so a layout triggered by the action does not run it again.
        if (null != pendingAction) {
            Runnable action = pendingAction;
            pendingAction = null;
            action.run();
        }
        if (null != bitmap) {
            // Scales by the smaller fit ratio and centers the result. For example, a 2160x1440
            // bitmap in a 1080x1920 view gives ratios 0.5 and 1.33, so the scale is 0.5. The
            // bitmap becomes 1080x720 and moves down (1920-720)/2 = 600.
            if (!fitToView) {
                Bitmap bmp = bitmap;
                Matrix matrix = baseMatrix;
                float viewWidth = getWidth();
                float viewHeight = getHeight();
                float drawableWidth = bmp.getWidth();
                float drawableHeight = bmp.getHeight();

                matrix.reset();

                final float widthScale = viewWidth / drawableWidth;
                final float heightScale = viewHeight / drawableHeight;
                final float scale = Math.min(widthScale, heightScale);
                matrix.postScale(scale, scale);
                matrix
                        .postTranslate((viewWidth - (drawableWidth * scale)) / 2F, (viewHeight - (drawableHeight * scale)) / 2F);
            } else {
                int bmWidth = bitmap.getWidth();
                int bmHeight = bitmap.getHeight();

                int viewWidth = getWidth();
                int viewHeight = getHeight();

                bitmapRect.set(0, 0, bmWidth, bmHeight);

                // A bitmap no larger than the view gets a same-size centered target, so it is
                // drawn 1:1. A 400x300 bitmap in a 1080x1920 view maps to (340,810)-(740,1110). A
                // larger bitmap targets the whole view, and CENTER keeps its aspect ratio.
                if ((bmWidth <= viewWidth) && (bmHeight <= viewHeight)) {
                    int width = (viewWidth - bmWidth) / 2;
                    int height = (viewHeight - bmHeight) / 2;

                    viewRect.set(width, height, width + bmWidth, height + bmHeight);
                } else {
                    viewRect.set(0, 0, viewWidth, viewHeight);
                }

                boolean isPortrait = bmHeight > bmWidth;
                // Both branches map bitmapRect into viewRect with CENTER scaling.
                if (isPortrait && Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
                    baseMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
                } else {
                    baseMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
                }
            }
            setImageMatrix(getDisplayMatrix());
        }
    }

    final float getMinScale() {
        return minScale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        applyBitmap(bitmap, false, false);
    }

    /**
     * Sets dithering on the new drawable, then raises minScale to three times the larger
     * bitmap-to-view ratio. For example, a 3000x2000 bitmap in a 1000x1000 view gives max(3,2)*3 =
     * 9. The value never drops below the current minScale. Before the first layout the ratios are
     * negative, so the current value stays. A null bitmap resets it to 2.
     */
    public final void applyBitmap(Bitmap bm, boolean keepScale, boolean fitToView) {
        this.keepScale = keepScale;
        this.fitToView = fitToView;
        super.setImageBitmap(bm);
        Drawable d = getDrawable();
        if (d != null) {
            d.setDither(true);
        }
        bitmap = bm;

        float f;
        if (bitmap == null) {
            f = 2.0F;
        } else {
            f = Math.max((float) bitmap.getWidth() / viewWidth, (float) bitmap.getHeight() / viewHeight) * 3F;
            if (f < minScale) {
                f = minScale;
            }
        }
        minScale = f;

        // Matrix drawing resets the user's zoom and pan. The fit-without-keep case switches to
        // CENTER scaling instead, and the matrices are then not used for drawing.
        if (!fitToView || keepScale) {
            suppMatrix.reset();
            setImageMatrix(getDisplayMatrix());
            setScaleType(ScaleType.MATRIX);
        } else {
            setScaleType(ScaleType.CENTER);
        }
    }

    /**
     * postConcat applies suppMatrix after the fit, so the user's zoom and pan act in view
     * coordinates.
     */
    private Matrix getDisplayMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /**
     * Returns null without a bitmap; otherwise it returns the bitmap bounds mapped into view
     * coordinates by the current display matrix.
     */
    private RectF getBitmapDisplayRect() {
        RectF rect;
        Matrix matrix;
        if (bitmap == null) {
            rect = null;
        } else {
            matrix = getDisplayMatrix();
            rect = new RectF(0F, 0F, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(rect);
        }

        return rect;
    }

    protected abstract void onScaleChanged(float scale);

    /**
     * Index 0 is the x scale. suppMatrix only receives uniform scales and translations, so this
     * equals the user's zoom factor.
     */
    public final float getCurrentScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[0];
    }

    /**
     * The flags are not read; the offset is always computed for both axes, and the image is
     * translated only when it is non-zero.
     */
    private void ensureInBounds(boolean allowOverX, boolean allowOverY) {
        if (null != bitmap) {
            final RectF rect = computeFitOffset(true, true);
            if (0F != rect.left || 0F != rect.top) {
                translateImage(rect.left, rect.top);
            }
        }
    }

    /**
     * Returns the shift that re-centers or re-anchors the image, with the horizontal shift in left
     * and the vertical shift in top. deltaX holds the vertical shift. For example, content 500
     * high in a 1000-high view with top 100 gives 250-100 = 150. Content taller than the view is
     * pulled up if its top is below 0, or pushed down if its bottom is above the view's bottom
     * edge.
     */
    private RectF computeFitOffset(final boolean hasNoEffect, boolean alsoNoEffect) {
        final RectF result;
        if (null == bitmap) {
            result = new RectF(0F, 0F, 0F, 0F);
        } else {
            final RectF rect = getBitmapDisplayRect();
            final float height = rect.height();
            final float width = rect.width();
            float deltaX = 0F;
            if (alsoNoEffect) {
                final int viewHeight = getHeight();
                if (height < viewHeight) {
                    deltaX = ((viewHeight - height) / 2.0F) - rect.top;
                } else if (0F < rect.top) {
                    deltaX = -rect.top;
                } else if (rect.bottom < viewHeight) {
                    deltaX = getHeight() - rect.bottom;
                }
            }
            float deltaY = 0F;
            if (hasNoEffect) {
                final int viewWidth = getWidth();
                if (width < viewWidth) {
                    deltaY = ((viewWidth - width) / 2.0F) - rect.left;
                } else if (0F < rect.left) {
                    deltaY = -rect.left;
                } else if (rect.right < viewWidth) {
                    deltaY = viewWidth - rect.right;
                }
            }
            result = new RectF(deltaY, deltaX, 0F, 0F);
        }
        return result;
    }

    private void translateImage(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        setImageMatrix(getDisplayMatrix());
    }


    /**
     * The pivot arguments are not read; the zoom always animates back to scale 1 around the view
     * center over 50 ms.
     */
    public final void resetZoom(final float pivotX, final float pivotY) {
        animateZoom(1F, getWidth() / 2F, getHeight() / 2F, 50);
    }

    /**
     * Caps the target at minScale, then divides by the current scale, because postScale
     * multiplies. Going from scale 2 to scale 3 posts a factor of 1.5. The subclass is notified
     * before the bounds correction runs.
     */
    protected final void zoomAt(float scale, float pivotX, float pivotY) {
        float f = scale > minScale ? minScale : scale;
        f /= getCurrentScale();
        suppMatrix.postScale(f, f, pivotX, pivotY);
        setImageMatrix(getDisplayMatrix());
        onScaleChanged(getCurrentScale());
        ensureInBounds(true, true);
    }

    public final void scrollBy(float x, float y) {
        scrollByClamped(x, y);
    }

    /**
     * Clamps the requested delta so no blank space scrolls into view, applies it, then re-centers
     * any axis that fits inside the view.
     */
    protected final void scrollByClamped(float dx, float dy) {
        RectF rect = computeScrollOffset(getBitmapDisplayRect(), new RectF(dx, dy, 0F, 0F));
        translateImage(rect.left, rect.top);
        ensureInBounds(true, true);
    }

    /**
     * Writes the clamped deltas back into downDelta and returns that same object; a null rect
     * passes it through unchanged. For example, with top -100, bottom 1900 in a 1000-high view and
     * dy +150, the new top would be 50. dy is then cut to 100, so the top lands at 0. The casts
     * truncate the deltas toward zero.
     */
    private RectF computeScrollOffset(RectF displayBitmap, RectF downDelta) {
        RectF result;
        if (null != displayBitmap && null != downDelta) {
            final float viewHeight = getHeight();
            final float viewWidth = getWidth();
            // Zero keeps the clamped edge flush with the view edge.
            final float ADJUSTMENT = 0F;
            // Determine if the bitmap can be scrolled to with no white space
            // in between
            if (0F <= displayBitmap.top && displayBitmap.bottom <= viewHeight) {
                // set the "downDelta.top" delta to zero since no scrolling can
                // occur up or down since all the content is being displayed
                downDelta.top = 0;
            }

            if (0F <= displayBitmap.left && displayBitmap.right <= viewWidth) {
                downDelta.left = 0;
            }

            if ((0F <= (displayBitmap.top + downDelta.top) && displayBitmap.bottom > viewHeight)) {
                downDelta.top = (int) (0F - displayBitmap.top);
            }

            if (displayBitmap.bottom + downDelta.top <= viewHeight - ADJUSTMENT
                    && 0F > displayBitmap.top) {
                downDelta.top = (int) (viewHeight - ADJUSTMENT - displayBitmap.bottom);
            }

            final float width = viewWidth;
            // The horizontal clamps apply in sequence, so when both fire, the second, right-edge
            // alignment decides the delta.
            if (0F <= (displayBitmap.left + downDelta.left)) {
                downDelta.left = (int) (0F - displayBitmap.left);
            }

            if (displayBitmap.right + downDelta.left <= width - ADJUSTMENT) {
                downDelta.left = (int) (width - ADJUSTMENT - displayBitmap.right);
            }
            result = downDelta;
        } else {
            result = downDelta;
        }
        return result;
    }

    /**
     * Cubic ease-out computed only from end. With t = time/duration - 1 the result is end*(t^3+1):
     * 0 at time 0, end at duration, and 0.875*end halfway.
     */
    public static float easeOut(float time, float start, float end, float duration) {
        return end * ((time = time / duration - 1F) * time * time + 1F) + 0F;
    }

    /**
     * Scrolls by the totals end (x) and pivotY (y) over a fixed 300 ms. Each frame scrolls only by
     * the difference since the previous one, so the steps add up to the eased totals. A last
     * fit-offset correction follows the final frame.
     */
    protected final void animateScroll(final float end, final float pivotY,
                                       final float duration) {
        final long starttime = System.currentTimeMillis();
        handler.post(new Runnable() {

            float lastX;
            float lastY;

            public void run() {
                long now = System.currentTimeMillis();
                // Capping the elapsed time makes the last frame land exactly on the totals and
                // stops the loop.
                float currentMs = Math.min(300F, now - starttime);
                float currentX = easeOut(currentMs, 0, end, 300F);
                float currentY = easeOut(currentMs, 0, pivotY, 300F);
                scrollByClamped(currentX - lastX, currentY - lastY);
                lastX = currentX;
                lastY = currentY;
                if (currentMs < 300F) {
                    handler.post(this);
                } else {
                    RectF rect = computeFitOffset(true, true);
                    if (0F != rect.left || 0F != rect.top) {
                        scrollBy(rect.left, rect.top);
                    }
                }
            }
        });
    }

    /**
     * Interpolates the scale linearly from the value at the start and passes the absolute scale to
     * zoomAt on each frame. For example, going from 1 to 3 over 50 ms adds 0.04 per ms, giving 2
     * at 25 ms.
     */
    protected final void animateZoom(float endScale, float pivotX, float pivotY,
                                     float duration) {
        long startTime = System.currentTimeMillis();
        float incrementPerMs = (endScale - getCurrentScale()) / duration;
        float oldScale = getCurrentScale();
        handler.post(new Runnable() {
            public void run() {
                long now = System.currentTimeMillis();
                float currentMs = Math.min(duration, now - startTime);
                float currentScale = oldScale + (incrementPerMs * currentMs);
                zoomAt(currentScale, pivotX, pivotY);
                if (currentMs < duration) {
                    handler.post(this);
                }
            }
        });
    }
}
