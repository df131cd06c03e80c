/*
 * Shows a single horizontal strip of thumbnails that scrolls sideways, drawing its cells through a
 * block manager and reporting taps, long presses and scrolling to a listener. The cell size,
 * border width, spacing and border colors come from styled attributes read at construction. The
 * outline interface, factory, listener, draw adapter and items must all be set before start(),
 * because the onLayout pass that follows creates the loader and block manager from them. After
 * that, every draw and every scroll goes through mScrollX, which is kept within 0..mMaxScrollX and
 * decides which cells the manager is told are visible.
 */
package com.norritix.views.pictures;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.norritix.R;
import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;

public class PictureAlbumView extends View {
	
	HashMap<Integer,ImageBlockManagerHorizontal> blockmanagers;	
	private int my_index =0;//index of this instance among all created views
	
	
	OutLineInterface mOutLineInterface;

	
	public void setOutLineInterface(OutLineInterface outLineInterface)
	{
		mOutLineInterface=outLineInterface;
	}
	/**
	 * Supplies outline bitmaps indexed by the OUTLINE_ constants and a bitmap for failed
	 * thumbnails; generateOutLine is called before the outlines are read.
	 */
	public interface OutLineInterface {
		public Bitmap[] getOutLine();
		public Bitmap getFailedThumb();
		public void generateOutLine(int mThumbWidth, int mThumbHeight, int normalColor, int activeColor,
				int iBorderWidth);
		
	}	
	
	public static final int INDEX_NONE = -1;

	public static final int OUTLINE_EMPTY = 0;

	public static final int OUTLINE_PRESSED = 1;

	public static final int OUTLINE_SELECTED = 2;

	/**
	 * Fling speed is clamped to plus or minus this many pixels per second, so a 6000 fling scrolls
	 * as 4500.
	 */
	private static final float MAX_FLING_VELOCITY = 4500;

	private int iCellWidth, iCellHeight, iBorderWidth, iInnerCellSpacing;

	private int normalBorderColor, activeBorderColor;
	/**
	 * Shared by all instances: each constructor takes the current value as its my_index and then
	 * increments it, so the first view gets 0 and the second gets 1.
	 */
	private static int ref_count;


	ImageBlockManagerFactory imageBlockFactory;
	
	public void setImageBlockManagerFactory(ImageBlockManagerFactory imageBlockFactory)
	{
		this.imageBlockFactory=imageBlockFactory;
	}
	
	public int getMyIndex()
	{
		return my_index;
	}
	
	/**
	 * Resets the single selection to INDEX_NONE's value.
	 */
	public void clearSelections()
	{
		mCurrentSelections.clear();
		mCurrentSelection = -1;
	}
	
	boolean inScroll;
	private ArrayList<Integer> mCurrentSelections;

	private int mScrollX, mMaxScrollX;

	private ImageLoader mLoader;

	private boolean mLayoutComplete;

	private int mRows, mColumns;

	private IImageBlockManager.LayoutSpec mSpec;

	private int mScrollY,mBlockHeight;

