/*
 * Renders a horizontal timeline of thumbnail frames with a trimmer frame over a start/stop range,
 * lets the user drag either end or the whole range, and reports range changes and taps to a
 * Delegate. Thumbnails go out through Delegate.requestFrame with a CachedFrame key and come back
 * through onFrameLoaded into a time-sorted cache, with at most two loads in flight; a time whose
 * load failed is not requested again. Geometry is computed lazily by computeLayout from the view
 * size, padding, maximumDuration and cellAspectRatio, and is dropped by resetLayout whenever one
 * of those changes. Positions map time to raw x (pixel rate times a 1x–2x zoom) and then to screen
 * x (shifted by viewportOffset), so zoom and edge auto-scroll only slide the viewport over the raw
 * strip. Touch handling is a small state machine driven by delayed Handler runnables for tap,
 * double tap, long-press zoom, floater reveal and auto-scroll.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.util.LongSparseArray;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Acts as its own touch listener and as the listener of all three animators, so onAnimationEnd can
 * tell them apart by identity and null the matching field.
 */
public class TimeRangeSelectorView extends View implements Animator.AnimatorListener, View.OnTouchListener {
	// Delegate
	private Delegate delegate;
	/**
	 * The key handed to requestFrame is a CachedFrame and must be passed back unchanged to
	 * onFrameLoaded, which casts it; releaseFrame receives the same key when a pending load is
	 * dropped.
	 */
	public interface Delegate {
		// for frame requests
		void requestFrame(TimeRangeSelectorView sender, Object key, long frequestedTime, int width, int height);
		void releaseFrame(TimeRangeSelectorView sender, Object key);
		
		// interaction related events
		void onRangeChangeStarted(TimeRangeSelectorView sender);
		void onRangeChangeEnded(TimeRangeSelectorView sender);
		void onRangeChanged(TimeRangeSelectorView sender, long timeRangeStart, long timeRangeStop);
		/**
		 * Fired only for a single tap that lands inside the selected range (hit zone 3).
		 */
		void onTapped(TimeRangeSelectorView sender);
	}
	
	public Delegate getDelegate() { return delegate; }
	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	// dimensional data
	private float zoomFactor = 1.0f;
	/**
	 * Screen x bounds of the thumbnail strip; the frame and handle caps may extend past them into
	 * the side margin.
	 */
	private int viewportLeft, viewportRight;
	/**
	 * How many raw pixels the strip is scrolled; setTimelineViewportOrigin keeps it in [0,
	 * rightBoundary].
	 */
	private int viewportOffset;
	/**
	 * Time the last zoom was anchored on; drawTicks lays out its thumbnail grid around it, and
	 * computeLayout resets it to 0.
	 */
	private long zoomTime;
	
	private int timelineTop, timelineBottom;
	private int thumbnailWidth;
	/**
	 * These two are reciprocals at zoom 1 and are 0 when the inner width or maximumDuration is 0.
	 */
	private double millisecondsPerPixel;
	private double pixelsPerMillisecond;
	/**
	 * Time covered by one tile at zoom 1, i.e. thumbnailWidth converted through
	 * millisecondsPerPixel.
	 */
	private long thumbnailDuration;
	
	/**
	 * idleHandleRadius is fixed at 0.75 of the interacting radius; trimmerHandleRadius is the
	 * animated value actually drawn.
	 */
	private int idleHandleRadius;
	private int trimmerHandleRadius;
	
	// frame request data
	private LongSparseArray<CachedFrame> pendingLoads;
	private ArrayList<CachedFrame> frameCache;
	private Set<Long> failedLoads;
	
	// layout data
	private boolean layoutValid;
	
	// time range data
	private long maximumDuration;
	/**
	 * Same time units as the range; formatTime treats 1,000,000 of them as one second.
	 */
	private long minimumDuration = 3000000L; // defaults to 3 seconds
	private long timeRangeStart, timeRangeStop;
	/**
	 * A negative value means no mark; onDraw only draws it when it is 0 or more.
	 */
	private long currentTimeMark = -1;
	
	// interaction data
	private boolean userDragging;
	/**
	 * Updated only by the public setters, never by drags; beginDrag copies them into
	 * savedStart/savedStop as the undo target.
	 */
	private long dragStartBackup, dragStopBackup;
	/**
	 * savedStart/savedStop and previousStart/previousStop form an undo/redo pair that commitRange
	 * swaps on each double tap; at most one of the two flags is set after a commit.
	 */
	private long savedStart, savedStop;
	private long previousStart, previousStop;
	private boolean hasSavedRange, hasPreviousRange;
	
	/**
	 * touchState: 0 no drag yet, 1 dragging, 2 while the tap runnable runs, 3 after the long-press
	 * timer fired. touchedHandle: 0 nothing, 1 start handle, 2 stop handle, 3 inside the range.
	 */
	private byte touchState;
	private byte touchedHandle;
	/**
	 * Counts touch-ups inside the 250 ms tap window; 1 means single tap, 2 double tap.
	 */
	private byte pendingTapCount;
	private int touchDownX;
	/**
	 * Finger-to-handle distance captured in beginDrag so the handle does not jump to the finger
	 * when a drag starts.
	 */
	private int touchOffset;
        /**
         * Horizontal movement, 8 dp by default, needed before a touch counts as a drag.
         */
        private int touchSlop;
	/**
	 * True from touch down to touch up; requestFrame refuses to start loads while it is set.
	 */
	private boolean touchActive;
	
	private int edgeScrollMargin;
	/**
	 * Speed in pixels per second-like units; autoScroll moves speed / 34 pixels per 30 ms tick.
	 */
	private int edgeScrollSpeed;
	
	/**
	 * Each handler is created fresh when its runnable is scheduled and set back to null when it
	 * runs or is cancelled.
	 */
	private Handler trimmerHandler;
	private Handler tapHandler;
	private Handler scrollHandler;
	private Handler floaterHandler;
	
	// styles

	// trimmer
	private int trimmerThickness, halfThickness;
	/**
	 * Radius the handle caps grow to while a handle is being touched or dragged; hitTest also
	 * derives its touch zone from it.
	 */
	private int trimmerHandleInteractingRadius;
	private int trimmerColor;
	private int timelineBackgroundColor;
	private int veilColor;
	
	/**
	 * Tile height divided by tile width: with a 60 px timeline and a ratio of 1.5, thumbnailWidth
	 * is 40 px.
	 */
	private float cellAspectRatio = 1.0f;
	/**
	 * Reused on every draw so onDraw does not allocate.
	 */
	private Rect textBounds = new Rect();
	private RectF arcRect = new RectF();
	
	/**
	 * Edge fades drawn only when the zoomed strip is wider than the viewport and more content lies
	 * past that edge.
	 */
	private GradientDrawable leftShadow;
	private GradientDrawable rightShadow;
	private int fadeWidth;
	
	// floater
	private float floaterCornerRadius;
	private int floaterHorizontalPadding, floaterVerticalPadding, floaterVerticalOffset;
	private TextPaint floaterTextPaint;
	private int floaterAlpha;
	/**
	 * floaterTextWidth is a fixed width for the longest possible label, so the pill does not
	 * change size while the time changes during a drag.
	 */
	private int floaterTextHeight, floaterTextWidth;
	/**
	 * Triangle with its tip at the origin and its base above it; drawFloater translates it below
	 * the pill so it points down at the frame.
	 */
	private Path floaterArrow;
	private float floaterArrowWidth, floaterArrowHeight;

	// time mark
	private int timeMarkWidth;
	private int timeMarkColor;
	

	// paint
	private Paint paint;
	
	// animations
	private Animator zoomAnimator, trimmerRadiusAnimator, floaterAlphaAnimator;
	
