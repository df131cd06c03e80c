/*
 * Draws a horizontally scrolling audio waveform as rounded bars around a fixed center mark, with a
 * "current / total" time label above the bars. Sample values come from a DataSource by index.
 * reload reads the duration and loaded ranges, and onDraw rebuilds the cached geometry lazily
 * whenever invalidateGeometry has marked it stale. Dragging turns pixel distance into microseconds
 * and clamps the result to the loaded data. When a drag passes the end of that data, the view asks
 * the source for the next chunk and reports each new start position to the listener. Nothing is
 * drawn, and touches are refused, until reload has found audio at the start position and a draw
 * has validated the geometry.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.altarel.RealTimesSDK.R;

import java.util.Locale;

/***
 * A PCM waveform view implementation. Displays a scrollable audio waveform based on a progressive PCM data source representing a complete audio track.
 *
 */
public class WaveformView extends View {

    /**
     * Microseconds per second, used only when formatting the time labels.
     */
    private final static long US_IN_SEC = 1000000;
    /**
     * Bar width in pixels; the sampleWidth attribute can override it.
     */
    private final static int SAMPLE_WIDTH = 6;
    private final static int SAMPLE_SPACING = 2;
    /**
     * Smallest height of a drawn bar, so a present but near-silent sample stays visible; negative
     * values give height 0 instead.
     */
    private final static int MIN_SAMPLE_HEIGHT = 2;
    /**
     * Used as a raw pixel default when read with getDimensionPixelSize, so it is not scaled by
     * density.
     */
    private final static int TEXT_BOTTOM_SPACING = 50;
    /**
     * Given in dp; init converts it to pixels with the display metrics.
     */
    private final static float DEFAULT_TEXT_SIZE = 15;
    private final static float CORNER_RADIUS = 7;

    private Paint mPlayedSamplePaint;
    private Paint mNextSamplePaint;
    private Paint mStartLinePaint;

    private DataSource mDataSource;
    /**
     * Set when a chunk is requested and cleared by reload, so requestNextChunk is called at most
     * once between reloads.
     */
    private boolean mIsRequestInProgress;

    private RectF mRect = new RectF();
    /**
     * Fraction of the start mark height that a full-scale sample may fill.
     */
    private float mAmplitudeToStartLineHeightRatio = 0.9f;
    /**
     * Microseconds covered by the data loaded so far; when it equals the duration, all data is
     * treated as available.
     */
    private long mSampleBufferRange;
    /**
     * Microseconds covered by one bar, used to turn drag pixels into time.
     */
    private long mPerSampleRange;

    private int mMaxSampleHeight;

    // Geometry related ivars.
    private boolean mIsGeometryValid;
    private int mCenterX;
    private int mSampleCenterY;
    private int mSampleRectHalfWidth;
    private int mStartingMarkHeight;
    private int mStartingMarkY;
    private int mContentMinX;
    private int mContentMaxX;
    private int mSampleWidth = SAMPLE_WIDTH;
    private int mSampleSpacing = SAMPLE_SPACING;
    private int mTextBottomSpacing = TEXT_BOTTOM_SPACING;
    private int mTimingsTextHeight;
    private float mTimingsTextSize;
    private int mTimingsY;

    // Geometry/state validation related ivars.
    private long mDurationUS = -1;
    private boolean mHasAllDataAvailable;

    // Values to keep track of current start and played positions
    private long mPlayedPositionUS = -1;
    /**
     * Time shown under the center mark; dragging changes it.
     */
    private long mStartPositionUS;

    private WaveformOnPositionChangeListener mOnPositionChangeListener;

    /**
     * Start position captured on touch down, so each move is measured from the gesture origin
     * rather than added to the last move.
     */
    private long mTouchStartPositionUS;

    // Touch related ivars.
    private float mTouchStartX;
    private boolean mIsSeeking;
    /**
     * Time shown in the label while a drag is active, in place of the played position.
     */
    private long mDisplayDurationUS;

    /**
     * Subtracted from both start limits so at least this much time remains after the chosen start.
     */
    private long mMinSelectableRange;

    // Audio availability and derived position limits.
    private boolean mHasAudioData;
    /**
     * Upper limits for the start and played positions, recomputed in validateGeometryData.
     */
    private long mClampedStartPosition;
    private long mClampedPlayedPosition;

    // Colors
    private int mPlayedSampleColor;
    private int mNextSampleColor;
    private int mStartLineColor;

