package com.altarel.widget;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout supporting visibility animations, fading in or out.
 */
public class FadingViel extends FrameLayout {
    private long showDuration = 300;
    private long hideDuration = 300;

    /**
     * Constructor.
     * 
     * @param context The app's context.
     * @param attrs The set of XML attrs.
     * @param defStyle The style defs.
     */
    public FadingViel(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The view starts fully transparent, and show() fades it in.
        setAlpha(0.0f);
    }

    /**
     * Constructor. Simply delegates to the full constructor.
     * 
     * @param context The app's context.
     * @param attrs The set of XML attrs.
     */
    public FadingViel(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor. Simply delegates to the full constructor.
     * 
     * @param context The app's context.
     */
    public FadingViel(final Context context) {
        this(context, null);
    }
        
    /**
     * Change the time it takes the view to fade in from transparent to opaque.
     * 
     * @param duration The fade duration in milliseconds.
     */
    public void setShowAnimationDuration(long duration) {
        // Negative durations are clamped to 0.
        showDuration = duration <= 0 ? 0 : duration;
        // A zero duration shows the view opaque right away. Any other value resets alpha to 0 so
        // show() can fade it in.
        if (showDuration == 0) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.0f);
        }
    }

    /**
     * Change the time it takes the view to fade out from opaque to transparent.
     * 
     * @param duration The fade duration in milliseconds.
     */
    public void setHideAnimationDuration(long duration) {
        hideDuration = duration <= 0 ? 0 : duration;
    }
    
    /**
     * Start an animation causing the view to gradually fade in to opaque.
     */
    public void show() {
        setVisibility(VISIBLE);
        animate().alpha(1.0f)
                 .setDuration(showDuration)
                 .setListener(null);
    }
    
    /**
     * Start an animation causing the view to gradually fade out to transparent.
     */
    public void hide() {
        // A zero duration hides the view at once, and alpha keeps its current value.
        if (hideDuration == 0) {
            setVisibility(View.GONE);
            return;
        }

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
                // This runs only when the fade completes; if the fade is cancelled, the view stays
                // visible at partial alpha.
                if (!cancelled) {
                    setVisibility(GONE);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
               cancelled = true;
            }

            private boolean cancelled = false;
        });
    }
}
