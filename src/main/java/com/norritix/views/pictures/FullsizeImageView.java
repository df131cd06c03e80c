/*
 * A full-screen photo viewer that keeps three bitmaps on a horizontal strip: the current item and
 * its previous and next neighbours. Each bitmap has its own matrix, and the user can pan,
 * pinch-zoom and swipe between items of a shared list; setItems must be called before loadImage or
 * any touch handling, since both index into items. Touch events go to a ScaleGestureDetector and a
 * GestureDetector, and a fling, or a release after dragging far enough, starts slideTo. slideTo's
 * background thread drives animHandler until the neighbour reaches its resting spot, and then
 * loadImage shifts the three slots. loadImage fetches whatever is missing: for async nodes through
 * downloadImage and the ImageLoader (thumbnail first, original chained by onImageLoaded), and for
 * other nodes on the main handler plus delayed ImageLoadingTask timers. Loaded bitmaps go through
 * setImage, which recycles the bitmap it replaces, and onDraw refits pictures lazily whenever
 * fitted or initSideImages asks for it.
 */
package com.norritix.views.pictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.core.FileCache;
import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.MemoryCache;
import com.jalrorio.providers.PhotoItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FullsizeImageView extends View {
	/**
	 * Payload of the animation messages; slideTo creates one per slide and sends that same
	 * instance on every tick, so a delta flipped by animHandler applies to all later ticks of the
	 * slide.
	 */
	class AnimMsg {
		public int imgToLoad;
		public float delta;
	}

	/**
	 * Handles single-finger gestures; multi-pointer events and events during a pinch are refused
	 * so they do not fight ImageScaleListener.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1
					|| mScaleDetector.isInProgress()) {
				return false;
			}
			float diffX = e2.getX() - e1.getX();
			float diffY = e2.getY() - e1.getY();
			// Zoomed out below 1, a fling is consumed and does nothing; at exactly 1 it changes
			// item; zoomed in, it pans.
			if (mScaleFactor < 1f) {
				return true;
			} else if (mScaleFactor == 1) {
				// getCurX is the pan offset of the support matrix, compared with the resting left
				// edge. A positive gap means the picture was pulled right, so the previous item is
				// shown; a negative gap shows the next one. At either end of the list the fling is
				// swallowed.
				float x = getCurX();
				if (x > minCenterX) {
					if (currentInd - 1 < 0)
						return true;

					cancelLongClick = true;
					animLeft = true;
					slideTo(false, currentInd - 1);
				} else if (x < minCenterX) {
					try {
						if (currentInd + 1 >= items.size())
							return true;

						cancelLongClick = true;
						animLeft = false;
						slideTo(true, currentInd + 1);
					}catch(Error e){}
					catch(Exception ex){}
				}

				return true;
			} else {
				if (animate)
					return true;

				// Only a fast fling, over 800 px/s on either axis, pans. It moves by half the drag
				// distance with a 300 ms ease-out, and only while the picture overflows the right
				// side with its left edge at or left of the view's edge.
				if ((Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800)) {
					if (getBitmapRect().left <= 0
							&& getBitmapRect().right > getWidth())
						scrollBy(diffX / 2, diffY / 2, 300);
					invalidate();
				}

				return super.onFling(e1, e2, velocityX, velocityY);
			}
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// cancelLongClick is set by any slide, extra pointer or release, so a long press fires
			// only for a single finger that stayed down.
			if (!cancelLongClick && !animate) {
				FullsizeImageView.this.performLongClick();
			}
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (animate)
				return true;
			if (e1 == null || e2 == null)
				return false;
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
				return false;
			if (mScaleDetector.isInProgress())
				return false;
			if (mScaleFactor < 1f) {
				return true;
			}
			// sliding stays true until ACTION_UP clears it, which keeps onDraw from snapping the
			// picture back while the finger is still dragging.
			sliding = true;

			// GestureDetector reports distance as previous minus current position, so the sign is
			// flipped to move the pictures with the finger.
			float dx = -distanceX;
			float dy = -distanceY;

			scrollBy(dx, dy);
			invalidate();

			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			FullsizeImageView.this.performClick();
			return super.onSingleTapConfirmed(e);
		}
	}

	/**
	 * Timer task that replaces a thumbnail in one of the three slots with the full-size bitmap. It
	 * runs on the Timer thread and reads currentInd and the thumbnail flags as they are when it
	 * fires.
	 */
	class ImageLoadingTask extends TimerTask {

		private int imgLoad;

		public ImageLoadingTask(int img) {
			imgLoad = img;
		}

		/**
		 * Loads the full size bitmap of the item through its node, trying twice.
		 * Returns null on failure.
		 **/
		Bitmap loadOneImage(int index) {
			Bitmap bitmap = null;
			try {
				PhotoItem pi = (PhotoItem) items.get(index);
				bitmap = pi.getNode().loadImage(pi);

				if (bitmap == null) {
					/**
					 * файла нет попробуем загрузить
					 */
					bitmap = pi.getNode().loadImage(pi);

					if (bitmap == null) {
						return null;
					}
				}
			} catch (Exception ex) {
				/**
				 * что то пошло не так
				 */
				return null;
			} catch (Error ex) {
				/**
				 * что то пошло не так
				 */
				return null;
			}
			return bitmap;
		}

		@Override
		public void run() {
			// Skipped during a slide, and when the target slot already holds a full-size bitmap
			// (its thumbnail flag is false), so a late task does not repeat finished work.
			if (animate)
				return;

			if (imgLoad == currentInd - 1 && !imageLThumbnail)
				return;

			if (imgLoad == currentInd + 1 && !imageRThumbnail)
				return;

			if (imgLoad == currentInd && !imageThumbnail)
				return;

			Bitmap image = loadOneImage(imgLoad);

			if (image != null) {
				// setImage refuses while a slide or translation runs; the freshly decoded bitmap
				// is then recycled here, since nothing else holds it.
				if (!setImage(image, imgLoad, false))
					image.recycle();
			}
		}
	}

	/**
	 * Cubic ease-out where start is the offset and end is the total change. For example, time 150
	 * of duration 300 gives (0.5 - 1)^3 + 1 = 0.875 of end. scrollBy passes the elapsed time
	 * clamped to the duration, so its last call returns start + end.
	 */
	private static class Cubic {
		public static float easeOut(float time, float start, float end,
				float duration) {
			return end * ((time = time / duration - 1) * time * time + 1)
					+ start;
		}
	}

	/**
	 * Pinch zoom for the centre picture; afterwards the side pictures are shifted so they stay
	 * attached to the centre picture's new edges.
	 */
	class ImageScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		RectF rectstart = new RectF();

		@Override
		public boolean onScale(ScaleGestureDetector detector) {

			sliding = true;

			// The requested scale is the current factor times this event's ratio, clamped to
			// minScale 0.9 and maxScale 7. For example, factor 2 with ratio 1.5 gives 3, while
			// factor 6 with ratio 1.5 gives 7.
			float targetScale = mScaleFactor * detector.getScaleFactor();

			rectstart.left = 0;
			rectstart.right = imageWidth();
			rectstart.top = 0;
			rectstart.bottom = imageHeight();
			getImageViewMatrix().mapRect(rectstart);

			// The left pan offset and the mapped right edge are sampled before and after the zoom.
			// The left picture moves by the change of the offset, and the right picture by the
			// change of the right edge.
			float curX = getCurX();
			float curWidth = rectstart.right;

			targetScale = Math.min(maxScale,
					Math.max(targetScale, minScale));
			zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());

			mScaleFactor = Math.min(maxScale,
					Math.max(targetScale, minScale));

			rectstart.left = 0;
			rectstart.right = imageWidth();
			rectstart.top = 0;
			rectstart.bottom = imageHeight();
			getImageViewMatrix().mapRect(rectstart);
			float zoomX = getCurX();
			float zoomWidth = rectstart.right;
			mLeftMatrix.postTranslate(zoomX - curX, 0);
			mRightMatrix.postTranslate(zoomWidth - curWidth, 0);
			invalidate();

			return true;
		}
	}

	/**
	 * Delay in milliseconds before an ImageLoadingTask swaps a thumbnail for the full-size bitmap.
	 */
	protected final static int LOAD_IMAGE_TIMER_DELAY = 300;

	/**
	 * Bitmaps of the current item and of its previous and next neighbours; this view recycles each
	 * one when it is replaced, shifted out or cleared.
	 */
	private Bitmap image;

	private Bitmap imageL;

	private Bitmap imageR;

	/**
	 * Number of images that are cached around current one
	 */
	private int cacheWindowSize = 1;

	/**
	 * True while slideTo's animation runs. It blocks touch input, loading tasks, setImage and
	 * translations, and clearing it ends the animation thread's loop.
	 */
	private boolean animate = false;

	/**
	 * Direction of the running slide: true when moving to the previous item, so animHandler
	 * watches the left picture; false to watch the right one.
	 */
	private boolean animLeft = false;

	private boolean cancelLongClick = false;

	/**
	 * Index into items of the centre picture; -1 when nothing is loaded, so any valid index passed
	 * to loadImage is treated as new.
	 */
	private int currentInd = -1;

	/**
	 * When false, the next onDraw refits the centre picture through fitToParent(1), which also
	 * resets zoom and pan.
	 */
	private boolean fitted = false;

	private boolean fullsizeLoaded = false;

	/**
	 * Accumulated horizontal pan of the whole strip. panBy adds to it and fitToParent uses it to
	 * place the pictures; it is reset to 0 when a slide ends or layout runs.
	 */
	protected int mCenter;

	protected GestureListener mGestureListener;

	protected GestureDetector mGestureDetector;

	protected int mLeft;

	protected int mRight;

	/**********************************************************************/

	protected Timer ImageLoadingTimer = new Timer();

	/**
	 * True when the slot holds only a thumbnail, a placeholder or nothing, meaning a full-size
	 * load is still wanted for it; nullImages and a slot shift set the emptied slot back to true.
	 */
	private boolean imageRThumbnail = true;

	private boolean imageLThumbnail = true;

	private boolean imageThumbnail = true;

	/**
	 * When true, the next onDraw refits the side pictures next to the centre one.
	 */
	private boolean initSideImages = true;

	private ArrayList<ContentItem> items = null;

	/**
	 * Upper zoom bound, and also the cap on the fit scale in getProperBaseMatrix and fitToParent.
	 */
	private float maxScale = 7;

	/**
	 * Base matrices fit each bitmap to the view. mSuppMatrix holds the user's zoom and pan on top
	 * of mBaseMatrix for the centre picture, while mLeftMatrix and mRightMatrix are the complete
	 * transforms of the side pictures.
	 */
	protected Matrix mBaseLeftMatrix = new Matrix();

	protected Matrix mBaseMatrix = new Matrix();

	protected Matrix mBaseRightMatrix = new Matrix();

	protected Matrix mCanvasMatrix = new Matrix();

	protected final Matrix mDisplayMatrix = new Matrix();

	protected final Handler mHandler = new Handler();

	/**
	 * Lower bound for pinch zoom; when released below 1, the picture zooms back to 1.
	 */
	private float minScale = 0.9f;

	protected Matrix mLeftMatrix = new Matrix();

	/**
	 * Shared buffer for getValue, overwritten on every call.
	 */
	protected final float[] mMatrixValues = new float[9];

	protected Matrix mRightMatrix = new Matrix();

	/**
	 * Factors of the zooms
	 */
	private float mScaleFactor = 1;

	private float mScaleFactorL = 1;

	private float mScaleFactorR = 1;

	protected ScaleGestureDetector mScaleDetector;

	protected Matrix mSuppMatrix = new Matrix();

	/**
	 * Resting left edges recorded by fitToParent: where each picture sits when fitted and
	 * unpanned. The slide animation and the snap-back steer toward them.
	 */
	private float minCenterX;

	private float minLeftX;

	private float minRightX;

	/**
	 * True while a finger drags or pinches; onDraw snaps the picture back only after release
	 * clears it.
	 */
	private boolean sliding = true;

	/**
	 * True while translateToLeft or translateToRight runs its handler loop; it keeps a second one
	 * from starting and makes setImage refuse.
	 */
	private boolean translating = false;

	/**********************************************************************/

	RectF bitmapRect = new RectF();

	/**
	 * Reused result objects of getCenter, getBitmapRect, getLeftBitmapRect and getRightBitmapRect;
	 * a caller must read one before the next call overwrites it.
	 */
	RectF centerRect = new RectF();

	RectF leftBitmapRect = new RectF();

	RectF rightBitmapRect = new RectF();

	/**
	 * Temporary field
	 */
	private int tempImgToLoad;

	/**
	 * Set while loadImage is running
	 */
	boolean isInLoad=false;
	
	/**
	 * Allows to change results order asynchronously
	 */

	final ImageLoader mLoader = new ImageLoader(mHandler, 10);

	/**
	 * Handler that performs one step of the slide for each message sent by slideTo's thread.
	 */
	private Handler animHandler;

	public FullsizeImageView(Context context) {
		this(context, null, 0);
	}

	public FullsizeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * animHandler binds to the looper of the thread that constructs the view, so each slide step
	 * runs on that thread.
	 */
	public FullsizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mScaleDetector = new ScaleGestureDetector(context,
				new ImageScaleListener());

		mGestureDetector = new GestureDetector(context, new GestureListener());

		animHandler = new Handler() {
			public void handleMessage(Message msg) {
				// Messages still queued after the slide has ended are dropped.
				if (!animate)
					return;

				try {
					AnimMsg aMsg = (AnimMsg) msg.obj;
					AnimMsg sMsg = aMsg;

					float leftX = getLeftBitmapRect().left;
					float rightX = getRightBitmapRect().left;

					// The slide ends when the watched side picture is within 11 px of its resting
					// left edge. With 10 px steps that is the first tick it arrives: in a 1080 px
					// view the right picture starts 1130 px away, which takes 113 ticks of at
					// least 5 ms each.
					if ((animLeft && Math.abs(leftX - minLeftX) < 5 * 2 + 1)
							|| (!animLeft && Math.abs(rightX - minRightX) < 5 * 2 + 1)) {
						animate = false;
						// loadImage shifts the slots to the target index, and clearing fitted and
						// setting initSideImages makes the next draw refit all pictures.
						loadImage(sMsg.imgToLoad);
						mScaleFactor = 1;
						fitted = false;
						mCenter = 0;
						initSideImages = true;
						invalidate();
					} else if ((rightX < minRightX || leftX > minLeftX) && imageR != null) {
						aMsg.delta = -aMsg.delta;
						animLeft = !animLeft;
						animate = false;
						mCenter = 0;
						loadImage(sMsg.imgToLoad);
						mScaleFactor = 1;

						fitToParent(1);
						fitToParent(0);
						fitToParent(2);
						invalidate();
					} else {
						// Otherwise all three pictures move by delta, 10 px per tick.
						panBy(aMsg.delta, 0);
						invalidate();
					}

				} catch(Exception e){}
			}
		};
	}

	/**
	 * Applies the offset from getCenter to mSuppMatrix through postTranslate; horizontal centring
	 * happens only when the picture is narrower than the view.
	 */
	protected void center(boolean horizontal, boolean vertical, RectF bitmapRect) {
		if (image == null) {
			return;
		}
		RectF rect = getCenter(horizontal, vertical, bitmapRect);
		if (rect.left != 0 || rect.top != 0) {
			postTranslate(rect.left, rect.top);
		}
	}

	/**
	 * Same as center, but applied to mLeftMatrix; centerRight below does the same with
	 * mRightMatrix.
	 */
	protected void centerLeft(boolean horizontal, boolean vertical,
			RectF bitmapRect) {
		if (imageL == null) {
			return;
		}
		RectF rect = getCenter(horizontal, vertical, bitmapRect);

		if (rect.left != 0 || rect.top != 0) {
			mLeftMatrix.postTranslate(rect.left, rect.top);
		}
	}

	protected void centerRight(boolean horizontal, boolean vertical,
			RectF bitmapRect) {
		if (imageR == null) {
			return;
		}
		RectF rect = getCenter(horizontal, vertical, bitmapRect);
		if (rect.left != 0 || rect.top != 0) {
			mRightMatrix.postTranslate(rect.left, rect.top);
		}
	}

	/**
	 * Resets the current index and releases all images
	 */
	public void clear() {
		currentInd = -1;

		nullImages();
	}

	/**
	 * Queues the item of the holder in the loader, retrying up to three times on failure
	 */
	void addImageToLoader(final CommonItemHolder holder, boolean isThumbnail,
			final boolean postAtFront) {
		// The callback gets null on failure. The holder's retryCount is raised and the request is
		// queued again until the count reaches 3, after which the slot keeps whatever it shows. A
		// success goes to onImageLoaded, which places the bitmap and may chain the full-size
		// request.
		mLoader.getBitmap(holder.item, 0, new  ImageLoader.LoadedCallback() {
			@Override
			public void run(Bitmap result) {
				if (result==null) {
					holder.retryCount++;
					if (holder.retryCount<3) {
						addImageToLoader(holder, isThumbnail, postAtFront);
					} 
				}
				else
				{
					onImageLoaded(holder, result); // загружена
				}
			} 
		}
				, postAtFront, true, isThumbnail, holder, currentInd);
	}

	/**
	 * Requests one image for a strip slot: ind 0 is the previous item, 1 the current, 2 the next,
	 * and 3 or more a prefetch ahead, so the item index is currentInd + ind - 1. For example,
	 * currentInd 5 with ind 3 gives item 7. A cached thumbnail for slots 0 to 2 is placed at once
	 * and the full-size request follows. Anything not found goes to the loader, with the current
	 * slot queued at the front.
	 */
	private void downloadImage(String url, CommonItemHolder itemHolder,
			boolean isThumbnail, int ind) {
		boolean imgFound = false;
		boolean bInSecondaryCache = false;
		String key = ImageDownloader.getMD5Key(url);
		int position = currentInd + ind - 1;

		// Prefetch slots skip the file-cache lookup and always go to the loader.
		boolean bForSecondaryCacheOnly = (ind > 2);

		itemHolder.index = position;
		itemHolder.uri = url;

		MemoryCache.ImageType imageType = isThumbnail?MemoryCache.ImageType.THUMBNAIL:MemoryCache.ImageType.ORIGINAL;

		/**
		 * ищем на вторичном кеше для тумбов только
		 **/
		if (NorriTixActivity.singletone.getCurrentNode().needCaching(imageType)) {
			if (isThumbnail && !bForSecondaryCacheOnly) {
				Bitmap bitmap = FileCache.getFromCache(key, imageType);

				bInSecondaryCache = (bitmap != null);
				if (bInSecondaryCache) {
					if (bitmap != null) {
						// A bitmap that setImage refuses is recycled, since nothing else
						// references it.
						if (setImage(bitmap, position, isThumbnail)) {
							fitted = false;
						} else {
							bitmap.recycle();
						}
						invalidate();
					}
					// ищем фуллсайз
					if (isThumbnail) {
						// This call passes isThumbnail false, so its own cache lookup is skipped
						// and it goes straight to the loader.
						downloadImage(items.get(position).getUri(), itemHolder,
								false, ind);
					}
					imgFound = true;
				}
			} 
		}

		if (!imgFound) {
			itemHolder.isThumbnail = isThumbnail;
			addImageToLoader(itemHolder, isThumbnail, ind == 1);
		}
	}

	/**
	 * Fits one slot to the view: 0 the previous picture, 1 the current, 2 the next. The picture is
	 * scaled to fit and centred, and its resting left edge is recorded. Side pictures are then
	 * pushed one view width plus a 50 px gap away, shifted by mCenter; for example, width 1080
	 * with mCenter 0 moves the left picture by -1130 and the right by +1130. Without a centre
	 * bitmap nothing is fitted, even for a side slot.
	 */
	public void fitToParent(int ind) {
		if (image == null) {
			fitted = true;
			return;
		}

		float scale, scaleX, scaleY;

		int w = image.getWidth();
		int h = image.getHeight();
		switch (ind) {
		case 0:
			if (imageL != null) {
				w = imageL.getWidth();
				h = imageL.getHeight();
			}
			break;
		case 2:
			if (imageR != null) {
				w = imageR.getWidth();
				h = imageR.getHeight();
			}
			break;
		}

		scaleX = (float) getWidth() / w;
		scaleX = Math.min(scaleX, maxScale);
		scaleY = (float) getHeight() / h;
		scaleY = Math.min(scaleY, maxScale);
		scale = Math.min(scaleX, scaleY);

		if (w <= getWidth() && h <= getHeight()) {
			// if we image fits view

			switch (ind) {
			case 0:
				mScaleFactorL = scale;
				break;
			case 2:
				mScaleFactorR = scale;
				break;
			}

		} else {
			switch (ind) {
			case 0:
				mScaleFactorL = scale;
				break;
			case 2:
				mScaleFactorR = scale;
				break;
			}
		}

		switch (ind) {
		case 0:
			if (imageL != null) {
				getProperBaseMatrix(imageL, mBaseLeftMatrix);
				mLeftMatrix.set(mBaseLeftMatrix);
				centerLeft(true, true, getLeftBitmapRect());
				minLeftX = getLeftBitmapRect().left;
				mLeftMatrix.postTranslate(
						-getWidth() + mCenter - 50,
						0);
			}
			break;
		case 1:
			// Fitting the centre discards the user's zoom and pan by resetting mSuppMatrix and the
			// scale factor.
			getProperBaseMatrix(image, mBaseMatrix);
			mSuppMatrix.reset();
			setImageMatrix(Command.Layout, getImageViewMatrix());

			mScaleFactor = 1;

			center(true, true, getBitmapRect());
			minCenterX = getBitmapRect().left;
			postTranslate(mCenter, 0);
			break;
		case 2:
			if (imageR != null) {
				getProperBaseMatrix(imageR, mBaseRightMatrix);
				mRightMatrix.set(mBaseRightMatrix);
				centerRight(true, true, getRightBitmapRect());
				minRightX = getRightBitmapRect().left;
				mRightMatrix.postTranslate(getWidth() + mCenter + 50,
						0);
			}
			break;
		}
		fitted = true;
	}

	/**
	 * Maps the centre bitmap's bounds through the base and support matrices into the reused
	 * bitmapRect. Without a bitmap it returns a new rect of the view's size and resets minCenterX
	 * to 0.
	 */
	protected RectF getBitmapRect() {
		if (image == null) {
			minCenterX = 0;
			return new RectF(0, 0, getWidth(), getHeight());
		}
		final Matrix m = getImageViewMatrix();
		bitmapRect.left = 0;
		bitmapRect.right = imageWidth();
		bitmapRect.top = 0;
		bitmapRect.bottom = imageHeight();
		m.mapRect(bitmapRect);
		return bitmapRect;
	}

	/**
	 * Computes, but does not apply, the translation that centres a rect; it is returned in left
	 * and top of the shared centerRect, with right and bottom zeroed. Vertically, a short picture
	 * is centred and a tall one has its gap closed at the top or bottom; horizontally, only a
	 * narrow picture is centred. For example, view height 1920 and picture height 1000 at top 100
	 * give deltaY (1920 - 1000) / 2 - 100 = 360.
	 */
	protected RectF getCenter(boolean horizontal, boolean vertical,
			RectF bitmapRect) {
		final float height = bitmapRect.height();
		final float width = bitmapRect.width();
		float deltaX = 0;
		float deltaY = 0;
		if (vertical) {
			final int viewHeight = getHeight();
			if (height < viewHeight) {
				deltaY = (viewHeight - height) / 2 - bitmapRect.top;
			} else if (bitmapRect.top > 0) {
				deltaY = -bitmapRect.top;
			} else if (bitmapRect.bottom < viewHeight) {
				deltaY = getHeight() - bitmapRect.bottom;
			}
		}
		if (horizontal) {
			final int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - bitmapRect.left;
			}
		}
		centerRect.left = deltaX;
		centerRect.right = 0;
		centerRect.top = deltaY;
		centerRect.bottom = 0;
		return centerRect;
	}

	public float getCurSkewX() {
		return getCurSkewX(mSuppMatrix);
	}

	protected float getCurSkewX(Matrix matrix) {
		return getValue(matrix, Matrix.MSKEW_X);
	}

	public float getCurSkewY() {
		return getCurSkewY(mSuppMatrix);
	}

	protected float getCurSkewY(Matrix matrix) {
		return getValue(matrix, Matrix.MSKEW_Y);
	}

	/**
	 * These getters read single entries of mSuppMatrix, which holds only the user's zoom and pan,
	 * not the base fit.
	 */
	public float getCurX() {
		return getCurX(mSuppMatrix);
	}

	protected float getCurX(Matrix matrix) {
		return getValue(matrix, Matrix.MTRANS_X);
	}

	public float getCurY() {
		return getCurY(mSuppMatrix);
	}

	protected float getCurY(Matrix matrix) {
		return getValue(matrix, Matrix.MTRANS_Y);
	}

	/**
	 * Hands the bitmaps and their flags to a state object by reference, so another instance can
	 * take them over with setImages without reloading; this view keeps its own references too.
	 */
	public FullsizeImageState getImages() {
		FullsizeImageState state = new FullsizeImageState();
		state.setCenterImage(image);
		state.setLeftImage(imageL);
		state.setRightImage(imageR);
		state.setCurrentInd(currentInd);
		state.setScale(mScaleFactor);
		state.setScaleL(mScaleFactorL);
		state.setScaleR(mScaleFactorR);
		state.setFullsizeLoaded(fullsizeLoaded);
		state.setImageLThumbnail(imageLThumbnail);
		state.setImageRThumbnail(imageRThumbnail);
		state.setImageThumbnail(imageThumbnail);
		return state;
	}

	/**
	 * Combined transform of the centre picture, base fit followed by user zoom and pan, written
	 * into the shared mDisplayMatrix.
	 */
	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public int getImgInd() {
		return currentInd;
	}

	public ArrayList<ContentItem> getItems() {
		return items;
	}

	/**
	 * Without a left picture it fills the reused rect with the view bounds and resets minLeftX to
	 * 0; getRightBitmapRect does the same for the right side.
	 */
	protected RectF getLeftBitmapRect() {
		if (imageL == null) {
			minLeftX = 0;
			leftBitmapRect.left = 0;
			leftBitmapRect.right = getWidth();
			leftBitmapRect.bottom = getHeight();
			leftBitmapRect.top = 0;
			return leftBitmapRect;
		}
		final Matrix m = mLeftMatrix;
		leftBitmapRect.left = 0;
		leftBitmapRect.right = imageL.getWidth();
		leftBitmapRect.bottom = imageL.getHeight();
		leftBitmapRect.top = 0;
		m.mapRect(leftBitmapRect);
		return leftBitmapRect;
	}

	/**
	 * Resets the matrix to scale the bitmap to fit the view, capped at maxScale; for example, a
	 * 2160x1440 bitmap in a 1080x1920 view gets min(0.5, 1.33) = 0.5.
	 */
	protected void getProperBaseMatrix(Bitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		float w = viewWidth;
		if (bitmap != null)
			w = bitmap.getWidth();
		float h = viewWidth;
		if (bitmap != null)
			h = bitmap.getHeight();

		matrix.reset();

		float widthScale = Math.min(viewWidth / w, maxScale);
		float heightScale = Math.min(viewHeight / h, maxScale);
		float scale = Math.min(widthScale, heightScale);

		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / maxScale,
				(viewHeight - h * scale) / maxScale);
	}

	protected RectF getRightBitmapRect() {
		if (imageR == null) {
			minRightX = 0;
			rightBitmapRect.left = 0;
			rightBitmapRect.right = getWidth();
			rightBitmapRect.bottom = getHeight();
			rightBitmapRect.top = 0;
			return rightBitmapRect;
		}
		final Matrix m = mRightMatrix;
		rightBitmapRect.left = 0;
		rightBitmapRect.right = imageR.getWidth();
		rightBitmapRect.bottom = imageR.getHeight();
		rightBitmapRect.top = 0;
		m.mapRect(rightBitmapRect);
		return rightBitmapRect;
	}

	public float getScale() {
		return getScale(mSuppMatrix);
	}

	protected float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	public int imageHeight() {
		return (image != null) ? image.getHeight() : 0;
	}

	public int imageWidth() {
		return (image != null) ? image.getWidth() : 0;
	}

	public boolean isFullsizeLoaded() {
		return fullsizeLoaded;
	}

	/**
	 * Makes item ind the current one, returning at once if it already is. When moving by exactly
	 * one, the existing bitmaps shift a slot and the one falling off is recycled, so loaded
	 * pictures are reused; on a jump the slots are left as they are. Then the centre, right and
	 * left slots are requested, plus the prefetch window for async nodes.
	 */
	public void loadImage(int ind) { 
		try {
			if (currentInd == ind)
				return;

			isInLoad=true;
			
			Log.d("ImageLoader", "loadImage: " + ind );
			
			// The timer is replaced because a cancelled Timer cannot take new tasks; cancelling
			// also drops every pending ImageLoadingTask for the old position.
			ImageLoadingTimer.cancel();
			ImageLoadingTimer.purge();
			ImageLoadingTimer = null;
			ImageLoadingTimer = new Timer();

			fullsizeLoaded = false;

			 /*
			  * включить загруженное изображение и пересоздав таймер на
			  * asynchronic загрузку фулсайзов
			  */

			// включить в "центр", тот что слева; откл центр, включить справа;
			// откл справа;
			synchronized (this) {
				// Moving forward: the old left picture is recycled, centre becomes left and right
				// becomes centre, and the emptied right slot is flagged as needing a load. The
				// next branch mirrors this for moving back.
				if (currentInd == ind - 1) {
					imageLThumbnail = imageThumbnail;
					imageThumbnail = imageRThumbnail;
					imageRThumbnail = true;
					if (imageL != null)
						imageL.recycle();
					imageL = null;
					imageL = image;
					image = null;
					image = imageR;
					imageR = null;

				} else if (currentInd == ind + 1) {
					imageRThumbnail = imageThumbnail;
					imageThumbnail = imageLThumbnail;
					imageLThumbnail = true;
					if (imageR != null)
						imageR.recycle();
					imageR = image;
					image = imageL;
					imageL = null;
				} 

				NorriTixActivity activity = NorriTixActivity.singletone;
				currentInd = ind;
				/**
				 * кеш не включая центральную
				 */

				cacheWindowSize = activity.getCurrentNode()
						.numPrefetchFullsize();
				// The node's prefetch count bounds both the prefetch loop below and the window in
				// which onImageLoaded still chains full-size loads.
				mLoader.clearQueue(currentInd, cacheWindowSize);

				PhotoItem pi = null;

				pi = (PhotoItem) items.get(ind);
				// A null list entry shows the default photo and is marked fully loaded, so nothing
				// more is requested for it; the side slots are not touched.
				if (pi == null) {
					fullsizeLoaded = true;
					fitted = false;
					initSideImages = false;
					image = BitmapFactory.decodeResource(getResources(),
							R.drawable.default_photo);
					isInLoad=false;
					return;
				}

				// Async nodes: a centre slot with no bitmap shows the placeholder and asks for the
				// thumbnail first, whose arrival chains the original; a centre slot holding only a
				// thumbnail asks for the original directly.
				if (activity.getCurrentNode().isAsync()) {
					if (imageThumbnail && image == null) {
						image = BitmapFactory.decodeResource(getResources(),
								R.drawable.default_photo);
						CommonItemHolder holder = new CommonItemHolder();
						holder.index = currentInd;
						holder.iv = new ImageView(
								NorriTixActivity.singletone);
						holder.item = pi;
						holder.uri = pi.getThumbnailUri();

						downloadImage(pi.getThumbnailUri(), holder, true, 1);
					} else if (imageThumbnail || image == null) {

						CommonItemHolder holder = new CommonItemHolder();
						holder.index = currentInd;
						holder.iv = new ImageView(
								NorriTixActivity.singletone);
						holder.item = pi;
						holder.uri = pi.getUri();
						/**
						 * асинхронный узел
						 */
						downloadImage(pi.getUri(), holder, false, 1);
					}
				}
				else if (image == null ) {
					// Other nodes load the full-size bitmap through the node, deferred to the
					// handler so loadImage returns first. The task reads currentInd when it runs,
					// and fullsizeLoaded is set before the load has actually happened.
					mHandler.post(new Runnable() {
						public void run() {
							try {
								PhotoItem pi = (PhotoItem) items.get(currentInd);

								Bitmap bmp = pi.getNode().loadImage(pi);

								if (bmp != null) {
									image = bmp;
								} else {
									image = BitmapFactory.decodeResource(
											getResources(),
											R.drawable.default_photo);
								}

								fitted = false;
								imageThumbnail = false;
								FullsizeImageView.this.postInvalidate();
							}
							catch(Exception e){
							}
							catch(Error e){
							}
						}
					});

					fullsizeLoaded = true;
				}

				// The next item is prepared only when one exists. Its thumbnail loads first, and
				// for non-async nodes an ImageLoadingTask follows after 300 ms to swap in the
				// full-size bitmap.
				if (ind < items.size() - 1)
				{
					if (imageR == null || imageRThumbnail) {
						pi = (PhotoItem) items.get(currentInd + 1);

						if (activity.getCurrentNode().isAsync()) {
							if (imageRThumbnail) {
								CommonItemHolder holder = new CommonItemHolder();
								holder.index = currentInd + 1;
								holder.iv = new ImageView(
										NorriTixActivity.singletone);
								holder.item = pi;
								holder.uri = pi.getThumbnailUri();
								
								imageR = BitmapFactory.decodeResource(
										getResources(),
										R.drawable.default_photo);

								downloadImage(pi.getThumbnailUri() , holder,
										true, 2);
							}
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										PhotoItem pi = (PhotoItem) items.get(currentInd + 1);
										
										if (pi != null){
											Bitmap bmp = pi.getNode().loadThumbnailImage(pi);

											if (bmp != null) {
												imageR = bmp;
											} else {
												imageR = BitmapFactory.decodeResource(getResources(),
														R.drawable.default_photo);
											}

											// The side scale fits the width first and falls back
											// to the height when the scaled picture would exceed
											// the view. For example, 2000x3000 in 1080x1920 gives
											// 0.54, a height of 1620, which fits.
											mScaleFactorR = (float) getWidth() / imageR.getWidth();
											if (imageR.getWidth() * mScaleFactorR > getWidth()
													|| imageR.getHeight() * mScaleFactorR > getHeight()) {
												mScaleFactorR = (float) getHeight() / imageR.getHeight();
											}

											imageRThumbnail = true;

											ImageLoadingTimer.schedule(new ImageLoadingTask(currentInd + 1),LOAD_IMAGE_TIMER_DELAY);
											
											initSideImages = true;
											postInvalidate();
 
										}
									}catch(Exception e) {
									}
									catch(Error e) {
									}
								}
							}); 
						}
					} else if ((imageRThumbnail)
							&& !activity.getCurrentNode().isAsync()) {
						ImageLoadingTimer.schedule(new ImageLoadingTask(
								currentInd + 1), LOAD_IMAGE_TIMER_DELAY);
					}
				}

				// проверка левого
				if (ind > 0) {
					// The previous item is handled like the next one, using slot 0.
					if (imageL == null || imageLThumbnail) {
						pi = (PhotoItem) items.get(ind - 1);

						if (activity.getCurrentNode().isAsync()) {
							if (imageLThumbnail) {
								CommonItemHolder holder = new CommonItemHolder();
								holder.index = currentInd - 1;
								holder.iv = new ImageView(
										NorriTixActivity.singletone);
								holder.item = pi;
								holder.uri = pi.getThumbnailUri();
								
								imageL = BitmapFactory.decodeResource(getResources(), R.drawable.default_photo);
  
								downloadImage(pi.getThumbnailUri(), holder, true, 0);
							}
						} else {
							mHandler.post(new Runnable() {
								public void run() {
									try {
										PhotoItem pi = (PhotoItem) items.get(currentInd - 1);

										if (pi != null) {
											Bitmap bmp = pi.getNode().loadThumbnailImage(pi);
											if (bmp != null) {
												imageL = bmp;
											} else {
												imageL =  BitmapFactory.decodeResource(
														getResources(),
														R.drawable.default_photo);
											}

											mScaleFactorL = (float) getWidth() / imageL.getWidth();
											if (imageL.getWidth() * mScaleFactorL > getWidth()
													|| imageL.getHeight() * mScaleFactorL > getHeight()) {
												mScaleFactorL = (float) getHeight() / imageL.getHeight();
											}
											imageLThumbnail = true;

											ImageLoadingTimer.schedule(new ImageLoadingTask(currentInd - 1),LOAD_IMAGE_TIMER_DELAY);
											initSideImages = true;
											postInvalidate();
 
										}
									}
									catch(Exception e){

									}
									catch(Error e){

									}
								}
							});

						}
					} else if ((imageLThumbnail)
							&& !activity.getCurrentNode().isAsync()) {
						ImageLoadingTimer.schedule(new ImageLoadingTask(
								currentInd - 1), LOAD_IMAGE_TIMER_DELAY);
					}

				}

				if (activity.getCurrentNode().isAsync() == false) {
					ImageLoadingTimer.schedule(new ImageLoadingTask(currentInd),
							LOAD_IMAGE_TIMER_DELAY);
				} else {
					/**
					 * с индексом 2
					 */
					int prefetchCount = Math.max(0, Math.min(cacheWindowSize - 1, items.size() - currentInd - 2));
					// Prefetch covers items after the next one: at most cacheWindowSize - 1 of
					// them, never past the end. For example, 10 items, currentInd 6 and window 4
					// give min(3, 2) = 2 items, 8 and 9. Slot numbers start at 3 so downloadImage
					// maps them back to currentInd + 2 + i.
					String keys[] = new String[prefetchCount];

					for (int i = 0; i < prefetchCount; i++) {
						pi = (PhotoItem) items.get(currentInd + 2 + i);
						keys[i] = pi.getThumbnailUri();
					}

					// Thumbnails missing from the file cache are downloaded. Full-size originals
					// are checked only for items whose thumbnail is cached; the others pass a null
					// key.
					Boolean res[] = FileCache.existsInCache(keys,
							MemoryCache.ImageType.THUMBNAIL);

					for (int i = 0; i < prefetchCount; i++) {
						if (res[i] == false) {
							// нет в кеше
							CommonItemHolder holder = new CommonItemHolder();
							holder.index = currentInd + 2 + i;
							holder.iv = new ImageView(
									NorriTixActivity.singletone);

							pi = (PhotoItem) items.get(currentInd + 2 + i);
							holder.item = pi;
							holder.uri = pi.getThumbnailUri();

							downloadImage(pi.getThumbnailUri(), holder, true,
									i + 3);
						}
					}

					String fullSizeKeys[] = new String[prefetchCount];

					for (int i = 0; i < prefetchCount; i++) {
						if (res[i]) {
							// для существующих тумбов
							pi = (PhotoItem) items.get(currentInd + 2 + i);
							fullSizeKeys[i] = pi.getUri();
						} else
							fullSizeKeys[i] = null;
					}

					Boolean fullSizeRes[] = FileCache.existsInCache(
							fullSizeKeys, MemoryCache.ImageType.ORIGINAL);

					for (int i = 0; i < prefetchCount; i++) {
						// проверили тумбы
						// теперь проверка фулов
						if (fullSizeRes[i] == false) {
							CommonItemHolder holder = new CommonItemHolder();
							holder.index = currentInd + 2 + i;
							holder.iv = new ImageView(
									NorriTixActivity.singletone);
							pi = (PhotoItem) items.get(currentInd + 2 + i);
							holder.item = pi;
							holder.uri = pi.getUri();
							downloadImage(pi.getUri(), holder, false, i + 3);
						}
					}
				}

				fitted = false;
				initSideImages = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Reached after success or a caught exception, so the flag is cleared and a redraw
		// requested.
		isInLoad=false;
		invalidate();
	}

	/**
	 * Recycles all three bitmaps and marks every slot as needing a load; System.gc only asks the
	 * runtime to collect.
	 */
	public void nullImages() {
		if (imageL != null)
			imageL.recycle();

		if (image != null)
			image.recycle();
		if (imageR != null)
			imageR.recycle();

		image = null;
		imageL = null;
		imageR = null;

		imageThumbnail = true;
		imageRThumbnail = true;
		imageLThumbnail = true;

		System.gc();
	}

	/**
	 * Layout is lazy: the centre is refitted when fitted is false and the sides when
	 * initSideImages is set, so most state changes only flip a flag. Nothing is drawn until a
	 * centre bitmap exists.
	 */
	@Override
	public synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!fitted) {
			if (image == null)
				return;
			fitToParent(1);
		}
		if (initSideImages) {
			if (imageL != null)
				fitToParent(0);
			if (imageR != null)
				fitToParent(2);

			initSideImages = false;
		}
		int saveCount;

		if (image != null) {
			saveCount = canvas.getSaveCount();
			canvas.save();
			canvas.drawBitmap(image, getImageViewMatrix(), null);
			canvas.restoreToCount(saveCount);
		}

		if (imageL != null) {
			saveCount = canvas.getSaveCount();
			canvas.save();
			canvas.drawBitmap(imageL, mLeftMatrix, null);
			canvas.restoreToCount(saveCount);
		}

		if (imageR != null) {
			saveCount = canvas.getSaveCount();
			canvas.save();
			canvas.drawBitmap(imageR, mRightMatrix, null);
			canvas.restoreToCount(saveCount);
		}

		// Once the finger is up and nothing animates, an unzoomed picture that is away from its
		// resting edge is eased back with translateToLeft.
		if (!animate && !sliding && mScaleFactor == 1f
				&& getBitmapRect().left != minCenterX && !translating) {
			translateToLeft(5);
		}

		// If a side picture overlaps the centre one, for example after a zoom, everything is
		// refitted on the next frame.
		if ((imageL != null && getLeftBitmapRect().right > getBitmapRect().left)
				|| (imageR != null && getRightBitmapRect().left < getBitmapRect().right)) {
			fitted = false;
			initSideImages = true;
		}
	}

	/**
	 * Routes a loader result by the holder's index relative to the current item. For the centre
	 * slot, a thumbnail is stored in the file cache when the node wants it, then the original is
	 * requested. Neighbours request their original too. Anything else is placed nowhere and causes
	 * no redraw, though a thumbnail inside the prefetch window still chains its original; for
	 * example, currentInd 5 and index 7 request slot 3, item 7.
	 */
	void onImageLoaded(CommonItemHolder cih, Bitmap bmp) {

		synchronized(this){
		boolean dontInvalidate = false;
		boolean loadedWasThumbnail = false;

		synchronized (this) { 
			try {
				if (cih.index == currentInd) {
					if (cih.isThumbnail) { 
						loadedWasThumbnail = true; // загружаемый был тумбой
						if (NorriTixActivity.singletone.getCurrentNode()
								.needCaching(MemoryCache.ImageType.THUMBNAIL)) { 
							FileCache.addToCache(
									bmp,
									ImageDownloader.getMD5Key(items
											.get(cih.index).getThumbnailUri()),
									MemoryCache.ImageType.THUMBNAIL);
						}

						// ОРИГИН !!!
						downloadImage(items.get(currentInd).getUri(), cih, false, 1);
					}

					if (setImage(bmp, cih.index, loadedWasThumbnail)) { // устновка центр изображ
						fitted = false;
						fullsizeLoaded = true;
					}
				} else if (cih.index == currentInd - 1
						|| cih.index == currentInd + 1) {
					initSideImages = true;
					if (cih.index == currentInd - 1) {
						if (cih.isThumbnail) {
							loadedWasThumbnail = true;
							// ОРИГИН !!!
							downloadImage(items.get(cih.index).getUri(), cih,false, 0);
						}
					} else if (cih.index == currentInd + 1) {
						if (cih.isThumbnail) {
							loadedWasThumbnail = true;
							downloadImage(items.get(cih.index).getUri(), cih,false, 2);
						}
					}

					setImage(bmp, cih.index, loadedWasThumbnail);
				} else {
					dontInvalidate = true;
					if (cih.index > currentInd && cih.index <= currentInd + cacheWindowSize) {
						if (cih.isThumbnail) {
							downloadImage(items.get(cih.index).getUri() , cih,false, cih.index - currentInd + 1);
						}
					} 
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The holder's ImageView has its drawable cleared on every path, including after an
			// exception.
			cih.iv.setImageDrawable(null);
		}

		if (!dontInvalidate) {
			invalidate();
		}
	}
	}

	/**
	 * Setups the base matrix so that the image is centered and scaled properly.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Sizes can change here, so the centre fit is rebuilt and mCenter reset; the side pictures
		// are refitted on the next draw.
		super.onLayout(changed, left, top, right, bottom);

		if (image != null) {
			getProperBaseMatrix(image, mBaseMatrix);
			setImageMatrix(Command.Layout, getImageViewMatrix());
			center(true, true, getBitmapRect());
			initSideImages = true;
			mLeft = -getWidth();
			mRight = getWidth();
			mCenter = 0;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are refused during a slide so the animation is not disturbed.
		if (animate)
			return false;

		// The scale detector sees every event; the gesture detector sees only single-pointer
		// events outside a pinch.
		mScaleDetector.onTouchEvent(ev);

		if (!mScaleDetector.isInProgress() && ev.getPointerCount() == 1) {
			mGestureDetector.onTouchEvent(ev);
		}

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			cancelLongClick = false;
			break;
		}

		case MotionEvent.ACTION_UP:
			sliding = false;
			cancelLongClick = true;

			// On release, a centre picture dragged more than half the view width goes to the
			// previous item, or snaps back if it is zoomed out.
			float x = getBitmapRect().left;
			if (x > getWidth() / 2) {
				if (!animate) {
					if (mScaleFactor < 1) {
						translateToLeft(40);
					} else if (currentInd - 1 >= 0) {
						cancelLongClick = true;
						animLeft = true;
						slideTo(false, currentInd - 1);
						return true;
					}
				}
			}

			// The next item is chosen when the right picture is within two thirds of the view
			// width of its resting edge. In a 1080 px view the fitted right picture starts 1130 px
			// away, so a drag of more than 410 px selects it.
			float rightx = getRightBitmapRect().left;
			if (rightx - minRightX < getWidth() * 2 / 3 && !animate
					&& currentInd + 1 < items.size()) {
				cancelLongClick = true;
				animLeft = false;
				slideTo(true, currentInd + 1);
				return true;
			}

			// Otherwise a zoomed picture is pulled back if a gap shows at either side, and a
			// picture zoomed below 1 is zoomed back to 1 over 50 ms.
			if (x > 0 && (getScale() >= 1) & !animate) {
				translateToLeft(10);
			}
			if (getBitmapRect().right < getWidth() && getScale() >= 1
					&& !animate) {
				translateToRight(10);
			}

			if (getScale() < 1) {
				zoomTo(1, 50);
			}

		// ACTION_UP falls through to here, so it also ends with cancelLongClick set.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			cancelLongClick = true;
			break;

		}
		return true;
	}

	/**
	 * During a pinch, onScale records the clamped factor itself.
	 */
	protected void onZoom(float scale) {
		if (!mScaleDetector.isInProgress())
			mScaleFactor = scale;
	}

	/**
	 * Moves all three pictures by the same offset and keeps each one vertically centred or
	 * edge-aligned; mCenter tracks the horizontal total so a later fit keeps the strip position.
	 */
	protected void panBy(float dx, float dy) {
		mCenter += dx;
		if (image != null) {
			postTranslate(dx, dy);
			center(false, true, getBitmapRect());
		}

		if (imageL != null) {
			mLeftMatrix.postTranslate(dx, dy);
			centerLeft(false, true, getLeftBitmapRect());
		}

		if (imageR != null) {
			mRightMatrix.postTranslate(dx, dy);
			centerRight(false, true, getRightBitmapRect());
		}
	}

	protected void postRotate(float degrees) {
		mSuppMatrix.postRotate(degrees, imageWidth() * getScale() / 2,
				imageHeight() * getScale());
		setImageMatrix(Command.Move, getImageViewMatrix());
	}

	/**
	 * postScale and postTranslate change only the centre picture's support matrix.
	 */
	protected void postScale(float scale, float centerX, float centerY) {
		mSuppMatrix.postScale(scale, scale, centerX, centerY);
		setImageMatrix(Command.Zoom, getImageViewMatrix());
	}

	protected void postTranslate(float deltaX, float deltaY) {
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(Command.Move, getImageViewMatrix());
	}

	/**
	 * Replaces the centre bitmap with a copy rotated 90 degrees counter-clockwise and recycles the
	 * original. It then asks the item's node to save the rotation as 270 degrees and refits all
	 * slots.
	 */
	public void rotateLeft() {

		Matrix mat = new Matrix();
		mat.postRotate(-90);
		 
		Bitmap b = image;
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
		image.recycle();
		image = null;
		image = b;
	 
 		saveRotation(true);

		fitToParent(0);
		fitToParent(1);
		fitToParent(2);
		translateToLeft(1f);

		requestLayout();
 
	}

	/**
	 * Mirror of rotateLeft: rotates clockwise and saves the rotation as 90 degrees.
	 */
	public void rotateRight() {

		Matrix mat = new Matrix();
		mat.postRotate(90);

		Bitmap b = image;
		b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
		image.recycle();
		image = null;
		image = b;
 
		saveRotation(false);
		
		fitToParent(0);
		fitToParent(1);
		fitToParent(2);
		translateToLeft(1f);

		requestLayout();
 
	}

	private void saveRotation(boolean left) {
		PhotoItem pi = (PhotoItem)items.get(currentInd);
		if( pi != null ) {
			pi.getNode().rotateAndSave(pi, left?270:90 );
		}
		invalidate();
	}

	public void scrollBy(float distanceX, float distanceY) {
		panBy(distanceX, distanceY);

	}

	/**
	 * Animated pan: each handler run computes the eased position for the elapsed time and pans by
	 * the difference from the previous run, so the total equals the distance. For example, dx 200
	 * over 300 ms is at 175 after 150 ms. When it finishes and the picture is zoomed in, gaps at
	 * the edges are closed.
	 */
	protected void scrollBy(float distanceX, float distanceY, float durationMs) {
		final float dx = distanceX;
		final float dy = distanceY;
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			float old_x = 0;
			float old_y = 0;

			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float x = Cubic.easeOut(currentMs, 0, dx, durationMs);
				float y = Cubic.easeOut(currentMs, 0, dy, durationMs);
				panBy((x - old_x), (y - old_y));
				old_x = x;
				old_y = y;
				if (currentMs < durationMs) {
					mHandler.post(this);
				} else {
					if (mScaleFactor > 1) {
						if (getBitmapRect().left > 0 && !translating)
							translateToLeft(5);
						if (getBitmapRect().right < getWidth() && !translating)
							translateToRight(5);
					}
				}
			}
		});
	}

	/**
	 * Sets image of corresponding indice if it is in range (-1..1)
	 * 
	 * @param img
	 * @param pos
	 * @param isThumbnail
	 * @return false while an animation or translation is running, true otherwise
	 */
	private boolean setImage(Bitmap img, int pos, boolean isThumbnail) {
		synchronized (this) {
			if (animate || translating)
				return false;

			// ind maps the item index onto the slots; for example, currentInd 4 and pos 5 give 2,
			// the right slot. A position outside the three slots fills none of them.
			int ind = pos - currentInd + 1; // center indice is 1

			switch (ind) {
			case 0:
				if (imageL != null)
					imageL.recycle();

				imageL = null;
				imageL = img;

				break;
			case 1:
				if (image != null)
					image.recycle();

				image = null;
				image = img;

				break;
			case 2:

				if (imageR != null)
					imageR.recycle();

				imageR = null;
				imageR = img;

				break;
			}

			if (pos == currentInd - 1)
				imageLThumbnail = isThumbnail;
			if (pos == currentInd + 1)
				imageRThumbnail = isThumbnail;
			if (pos == currentInd)
				imageThumbnail = isThumbnail;

			if (ind >= 0 && ind <= 2) {

				if (!animate) {
					initSideImages = true;
					fitted = false;
				}
			}

			// postInvalidate, because ImageLoadingTask calls this from the Timer thread.
			postInvalidate();

			return true;
		}
	}

	/**
	 * Only copies the matrix into mCanvasMatrix and redraws; the command is not read here.
	 */
	protected void setImageMatrix(Command command, Matrix matrix) {
		mCanvasMatrix.set(matrix);

		invalidate();
	}

	/**
	 * Takes over the bitmaps and flags from a state built by getImages; items is not part of the
	 * state and must be set separately.
	 */
	public void setImages(FullsizeImageState state) {
		image = state.getCenterImage();
		imageL = state.getLeftImage();
		imageR = state.getRightImage();
		currentInd = state.getCurrentInd();
		mScaleFactor = state.getScale();
		mScaleFactorL = state.getScaleL();
		mScaleFactorR = state.getScaleR();
		fullsizeLoaded = state.isFullsizeLoaded();
		imageLThumbnail = state.isImageLThumbnail();
		imageRThumbnail = state.isImageRThumbnail();
		imageThumbnail = state.isImageThumbnail();
		fitted = false;
		invalidate();
	}

	public void setItems(ArrayList<ContentItem> items) {
		this.items = items;
	}

	/**
	 * Starts the animated slide to imgToLoad; left true moves the strip left, toward the next
	 * item. Pending full-size loads are dropped, and a background thread posts the shared AnimMsg
	 * to animHandler about every 5 ms until animate is cleared. A call during a running slide only
	 * updates the last selected item.
	 */
	public void slideTo(final boolean left, final int imgToLoad) {
		PhotoItem pi = (PhotoItem)items.get(imgToLoad);
		NorriTixActivity.singletone.setLastSelelectedItem(pi);
		if (!animate) {
			ImageLoadingTimer.cancel();
			ImageLoadingTimer.purge();
			ImageLoadingTimer = new Timer();

			animate = true;

			tempImgToLoad = imgToLoad;
			new Thread() {
				public void run() {
					AnimMsg aMsg = new AnimMsg();
					aMsg.delta = 10f;
					aMsg.imgToLoad = tempImgToLoad;
					if (left) {
						aMsg.delta = -10f;
					}

					try {
						while (animate) {
							Message msg = new Message();
							msg.obj = aMsg;
							animHandler.sendMessage(msg);
							sleep(5L);
						}
					}
					catch(Exception e){} 
				}
			}.start();

		}
	}

	/**
	 * Eases the centre picture's left edge to its target: minCenterX when not zoomed in, the
	 * centred position when zoomed in but narrower than the view, otherwise 0. The step is the
	 * distance divided by durationMs, applied once per handler run, so durationMs counts steps; it
	 * stops when the remaining distance changes sign. For example, 300 px with 10 gives 30 px
	 * steps over ten runs.
	 */
	protected void translateToLeft(float durationMs) {
		if (animate)
			return;

		if (translating)
			return;

		translating = true;

		float td = 0;
		if (mScaleFactor <= 1)
			td = minCenterX;

		if (mScaleFactor > 1 && getBitmapRect().width() < getWidth()) {
			final float width = getBitmapRect().width();
			float deltaX = 0;
			final RectF rect = getBitmapRect();
			final int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}

			td = getBitmapRect().left + deltaX;
		}

		final float d = td;
		float incrementPerMs = (getBitmapRect().left - d) / durationMs;

		// Below 1 px per step the move is skipped and all pictures are simply refitted, which also
		// resets mCenter and the centre picture's zoom.
		if (incrementPerMs > -1 && incrementPerMs < 1) {
			fitToParent(0);
			fitToParent(1);
			fitToParent(2);
			mCenter = 0;
			translating = false;
			invalidate();
			return;
		}

		final float oldSign = Math.signum(getBitmapRect().left - d);
		final float finalincrementPerMs = incrementPerMs;
		final float finaloldSign = oldSign;
		mHandler.post(new Runnable() {
			public void run() {
				panBy(-finalincrementPerMs, 0);
				invalidate();
				if (finaloldSign == Math.signum(getBitmapRect().left - d)) {
					mHandler.post(this);
				} else {
					translating = false;
					invalidate();
				}
			}
		});

	}

	/**
	 * Aligns a zoomed picture's right edge with the view's right edge in the same stepped way.
	 * Unzoomed, it defers to translateToLeft, and if the left edge moves away from the view's left
	 * edge midway, it switches to translateToLeft.
	 */
	protected void translateToRight(float durationMs) {
		if (animate)
			return;

		if (translating)
			return;

		final float d = getWidth();
		if (mScaleFactor <= 1) {
			translateToLeft(durationMs);
		} else {
			translating = true;
			float incrementPerMs = (getBitmapRect().right - d) / durationMs;

			final float oldSign = Math.signum(getBitmapRect().right - d);
			final float finalincrementPerMs = incrementPerMs;
			final float finaloldSign = oldSign;
			mHandler.post(new Runnable() {
				public void run() {

					if (getBitmapRect().left > 0) {
						translating = false;
						translateToLeft(1f);
						return;
					}

					panBy(-finalincrementPerMs, 0);
					invalidate();
					if (finaloldSign == Math.signum(getBitmapRect().right - d)) {
						mHandler.post(this);
					} else {
						translating = false;
						invalidate();
					}
				}
			});
		}
	}

	/**
	 * Zooms about the view centre.
	 */
	public void zoomTo(float scale, float durationMs) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;

		zoomTo(scale, cx, cy, durationMs);
	}

	/**
	 * Scales the support matrix by the ratio of target to current scale, so the resulting scale is
	 * absolute; for example, current 2 and target 3 post a 1.5 scale.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {

		if (scale > maxScale)
			scale = maxScale;

		float oldScale = getScale();
		float deltaScale = scale / oldScale;

		postScale(deltaScale, centerX, centerY);
		onZoom(getScale());

		center(false, true, getBitmapRect());
		centerLeft(false, true, getLeftBitmapRect());
		centerRight(false, true, getRightBitmapRect());
	}

	/**
	 * Animated zoom, linear in elapsed time, ending with translateToLeft(10); each step shifts the
	 * side pictures to follow the centre picture's edges, as onScale does.
	 */
	protected void zoomTo(float scale, float centerX, float centerY,
			float durationMs) {
		final long startTime = System.currentTimeMillis();

		final float incrementPerMs = (scale - getScale()) / durationMs;
		final float oldScale = getScale();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				float currentMs = Math.min(durationMs, now - startTime);
				float target = oldScale + (incrementPerMs * currentMs);

				// keep the side images in sync with the zoomed center image
				RectF rectstart = new RectF(0, 0, imageWidth(), imageHeight());
				getImageViewMatrix().mapRect(rectstart);

				float curX = getCurX();
				float curWidth = rectstart.right;

				zoomTo(target, centerX, centerY);

				float zoomX = getCurX();

				RectF rect = new RectF(0, 0, imageWidth(), imageHeight());
				getImageViewMatrix().mapRect(rect);

				float zoomWidth = rect.right;

				mLeftMatrix.postTranslate(zoomX - curX, 0);
				mRightMatrix.postTranslate(zoomWidth - curWidth, 0);

				if (currentMs < durationMs) {
					mHandler.post(this);
				} else {
					translateToLeft(10);
				}
			}
		});
	}

/**
 * Returns the position of item in items, matched by equals, or -1 when absent.
 */
public int findItemIdx(ContentItem item)
{
	return items.indexOf(item);
}
	
	/**
	 * setImageMatrix receives one of these but does not read it.
	 */
	protected enum Command {
		Center, Layout, Move, Reset, Zoom
	}

}