    // TextPaint Elements
    private TextPaint mCurrentPositionTextPaint;
    private int mCurrentPositionTextColor;
    /**
     * After geometry validation this holds the duration with a " / " prefix.
     */
    private String mDurationString;
    private int mDurationStringWidth;
    /**
     * Measured once from the formatted duration and reused as the current time width, so the
     * label's x position does not move as the time changes.
     */
    private int mCurrentTimeTextWidth;
    private int mDurationTextColor;
    private TextPaint mDurationTextPaint;

    // Gesture detector used to handle fling events
    private GestureDetector mFlingGestureDetector;

    // Provides an interface to consume raw PCM data.
    public interface DataSource {
        /**
         * getSampleHeight turns any negative value, including this one, into height 0, which stops
         * both drawing loops at that index.
         */
        public static final int MISSING_SAMPLE_DATA = -1;

        public float getSampleAtIndex(int sampleIndex);

        public int indexOfSampleAtTime(long microseconds);

        public boolean hasAvailableDataForTime(long microseconds);

        public long getSampleBufferRange();

        public long getPerSampleRange();

        public long getFileDuration();

        /**
         * Called only from requestDataAtTime, behind the in-progress flag.
         */
        public void requestNextChunk();
    }

    /**
     * WillBegin fires on touch down, onPositionChange fires for each new clamped start, and DidEnd
     * is posted after release or cancel.
     */
    public interface WaveformOnPositionChangeListener {
        void onPositionChangeWillBegin();

        void onPositionChange(long currentPositionUS);

        void onPositionChangeDidEnd();
    }

    public WaveformView(Context context) {
        this(context, null);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Sets defaults first, then lets XML attributes override them. If reading an attribute throws,
     * the exception is swallowed, and attributes already read keep their values while the rest
     * keep defaults.
     */
    private void init(Context context, AttributeSet attrs) {
        Resources res = getResources();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Default values
        mPlayedSampleColor = res.getColor(R.color.grey_aaaaaa);
        mNextSampleColor = res.getColor(R.color.green_077e82);
        mStartLineColor = res.getColor(R.color.blue_0398e6);
        mCurrentPositionTextColor = res.getColor(R.color.green_077e82);
        mDurationTextColor = Color.WHITE;
        mTimingsTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TEXT_SIZE, metrics);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.WaveformView);

