/*
 * Draws a vertically scrolling grid of item thumbnails. start() enables the view and requests
 * layout; onLayout then works out the grid geometry and creates a new ImageBlockManager over the
 * item list, and only after that do drawing, scrolling and gestures work. stop() drops the manager
 * and empties the loader's queue. The scroll position is kept in mScrollY instead of the View's
 * own scroll: onDraw translates the canvas by it, and each change moves the manager's window of
 * visible rows. Drags and flings scroll the grid, while a tap or long press is turned into a cell
 * index for the listener.
 */
package com.norritix.views.pictures;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.norritix.R;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

/**
 * A scrolling grid of thumbnails: as many columns as fit the width, rows loaded through an
 * ImageBlockManager as they come into view. A tap or a long tap on a cell goes to the listener
 * with the cell's index; selected items get the selection outline.
 */
public class ThumbnailView extends View {

	private static final int MAX_FLING_VELOCITY = 2500;

	private int iCellWidth, iCellHeight, iBorderWidth, iInnerCellSpacing;
	private int normalBorderColor, activeBorderColor;

	private IImageBlockManager.LayoutSpec mSpec;
	private ImageBlockManager mImageBlockManager;
	private ImageLoader mLoader;
	/**
	 * This handler belongs to the thread that built the view. It is passed to the loader, which
	 * posts finished bitmaps on it, and to each block manager.
	 */
	private final Handler mHandler = new Handler();
	private GestureDetector mGestureDetector;
	private IImageBlockManager.Listener mListener;
	private IImageBlockManager.DrawAdapter mDrawAdapter;
	private ArrayList<ContentItem> mAllImages = new ArrayList<ContentItem>();
	private Scroller mScroller;
	private Bitmap mOutlineNormal, mOutlineSelected, mFailedThumb;

	private boolean mRunning;
	private boolean mLayoutComplete;
	private int mColumns = 1, mRows, mBlockHeight;
	/**
	 * mMaxScrollY is 0 when the whole grid fits, which pins mScrollY at 0.
	 */
	private int mScrollY, mMaxScrollY;

	public ThumbnailView(Context context) {
		this(context, null);
	}