	public TimeRangeSelectorView(Context context) {
		this(context, null);
	}
	
	public TimeRangeSelectorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
		/**
		 * Sets dp-based defaults first, then lets XML attributes override them; halfThickness is
		 * derived only afterwards so it follows the final thickness.
		 */
		public TimeRangeSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		
		// initialize instance data
		pendingLoads = new LongSparseArray<CachedFrame>(2);
		frameCache = new ArrayList<CachedFrame>(8);
		failedLoads = new HashSet<Long>(2);
		
		// put defaults for styles
		trimmerThickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		trimmerHandleInteractingRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
		trimmerColor = 0xFFFFFFFF;
		timelineBackgroundColor = 0xFF333333;
		veilColor = 0x4C000000;
		
		// Math.ceil keeps these at least one pixel on low-density screens where the dp value is
		// fractional.
		touchSlop = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm));
		edgeScrollMargin = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm));
		edgeScrollSpeed = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, dm));
		fadeWidth = (int)  Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, dm));
		
		floaterCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
		floaterHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		floaterVerticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
		floaterVerticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
		floaterTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		floaterTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, dm));
		floaterTextPaint.setColor(0xFF666666);
		
		timeMarkWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		timeMarkColor = 0xFFDDDDDD;
		
		// allocate necessary drawing objects
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		// read attributes
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimeRangeSelectorView);
			try {
				trimmerThickness = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_trimmerThickness, trimmerThickness);
				trimmerHandleInteractingRadius = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_trimmerHandleInteractingRadius, trimmerHandleInteractingRadius);
				trimmerColor = a.getColor(R.styleable.TimeRangeSelectorView_trimmerColor, trimmerColor);
				timelineBackgroundColor = a.getColor(R.styleable.TimeRangeSelectorView_timelineBackgroundColor, timelineBackgroundColor);
				veilColor = a.getColor(R.styleable.TimeRangeSelectorView_veilColor, veilColor);

				// getDimensionPixelSize returns whole pixels, so when attributes are present the
				// corner radius is always an integer value.
				floaterCornerRadius = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterCornerRadius, (int) floaterCornerRadius);
				floaterHorizontalPadding = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterHorizontalPadding, floaterHorizontalPadding);
				floaterVerticalPadding = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterVerticalPadding, floaterVerticalPadding);
				floaterVerticalOffset = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterVerticalOffset, floaterVerticalOffset);
				floaterTextPaint.setTextSize(a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterTextSize, (int) floaterTextPaint.getTextSize()));
				floaterTextPaint.setColor(a.getColor(R.styleable.TimeRangeSelectorView_timeFloaterTextColor, floaterTextPaint.getColor()));
				
				timeMarkWidth = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeMarkWidth, timeMarkWidth);
				timeMarkColor = a.getColor(R.styleable.TimeRangeSelectorView_timeMarkColor, timeMarkColor);
			}
			finally {
				// The TypedArray is recycled even if reading an attribute throws.
				a.recycle();
			}
		}
		
		halfThickness = trimmerThickness / 2;
		
		// Both fades go from 0xBB black to transparent; the left one is darkest at its left edge
		// and the right one at its right edge.
		leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0xBB000000, 0x00000000 });
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x00000000, 0xBB000000 });
		
		// Touches go through onTouch, which always consumes them.
		setOnTouchListener(this);
	}
	
	// public interface
	
	public long getMaximumDuration() {
		return maximumDuration;
	}
	
	/**
	 * Changing the duration changes the pixel rate, so layout is rebuilt; the current start and
	 * stop are not re-clamped here.
	 */
	public void setMaximumDuration(long maximumDuration) {
		if (this.maximumDuration != maximumDuration) {
			this.maximumDuration = maximumDuration;
			
			// reset and recalculate layout
			resetLayout();
		}
	}
	
	public long getTimeRangeStart() {
		return timeRangeStart;
	}
	
	/**
	 * Clamps into [0, maximumDuration]; with a maximum of 10,000,000 a value of -5 becomes 0 and
	 * 12,000,000 becomes 10,000,000. Set the maximum duration first: while it is 0 every value
	 * clamps to 0. The order against stop and the minimum length are not enforced, and no delegate
	 * call is made.
	 */
	public void setTimeRangeStart(long timeRangeStart) {
		timeRangeStart = Math.max(Math.min(timeRangeStart, maximumDuration), 0L);
		
		if (this.timeRangeStart != timeRangeStart) {
			this.timeRangeStart = dragStartBackup = timeRangeStart;
			
			invalidate();
		}
	}
	
	public long getTimeRangeStop() {
		return timeRangeStop;
	}
	
	/**
	 * Same clamping as setTimeRangeStart, and it likewise refreshes the undo backup used by the
	 * next drag.
	 */
	public void setTimeRangeStop(long timeRangeStop) {
		timeRangeStop = Math.max(Math.min(timeRangeStop, maximumDuration), 0L);
		
		if (this.timeRangeStop != timeRangeStop) {
			this.timeRangeStop = dragStopBackup = timeRangeStop;
			
			invalidate();
		}
	}

    public long getMinimumTimeRangeDuration() {
        return minimumDuration;
    }

    /**
     * Negative values are stored as 0, which disables the minimum-length limit in dragHandle; the
     * current range is not adjusted.
     */
    public void setMinimumTimeRangeDuration(long duration) {
        if (minimumDuration != duration) {
            minimumDuration = Math.max(duration, 0L);
        }
    }

    public long getCurrentTimeMark() {
        return currentTimeMark;
    }

    /**
     * Only the strips of width 2 * timeMarkWidth around the old and new mark positions are
     * invalidated, not the whole view.
     */
    public void setCurrentTimeMark(long time) {
        if (currentTimeMark != time) {
            int oldX = timeToX(currentTimeMark);
            int newX = timeToX(time);
            int height = getHeight();

            // invalidate old mark, if any
            invalidate(oldX - timeMarkWidth, 0, oldX + timeMarkWidth, height);

            // set new mark time
            currentTimeMark = time;

            // invalidate new mark
            invalidate(newX - timeMarkWidth, 0, newX + timeMarkWidth, height);
        }
    }

    /**
     * Picks the interacting radius if a drag of the start or stop handle is in progress, otherwise
     * the idle radius, and clears userDragging so handles can be grabbed again.
     */
    public void showHandles() {
		int radius;
		
        if (touchState == 1 && (touchedHandle == 1 || touchedHandle == 2)) {
			radius = trimmerHandleInteractingRadius;
		}
		else {
			radius = idleHandleRadius;
		}
		
		userDragging = false;
		
		animateTrimmerRadius(radius);
	}
	
	/**
	 * Shrinks the caps to 0 and sets userDragging, which leaves only whole-range (zone 3) hits in
	 * hitTest.
	 */
	public void hideHandles() {
		userDragging = true;
		
		animateTrimmerRadius(0);
	}
	
	public float getCellAspectRatio() {
		return cellAspectRatio;
	}
	
	public void setCellAspectRatio(float cellAspectRatio) {
		if (this.cellAspectRatio != cellAspectRatio) {
			this.cellAspectRatio = cellAspectRatio;
			
			// reset and recalculate layout
			resetLayout();
		}
	}
	
	public float getZoomFactor() {
		return zoomFactor;
	}
	
	/**
	 * Keeps the anchor time at the same screen x. Example: viewport 100..500 (width 400), anchor
	 * at x 300 gives t = 0.5; after scaling, the origin is rawAnchorX - 200, so the anchor maps
	 * back to rawAnchorX - (rawAnchorX - 200) + 100 = 300, unless setTimelineViewportOrigin has to
	 * clamp.
	 */
	public void zoomAt(float zoomFactor, long time) {
		if (this.zoomFactor != zoomFactor) {
			// The clamped x keeps t within 0..1 even when the anchor time is off screen.
			int anchorX = timeToClampedX(time);
			int width = viewportRight - viewportLeft;
			double t = (anchorX - viewportLeft) / (double) width;
			
			// clamp zoomFactor to 1x - 2x
			this.zoomFactor = Math.max(1.0f, Math.min(zoomFactor, 2.0f));
			zoomTime = time;
			
			int rawAnchorX = timeToRawX(time);
			
			setTimelineViewportOrigin((int) (rawAnchorX - width * t));
			
			invalidate();
		}
	}
	
	/**
	 * The key must be the CachedFrame passed to Delegate.requestFrame. A non-null bitmap is stored
	 * in time order, replacing any entry with the same time; a null bitmap marks the time as
	 * failed so requestFrame skips it from then on.
	 */
	public void onFrameLoaded(Object key, Bitmap frame) {
		CachedFrame cachedFrame = (CachedFrame) key;
		long time = cachedFrame.time;
		int count = frameCache.size();
		
		// remove from pending list
		pendingLoads.remove(time);
		
		if (frame != null) {
			// find insertion index
			int i;
			boolean exists = false;
			
			// Stops at the first entry with an equal or later time; if every cached time is
			// earlier, i ends at count and the frame is appended.
			for (i = 0; i < count; ++i) {
				CachedFrame f = frameCache.get(i);
				
				if (f.time == time) {
					exists = true;
					break;
				}
				
				if (f.time > time) {
					break;
				}
			}
			
			cachedFrame.bitmap = frame;
			
			if (exists) {
				frameCache.set(i, cachedFrame);
			}
			else {
				frameCache.add(i, cachedFrame);
			}
		}
		else {
			failedLoads.add(time);
		}
		
		invalidate();
	}
	
	// private implementation
	
	private void cancelPendingLoads() {
		if (delegate != null) {
			int count = pendingLoads.size();
			
			for (int i = 0; i < count; ++i) {
				CachedFrame frame = pendingLoads.valueAt(i);
				
				delegate.releaseFrame(this, frame);
			}
		}
		
		pendingLoads.clear();
	}
	
	/**
	 * Silently skips the request when touching, when the time failed before or is already pending,
	 * or when two loads are in flight; drawThumbnail asks again on every draw, so skipped tiles
	 * are requested on a later frame.
	 */
	private void requestFrame(long time, int sampleSize, int width, int height) {
		if (delegate == null || touchActive) {
			return;
		}
		
		if (failedLoads.contains(time) || pendingLoads.get(time, null) != null) {
			return;
		}
		
		final int MaxPendingLoads = 2;
		
		if (pendingLoads.size() < MaxPendingLoads) {
			CachedFrame frame = new CachedFrame(time, sampleSize, null);
			
			pendingLoads.put(time, frame);
			
			delegate.requestFrame(this, frame, time, width, height);
		}
	}
	
	/**
	 * Returns the frame with the exact time, or the nearest earlier one, and writes its time into
	 * outTime[0]. With cached times 0 and 500, a query for 300 yields the frame at 0 and 500
	 * yields 500. When nothing qualifies, only sampleSize 1 (no zoom) falls back to the first
	 * frame; otherwise null with Long.MIN_VALUE.
	 */
	private Bitmap findFrame(long movingTime, long[] outTime, int sampleSize) {
		int count = frameCache.size();
		int index = -1;
		CachedFrame frame;
		
		// linear search for exact match
		for (int i = 0; i < count; ++i) {
			frame = frameCache.get(i);
			
			if (movingTime == frame.time) {
				index = i;
				break;
			}
			
			if (frame.time > movingTime) {
				// if not exact match, find left neighbor
				if (i > 0) {
					index = i - 1;
				}
				
				break;
			}
		}
		// fallback for overview frame; match to first frame
		if (index == -1 && sampleSize == 1 && count > 0) {
			index = 0;
		}
		
		Bitmap bitmap;
		
		if (index >= 0) {
			frame = frameCache.get(index);
			
			outTime[0] = frame.time;
			bitmap = frame.bitmap;
		}
		else {
			outTime[0] = Long.MIN_VALUE;
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Pending loads are cancelled because tile sizes and times change with the layout; geometry is
	 * rebuilt lazily by the next draw or touch.
	 */
	private void resetLayout() {
		cancelPendingLoads();
		
		layoutValid = false;
		
		invalidate();
	}
	
	/**
	 * Derives all geometry once per layout change and sets layoutValid; onDraw and onTouch both
	 * call it, so every hit test and draw uses current values.
	 */
	private void computeLayout() {
		if (layoutValid) {
			return;
		}
		
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		
		int availableWidth = Math.max(getWidth() - paddingLeft - paddingRight, 0);
		int availableHeight = Math.max(getHeight() - paddingTop - paddingBottom, 0);
		int maxFrameHeight = 0;
		int maxGlyphWidth = 0;
		
		// Measures each character of the digit-and-separator set to find the tallest and widest
		// glyph.
		for (int i = 11; i >= 0; --i) {
			floaterTextPaint.getTextBounds("0123456789:.", i, i + 1, textBounds);
			
			maxFrameHeight = Math.max(maxFrameHeight, textBounds.height());
			maxGlyphWidth = Math.max(maxGlyphWidth, textBounds.width());
		}
		
		// Width for the longest label: formatTime(maximumDuration) of "12:34" is 5 characters, so
		// with a widest glyph of 10 px the reserved width is 50 px.
		floaterTextWidth = formatTime(maximumDuration).length() * maxGlyphWidth;
		floaterTextHeight = maxFrameHeight;
		
		// Vertical space reserved above the timeline for the pill and its gap.
		int totalFloaterHeight = floaterTextHeight + floaterVerticalPadding * 2 + floaterVerticalOffset;
		
		// create arrow
		float arrowHeight = floaterVerticalPadding * 1.25f;
		float arrowWidth = arrowHeight * 1.9f;
		
		// Arrows of 2 px or less are not built, and drawFloater then draws none.
		if (arrowHeight > 2.0f && arrowWidth > 2.0f) {
			floaterArrow = new Path();
			floaterArrow.moveTo(0, 0);
			floaterArrow.lineTo(arrowWidth / 2, -arrowHeight);
			floaterArrow.lineTo(-arrowWidth / 2, -arrowHeight);
			floaterArrow.close();
			
			floaterArrowWidth = arrowWidth;
			floaterArrowHeight = arrowHeight;
		}
		else {
			floaterArrow = null;
			
			floaterArrowWidth = floaterArrowHeight = 0.0f;
		}
		
		// The timeline band sits below the floater space and inside the frame stroke on both top
		// and bottom.
		timelineTop = paddingTop + totalFloaterHeight + trimmerThickness;
		timelineBottom = paddingTop + availableHeight - trimmerThickness;
		
		int timelineHeight = timelineBottom - timelineTop;
		
		thumbnailWidth = (int) (timelineHeight / cellAspectRatio);
		
		// use pre-determined size for radius.
		idleHandleRadius = (int) (trimmerHandleInteractingRadius * 0.75f);
		trimmerHandleRadius = idleHandleRadius;
		
		// derived drawing parameters
		int innerWidth = Math.max(availableWidth - trimmerHandleInteractingRadius * 2, 0);
		int sideMargin = availableWidth - innerWidth;
		
		// Example: innerWidth 400 and maximumDuration 20,000,000 give 50,000 per pixel and 0.00002
		// pixels per unit.
		millisecondsPerPixel = (innerWidth > 0) ? (maximumDuration / (double) innerWidth) : 0;
		pixelsPerMillisecond = (maximumDuration > 0) ? (innerWidth / (double) maximumDuration) : 0;
		
		// With a 40 px tile and 50,000 per pixel, one tile spans 2,000,000.
		thumbnailDuration = (long) (thumbnailWidth * millisecondsPerPixel);
		
		// Centers the strip between the paddings.
		viewportLeft = paddingLeft + sideMargin / 2;
		viewportRight = viewportLeft + innerWidth;
		
		zoomTime = 0;
		
		layoutValid = true;
	}
	
	/**
	 * A handle touch grows the caps to the interacting radius, a whole-range touch shrinks them to
	 * 0; the floater fades in either way.
	 */
	private void showFloater() {
		if (!userDragging) {
			animateTrimmerRadius((touchedHandle == 1 || touchedHandle == 2) ? trimmerHandleInteractingRadius: 0);
		}
		
		animateFloaterAlpha(255);
	}
	
	/**
	 * Returns the caps to the idle radius and fades the floater out.
	 */
	private void hideFloater() {
		if (!userDragging) {
			animateTrimmerRadius(idleHandleRadius);
		}
		
		animateFloaterAlpha(0);
	}
	
	private static final long FloaterDelay = 330L;
	/**
	 * Reveals the floater 330 ms after a touch down on a hit zone if nothing cancels it first; a
	 * drag start shows it immediately through beginDrag.
	 */
	private void postShowFloater() {
		floaterHandler = new Handler();
		
		floaterHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showFloater();
			}
		}, FloaterDelay);
	}
	
	private void cancelShowFloater() {
		if (floaterHandler != null) {
			floaterHandler.removeCallbacksAndMessages(null);
			
			floaterHandler = null;
		}
	}
	
	// interactive behavior tuning
	private static final long DragDelay = 1000L;
	/**
	 * Long-press timer, restarted on each drag move: if the finger stays 1 s, any running drag is
	 * ended and touchState becomes 3, and for a start or stop handle the view zooms to 2x around
	 * it. From state 3 a fresh move past the slop starts a new drag.
	 */
	private void scheduleDrag(final int x, final int y) {
		trimmerHandler = new Handler();
			
		trimmerHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				cancelTap();
				
				trimmerHandler = null;
				
				if (touchState == 1) {
					endTrimmerDrag(x, y);
					touchState = 3;
				}
				
				if (touchedHandle == 1 || touchedHandle == 2) {
					touchState = 3;
					
					zoomToTime(x, y);
				}
			}
		}, DragDelay);
	}
	
	private void cancelDrag() {
		if (trimmerHandler != null) {
			trimmerHandler.removeCallbacksAndMessages(null);
			
			trimmerHandler = null;
		}
	}
	
	/**
	 * Waits 250 ms so a second touch-up can join: one up runs onTapAction, two run commitRange,
	 * and higher counts do nothing. Only the first up schedules the runnable.
	 */
	private void scheduleTap(final int x, final int y) {
		tapHandler = new Handler();
		
		final long TapDelay = 250L;
		
		tapHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				touchState = 2;
				
				if (pendingTapCount == 1) {
					// perform single tap
					onTapAction(x, y);
				}
				else if (pendingTapCount == 2) {
					// perform double tap (commit)
					commitRange(x, y);
				}
				
				touchState = 0;
				pendingTapCount = 0;
				
				tapHandler = null;
			}
		}, TapDelay);
	}
	
	/**
	 * Also resets the tap count, so an interrupted double tap does not carry over.
	 */
	private void cancelTap() {
		if (tapHandler != null) {
			pendingTapCount = 0;
			
			tapHandler.removeCallbacksAndMessages(null);
			
			tapHandler = null;
		}
	}
	
	// event handling
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Layout is computed first because hit testing needs timelineTop and the pixel rates;
		// ACTION_MASK strips the pointer index, and secondary pointer events fall through the
		// switch unhandled.
		int action = event.getAction();
		
		computeLayout();
		
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onTouchDown((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			onTouchMove((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onTouchUp((int) event.getX(), (int) event.getY());
			break;
		}
		
		return true;
	}
	
	/**
	 * Timers for the floater and long press start only when something was hit.
	 */
	private void onTouchDown(int x, int y) {
		touchState = 0;
		touchDownX = x;
		touchedHandle = hitTest(x, y);
		touchActive = true;
		
		if (touchedHandle != 0) {
			postShowFloater();
			scheduleDrag(x, y);
		}
	}
	
	/**
	 * Once the finger leaves the slop band the gesture becomes a drag and the long-press, floater
	 * and tap timers are cancelled, so a moved touch never counts as a tap. While dragging, the
	 * long-press timer is restarted after every move.
	 */
	private void onTouchMove(int x, int y) {
		if (touchState == 0 || touchState == 3) {
			if (x < touchDownX - touchSlop || x > touchDownX + touchSlop) {
				touchState = 1;
				
				beginDrag(x, y);
			}
		}
		
		if (touchState != 0) {
			cancelDrag();
			cancelShowFloater();
			cancelTap();
		}
		
		if (touchState == 1) {
			dragHandle(x, y);
			
			scheduleDrag(x, y);
		}
	}
	
	/**
	 * A touch that never moved counts toward a tap; a drag is ended with its delegate callback,
	 * and any other state just resets. Afterwards zoom returns to 1x around the touched handle's
	 * time and the floater fades.
	 */
	private void onTouchUp(int x, int y) {
		switch (touchState) {
		case 0:
			pendingTapCount++;
			
			// schedule tap action
			if (pendingTapCount == 1) {
				scheduleTap(x, y);
			}
			break;
		case 1:
			endTrimmerDrag(x, y);
			// fall into reset state
		default:
			touchState = 0;
			break;
		}
		
		cancelShowFloater();
		cancelDrag();
		
		if (getZoomFactor() > 1.0f) {
			animateZoom(1.0f, timeAtHandle(touchedHandle));
		}
		
		hideFloater();
		
		touchActive = false;
		
		invalidate();
	}
	
	/**
	 * Re-tests the tap position, since the layout or range may have changed during the 250 ms
	 * wait.
	 */
	private void onTapAction(int x, int y) {
		byte zone = hitTest(x, y);
		
		if (zone == 3) {
			if (delegate != null) {
				delegate.onTapped(this);
			}
		}
	}
	
	/**
	 * Each double tap toggles between the current range and the saved one. After a drag from A to
	 * B, the first double tap restores A and stores B as previous; the next restores B and stores
	 * A as saved. With nothing saved the range is kept and no callbacks fire.
	 */
	private void commitRange(int x, int y) {
		long start, stop;
		
		if (hasSavedRange) {
			start = savedStart;
			stop = savedStop;
			
			// undo
			hasSavedRange = false;
			previousStart = timeRangeStart;
			previousStop = timeRangeStop;
			
			hasPreviousRange = true;
		}
		else if (hasPreviousRange) {
			start = previousStart;
			stop = previousStop;
			
			// redo
			hasPreviousRange = false;
			savedStart = timeRangeStart;
			savedStop = timeRangeStop;
			
			hasSavedRange = true;
		}
		else {
			// commit without change
			start = timeRangeStart;
			stop = timeRangeStop;
		}

		if (start != timeRangeStart || stop != timeRangeStop) {
			if (delegate != null) {
				delegate.onRangeChangeStarted(this);
			}
			
			timeRangeStart = start;
			timeRangeStop = stop;
			
			if (delegate != null) {
				delegate.onRangeChanged(this, start, stop);
				delegate.onRangeChangeEnded(this);
			}
			
			invalidate();
		}
	}
	
	/**
	 * For a whole-range drag the offset is measured from the start x, because timeAtHandle(3)
	 * returns the start. The backup from the last external set becomes the undo target and any
	 * redo is discarded.
	 */
	private void beginDrag(int x, int y) {
		if (touchedHandle != 0) {
			touchOffset = x - timeToX(timeAtHandle(touchedHandle));

			savedStart = dragStartBackup;
			savedStop = dragStopBackup;
			
			hasSavedRange = true;
			hasPreviousRange = false;
			
			if (delegate != null) {
				delegate.onRangeChangeStarted(this);
			}
			
			showFloater();
			cancelAutoScroll();
		}
	}
	
	/**
	 * The loop runs again only when a handle is pushed past the other end and touchedHandle is
	 * swapped; the second pass cannot swap back, so it ends after at most two passes.
	 */
	private void dragHandle(int x, int y) {
		boolean changed;
		int direction;
		long changedEndTime;
		
		while (true) {
			long oldStart = timeRangeStart;
			long oldStop = timeRangeStop;

			changed = false;
			direction = 0;
			changedEndTime = 0;

			cancelAutoScroll();

			switch (touchedHandle) {
			case 1:
				long start = Math.max(Math.min(xToTime(x - touchOffset), maximumDuration), 0L);
				
				// limit range based on minimum duration
				if (minimumDuration > 0L) {
					// Example: stop 10,000,000 and minimum 3,000,000 with the finger at 8,000,000
					// puts the start at 7,000,000.
					start = Math.min(start, timeRangeStop - minimumDuration);
				}
				
				// Only reachable when the minimum length is 0, since otherwise start was already
				// capped below the stop.
				if (start > timeRangeStop) { // handle crossovers and crossunders
					touchedHandle = 2;
					
					continue;
				}
				else if (start != timeRangeStart) {
					direction = (start < timeRangeStart) ? -1 : 1;
					timeRangeStart = changedEndTime = start;
					changed = true;
				}
				break;
			case 2:
				long stop = Math.max(Math.min(xToTime(x - touchOffset), maximumDuration), 0L);
				
				// limit range based on minimum duration
				if (minimumDuration > 0L) {
					stop = Math.max(stop, timeRangeStart + minimumDuration);
				}
				
				if (stop < timeRangeStart) { // handle crossovers and crossunders
					touchedHandle = 1;
					
					continue;
				}
				else if (stop != timeRangeStop) {
					direction = (stop < timeRangeStop) ? -1 : 1;
					timeRangeStop = changedEndTime = stop;
					changed = true;
				}
				break;
			// Moves both ends and keeps the length; near the end it pins the stop: with a maximum
			// of 20,000,000, a length of 5,000,000 and the finger at 17,000,000, the range becomes
			// 15,000,000..20,000,000.
			case 3:
				int touchPosition = x - touchOffset;
				
				long rangeDistance = timeRangeStop - timeRangeStart;
				
				start = Math.max(Math.min(xToTime(touchPosition), maximumDuration), 0L);
				stop = start + rangeDistance;
				
				if (stop > maximumDuration) {
					start = maximumDuration - rangeDistance;
					stop = maximumDuration;
				}
				
				// crossovers and crossunders are not valid state
				if (start != timeRangeStart || stop != timeRangeStop) {
					// The leading edge in the direction of motion is what the auto-scroll check
					// below watches.
					changedEndTime = (start < timeRangeStart) ? start : stop;
					direction = (start < timeRangeStart) ? -1 : 1;
					
					timeRangeStart = start;
					timeRangeStop = stop;
					
					changed = true;
				}
				break;
			}
			
			// range changed?
			if (changed) {
				if (delegate != null) {
					delegate.onRangeChanged(this, timeRangeStart, timeRangeStop);
				}
				
				// see if we need to fire auto-scroll
				int xTarget = timeToRawX(changedEndTime);
				int xTargetReal = rawToScreen(xTarget);
				boolean autoScroll = false;
				int scrollAnchor = 0;
				
				if (direction < 0 && xTargetReal <= viewportLeft + edgeScrollMargin) {
					autoScroll = true;
					scrollAnchor = xTarget - edgeScrollMargin;
				}
				else if (direction > 0 && xTargetReal > viewportRight - edgeScrollMargin) {
					autoScroll = true;
					scrollAnchor = xTarget + edgeScrollMargin;
				}
				
				if (autoScroll) {
					autoScroll(scrollAnchor, edgeScrollSpeed * direction);
				}
				else {
					long rangeStart = Math.min(oldStart, timeRangeStart);
					long rangeStop = Math.max(oldStop, timeRangeStop);
					
					int margin = Math.max(trimmerHandleInteractingRadius, floaterTextWidth);
					
					invalidate(timeToX(rangeStart) - margin, 0, timeToX(rangeStop) + margin, getHeight());
				}
			}
			break;
		}
	}
	
	/**
	 * A handle zooms around its own time; any other touch zooms around the time under the finger.
	 */
	private void zoomToTime(int x, int y) {
		long targetTime;
		
		if (touchedHandle == 1 || touchedHandle == 2) {
			targetTime = timeAtHandle(touchedHandle);
		}
		else {
			targetTime = xToTime(x);
		}
		
		cancelAutoScroll();
		
		animateZoom(2.0f, targetTime);
	}
	
	/**
	 * Only a touch that hit something reports the end of a range change.
	 */
	private void endTrimmerDrag(int x, int y) {
		byte zone = touchedHandle;
		
		if (zone != 0) {
			if (delegate != null) {
				delegate.onRangeChangeEnded(this);
			}
			
			cancelAutoScroll();
		}
	}
	
	// utility
	
	private long timeAtHandle(byte handle) {
		long time;
		
		switch (handle) {
		case 1:
		case 3:
			time = timeRangeStart;
			break;
		case 2:
			time = timeRangeStop;
			break;
		default:
			time = -1L;
			break;
		}
		
		return time;
	}
	
	/**
	 * Only the timeline band is hit-tested. Each handle answers within 1.5 interacting radii, e.g.
	 * 36 px for a 24 px radius. When both zones overlap, a start handle pinned at time 0 gives way
	 * to the stop handle, a stop handle pinned at the maximum gives way to the start handle, and
	 * otherwise the nearer one wins, ties going to the stop handle.
	 */
	private byte hitTest(int x, int y) {
		byte handle = 0; // missed
		
		if (y >= timelineTop && y <= timelineBottom) {
			int leftHandleX = timeToX(timeRangeStart);
			int rightHandleX = timeToX(timeRangeStop);

			if (!userDragging) {
				int touchRadius = trimmerHandleInteractingRadius + trimmerHandleInteractingRadius / 2;
				boolean onLeft = x >= leftHandleX - touchRadius && x <= leftHandleX + touchRadius;
				boolean onRight = x >= rightHandleX - touchRadius && x <= rightHandleX + touchRadius;
				
				if (onLeft && onRight) {
					if (leftHandleX != timeToX(0) && (rightHandleX == timeToX(maximumDuration) || Math.abs(x - leftHandleX) < Math.abs(x - rightHandleX))) {
						handle = 1;
					}
					else {
						handle = 2;
					}
				}
				else if (onLeft) {
					handle = 1;
				}
				else if (onRight) {
					handle = 2;
				}
			}
			
			// Zone 3 covers the span between the two handle positions when no handle was hit.
			if (handle == 0) {
				if (x >= leftHandleX && x <= rightHandleX) {
					handle = 3; // inside
				}
			}
		}
		
		return handle;
	}
	
	private final static int AutoScrollDelay = 30;
	/**
	 * Brings the target into view, then every 30 ms shifts it by speed / 34 pixels (240 gives 7 px
	 * per tick) until the offset would leave [0, rightBoundary]. Only the viewport moves here; the
	 * range itself changes on later move events.
	 */
	private void autoScroll(final int xTarget, final int speed) {
		ensureVisible(xTarget);
		
		if (speed != 0) {
			final int distance = speed / Math.max(AutoScrollDelay + 4, 1);
			
			// if new viewport offset exceeds left or right boundaries, cancel
			int tentativeOffset = viewportOffset + distance;
			// Largest scroll offset: raw strip width minus viewport width. At zoom 1 the raw width
			// equals the viewport width, so it is 0 and no scrolling happens.
			int rightBoundary = Math.max(timeToRawX(maximumDuration) - (viewportRight - viewportLeft), 0);
			boolean visibleRight = distance > 0 && tentativeOffset < rightBoundary;
			boolean visibleLeft = distance < 0 && tentativeOffset > 0 && rightBoundary > 0;
			boolean visible = visibleLeft || visibleRight;
			
			if (visible) {
				if (scrollHandler == null) {
					scrollHandler = new Handler();
				}
				
				scrollHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						autoScroll(xTarget + distance, speed);
					}
				}, AutoScrollDelay);
			}
			else {
				cancelAutoScroll();
			}
		}
	}
	
	private void cancelAutoScroll() {
		if (scrollHandler != null) {
			scrollHandler.removeCallbacksAndMessages(null);
			scrollHandler = null;
		}
	}
	
	/**
	 * Shifts the viewport by exactly how far the target lies outside it, or not at all when it is
	 * inside.
	 */
	private void ensureVisible(int xSelection) {
		int xTargetReal = rawToScreen(xSelection);
		int offset;
		
		if (xTargetReal < viewportLeft) {
			offset = xTargetReal - viewportLeft;
		}
		else if (xTargetReal > viewportRight) {
			offset = xTargetReal - viewportRight;
		}
		else {
			offset = 0;
		}
		
		setTimelineViewportOrigin(viewportOffset + offset);
	}
	
	/**
	 * The early return compares the unclamped origin; the stored offset is clamped to [0,
	 * rightBoundary].
	 */
	private void setTimelineViewportOrigin(int origin) {
		if (origin == viewportOffset) {
			return;
		}
		
		int rightBoundary = Math.max(timeToRawX(maximumDuration) - (viewportRight - viewportLeft), 0);
		
		viewportOffset = (origin >= 0) ? origin : 0;
		viewportOffset = (viewportOffset <= rightBoundary) ? viewportOffset : rightBoundary;
		
		invalidate();
	}
	
	private final long ZoomAnimationDuration = 300L;
	/**
	 * ObjectAnimator drives the property named dragZoomFactor, so each frame calls
	 * setDragZoomFactor, which zooms around zoomAnchorTime; the anchor is therefore set before the
	 * animator starts.
	 */
	private void animateZoom(float factor, long time) {
		cancelZoomAnimation();
		
		zoomAnchorTime = time;
		zoomAnimator = ObjectAnimator.ofFloat(this, "dragZoomFactor", zoomFactor, factor);
		zoomAnimator.setDuration(ZoomAnimationDuration);
		zoomAnimator.addListener(this);
		zoomAnimator.start();
	}
	private long zoomAnchorTime;
	
	/**
	 * These accessors must stay public under these names because ObjectAnimator finds them by the
	 * property name.
	 */
	public final float getDragZoomFactor() { return getZoomFactor(); }
	public final void setDragZoomFactor(float factor) {
		zoomAt(factor, zoomAnchorTime);
	}
	
	private void cancelZoomAnimation() {
		if (zoomAnimator != null) {
			zoomAnimator.cancel();
		}
	}
	
	private final long TrimmerAnimationDuration = 300L;
	/**
	 * Starts from the current radius, so an interrupted animation continues from wherever it
	 * stopped.
	 */
	private void animateTrimmerRadius(int radius) {
		cancelTrimmerAnimation();
		
		trimmerRadiusAnimator = ObjectAnimator.ofInt(this, "trimmerHandleRadius", trimmerHandleRadius, radius);
		trimmerRadiusAnimator.setDuration(TrimmerAnimationDuration);
		trimmerRadiusAnimator.addListener(this);
		trimmerRadiusAnimator.start();
	}
	
	private void cancelTrimmerAnimation() {
		if (trimmerRadiusAnimator != null) {
			trimmerRadiusAnimator.cancel();
		}
	}
	
	/**
	 * Setter for the trimmerHandleRadius animator property; redraws only on an actual change.
	 */
	public final int getTrimmerHandleRadius() { return trimmerHandleRadius; }
	public final void setTrimmerHandleRadius(int r) {
		if (r != trimmerHandleRadius) {
			trimmerHandleRadius = r;
			
			invalidate();
		}
	}
	
	private final long FloaterAnimationDuration = 300L;
	private void animateFloaterAlpha(int alpha) {
		cancelFloaterAnimation();
		
		floaterAlphaAnimator = ObjectAnimator.ofInt(this, "timeFloaterAlpha", floaterAlpha, alpha);
		floaterAlphaAnimator.setDuration(FloaterAnimationDuration);
		floaterAlphaAnimator.addListener(this);
		floaterAlphaAnimator.start();
	}
	
	private void cancelFloaterAnimation() {
		if (floaterAlphaAnimator != null) {
			floaterAlphaAnimator.cancel();
		}
	}
	
	public final int getTimeFloaterAlpha() { return floaterAlpha; }
	/**
	 * Setter for the timeFloaterAlpha animator property; onDraw skips the floater entirely at
	 * alpha 0.
	 */
	public final void setTimeFloaterAlpha(int alpha) {
		if (alpha != floaterAlpha) {
			floaterAlpha = alpha;
			
			invalidate();
		}
	}
	
	// animator stuff
	@Override public void onAnimationStart(Animator animation) { }
	@Override public void onAnimationRepeat(Animator animation) { }
	/**
	 * Dropping the field after an animator finishes makes the next cancel call skip it.
	 */
	@Override public void onAnimationEnd(Animator animation) {
		if (animation == trimmerRadiusAnimator) {
			trimmerRadiusAnimator = null;
		}
		else if (animation == floaterAlphaAnimator) {
			floaterAlphaAnimator = null;
		}
		else if (animation == zoomAnimator) {
			zoomAnimator = null;
		}
	}
	@Override public void onAnimationCancel(Animator animation) {
		onAnimationEnd(animation);
	}
	
	// Coordinate related utilities
	private int timeToClampedX(long time) {
		int x = timeToX(time);
		
		if (x < viewportLeft) {
			x = viewportLeft;
		}
		else if (x >= viewportRight) {
			x = viewportRight;
		}
		
		return x;
	}
	
	/**
	 * Example: 0.00002 pixels per unit, zoom 2 and time 5,000,000 give raw x 200; with offset 100
	 * and viewportLeft 24 the screen x is 124.
	 */
	private int timeToX(long time) {
		return rawToScreen(timeToRawX(time));
	}
	
	private long xToTime(int x) {
		return rawXToTime(screenToRaw(x));
	}
	
	/**
	 * The int cast truncates, so converting to x and back can lose up to a pixel's worth of time.
	 */
	private int timeToRawX(long time) {
		return (int) (time * pixelsPerMillisecond * zoomFactor);
	}
	
	private long rawXToTime(int rx) {
		return (long) (rx * millisecondsPerPixel / zoomFactor);
	}
	
	private int rawToScreen(int x) {
		return x - viewportOffset + viewportLeft;
	}
	
	private int screenToRaw(int x) {
		return x - viewportLeft + viewportOffset;
	}
	
	// cache entry
	class CachedFrame {
		public long time;
		public int sampleSize;
		public Bitmap bitmap;
		
		public CachedFrame(long time, int sampleSize, Bitmap bitmap) {
			this.time = time;
			this.sampleSize = sampleSize;
			this.bitmap = bitmap;
		}
		
		public boolean equals(Object obj) {
			return (obj instanceof CachedFrame) && ((CachedFrame) obj).time == time;
		}
		
		public int hashCode() {
			return (int) time;
		}
	}
	
	// view housekeeping
	
	@Override
	protected void onDetachedFromWindow() {
		// Gives the delegate a chance to release in-flight requests when the view leaves the
		// window.
		cancelPendingLoads();
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			resetLayout();
		}
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// With no duration the pixel rates and thumbnailDuration are 0, and drawTicks divides by
		// thumbnailDuration, so nothing is drawn.
		if (maximumDuration == 0L) {
			return;
		}
		
		// recompute stuff
		computeLayout();
		
		int start = timeToX(timeRangeStart);
		int stop = timeToX(timeRangeStop);
		
		// Range ends pinned to the viewport, used for veils and the floater.
		int innerStart = Math.max(Math.min(start, viewportRight), viewportLeft);
		int innerStop = Math.max(Math.min(stop, viewportRight), viewportLeft);

		// draw trimmer background
		int bgLeft = viewportLeft - trimmerThickness;
		int bgTop = timelineTop - trimmerThickness;
		int bgRight = viewportRight + trimmerThickness;
		int bgBot = timelineBottom + trimmerThickness;
		
		paint.setAlpha(255);
		
		drawBackground(canvas, bgLeft, bgTop, bgRight, bgBot);
		
		// draw thumbnails
		drawTicks(canvas);
		
		// draw veil
		if (start > viewportLeft) {
			// draw left veil
			drawVeil(canvas, viewportLeft, timelineTop, timelineBottom, innerStart);
		}
		if (stop < viewportRight) {
			// draw right veil
			drawVeil(canvas, innerStop, timelineTop, timelineBottom, viewportRight);
		}
		
		// time mark
        if (currentTimeMark >= 0L) {
            drawCurrentMark(canvas, timeToX(currentTimeMark), timelineTop, start, timelineBottom, stop);
        }

		// draw handles
		drawHandles(canvas, timelineTop, start, timelineBottom, stop);
		
		// draw range label
		if (floaterAlpha > 0) {
			drawFloater(canvas, innerStart, innerStop, timelineTop - halfThickness);
		}
		
		// left / right fade
		int rightBoundary = Math.max(timeToRawX(maximumDuration) - (viewportRight - viewportLeft), 0);
		
		if (rightBoundary > 0) {
			if (viewportOffset > 0) {
				leftShadow.setBounds(bgLeft, bgTop, bgLeft + fadeWidth, bgBot);
				leftShadow.draw(canvas);
			}
			
			if (viewportOffset < rightBoundary) {
				rightShadow.setBounds(bgRight - fadeWidth, bgTop, bgRight, bgBot);
				rightShadow.draw(canvas);
			}
		}
	}
	
	private void drawBackground(Canvas canvas, int left, int top, int right, int bottom) {
		paint.setColor(timelineBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		
		canvas.drawRect(left, top, right, bottom, paint);
	}
	
	/**
	 * Finds the grid line at or before zoomTime: with a 2,000,000 tile span and zoomTime 5,300,000
	 * the grid runs 4,000,000..6,000,000, and since 6,000,000 is nearer the first slot is drawn
	 * from there. It then fills slots leftward and rightward until the viewport edges; the clip
	 * keeps tiles inside the timeline band.
	 */
	private void drawTicks(Canvas canvas) {
		paint.setColor(0xFF000000);
		paint.setStrokeWidth(2.0f);
		
		canvas.save();
		canvas.clipRect(viewportLeft, timelineTop, viewportRight, timelineBottom);
		
		long time = zoomTime / thumbnailDuration * thumbnailDuration;
		long nextTime = time + thumbnailDuration;
		
		long offset1 = Math.abs(zoomTime - time);
		long offset2 = Math.abs(nextTime - zoomTime);
		boolean drawingZoomFirst = offset1 > offset2;
		
		long spacingTime = nextTime - time;
		int spacingX = timeToRawX(spacingTime);
		
		// zoom thumbnail (first)
		if (drawingZoomFirst) {
			drawThumbnail(canvas, nextTime, spacingTime, spacingX, true);
		}
		else {
			drawThumbnail(canvas, time, spacingTime, spacingX, false);
		}
		
		// left
		long startTime = xToTime(viewportLeft);
		
		while(time >= startTime) {
			drawThumbnail(canvas, time, spacingTime, spacingX, true);
			
			time -= spacingTime;
		}
		
		// right
		long stopTime = xToTime(viewportRight);
		
		while(nextTime < stopTime) {
			drawThumbnail(canvas, nextTime, spacingTime, spacingX, false);
			
			nextTime += spacingTime;
		}
		
		canvas.restore();
	}
	
	/**
	 * Reusable out-parameter for findFrame, so drawing does not allocate.
	 */
	private long[] tmpTimes = new long[1];
	
	/**
	 * Draws one slot as ceil(zoomFactor) tiles: inverse slots end at label and are laid out from
	 * their left edge, others start at label and are laid out from their right edge. Each further
	 * tile shifts by tileWidth * (zoom - 1); at zoom 2 the two tiles sit side by side, at 1.5 they
	 * overlap by half.
	 */
	private void drawThumbnail(Canvas canvas, long label, long thumbnailTime, int w, boolean inverse) {
		int count = (int) Math.ceil(zoomFactor);
		long unitTime = thumbnailTime / count;
		
		// compute thumbnail spacing
		double invertedWidth = (count > 1) ? ((zoomFactor - 1.0f) / (count - 1)) : 0.0f;
		int tileWidth = thumbnailWidth;
		
		int topY = timelineTop;
		int botY = timelineBottom;
		int height = botY - topY;
		int centerY = topY + (botY - topY)/ 2;
		int centerX, left, right; 
		
		if (inverse) {
			left = timeToX(label - thumbnailTime);
			right = left + tileWidth;
			label -= thumbnailTime;
		}
		else {
			right = timeToX(label + thumbnailTime);
			left = right - tileWidth;
			label = label + thumbnailTime - unitTime;
		}
		
		for (int i = 0; i < count; ++i) {
			Bitmap bitmap = findFrame(label, tmpTimes, count);
			
			// A missing or inexact match is requested while the nearest earlier frame is drawn as
			// a placeholder.
			if (label != tmpTimes[0]) {
				requestFrame(label, count, tileWidth, height);
			}
			
			if (bitmap != null) {
				int fw = bitmap.getWidth();
				int fh = bitmap.getHeight();
				
				centerX = (right - left) / 2 + left;
				
				canvas.save();
				canvas.clipRect(left, topY, right, botY);
				// The bitmap is centered in the tile and clipped to it; a divider line is drawn at
				// the tile's left edge with the current paint.
				canvas.drawBitmap(bitmap, centerX - fw / 2, centerY - fh / 2, paint);
				canvas.restore();

				canvas.drawLine(left, topY, left, botY, paint);
			}
			
			if (inverse) {
				left += (int) (tileWidth * invertedWidth);
				right = left + tileWidth;
				label += unitTime;
			}
			else {
				right -= (int) (tileWidth * invertedWidth);
				left = right - tileWidth;
				label -= unitTime;
			}
		}
	}
	
	/**
	 * Arguments come in left, top, bottom, right order, unlike Canvas.drawRect.
	 */
	private void drawVeil(Canvas canvas, int left, int top, int bottom, int right) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(veilColor);

		canvas.drawRect(left, top, right, bottom, paint);
	}
	
	/**
	 * The frame is outset by half the stroke so its inner edge lines up with the timeline; when
	 * the range runs past the viewport it is clipped to the background.
	 */
	private void drawHandles(Canvas canvas, int top, int start, int bottom, int stop) {
		boolean clipped = start < viewportLeft || stop > viewportRight;
		int left = start - halfThickness;
		int frameTop = top - halfThickness;
		int right = stop + halfThickness;
		int frameBottom = bottom + halfThickness;
		// draw handles
		paint.setColor(trimmerColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(trimmerThickness);

		if (clipped) {
			canvas.save();
			canvas.clipRect(viewportLeft - trimmerThickness, top - trimmerThickness, viewportRight + trimmerThickness, bottom + trimmerThickness);
		}

		canvas.drawRect(left, frameTop, right, frameBottom, paint);

		if (clipped) {
			canvas.restore();
		}

		// draw end caps
		int h = frameTop + (frameBottom - frameTop) / 2;
        // True only when a minimum is set and the range length equals it exactly; the inner
        // half-caps are then omitted.
        boolean atMinimum = !(minimumDuration <= 0L || timeRangeStop - timeRangeStart != minimumDuration);
		paint.setStyle(Paint.Style.FILL);
		
		if (start >= viewportLeft) {
            // The outer half-cap is hidden when the handle sits exactly at the viewport edge.
            float leftRatio = (start - viewportLeft > 0) ? 1.0f : 0.0f;
            float rightRatio = atMinimum ? 0.0f : 1.0f;

			drawRoundCap(canvas, left, h, trimmerHandleRadius, leftRatio, rightRatio, paint);
		}
		
		if (stop <= viewportRight) {
            float leftRatio = atMinimum ? 0.0f : 1.0f;
            float rightRatio = (viewportRight - stop > 0) ? 1.0f : 0.0f;

            drawRoundCap(canvas, right, h, trimmerHandleRadius, leftRatio, rightRatio, paint);
		}
	}
	
	/**
	 * Each ratio scales the horizontal radius of one half-disc: the arc from 90 degrees sweeps the
	 * left half, the arc from 270 the right half; a ratio of 0 omits that half.
	 */
	private void drawRoundCap(Canvas canvas, int x, int y, int radius, float leftRatio, float rightRatio, Paint paint) {
		if (leftRatio > 0.0f) {
			arcRect.left = x - radius * leftRatio;
			arcRect.top = y - radius;
			arcRect.right = x + radius * leftRatio;
			arcRect.bottom = y + radius;
			canvas.drawArc(arcRect, 90.0f, 180.0f, true, paint);
		}

		if (rightRatio > 0.0f) {
			arcRect.left = x - radius * rightRatio;
			arcRect.top = y - radius;
			arcRect.right = x + radius * rightRatio;
			arcRect.bottom = y + radius;
			canvas.drawArc(arcRect, 270.0f, 180.0f, true, paint);
		}
	}
	
	/**
	 * Shows the time of the touched handle (the start for a whole-range touch) in a pill above the
	 * frame. The pill is centered on the handle's outer frame edge or the box center, then shifted
	 * back inside the viewport.
	 */
	private void drawFloater(Canvas canvas, int start, int stop, int trimmerY) {
		long timeAtHandle = timeAtHandle(touchedHandle);
		String text = formatTime(timeAtHandle);
		
		floaterTextPaint.getTextBounds(text, 0, text.length(), textBounds);
		
		int textW = textBounds.width();
		int middle;
		
		switch (touchedHandle) {
		case 1:
			// middle of trimmer
			middle = start - halfThickness;
			break;
		case 2:
			// middle of trimmer
			middle = stop + halfThickness;
			break;
		case 3:
			// middle of box
			middle = (stop - start) / 2 + start;
			break;
		default:
			return;
		}
		
		// draw pill label
		int center = trimmerY - floaterVerticalOffset - floaterVerticalPadding - floaterTextHeight / 2;
		int top = center - floaterTextHeight / 2 - floaterVerticalPadding;
		int bottom = center + floaterTextHeight / 2 + floaterVerticalPadding;
		int left = middle - floaterTextWidth / 2 - floaterHorizontalPadding;
		int right = middle + floaterTextWidth / 2 + floaterHorizontalPadding;
        // Taken before the horizontal shift so the arrow keeps pointing at the handle; it is only
        // nudged inward by the corner radius near the viewport edges.
        int arrowLeft = left + (right - left) / 2;

		if (left < viewportLeft) {
			int shift = viewportLeft - left;
			
			left = viewportLeft;
			right += shift;
		}
		
		if (right > viewportRight) {
			int shift = right - viewportRight;
			
			left -= shift;
			right -= shift;
		}
	
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(trimmerColor);
		paint.setAlpha(floaterAlpha);
		
		// draw round rect only when a corner radius is set
		if (floaterCornerRadius > 0.0f) {
			arcRect.left = left;
			arcRect.top = top;
			arcRect.right = right;
			arcRect.bottom = bottom;
			
			canvas.drawRoundRect(arcRect, floaterCornerRadius, floaterCornerRadius, paint);
		}
		else {
			canvas.drawRect(left, top, right, bottom, paint);
		}
		
		if (floaterArrow != null) {
			float tentativeLeft = arrowLeft - floaterArrowWidth / 2;
			float tentativeRight = arrowLeft + floaterArrowWidth / 2;
            float scriptMinRight = viewportLeft + floaterCornerRadius;
            float scriptMaxRight = viewportRight - floaterCornerRadius;
			
			if (tentativeLeft < scriptMinRight) {
				arrowLeft = (int) (arrowLeft + (scriptMinRight - tentativeLeft));
			}
			if (tentativeRight > scriptMaxRight) {
				arrowLeft = (int) (arrowLeft - (tentativeRight - scriptMaxRight));
			}
			
			canvas.save();
			canvas.translate(arrowLeft, bottom + floaterArrowHeight);
			canvas.drawPath(floaterArrow, paint);
			canvas.restore();
		}
		
		// draw text
		floaterTextPaint.setAlpha(floaterAlpha);
		
		// The text is centered inside the fixed reserved width, with its baseline one padding
		// above the pill bottom.
		canvas.drawText(text, left + floaterHorizontalPadding + (floaterTextWidth - textW) / 2, // horizontal align center
				bottom - floaterVerticalPadding, // vertical y-baseline
				floaterTextPaint);
		
		// The shared paint is reset to opaque for later draws.
		paint.setAlpha(255);
	}
	
	/**
	 * Treats 1,000,000 units as one second; 75,500,000 becomes "1:15". Minutes are not wrapped
	 * into hours.
	 */
	private String formatTime(long time) {
		long minutes = time / 1000000L / 60L;
		long seconds = time / 1000000L % 60L;
		
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
	
	/**
	 * Bounds the bar by the frame's outer edges, then draws a black rectangle 2 px wider on each
	 * side first as an outline. Example: mark at x 200 inside a 100..300 range with width 6 gives
	 * a bar from 197 to 203.
	 */
	private void drawCurrentMark(Canvas canvas, int middle, int topY, int start, int botY, int stop) {
		int minX = start - halfThickness;
		int maxX = stop + halfThickness;
		
		int left = Math.max(middle, minX) - timeMarkWidth / 2;
		int right = Math.min(middle, maxX) + timeMarkWidth / 2;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFF000000);
		canvas.drawRect(left - 2, topY, right + 2, botY, paint);
		paint.setColor(timeMarkColor);
		canvas.drawRect(left, topY, right, botY, paint);
	}
}