            try {
                mPlayedSampleColor = typedArray.getColor(R.styleable.WaveformView_playedSampleColor, mPlayedSampleColor);
                mNextSampleColor = typedArray.getColor(R.styleable.WaveformView_nextSampleColor, mNextSampleColor);
                mStartLineColor = typedArray.getColor(R.styleable.WaveformView_startLineColor, mStartLineColor);
                mCurrentPositionTextColor = typedArray.getColor(R.styleable.WaveformView_currentPositionTextColor, mCurrentPositionTextColor);
                mDurationTextColor = typedArray.getColor(R.styleable.WaveformView_durationTextColor, mDurationTextColor);
                // The dp default is truncated to whole pixels before it is passed as the fallback.
                mTimingsTextSize = typedArray.getDimensionPixelSize(R.styleable.WaveformView_timingsTextSize, (int) mTimingsTextSize);
                mTextBottomSpacing = typedArray.getDimensionPixelSize(R.styleable.WaveformView_textBottomSpacing, mTextBottomSpacing);
                mSampleWidth = typedArray.getDimensionPixelSize(R.styleable.WaveformView_sampleWidth, mSampleWidth);
                mSampleSpacing = typedArray.getDimensionPixelSize(R.styleable.WaveformView_sampleSpacing, mSampleSpacing);
                mAmplitudeToStartLineHeightRatio = typedArray.getFloat(R.styleable.WaveformView_amplitudeHeightToStartLineHeightRatio, mAmplitudeToStartLineHeightRatio);
            } catch(Exception ignored) {

            } finally {
                // Recycling in finally releases the TypedArray even when reading throws.
                typedArray.recycle();
            }
        }

        mPlayedSamplePaint = new Paint();
        mPlayedSamplePaint.setAntiAlias(false);
        mPlayedSamplePaint.setColor(mPlayedSampleColor);

        mNextSamplePaint = new Paint();
        mNextSamplePaint.setAntiAlias(false);
        mNextSamplePaint.setColor(mNextSampleColor);

        mStartLinePaint = new Paint();
        mStartLinePaint.setAntiAlias(false);
        mStartLinePaint.setColor(mStartLineColor);

        mCurrentPositionTextPaint = new TextPaint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mCurrentPositionTextPaint.setTextSize(mTimingsTextSize);
        mCurrentPositionTextPaint.setColor(mCurrentPositionTextColor);

        mDurationTextPaint = new TextPaint(Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
        mDurationTextPaint.setTextSize(mTimingsTextSize);
        mDurationTextPaint.setColor(mDurationTextColor);

        // Fling events go to handleFling, which has an empty body, so a fling has no effect beyond
        // the regular move and up handling.
        mFlingGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                handleFling(velocityX);
                return true;
            }
        });
    }

    /**
     * Only stores the source and marks geometry stale; reload must be called to read the duration
     * and ranges.
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
        invalidateGeometry();
    }

    public void setMinSelectableRange(long range){
        mMinSelectableRange = range;
    }

    /**
     * Repaints without revalidating geometry, so this value is not clamped here.
     */
    public void setStartPosition(long startUS) {
        mStartPositionUS = startUS;
        invalidate();
    }

    public long getStartPosition() {
        return mStartPositionUS;
    }

    /**
     * Invalidating geometry makes the next draw clamp this value against mClampedPlayedPosition.
     */
    public void setPlayedPosition(long playedUS){
        mPlayedPositionUS = playedUS;
        invalidateGeometry();
    }

    public long getPlayedPosition() {
        return mPlayedPositionUS;
    }

    public void setOnPositionChangeListener(WaveformOnPositionChangeListener listener) {
        mOnPositionChangeListener = listener;
    }

    /**
     * With a source, only the first call (while the duration is -1) reads the duration, resets
     * played to start and checks for audio. Every call refreshes the sample ranges and clears the
     * request flag, so dragging can request another chunk.
     */
    public void reload() {
        if (mDataSource != null) {
            if (mDurationUS == -1) {
                mDurationUS = mDataSource.getFileDuration();
                mPlayedPositionUS = mStartPositionUS;
                mHasAudioData = mDataSource.hasAvailableDataForTime(mStartPositionUS);
            }

            updateSampleRanges();

        } else{
            mHasAudioData = false;
        }

        mIsRequestInProgress = false;
        invalidateGeometry();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before the first validated draw makes the view decline the whole
        // gesture.
        if (!mIsGeometryValid) {
            return false;
        }

        // Handle a fling event.
        mFlingGestureDetector.onTouchEvent(event);

        // Take care of the normal, non-fling cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                handleTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleTouchEnd();
                break;
        }

        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Resolves the suggested minimum size against the parent's constraints.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Any layout pass recomputes geometry on the next draw, since padding or size may have
        // changed.
        invalidateGeometry();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Returning here leaves the geometry invalid, which also keeps onTouchEvent refusing
        // touches.
        if (!mHasAudioData) {
            return;
        }

        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (!mIsGeometryValid) {
            validateGeometryData(viewWidth, viewHeight);
        }

        // Draw timers
        String currentPositionString;
        if (mIsSeeking) {
            currentPositionString = getFormattedTimeString(mDisplayDurationUS);
        } else {
            currentPositionString = getFormattedTimeString(mPlayedPositionUS);
        }

        // Centers the combined label; for example, widths 40 and 60 with center 200 give x 150,
        // and the duration part is drawn at 190.
        int timingsTextWidth = mCurrentTimeTextWidth + mDurationStringWidth;
        int totalTimingsTextX = mCenterX - (timingsTextWidth / 2);
        int timingsTextY = mTimingsY;
        canvas.drawText(currentPositionString, totalTimingsTextX, timingsTextY, mCurrentPositionTextPaint);
        canvas.drawText(mDurationString, totalTimingsTextX + mCurrentTimeTextWidth, timingsTextY, mDurationTextPaint);

        // Draw samples from the start position to the right; those up to the played position use the played paint.
        int startIdx = sampleIdxAtTime(mStartPositionUS);
        int playedIdx = sampleIdxAtTime(mPlayedPositionUS);

        int height = getSampleHeight(startIdx);
        int left = mCenterX - mSampleRectHalfWidth;
        int idx = startIdx;

        // Draws rightward from the center until the right content edge or a sample of height 0.
        // With width 6, spacing 2 and center 200, bars span 197-203, then 205-211, and so on.
        while (left < mContentMaxX && height > 0) {
            int top = mSampleCenterY - height / 2;
            int right = left + mSampleWidth;

            mRect.set(left, top, right, top + height);

            // Samples up to and including the played index use the played color; later ones use
            // the next color.
            canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, (idx <= playedIdx ? mPlayedSamplePaint : mNextSamplePaint));

            left = right + mSampleSpacing;
            height = getSampleHeight(++idx);
        }

        // Draw the samples before the start position to the left, all as played.
        left = mCenterX - mSampleRectHalfWidth - mSampleSpacing;
        idx = startIdx - 1;
        height = getSampleHeight(idx);

        while(left > mContentMinX && height > 0) {
            int rect_right = left;
            int rect_left = rect_right - mSampleWidth;
            int top = mSampleCenterY - height / 2;

            mRect.set(rect_left, top, rect_right, top + height);
            canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mPlayedSamplePaint);

            left = rect_left - mSampleSpacing;
            height = getSampleHeight(--idx);
        }

        // Draw starting mark last so it lies on top of the samples
        int startingMarkLeft = mCenterX - mSampleRectHalfWidth;
        int startingMarkTop = mStartingMarkY;
        int startingMarkRight = startingMarkLeft + mSampleWidth;
        int startingMarkBottom = startingMarkTop + mStartingMarkHeight;

        mRect.set(startingMarkLeft, startingMarkTop, startingMarkRight, startingMarkBottom);
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mStartLinePaint);
    }

    /**
     * Snapshots the start position so moves are relative to it, and shows that position in the
     * label until the first move.
     */
    private void handleTouchStart(float x) {
        mIsSeeking = true;
        mTouchStartX = x;
        mTouchStartPositionUS = mStartPositionUS;
        mDisplayDurationUS = mStartPositionUS;

        if (mOnPositionChangeListener != null) {
            mOnPositionChangeListener.onPositionChangeWillBegin();
        }
    }

    /**
     * dx is start minus current, so dragging left makes it positive and moves the start later. For
     * example, with 8 px per bar and 20000 us per bar, a 40 px left drag adds 100000 us.
     */
    private void handleTouchMove(float x) {
        float dx = mTouchStartX - x;
        long positionUS = mTouchStartPositionUS + pixelsToDurationUs(dx);

        updatePosition(positionUS);
    }

    private void handleTouchEnd() {
        mTouchStartPositionUS = 0;

        // Posting runs DidEnd after this method returns, by which time played has been reset and
        // seeking cleared.
        post(new Runnable() {

            @Override
            public void run() {
                if (mOnPositionChangeListener != null) {
                    mOnPositionChangeListener.onPositionChangeDidEnd();
                }
            }
        });

        // After release, played rejoins the chosen start, so the bars after the start switch to
        // the next color.
        mPlayedPositionUS = mStartPositionUS;
        mIsSeeking = false;
    }

    private void handleFling(float velocityX) {

    }

    private void requestDataAtTime() {
        if (!mIsRequestInProgress) {
            mIsRequestInProgress = true;
            mDataSource.requestNextChunk();
        }
    }

    private void updateSampleRanges() {
        if (mDataSource != null) {
            mSampleBufferRange = mDataSource.getSampleBufferRange();
            mPerSampleRange = mDataSource.getPerSampleRange();
            // Exact equality is required; a buffer range that differs from the duration by any
            // amount keeps the partial limits.
            mHasAllDataAvailable = (mDurationUS == mSampleBufferRange);
        }
    }

    /**
     * Clamps the requested start, notifies the listener only when the value actually changes, and
     * repaints every time.
     */
    private void updatePosition(long positionUS) {
        long clampedPositionUS = clampStartPosition(positionUS);

        if (!mHasAllDataAvailable) {
            // Only a position above the upper limit can exceed its clamped value, because negative
            // positions clamp up to 0; so only dragging past the loaded end requests more data.
            if (positionUS > clampedPositionUS) {
                requestDataAtTime();
            }
        }

        if (clampedPositionUS != mStartPositionUS) {
            mDisplayDurationUS = clampedPositionUS;
            mStartPositionUS = clampedPositionUS;

            if (mOnPositionChangeListener != null) {
                mOnPositionChangeListener.onPositionChange(mStartPositionUS);
            }
        }

        invalidate();
    }

    /**
     * A negative upper limit collapses the result to 0; for example, a limit of -5000 with a
     * position of 100 returns 0.
     */
    private long clampStartPosition(long positionUS) {
        if (positionUS < 0) {
            return 0;
        } else if (positionUS > mClampedStartPosition) {
            return Math.max(0, mClampedStartPosition);
        }

        return positionUS;
    }

    private long clampPlayedPosition(long positionUS) {
        if (positionUS < 0) {
            return 0;
        } else if (positionUS > mClampedPlayedPosition) {
            return Math.max(0, mClampedPlayedPosition);
        }

        return positionUS;
    }

    private int sampleIdxAtTime(long positionUS) {
        return mDataSource.indexOfSampleAtTime(positionUS);
    }

    /**
     * For example, with a max height of 80, a value of 0.5 gives 40, 0.01 gives 0.8, raised to 2,
     * and -1 gives 0.
     */
    private int getSampleHeight(int idx) {
        float value = mDataSource.getSampleAtIndex(idx);

        if (value < 0) {
            return 0;
        }

        return (int) Math.max(MIN_SAMPLE_HEIGHT, value * mMaxSampleHeight);
    }

    private int pixelsPerSample()
    {
        return mSampleWidth + mSampleSpacing;
    }

    private float samplesPerHorizontalSize(float pixels)
    {
        return pixels / (float) pixelsPerSample();
    }

    /**
     * Divides pixels by the bar pitch and scales by time per bar; fractional samples survive until
     * the final cast to long.
     */
    private long pixelsToDurationUs(float pixels) {
        return (long) (samplesPerHorizontalSize(pixels) * mPerSampleRange);
    }

    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    /**
     * Lays out the time text at the top, then the bottom spacing, then the bar area down to the
     * bottom padding, and derives the scroll limits from how many bars fit right of center.
     */
    private void validateGeometryData(int viewWidth, int viewHeight) {
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int contentLeft = getPaddingLeft();
        int contentRight = getPaddingRight();

        int totalContentHeight = viewHeight - bottom - top;

        if (mPlayedPositionUS == -1) {
            mPlayedPositionUS = mStartPositionUS;
        }

        // The text sizes are measured only once, because this width stays nonzero afterwards.
        if (mDurationStringWidth == 0) {
            // Setup timings text
            Rect viewBounds = new Rect();

            mDurationString = getFormattedTimeString(mDurationUS);
            mCurrentPositionTextPaint.getTextBounds(mDurationString, 0, mDurationString.length(), viewBounds);
            mCurrentTimeTextWidth = viewBounds.width();

            mDurationString = " / " + mDurationString;
            mDurationTextPaint.getTextBounds(mDurationString, 0, mDurationString.length(), viewBounds);
            mDurationStringWidth = viewBounds.width();
            mTimingsTextHeight = viewBounds.height();
        }

        // For example, height 200, no padding, text 20 and spacing 50 give content 130. The mark
        // then spans y 70-200, the max bar is 117 at ratio 0.9, and bars center at y 135.
        int contentHeight = totalContentHeight - mTimingsTextHeight - mTextBottomSpacing;

        mCenterX = viewWidth / 2;
        // Text is drawn at its baseline, so the baseline sits one text height below the top
        // padding.
        mTimingsY = mTimingsTextHeight + top;
        mContentMinX = contentLeft;
        mContentMaxX = viewWidth - contentRight;

        mStartingMarkHeight = contentHeight;
        mMaxSampleHeight = (int) (mStartingMarkHeight * mAmplitudeToStartLineHeightRatio);
        mSampleRectHalfWidth = mSampleWidth / 2;
        mSampleCenterY = mTimingsTextHeight + top + mTextBottomSpacing + contentHeight / 2;
        mStartingMarkY = viewHeight - bottom - mStartingMarkHeight;

        // Number of bars that fit between the center and the right edge; for example, (400-200)/8
        // gives 25, which at 20000 us per bar is 500000 us.
        long samplesBehindCenter = (mContentMaxX - mCenterX) / pixelsPerSample();
        long playbackRangeBehindCenter = samplesBehindCenter * mPerSampleRange;

        // Limit the start and played positions to the loaded data, or to the whole duration once all data is available.
        mClampedStartPosition = mHasAllDataAvailable ? mDurationUS - mMinSelectableRange : mSampleBufferRange - playbackRangeBehindCenter - mMinSelectableRange;
        mClampedPlayedPosition = mHasAllDataAvailable ? mDurationUS : mSampleBufferRange - playbackRangeBehindCenter;
        // Reapplies the played limit, since the range or size may have changed since the value was
        // set.
        mPlayedPositionUS = clampPlayedPosition(mPlayedPositionUS);

        mIsGeometryValid = true;
    }
    
    /**
     * Integer division truncates; for example, 125000000 us gives 2:05, and minutes are not folded
     * into hours.
     */
    private String getFormattedTimeString(long durationUS) {
        long minutes = durationUS / US_IN_SEC / 60;
        long seconds = (durationUS / US_IN_SEC) % 60;

        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
