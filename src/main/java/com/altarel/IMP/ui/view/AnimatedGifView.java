/*
 * Plays an animated GIF resource that is decoded into an android.graphics.Movie, scaled to fit the
 * measure spec with its aspect ratio kept, and centred in the view. onMeasure fixes the scale and
 * the scaled size, and onLayout derives the centring offsets and the visibility flag. onDraw then
 * advances the playback clock, draws the frame and asks for the next frame, which forms a redraw
 * loop. The loop runs only while the view is unpaused and visible, and the visibility callbacks
 * can restart it.
 */
package com.altarel.IMP.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.RealTimesSDK.R;

public class AnimatedGifView extends View {
    private Movie movie;
    private int movieWidth;
    private int movieHeight;
    /**
     * Uptime in milliseconds that counts as position 0 of the loop; 0 means playback has not
     * started, and the next draw sets it.
     */
    private long movieStartTime;
    /**
     * Position in milliseconds within one loop, taken from the last draw; it stays fixed while
     * paused.
     */
    private int movieTime = 0;
    /**
     * Factor from movie pixels to view pixels, set in onMeasure and applied to the canvas when
     * drawing.
     */
    private float scale;
    private float offsetX;
    private float offsetY;
    private boolean paused;
    /**
     * Gates scheduleRedraw; layout and each visibility or screen-state callback update it, and the
     * latest one wins.
     */
    private boolean visible;

    public AnimatedGifView(Context context) {
        this(context, null);
    }

    public AnimatedGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedGifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initFromAttributes(context, attrs, defStyleAttr);
    }

    // initializer(s)
    private void initFromAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // On API levels above Honeycomb the view is rendered into a software layer instead of
            // through hardware acceleration.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedGifView, defStyleAttr, 0);
        // -1 marks a missing gifSource attribute; then no movie is loaded, the view measures to
        // its suggested minimum and it draws nothing.
        int movieSource = a.getResourceId(R.styleable.AnimatedGifView_gifSource, -1);
        a.recycle();

        if (movieSource != -1) {
            setMovieGifResource(movieSource);
        }
    }

    // setter(s)
    public void setMovieGifResource(int movieResourceId) {
        // Replacing the movie asks for a new measure, layout and draw, so size, offsets and the
        // redraw loop follow it.
        movie = Movie.decodeStream(getResources().openRawResource(movieResourceId));
        requestLayout();
        invalidate();
    }

    // state: set
    public void setIsPaused(boolean paused) {
        this.paused = paused;

        if (!this.paused) {
            // Rebases the clock so the next updateMovieTime yields the frozen position again:
            // paused at movieTime 400 and resumed at uptime 10000, movieStartTime becomes 9600.
            movieStartTime = SystemClock.uptimeMillis() - movieTime;
        }

        invalidate();
    }

    // state: get
    public boolean getIsPaused() {
        return paused;
    }

    // View overrides
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int iw = movie.width();
            int ih = movie.height();
            float movieScaleX = 1.f;
            float movieScaleY = 1.f;
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);

            if (widthSpecMode != MeasureSpec.UNSPECIFIED) {
                int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
                // Ratio of movie size to available size; a spec size of 0 makes it infinite,
                // giving a scale of 0.
                movieScaleX = iw / (float) widthSpecSize;
            }

            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

            if (heightSpecMode != MeasureSpec.UNSPECIFIED) {
                int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                movieScaleY = ih / (float) heightSpecSize;
            }

            // The larger ratio decides, so the movie shrinks or grows until one side fits: a
            // 200x100 movie under specs of 100 gives ratios 2 and 1, scale 0.5 and size 100x50;
            // under 400 it gives scale 2 and 400x200.
            scale = 1.f / Math.max(movieScaleX, movieScaleY);
            movieWidth = (int) (iw * scale);
            movieHeight = (int) (ih * scale);

            setMeasuredDimension(movieWidth, movieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Centres the movie when the parent gives more room than measured: width 300 and
        // movieWidth 100 give offsetX 100.
        offsetX = (getWidth() - movieWidth) / 2.f;
        offsetY = (getHeight() - movieHeight) / 2.f;
        visible = getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawMovieFrame(canvas);
                scheduleRedraw();
            } else {
                drawMovieFrame(canvas);
            }
        }
    }

    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }

    private void updateMovieTime() {
        long now = SystemClock.uptimeMillis();

        if (movieStartTime == 0) {
            movieStartTime = now;
        }

        int duration = movie.duration();

        // A zero duration falls back to 1000 ms so the modulo below never divides by zero.
        if (duration == 0) {
            duration = 1000;
        }

        // Wraps elapsed time into one loop: start 1000, now 3500 and duration 1000 give movieTime
        // 500.
        movieTime = (int) ((now - movieStartTime) % duration);
    }

    private void drawMovieFrame(Canvas canvas) {
        movie.setTime(movieTime);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);
        canvas.drawColor(Color.TRANSPARENT);
        // The canvas is already scaled, so offsets are divided back: offset 100 at scale 0.5
        // becomes 200 movie units, which land at 100 view pixels.
        movie.draw(canvas, this.offsetX / this.scale, this.offsetY / this.scale);
        canvas.restore();
    }

    // state: android overrides
    @SuppressLint("NewApi")
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Each of these callbacks runs scheduleRedraw even while paused, which draws the frozen
        // frame once without restarting the loop.
        this.visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        this.visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        this.visible = visibility == VISIBLE;
        scheduleRedraw();
    }
}
