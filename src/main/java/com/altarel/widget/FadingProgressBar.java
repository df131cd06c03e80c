/*
 * A ProgressBar that starts fully transparent, fades to opaque on show() and back to transparent
 * on hide(), then goes GONE, optionally drawing a centered text string over itself. The
 * constructor reads the text color and size from XML attributes, falling back to gray and a
 * dimension resource. visibilityState records the last visibility request so the hide animation's
 * end callback can skip hiding if show() ran during the fade. Fading uses View.animate() only from
 * ICE_CREAM_SANDWICH on; below that, show and hide just switch visibility.
 */
package com.altarel.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.altarel.RealTimesSDK.R;

/**
 * A progress bar that fades in/out. It can be re-shown/hidden with an
 * animation, optionally displaying a text message.
 * 
 */
public final class FadingProgressBar extends ProgressBar {
    // Values tracked in visibilityState.
    private static final byte VISIBILITY_HIDING = 1;
    /**
     * show() writes SHOWING, but the setVisibility call right after it replaces it with VISIBLE,
     * so the hide end callback never sees this value.
     */
    private static final byte VISIBILITY_SHOWING = 2;
    private static final byte VISIBILITY_VISIBLE = 4;
    private static final byte VISIBILITY_GONE = 8;

    private Rect textBounds;
    private String text;
    private Paint textPaint;
    private ValueAnimator animator;
    private long showDuration = 1000;
    private long hideDuration = 500;
    /**
     * Read only by the hide animation's end callback, which hides the bar only in the HIDING or
     * GONE states.
     */
    private byte visibilityState;
    
    /**
     * Constructor.
     * 
     * @param context The app context.
     * @param attrs The XML attribute set.
     * @param defStyle The style defs.
     */
    public FadingProgressBar(final Context context, final AttributeSet attrs, 
                             final int defStyle) {
        super(context, attrs, defStyle);
           
        // Seeds the state from the inflated visibility; anything other than VISIBLE, including
        // INVISIBLE, counts as GONE.
        visibilityState = getVisibility() == View.VISIBLE ?
                VISIBILITY_VISIBLE : VISIBILITY_GONE;
        
        textBounds = new Rect();
        
        int textColor = Color.GRAY;
        // Default text size in pixels, used when no attributes are given or the size attribute is
        // missing.
        float textSize = context.getResources().getDimension(R.dimen.Spec13pt);
        
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, 
                                                          R.styleable.FadingProgressBar);
            
            textColor = a.getColor(R.styleable.FadingProgressBar_progressTextColor,
                                   Color.GRAY);
            // An XML size wins; the fallback is cast to int, so a default of 17.6 px becomes 17
            // px.
            textSize = a.getDimensionPixelSize(R.styleable.FadingProgressBar_progressTextSize,
                                               (int)textSize);
            
            // TypedArray instances are pooled, so the array must be recycled once its values are
            // read.
            a.recycle();
        }

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | 
                                  TextPaint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        setBackgroundColor(Color.TRANSPARENT);
        // Starting at alpha 0 makes the first show() fade in from fully transparent.
        setAlpha(0.0f);
    }

    /**
     * Constructor. Simply delegates to the 'full' constructor.
     * 
     * @param context The app's context.
     * @param attrs The XML attribute set.
     */
    public FadingProgressBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor. Simply delegates to the 'full' constructor.
     * 
     * @param context The app's context.
     */
    public FadingProgressBar(final Context context) {
        this(context, null);
    }
        
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        // invalidate() schedules onDraw, which paints the new text; null or an empty string draws
        // no text because onDraw skips it.
        if (this.text != text) {
            this.text = text;
            invalidate();
        }
    }

    public int getTextColor() {
        return textPaint.getColor();
    }
    
    public void setTextColor(final int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public float getTextSize() {
        return textPaint.getTextSize();
    }
    
    public void setTextSize(final float size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        if (!TextUtils.isEmpty(text)) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // Offsets by the bounds' center so the text is centered on the view. For example, a
            // width of 200 with bounds left 0 and right 80 gives x = 100 - 40 = 60. A height of
            // 100 with bounds top -20 and bottom 0 (relative to the baseline) gives y = 50 - (-10)
            // = 60, putting the baseline below the middle.
            int x = (getWidth() / 2) - textBounds.centerX();
            int y = (getHeight() / 2) - textBounds.centerY();
            canvas.drawText(text, x, y, textPaint);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisibility(int visibility) {
        // Every call, including those from show() and hide(), rewrites the tracked state, so it
        // always matches the last requested visibility.
        visibilityState = visibility == View.VISIBLE ?
                VISIBILITY_VISIBLE : VISIBILITY_GONE;
        super.setVisibility(visibility);
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void setShowAnimationDuration(long duration) {
        // Negative durations are clamped to 0.
        showDuration = duration <= 0 ? 0 : duration;
        
        // Below ICE_CREAM_SANDWICH no fade runs, so alpha is set directly: 1 for a zero duration
        // so the bar is seen, otherwise reset to 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (showDuration == 0) {
                setAlpha(1.0f);
            } else {
                setAlpha(0.0f);
            }
        }
    }

    public void setHideAnimationDuration(long duration) {
        hideDuration = duration <= 0 ? 0 : duration;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void show() {
        // setVisibility below turns this into VISIBLE, which is what stops a pending hide end
        // callback from hiding the bar again.
        visibilityState = VISIBILITY_SHOWING;
        setVisibility(View.VISIBLE);
        
        // setListener(null) clears the hide listener left on the view's shared
        // ViewPropertyAnimator, so the end of the fade-in does not run the GONE logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Fade in over showDuration, whatever the hide duration is.
            animate().alpha(1.0f)
                     .setDuration(showDuration)
                     .setListener(null);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void hide() {
        // Stays HIDING until the fade ends, unless show() or setVisibility changes it first.
        visibilityState = VISIBILITY_HIDING;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A zero hide duration skips the fade and falls through to the immediate GONE below.
            if (hideDuration != 0) {
                animate().alpha(0.0f)
                         .setDuration(hideDuration)
                         .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Nothing to do.
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // Nothing to do.
                    }
                    
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (animator != null) {
                            animator.cancel();
                        }
                        
                        // If show() ran during the fade, the state is VISIBLE and the bar stays
                        // shown.
                        if (visibilityState == VISIBILITY_HIDING ||
                            visibilityState == VISIBILITY_GONE) {
                            setVisibility(View.GONE);
                        }
                    }
                    
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (animator != null) {
                            animator.cancel();
                        }
                    }
                });
                // Returning here leaves the bar visible until the fade ends; the code below runs
                // only below ICE_CREAM_SANDWICH or with a zero duration.
                return;
            }
        }

        if (animator != null) {
            animator.cancel();
        }
        // Also records GONE through the overridden setVisibility.
        setVisibility(View.GONE);
    }
}