	private ImageBlockManagerHorizontal mImageBlockManager;
	private final Handler mHandler = new Handler();
	private GestureDetector mGestureDetector;
	private IImageBlockManager.Listener mListener = null;
	private IImageBlockManager.DrawAdapter mDrawAdapter = null;
	private ArrayList<ContentItem> mAllImages = null;
	private int mCurrentSelection = INDEX_NONE;
	private boolean mRunning = false;
	private Scroller mScroller = null;

	
	AttributeSet attrs;
	public PictureAlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.attrs=attrs;
		init(context);

	}

	/**
	 * Requires the view's context to be an Activity, since the cast fails otherwise.
	 */
	private void initCellSize()
	{
		Activity a = (Activity) getContext();
		DisplayMetrics dm = new DisplayMetrics();
		a.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mSpec = new IImageBlockManager.LayoutSpec(iCellWidth, iCellHeight, iInnerCellSpacing, 0, dm);
	}

	private int itemPosition;
	/**
	 * Attribute indexes 0, 1, 6 and 3 give cell width, cell height, border width and spacing, with
	 * pixel defaults 67, 67, 8 and 8; indexes 4 and 5 give the normal (white) and active (red)
	 * border colors. The TypedArray is recycled after use, and initCellSize runs last because it
	 * reads these sizes.
	 */
	private void init(Context context) {
		setItemPosition(-1);
		inScroll = false;
		mCurrentSelections = new ArrayList<Integer>();
		blockmanagers = new HashMap<Integer,ImageBlockManagerHorizontal>();
		my_index = ref_count;
		ref_count++;
		mGestureDetector = new GestureDetector(context, new MyGestureDetector());
		TypedArray a =
			getContext().obtainStyledAttributes(attrs, R.styleable.ThumbnailView);
		iCellWidth = a.getDimensionPixelSize(0,67);
		iCellHeight = a.getDimensionPixelSize(1, 67);
		iBorderWidth = a.getDimensionPixelSize(6, 8);
		iInnerCellSpacing = a.getDimensionPixelSize(3, 8);
		normalBorderColor = a.getColor(4, 0xffffffff);
		activeBorderColor = a.getColor(5, 0xffff0000);
		a.recycle();

		initCellSize();
	}

	/**
	 * The flag is forwarded only when a block manager already exists, which means after the first
	 * layout.
	 */
	public void setInScroll(boolean b){
		inScroll=b;
		if(mImageBlockManager!=null)
			mImageBlockManager.setInScroll(inScroll);
	}
	public void setLoader(ImageLoader loader) {
		mLoader = loader;
	}

	public void setListener(IImageBlockManager.Listener listener) {
		mListener = listener;

	}

	public void setDrawAdapter(IImageBlockManager.DrawAdapter drawAdapter) {
		mDrawAdapter = drawAdapter;

	}

	public synchronized void setItems(ArrayList<ContentItem> items) {
		mAllImages = items;

	}

	/**
	 * Requires a completed layout, because the manager is only created in onLayout.
	 */
	public void invalidateImage(int index)
	{
		if(index!=INDEX_NONE)
			mImageBlockManager.invalidateImage(index);
	}

	/**
	 * The index is capped at the last item, so 15 with 10 items becomes 9, and any index with no
	 * items becomes -1. A real index also starts an animated scroll to that cell.
	 */
	public void setSelectedIndex(int index) {
		if (mCurrentSelection!=index){
			mCurrentSelection = Math.min(index, getItemCount()-1);
			if (mCurrentSelection!=INDEX_NONE)
				ensureVisible(mCurrentSelection);
			invalidate();
		}

	}

	public int getItemCount() {
		return mAllImages!=null ? mAllImages.size() :0;
	}


	/**
	 * With padding 0, width 67 and spacing 8, position 2 gives left 150, right 225 and bottom 75;
	 * the trailing spacing counts as part of the cell.
	 */
	Rect getRectForPosition(int pos) {
		int left = mSpec.mLeftEdgePadding + (mSpec.mCellWidth + mSpec.mCellSpacing)*pos;
		return new Rect(left, 0, left + mSpec.mCellWidth + mSpec.mCellSpacing, mSpec.mCellHeight + mSpec.mCellSpacing);
	}

	/**
	 * Advances the active Scroller animation and keeps redrawing until it finishes, then drops it
	 * so later calls fall back to the default.
	 */
	@Override
	public void computeScroll() {
		if (mScroller != null) {
			boolean more = mScroller.computeScrollOffset();
			scrollTo(mScroller.getCurrX(), 0);
			if (more)
				invalidate();
			else mScroller = null;

		} else {
			super.computeScroll();
		}
	}

	/**
	 * Compares the cell with the visible window [scrollX, scrollX + width] and animates over 400
	 * ms until the cell's right or left edge meets the matching view edge.
	 */
	private void ensureVisible(int pos) {
		Rect r = getRectForPosition(pos);
		int left = getScrollX();
		int right = left + getWidth();
		if (r.right > right) {
			mScroller = new Scroller(this.getContext());
			mScroller.startScroll(mScrollX, 0, r.right-getWidth()-mScrollX, 0, 400);
			computeScroll();
		} else if (r.left < left) {
			mScroller = new Scroller(this.getContext());
			mScroller.startScroll(mScrollX, 0, r.left - mScrollX, 0, 400);
			computeScroll();
		}

	}

	private boolean canHandleEvent() {
		return mRunning && mLayoutComplete;
	}

	/**
	 * Uses only x and returns a cell index. With scroll 100, x 60, spacing 8 and padding 0,
	 * (100+60-8)/75 gives 2. Integer division truncates toward zero, so a touch inside the first
	 * spacing also gives 0.
	 */
	int computeSelectedIndex(float xFloat, float yFloat) {
		int x = (int) xFloat;

		int spacing = mSpec.mCellSpacing;
		int leftSpacing = mSpec.mLeftEdgePadding;
		int row = (mScrollX + x - spacing - leftSpacing)
		/ (mSpec.mCellWidth + spacing);
		return row;
	}



	public int getItemPosition() {
		return itemPosition;
	}

	public void setItemPosition(int pos) {
		this.itemPosition = pos;
	}

	public void setRowIndex(int x)
	{
		mRowIndex=x;
	}
	public int getRowIndex()
	{
		return mRowIndex;
	}
	
	int mRowIndex=0;
	/**
	 * Acts only after start(). With one column, each item is one block, so mMaxScrollX =
	 * items×block + spacing − width. For 3 items, block 75, spacing 8 and width 300, that is −67,
	 * and mScrollX clamps to 0. Outlines are generated before the manager is built because the
	 * empty outline is passed into it. Every layout pass creates a new loader and manager.
	 * mLayoutComplete is set last, which enables drawing and gestures.
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mRunning) {

			int widthSpace = r-l;
			mColumns =1;
			mSpec.mLeftEdgePadding = mSpec.mLeftEdgePadding;
			int size = mAllImages!=null ?mAllImages.size() : 0;
			mRows = (size + mColumns - 1)/ mColumns;
			mBlockHeight = mSpec.mCellWidth+mSpec.mCellSpacing;
			mMaxScrollX = mRows*mBlockHeight + mSpec.mCellSpacing - widthSpace;
			mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX));
			mOutLineInterface.generateOutLine(mSpec.mCellWidth, mSpec.mCellHeight, normalBorderColor,activeBorderColor,iBorderWidth);
			mLoader = imageBlockFactory.createLoader(mHandler);
						mImageBlockManager = (ImageBlockManagerHorizontal) imageBlockFactory.create(mRowIndex,mHandler, mRedrawCallback, mAllImages, mLoader, mDrawAdapter,mSpec, mColumns,mSpec.mCellWidth+mSpec.mCellSpacing,mOutLineInterface.getOutLine()[OUTLINE_EMPTY],mOutLineInterface.getFailedThumb());
			mListener.onLayoutComplete(changed);
			moveDataWindow();
			mLayoutComplete = true;
			invalidate();
		}
	}

	/**
	 * Total scrollable content width in pixels.
	 */
	@Override
	protected int computeHorizontalScrollRange() {
		return mMaxScrollX + getWidth();
	}

	/**
	 * Handed to the block manager so it can ask for a redraw.
	 */
	private final Runnable mRedrawCallback = new Runnable() {
		public void run() {
			invalidate();
		}
	};

	/**
	 * Draws the cells first, then decorations, then selection outlines on top. It then refreshes
	 * the visible window so the manager follows the latest scroll.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (isInEditMode()) return;
		super.onDraw(canvas);
		if (canHandleEvent()) {
			mImageBlockManager.doDraw(canvas, getWidth(), getHeight(), mScrollX);
			paintDecoration(canvas);
			paintSelections(canvas);
			moveDataWindow();
		}
	}

	/**
	 * The requested layout triggers onLayout, which now sees mRunning and builds the manager.
	 */
	public void start() {

		mRunning = true;

		this.requestLayout();
	}

	/**
	 * Covers only the visible cells. With scroll 100, width 300, spacing 8 and block 75, startRow
	 * is 92/75 = 1 and endRow is 391/75 + 1 = 6, both clamped to the item count. With one column,
	 * x steps by one block for each item.
	 */
	private void paintDecoration(Canvas canvas) {
		int startRow = (mScrollX - mSpec.mCellSpacing)/mBlockHeight;
		int endRow = (mScrollX + getWidth() - mSpec.mCellSpacing - 1)/mBlockHeight + 1;
		startRow = Math.max(Math.min(startRow, mRows-1), 0);
		endRow = Math.max(Math.min(endRow, mRows), 0);
		int startIndex = startRow*mColumns;
		int endIndex = Math.min(mColumns*endRow, mAllImages!=null ? mAllImages.size(): 0);
		int x = mSpec.mLeftEdgePadding + startRow * mBlockHeight, y = mSpec.mCellSpacing;
		int column = 0;
		ContentItem image;
		for (int i=startIndex; i<endIndex; i++) {
			image = mAllImages.get(i);
			mDrawAdapter.drawDecoration(canvas, image, x, y, mSpec.mCellWidth, mSpec.mCellHeight);
			column++;
			if (column == mColumns) {
				x += mBlockHeight;
				column = 0;
			} else {
				x +=  mSpec.mCellWidth + mSpec.mCellSpacing;
			}

		}

	}

	/**
	 * Checks every item, not just the visible ones, and uses each item's own selected flag rather
	 * than mCurrentSelection.
	 */
	private void paintSelections(Canvas canvas) {
		for (int i = 0; i < mAllImages.size(); i++) {
			if (mAllImages.get(i).getSelected())
				paintSelection(canvas, i);
		}
	}

	/**
	 * The x position matches getRectForPosition's left edge for the same index.
	 */
	private void paintSelection(Canvas canvas, int index) {
		if (index != INDEX_NONE) {
			int col = index;
			int x = mSpec.mLeftEdgePadding + (mSpec.mCellWidth + mSpec.mCellSpacing) * col;
			int y = mSpec.mCellSpacing;
			canvas.drawBitmap(mOutLineInterface.getOutLine()[OUTLINE_SELECTED], x, y, null);
		}

	}

	/**
	 * Regenerates the outlines and computes the same visible range as paintDecoration before
	 * passing it to the manager. It runs on every layout and every draw.
	 */
	private void _moveDataWindow() {
		mOutLineInterface.generateOutLine(mSpec.mCellWidth, mSpec.mCellHeight, normalBorderColor,activeBorderColor,iBorderWidth);
		
		int startRow = (mScrollX - mSpec.mCellSpacing)/mBlockHeight;
		int endRow = (mScrollX + getWidth() - mSpec.mCellSpacing - 1)/mBlockHeight + 1;
		startRow = Math.max(Math.min(startRow, mRows-1), 0);
		endRow = Math.max(Math.min(endRow, mRows), 0);
		mImageBlockManager.setVisibleRows(startRow, endRow);

	}

	private void moveDataWindow() {
		_moveDataWindow();
	}

	/**
	 * Cancels any pending long-press callback and any running scroll. Clearing mRunning stops
	 * drawing and gestures through canHandleEvent.
	 */
	public void stop() {
		mHandler.removeCallbacks(mLongPressCallback);
		mScroller = null;
		if (mImageBlockManager != null) {
		}
		mRunning = false;		
		mCurrentSelection = INDEX_NONE;
	}

	/**
	 * Accumulates the offset, then clamps it to 0..mMaxScrollX before applying it.
	 */
	@Override
	public void scrollBy(int x, int y) {
		mScrollX += x;
		mScrollY += y;
		mScrollX = Math.max(0, Math.min(mMaxScrollX, mScrollX));
		scrollTo(mScrollX, mScrollY);

	}

	/**
	 * Takes a fraction of the maximum scroll, so 0.5 with a maximum of 400 scrolls to 200.
	 */
	public void scrollTo(float scrollPosition) {
		scrollTo(Math.round(mMaxScrollX * scrollPosition), 0);

	}

	/**
	 * Clamps x and reports the new position to the listener as a fraction of the maximum.
	 */
	@Override
	public void scrollTo(int x, int y) {

		mScrollX = Math.max(0, Math.min(mMaxScrollX, x));
		if (mSpec!=null)
			mListener.onScroll((float)mScrollX /mMaxScrollX);
		super.scrollTo(mScrollX, y);

	}

	/**
	 * Every finger lift ends scrolling for the listener before the gesture detector sees the
	 * event. The view always consumes touches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mListener.onEndScrolling();
		}
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * Each callback does nothing until the view is started and has been laid out.
	 */
	private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			if (!canHandleEvent()) return false;
			// Stop any running scroll.
			if (mScroller != null && !mScroller.isFinished()) {
				mScroller.forceFinished(true);
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (!canHandleEvent()) return false;
			if (velocityX > MAX_FLING_VELOCITY) velocityX = MAX_FLING_VELOCITY;
			else if (velocityX<-MAX_FLING_VELOCITY) velocityX = -MAX_FLING_VELOCITY;
			setSelectedIndex(INDEX_NONE);
			mScroller = new Scroller(PictureAlbumView.this.getContext());
			mScroller.fling(mScrollX, 0, -(int) velocityX, 0, 0, mMaxScrollX, 0, 0);
			computeScroll();
			mListener.onEndScrolling();
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (!canHandleEvent()) return;
			int idx = computeSelectedIndex(e.getX(), e.getY());
			if (idx < mAllImages.size()) {
				mListener.onLongTap(itemPosition, mAllImages.get(idx));
			}
			else
				mListener.onLongTap(mRowIndex, null);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (!canHandleEvent()) return false;
			getParent().requestDisallowInterceptTouchEvent(true);
			mListener.onStartScrolling(itemPosition);
			setSelectedIndex(INDEX_NONE);

			scrollBy((int)distanceX,0);
			invalidate();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (!canHandleEvent()) return false;
			int index = computeSelectedIndex(e.getX(), e.getY());
			if (0<=index && index<getItemCount()) {

				mCurrentSelection = index;
				if(index<mAllImages.size())
					mListener.onImageTapped(mAllImages.get(index));
				invalidate();
				return true;
			}
			return false;
		}

	}

	/**
	 * Only ever removed in stop().
	 */
	private final Runnable mLongPressCallback = new Runnable() {
		public void run() {
			showContextMenu();
		}
	};

	/**
	 * Width is taken as given. An unspecified height becomes the cell height plus spacing above
	 * and below, so 67 + 2×8 = 83.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			height = mSpec.mCellHeight + mSpec.mCellSpacing*2;
		}
		setMeasuredDimension(width, height);
	}

	public boolean isStarted() {
		return mRunning;
	}

}