	public ThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThumbnailView);
		// The defaults are in pixels and apply when an attribute is absent.
		iCellWidth = a.getDimensionPixelSize(0, 67);
		iCellHeight = a.getDimensionPixelSize(1, 67);
		iBorderWidth = a.getDimensionPixelSize(6, 8);
		iInnerCellSpacing = a.getDimensionPixelSize(3, 8);
		normalBorderColor = a.getColor(4, 0xffffffff);
		activeBorderColor = a.getColor(5, 0xffff0000);
		a.recycle();
		mSpec = new IImageBlockManager.LayoutSpec(iCellWidth, iCellHeight, iInnerCellSpacing, 0,
				context.getResources().getDisplayMetrics());
		mGestureDetector = new GestureDetector(context, new MyGestureDetector());
		// The loader runs at most two worker threads.
		mLoader = new ImageLoader(mHandler, 2);
	}

	public void setDrawAdapter(IImageBlockManager.DrawAdapter drawAdapter) {
		mDrawAdapter = drawAdapter;
	}

	public void setListener(IImageBlockManager.Listener listener) {
		mListener = listener;
	}

	/**
	 * The list is kept by reference, not copied. A rebuild is requested only while the view is
	 * running; otherwise start() triggers it.
	 */
	public synchronized void setItems(ArrayList<ContentItem> items) {
		mAllImages = items != null ? items : new ArrayList<ContentItem>();
		mLayoutComplete = false;
		if (mRunning)
			requestLayout();
	}

	public ArrayList<ContentItem> getAllItems() {
		return mAllImages;
	}

	public int getItemCount() {
		return mAllImages.size();
	}

	public ContentItem getItem(int index) {
		return mAllImages.get(index);
	}

	public void start() {
		mRunning = true;
		mLayoutComplete = false;
		requestLayout();
	}

	public void stop() {
		mRunning = false;
		mLayoutComplete = false;
		mScroller = null;
		// Waiting loads are dropped and the manager is recycled. canHandleEvent stays false until
		// start() and the next layout.
		mLoader.clearQueue();
		if (mImageBlockManager != null) {
			mImageBlockManager.recycle();
			mImageBlockManager = null;
		}
	}

	/**
	 * The scroll position in pixels from the top.
	 */
	public int getScrollPos() {
		return mScrollY;
	}

	public void setScrollTo(int scrollPos) {
		mScrollY = Math.max(0, Math.min(mMaxScrollY, scrollPos));
		moveDataWindow();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A layout before start() builds nothing and leaves the view inert.
		if (!mRunning)
			return;
		build(r - l, b - t);
		if (mListener != null)
			mListener.onLayoutComplete(changed);
	}

	private void build(int width, int height) {
		int cell = mSpec.mCellWidth + mSpec.mCellSpacing;
		// With width 480, cell 67 and spacing 8, the pitch is 75, so (480-8)/75 gives 6 columns.
		// The padding is (480-450+8)/2 = 19px, which centres the grid.
		mColumns = Math.max(1, (width - mSpec.mCellSpacing) / cell);
		mSpec.mLeftEdgePadding = Math.max(0, (width - mColumns * cell + mSpec.mCellSpacing) / 2);
		// This is ceiling division: 50 items in 6 columns make 9 rows.
		mRows = (mAllImages.size() + mColumns - 1) / mColumns;
		mBlockHeight = mSpec.mCellHeight + mSpec.mCellSpacing;
		// 9 rows of 75 plus 8 gives 683; with a height of 400, the maximum scroll is 283.
		mMaxScrollY = Math.max(0, mRows * mBlockHeight + mSpec.mCellSpacing - height);
		mScrollY = Math.max(0, Math.min(mMaxScrollY, mScrollY));
		makeOutlines();
		// The old manager is recycled and the loader's waiting requests are dropped before a new
		// manager is built for the new geometry.
		if (mImageBlockManager != null)
			mImageBlockManager.recycle();
		mLoader.clearQueue();
		mImageBlockManager = new ImageBlockManager(mHandler, mRedrawCallback, mAllImages, mLoader, mDrawAdapter,
				mSpec, mColumns, width, mOutlineNormal, mFailedThumb);
		mLayoutComplete = true;
		moveDataWindow();
		invalidate();
	}

	private void makeOutlines() {
		// The outlines are built on the first layout only and sized from mSpec's cell size, which
		// nothing here changes.
		if (mOutlineNormal != null)
			return;
		mOutlineNormal = outline(normalBorderColor);
		mOutlineSelected = outline(activeBorderColor);
		mFailedThumb = Bitmap.createBitmap(mSpec.mCellWidth, mSpec.mCellHeight, Bitmap.Config.ARGB_8888);
		mFailedThumb.eraseColor(0xff808080);
	}

	private Bitmap outline(int color) {
		Bitmap b = Bitmap.createBitmap(mSpec.mCellWidth, mSpec.mCellHeight, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(iBorderWidth);
		p.setColor(color);
		// The stroke is centred on the rectangle's edge, so insetting by half the border keeps the
		// whole stroke inside the bitmap.
		new Canvas(b).drawRect(iBorderWidth / 2f, iBorderWidth / 2f, mSpec.mCellWidth - iBorderWidth / 2f,
				mSpec.mCellHeight - iBorderWidth / 2f, p);
		return b;
	}

	private final Runnable mRedrawCallback = new Runnable() {
		public void run() {
			invalidate();
		}
	};

	private boolean canHandleEvent() {
		return mRunning && mLayoutComplete && mImageBlockManager != null;
	}

	private void moveDataWindow() {
		if (!canHandleEvent() || mRows == 0)
			return;
		// With mScrollY 283, spacing 8, block height 75 and height 400, startRow is 275/75 = 3 and
		// endRow is 674/75+1 = 9. Both are clamped to the row count.
		int startRow = Math.max(Math.min((mScrollY - mSpec.mCellSpacing) / mBlockHeight, mRows - 1), 0);
		int endRow = Math.max(Math.min((mScrollY + getHeight() - mSpec.mCellSpacing - 1) / mBlockHeight + 1, mRows), 0);
		mImageBlockManager.setVisibleRows(startRow, endRow);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!canHandleEvent())
			return;
		canvas.save();
		canvas.translate(0, -mScrollY);
		mImageBlockManager.doDraw(canvas, getWidth(), getHeight(), mScrollY);
		// Decorations and selection outlines are drawn only for cells in rows that overlap the
		// viewport; last is capped at the item count.
		int first = Math.max(0, (mScrollY / mBlockHeight) * mColumns);
		int last = Math.min(mAllImages.size(), ((mScrollY + getHeight()) / mBlockHeight + 1) * mColumns);
		for (int i = first; i < last; i++) {
			int x = mSpec.mLeftEdgePadding + (i % mColumns) * (mSpec.mCellWidth + mSpec.mCellSpacing);
			int y = mSpec.mCellSpacing + (i / mColumns) * mBlockHeight;
			ContentItem item = mAllImages.get(i);
			if (mDrawAdapter != null && mDrawAdapter.needsDecoration())
				mDrawAdapter.drawDecoration(canvas, item, x, y, mSpec.mCellWidth, mSpec.mCellHeight);
			if (item.getSelected())
				canvas.drawBitmap(mOutlineSelected, x, y, null);
		}
		canvas.restore();
		// This runs after drawing so that the visible rows follow any scroll made since the last
		// frame.
		moveDataWindow();
	}

	@Override
	public void computeScroll() {
		if (mScroller != null) {
			boolean more = mScroller.computeScrollOffset();
			// Each frame applies the scroller's current position. The scroller is dropped once it
			// finishes, so later calls do nothing.
			setScrollTo(mScroller.getCurrY());
			if (more)
				invalidate();
			else
				mScroller = null;
		}
	}

	@Override
	public void scrollBy(int x, int y) {
		// Overrides View.scrollBy to move the private offset and ignores x. The listener gets the
		// position as a fraction, for example 141 of 283 gives about 0.5; it gets nothing when the
		// grid fits.
		setScrollTo(mScrollY + y);
		if (mListener != null && mMaxScrollY > 0)
			mListener.onScroll((float) mScrollY / mMaxScrollY);
		invalidate();
	}

	/**
	 * The index of the cell under a point of the view, or -1.
	 */
	int indexAt(float x, float y) {
		// Integer division truncates toward zero, so points left of the padding would land in
		// column 0; the x check below rejects them.
		int col = ((int) x - mSpec.mLeftEdgePadding) / (mSpec.mCellWidth + mSpec.mCellSpacing);
		int row = ((int) y + mScrollY - mSpec.mCellSpacing) / mBlockHeight;
		if (x < mSpec.mLeftEdgePadding || col >= mColumns || row < 0)
			return -1;
		// Row 2, column 3 with 6 columns gives index 15. An empty cell past the last item in the
		// final row returns -1.
		int index = row * mColumns + col;
		return index < mAllImages.size() ? index : -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lifting the finger ends scrolling for the manager and the listener before the detector
		// sees the event. Returning true keeps the rest of the gesture coming to this view.
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			if (mImageBlockManager != null)
				mImageBlockManager.setInScroll(false);
			mListener.onEndScrolling();
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			if (!canHandleEvent())
				return false;
			// A new touch stops a running fling where it is.
			if (mScroller != null && !mScroller.isFinished())
				mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!canHandleEvent())
				return false;
			// The listener is called here without a null check, as in the tap handlers, so one has
			// to be set. distanceY is positive when the finger moves up, which scrolls further
			// down.
			mListener.onStartScrolling(mScrollY);
			scrollBy(0, (int) distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!canHandleEvent())
				return false;
			// The velocity is clamped to ±2500 and negated, because a downward fling has positive
			// velocity but has to lower mScrollY. The fling is bounded to 0..mMaxScrollY.
			velocityY = Math.max(-MAX_FLING_VELOCITY, Math.min(MAX_FLING_VELOCITY, velocityY));
			mScroller = new Scroller(getContext());
			mScroller.fling(0, mScrollY, 0, -(int) velocityY, 0, 0, 0, mMaxScrollY);
			// Applying the first step at once starts the animation; each invalidate then leads to
			// the next computeScroll.
			computeScroll();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!canHandleEvent())
				return false;
			int index = indexAt(e.getX(), e.getY());
			if (index < 0)
				return false;
			mListener.onImageTapped(index);
			// The view redraws so that any selection change made by the listener is shown.
			invalidate();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (!canHandleEvent())
				return;
			int index = indexAt(e.getX(), e.getY());
			if (index >= 0)
				mListener.onLongTap(index);
		}
	}
}
