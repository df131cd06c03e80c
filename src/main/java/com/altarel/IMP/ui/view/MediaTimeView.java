package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealTimesSDK.R;

import java.util.Locale;

/**
 * Displays a little label with media time (1:33).
 * <p><i>NOTE: Fixed format formatting ("min:sec") is used. It should
 * be extended when needed.</i>
 */
public final class MediaTimeView extends View {
    /** Max time. */
    private long maxTime = 60L * 60L * 1000L * 1000L;
    /** Current time value. */
    private long currentTime;

    /** Measure buffer. */
    private StringBuffer measureBuffer;
    /** Cache the text to be painted. */
    private String cachedText;
    /** Cache text width. */
    private float textWidth;

    /** Rectangle that will hold text size. */
    private Rect textBounds;
    /** Paint used for the text. */
    private TextPaint textPaint;
    /** Drawable for background. */
    private Drawable backgroundDrawable;

    /**
     * Constructor.
     * @param context a context
     */
    public MediaTimeView(Context context) {
        this(context, null);
    }

    /**
     * Constructor with default style.
     * @param context a context
     * @param attrs an attribute set
     */
    public MediaTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor with style.
     * @param context a context
     * @param attrs an attribute set
     * @param defStyle the style
     */
    public MediaTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.BLACK);

        textBounds = new Rect();

        measureBuffer = new StringBuffer(16);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MediaTimeView);
            try {
                textPaint.setTextSize(a.getDimensionPixelSize(R.styleable.MediaTimeView_textSize,
                                                              (int) textPaint.getTextSize()));
                textPaint.setColor(a.getColor(R.styleable.MediaTimeView_textColor,
                                              textPaint.getColor()));
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Gets the maximum media time that this view will display.
     * @return maximum time value
     */
    public final long getMaxTime() {
        return maxTime;
    }

    /**
     * Sets the maximum media time that this view will display.
     * @param maxTime a time in microseconds
     */
    public final void setMaxTime(long maxTime) {
        if (this.maxTime != maxTime) {
            // Negative values are stored as 0. The comparison uses the unclamped argument.
            this.maxTime = Math.max(maxTime, 0);

            // Changing max time requires remeasuring view, as
            // maximum time may have more digits.
            requestLayout();
        }
    }

    /**
     * Gets the current media time displayed by this view.
     * @return current time value
     */
    public final long getCurrentTime() {
        return currentTime;
    }

    /**
     * Sets the current media time, if changed. In the caller's code you
     * do not need to compare the current value with the new one.
     * @param currentTime a current time in microseconds
     */
    public final void setCurrentTime(long currentTime) {
        if (this.currentTime != currentTime) {
            this.currentTime = currentTime;

            // Clearing the cache makes the next onDraw reformat the text and measure its width
            // again.
            cachedText = null;
            invalidate();
        }
    }

    /**
     * Gets the text color.
     * @return a color in ARGB format
     */
    public final int getTextColor() {
        return textPaint.getColor();
    }

    /**
     * Sets the text color.
     * @param color a color in ARGB format
     */
    public final void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    @Override
    public final void setBackground(Drawable d) {
        // Both background setters only store the drawable for onDraw, which paints it behind the
        // text.
        setBackgroundDrawable(d);
    }

    @Override
    public final void setBackgroundDrawable(Drawable d) {
        backgroundDrawable = d; invalidate();
    }

    /**
     * Formats the time for displaying. It will always use Locale.US for formatting.
     * @param time the time
     * @return formatted time
     */
    private String formatTime(long time) {
        // Times are in microseconds. For example, 93,000,000 gives "1:33". Minutes do not wrap
        // into hours, so the default maxTime of 3,600,000,000 gives "60:00". Locale.US keeps the
        // digits in ASCII.
        return String.format(Locale.US, "%d:%02d",
                             (time / 1000L / 1000L / 60L),  // minutes
                             (time / 1000L / 1000L % 60L)); // seconds
    }

    @Override
    public final void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MediaTimeView.class.getName());
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MediaTimeView.class.getName());
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Build string representing the max time (such as '1:33')
        String text = formatTime(maxTime);

        // The width comes from the max time's length only. Every character becomes 'X', so "60:00"
        // is measured as "XXXXX" and the size does not change with the digits shown.
        measureBuffer.setLength(0);
        for (int i = 0, length = text.length(); i < length; i++) {
            measureBuffer.append('X');
        }

        // The end index is text.length(), which always equals the buffer length built above.
        textPaint.getTextBounds(measureBuffer.toString(), 0, text.length(), textBounds);

        int desiredWidth = getPaddingLeft() + textBounds.width() + getPaddingRight();
        int desiredHeight = getPaddingTop() + textBounds.height() + getPaddingBottom();

        int resolvedWidth = resolveSize(desiredWidth, widthMeasureSpec);
        int resolvedHeight = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Text and background are aligned to the right edge, so a change in bounds needs a redraw.
        if (changed) {
            // There is not need to call super.onLayout() because View.onLayout() is empty.
            invalidate();
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (cachedText == null) {
            // Build string for displaying current time (for example, '1:33')
            cachedText = formatTime(currentTime);

            textPaint.getTextBounds(cachedText, 0, cachedText.length(), textBounds);

            // Cache the text width calculation
            textWidth = textBounds.width();
        }

        // Calculate the minimum width of the view - padding + text
        int width = (int) (getPaddingLeft() + textWidth + getPaddingRight());
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        if (backgroundDrawable != null) {
            // The background covers only the current text plus padding, anchored at the right
            // edge. It grows and shrinks as the time text changes.
            backgroundDrawable.setBounds(viewWidth - width, 0, viewWidth, viewHeight);
            backgroundDrawable.draw(canvas);
        }

        // Text is right-aligned inside the right padding, with its baseline on the bottom padding
        // edge.
        canvas.drawText(cachedText, viewWidth - getPaddingRight() - textWidth,
                (float) (viewHeight - getPaddingBottom()), textPaint);
    }
}
