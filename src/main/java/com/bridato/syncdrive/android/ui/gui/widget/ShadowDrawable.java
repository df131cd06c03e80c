/*
 * Draws another drawable framed by four stretched shadow bitmaps. draw first checks that the
 * wrapped drawable is still usable. It then works out a frame: either this drawable's bounds or,
 * with keepAspectRatio, the largest centered box inside them that has the content's intrinsic
 * aspect ratio. It paints the left, right, top and bottom shadow strips into that frame, then the
 * content inset by the four sizes on top of them.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bridato.syncdrive.android.model.thumbnails.RecyclingBitmapDrawable;

import java.lang.ref.WeakReference;

public class ShadowDrawable extends Drawable {

	/**
	 * Held through WeakReference, so this drawable does not keep the bitmaps alive; a collected
	 * bitmap just stops being drawn.
	 */
	private WeakReference<Bitmap> cornerTopLeft, cornerTopRight, edgeTop, edgeBottom;
	private Drawable drawable;
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    /**
     * Insets in pixels: the width of the left and right shadow strips, the height of the top and
     * bottom ones, and the gap between frame and content.
     */
    private int leftSize, rightSize, topSize, bottomSize;
    private boolean centerCrop;
    private boolean keepAspectRatio;

	public ShadowDrawable(Drawable drawable,Bitmap cornerTopLeft, Bitmap cornerTopRight, Bitmap edgeTop, Bitmap edgeBottom,
			int leftSize, int rightSize, int topSize, int bottomSize, boolean keepAspectRatio) {
		this.drawable = drawable;
		this.cornerTopLeft = new WeakReference<Bitmap>(cornerTopLeft);
		this.cornerTopRight = new WeakReference<Bitmap>(cornerTopRight);
		this.edgeTop = new WeakReference<Bitmap>(edgeTop);
		this.edgeBottom = new WeakReference<Bitmap>(edgeBottom);
		this.leftSize = leftSize;
		this.rightSize = rightSize;
		this.topSize = topSize;
		this.bottomSize = bottomSize;
		this.keepAspectRatio = keepAspectRatio;
	}
	
    @Override
    public void draw(Canvas canvas) {
        // A null drawable is invalid and nothing is drawn. A RecyclingBitmapDrawable is tested
        // first, so its own isBitmapValid decides. A BitmapDrawable is valid while its bitmap is
        // not recycled; any other drawable, and a BitmapDrawable holding no bitmap, counts as
        // valid.
        boolean bitmapValid = false;
        if (drawable != null) {
            if (drawable instanceof RecyclingBitmapDrawable) {
                bitmapValid = ((RecyclingBitmapDrawable) drawable).isBitmapValid();
            } else if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmapValid = !((BitmapDrawable) drawable).getBitmap().isRecycled();
            } else {
                bitmapValid = true;
            }
        }

        if (!bitmapValid) {
            return;
        }
        // Resets the source origin, which the centerCrop branch may have moved on an earlier draw.
        srcRect.top = 0;
        srcRect.left = 0;

		// right and bottom start at 0, so without keepAspectRatio, or without an intrinsic size,
		// setBoundsOrCopy falls back to this drawable's bounds.
		int defaultMargin = 0;
		int keepWidth = defaultMargin, keepHeight = defaultMargin;

    	int right = keepWidth;
    	int bottom = keepHeight;
		int left = defaultMargin;
		int top = defaultMargin;
        if(keepAspectRatio) {
    		int originalWidth = drawable.getIntrinsicWidth();
    		int originalHeight = drawable.getIntrinsicHeight();

    		if(originalWidth > 0 && originalHeight > 0) {
    			copyBounds(dstRect);
    			float aspectRatioView = ((float)dstRect.width())/dstRect.height();
    			float aspectRatioDra = ((float)originalWidth)/originalHeight;
    			// Example: bounds 0,0,300,100 and content 100x100 give a view ratio of 3 against
    			// 1, so the wider branch runs. The margin is (300 - 100)/2 = 100 and the frame
    			// becomes 100,0,200,100. A relatively taller view takes the else branch, which
    			// centers vertically the same way.
    			if(Math.abs(aspectRatioView) > aspectRatioDra) {
    				defaultMargin = (dstRect.width()-(Math.abs(dstRect.height()*originalWidth)/originalHeight))/2;
    				left = dstRect.left + defaultMargin;
    				right = dstRect.left + (Math.abs(originalWidth*dstRect.height())/originalHeight)+defaultMargin;
    				top = dstRect.top;
    				bottom = dstRect.bottom;
    			} else {
    				defaultMargin = (dstRect.height()-(Math.abs(dstRect.width()*originalHeight)/originalWidth))/2;
    				top = dstRect.top + defaultMargin;
    				bottom = dstRect.top + (Math.abs(originalHeight*dstRect.width())/originalWidth)+defaultMargin;
    				left = dstRect.left;
    				right = dstRect.right;
    			}
    		}
        }
        
        // The bitmap in cornerTopLeft is stretched over the left strip: leftSize wide, running
        // from topSize below the frame's top to bottomSize above its bottom. The next block does
        // the same on the right.
        if (cornerTopLeft.get() != null) {
            setBoundsOrCopy(dstRect, left, top, right, bottom);
            srcRect.right = cornerTopLeft.get().getWidth();
            srcRect.bottom = cornerTopLeft.get().getHeight();
            dstRect.top += topSize;
            dstRect.right = dstRect.left + leftSize;
            dstRect.bottom -= bottomSize;
            canvas.drawBitmap(cornerTopLeft.get(), srcRect, dstRect, null);
        }
        if (cornerTopRight.get() != null) {
            setBoundsOrCopy(dstRect, left, top, right, bottom);
            srcRect.right = cornerTopRight.get().getWidth();
            srcRect.bottom = cornerTopRight.get().getHeight();
            dstRect.left = dstRect.right - rightSize;
            dstRect.top += topSize;
            dstRect.bottom -= bottomSize;
            canvas.drawBitmap(cornerTopRight.get(), srcRect, dstRect, null);
        }
        // The top and bottom strips run between the side strips, so the four corner squares where
        // strips would meet are left unpainted.
        if (edgeTop.get() != null) {
            setBoundsOrCopy(dstRect, left, top, right, bottom);
            srcRect.right = edgeTop.get().getWidth();
            srcRect.bottom = edgeTop.get().getHeight();
            dstRect.left += leftSize;
            dstRect.right -= rightSize;
            dstRect.bottom = dstRect.top + topSize;
            canvas.drawBitmap(edgeTop.get(), srcRect, dstRect, null);
        }
        if (edgeBottom.get() != null) {
            setBoundsOrCopy(dstRect, left, top, right, bottom);
            srcRect.right = edgeBottom.get().getWidth();
            srcRect.bottom = edgeBottom.get().getHeight();
            dstRect.left += leftSize;
            dstRect.right -= rightSize;
            dstRect.top = dstRect.bottom - bottomSize;
            canvas.drawBitmap(edgeBottom.get(), srcRect, dstRect, null);
        }

        setBoundsOrCopy(dstRect, left, top, right, bottom);

        // Crops in height only: the source keeps the bitmap's full width and takes a centered band
        // matching the frame's height-to-width ratio. Example: a 200x100 frame gives ratio 0.5, so
        // a 400x400 bitmap gives newHeight 200, top 100 and source rows 100 to 300.
        if (centerCrop && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            double ratio = Math.abs(((double) dstRect.height() / (double) dstRect.width()));
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int newHeight = (int) (ratio * width);
            srcRect.top = (height - newHeight) >> 1;
            srcRect.left = 0;
            srcRect.right = width;
            srcRect.bottom = srcRect.top + newHeight;

            dstRect.left += leftSize;
            dstRect.top += topSize;
            dstRect.right -= rightSize;
            dstRect.bottom -= bottomSize;
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        } else {
            drawable.setBounds(dstRect.left + leftSize, dstRect.top + topSize, dstRect.right - rightSize, dstRect.bottom - bottomSize);
            drawable.draw(canvas);
        }
	}

    /**
     * A right or bottom of 0 or below means no frame was computed, so this drawable's own bounds
     * are used instead.
     */
    private void setBoundsOrCopy(Rect bounds, int left, int top, int right, int bottom) {
        if (right <= 0 || bottom <= 0) {
            copyBounds(bounds);
        } else {
            bounds.set(left, top, right, bottom);
        }
    }

	/**
	 * Alpha and color filter requests are ignored and are not passed on to the wrapped drawable.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * Returns 0, the value of PixelFormat.UNKNOWN.
	 */
	@Override
	public int getOpacity() {
		return 0;
	}
	
	public final Drawable getDrawable(){
		return drawable;
	}

}
