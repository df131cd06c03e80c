/*
 * Draws a recording button as a front circle over a back circle, with an optional pause icon. When
 * idle it shows both circles, with the front one at the paused radius. startRecording animates the
 * front circle from pausedRadius to minRadius and fades the icon in over 150 ms, after which
 * setMaxAmplitude resizes the circle between minRadius and maxRadius; stopRecording animates back.
 * The pausing and resuming flags mark a running transition, and both onDraw and setMaxAmplitude
 * check them. Paints, radii, icon and centre are static, so all instances share one configuration
 * and one centre.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.altarel.RealTimesSDK.R;

// button that animates between a paused and a recording state
public class RealTimesRecordingButton extends View {
    // drawables
    private static Paint backCirclePaint = null;
    /**
     * Created once, by the first instance whose constructor finds backCirclePaint null; the
     * attributes of later instances are ignored.
     */
    private static Paint frontCirclePaint = null;
    private static Drawable pauseDrawable = null;
    // variables
    private static Rect pauseIconBounds = null;
    /**
     * Radii are in pixels, read from dimension attributes, and default to 0 when an attribute is
     * missing.
     */
    private static float pausedRadius = 0.f;
    private static float minRadius = 0.f;
    private static float maxRadius = 0.f;
    private static float backCircleRadius = 0.f;
    /**
     * Static, so each layout of any instance overwrites the centre that every instance draws
     * around.
     */
    private static float centerX = 0.f;
    private static float centerY = 0.f;
    private static float pauseIconWidth = 0.f;
    private static float pauseIconHeight = 0.f;
    // state
    private boolean idle = true;
    private boolean receivingAmplitudeUpdates = false;
    /**
     * Each is true only while its animator runs.
     */
    private boolean pausing = false;
    private boolean resuming = false;
    /**
     * Current front radius, written by the animator setter, at the end of an animation and by
     * setMaxAmplitude.
     */
    private float frontCircleRadius = 0.f;
    /**
     * Ranges from 0 to 255; at 0 the icon is not drawn.
     */
    private int pauseDrawableAlpha = 0;

    public RealTimesRecordingButton(Context context) {
        this(context, null);
    }

    public RealTimesRecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(context, attrs);
    }

    // initializer(s)
    private void initFromAttributes(Context context, AttributeSet attrs) {
        // drawables
        if (backCirclePaint == null) {
            getResources();

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RealTimesRecordingButton);

            int backCircleColor = a.getColor(R.styleable.RealTimesRecordingButton_backCircleColor, -1);
            int frontCircleColor = a.getColor(R.styleable.RealTimesRecordingButton_frontCircleColor, -65536);
            backCircleRadius = a.getDimension(R.styleable.RealTimesRecordingButton_backCircleRadius, 0.f);
            pausedRadius = a.getDimension(R.styleable.RealTimesRecordingButton_frontCirclePausedRadius, 0.f);
            minRadius = a.getDimension(R.styleable.RealTimesRecordingButton_frontCircleMinRadius, 0.f);
            maxRadius = a.getDimension(R.styleable.RealTimesRecordingButton_frontCircleMaxRadius, 0.f);
            // May be null; then no icon bounds are created and the fade animators are skipped.
            pauseDrawable = a.getDrawable(R.styleable.RealTimesRecordingButton_pauseIcon);
            pauseIconWidth = a.getDimension(R.styleable.RealTimesRecordingButton_pauseIconWidth, 0.f);
            pauseIconHeight = a.getDimension(R.styleable.RealTimesRecordingButton_pauseIconHeight, 0.f);

            a.recycle();

            backCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backCirclePaint.setColor(backCircleColor);
            backCirclePaint.setStyle(Paint.Style.FILL);

            frontCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            frontCirclePaint.setColor(frontCircleColor);
            frontCirclePaint.setStyle(Paint.Style.FILL);

            if (pauseDrawable != null) {
                pauseIconBounds = new Rect();
            }
        }
    }

    // View overrides
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // note: the size is read from the spec
        if (widthMode != MeasureSpec.EXACTLY) {
            int padding = getPaddingLeft() + getPaddingRight();
            // Padding is added on top of the spec size: AT_MOST 100 with padding 8 on each side
            // gives 116. UNSPECIFIED takes the larger of the padding and the suggested minimum.
            width = (widthMode != MeasureSpec.UNSPECIFIED) ? padding + MeasureSpec.getSize(widthMeasureSpec) : Math.max(padding, getSuggestedMinimumWidth());
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            int padding = getPaddingTop() + getPaddingBottom();
            height = (heightMode != MeasureSpec.UNSPECIFIED) ? padding + MeasureSpec.getSize(heightMeasureSpec) : Math.max(padding, getSuggestedMinimumHeight());
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Integer division happens before the float conversion: a width of 101 gives centerX 50.
        centerX = (right - left) / 2;
        centerY = (bottom - top) / 2;

        if (pauseDrawable != null) {
            float x = pauseIconWidth / 2.f;
            float y = pauseIconHeight / 2.f;
            // Centres the icon box: a 24 by 24 icon around centre 50 gets bounds from 38 to 62.
            int l = (int) (centerX - x);
            int u = (int) (centerY - y);
            int r = (int) (centerX + x);
            int b = (int) (centerY + y);
            pauseIconBounds.set(l, u, r, b);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first matching flag wins: a transition in either direction, or amplitude mode, draws
        // only the front circle. The full button is drawn only when idle with none of the others
        // set.
        if (resuming) {
            drawFrontCircle(canvas, frontCircleRadius);
        } else if (pausing) {
            drawFrontCircle(canvas, frontCircleRadius);
        } else if (receivingAmplitudeUpdates) {
            drawFrontCircle(canvas, frontCircleRadius);
        } else if (idle) {
            drawFullButton(canvas);
        }
    }

    // drawing
    private void drawFullButton(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(centerX, centerY, backCircleRadius, backCirclePaint);
        canvas.drawCircle(centerX, centerY, pausedRadius, frontCirclePaint);
        if ((pauseDrawable != null) && (pauseDrawableAlpha > 0)) {
            pauseDrawable.setAlpha(pauseDrawableAlpha);
            pauseDrawable.setBounds(pauseIconBounds);
            pauseDrawable.draw(canvas);
        }
    }

    private void drawFrontCircle(Canvas canvas, float inRadius) {
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawCircle(centerX, centerY, inRadius, frontCirclePaint);
        if ((pauseDrawable != null) && (pauseDrawableAlpha > 0)) {
            pauseDrawable.setAlpha(pauseDrawableAlpha);
            pauseDrawable.setBounds(pauseIconBounds);
            pauseDrawable.draw(canvas);
        }
    }

    // animation
    public void animateToRecording() {
        ObjectAnimator expandFrontCircle = getTransitionToRecordingMode();
        ObjectAnimator fadeInPauseDrawable = getFadeInPauseDrawable();
        AnimatorSet animatorSet = new AnimatorSet();
        // The set duration applies to every child animator, and play with runs the circle change
        // and the fade together.
        animatorSet.setDuration(150);
        if (fadeInPauseDrawable != null) {
            animatorSet.play(expandFrontCircle).with(fadeInPauseDrawable);
        } else {
            animatorSet.play(expandFrontCircle);
        }
        animatorSet.start();
    }

    public void animateToPaused() {
        ObjectAnimator shrinkFrontCircle = getTransitionToPausedState();
        ObjectAnimator fadeOutPauseDrawable = getFadeOutPauseDrawable();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(150);
        if (fadeOutPauseDrawable != null) {
            animatorSet.play(shrinkFrontCircle).with(fadeOutPauseDrawable);
        } else {
            animatorSet.play(shrinkFrontCircle);
        }
        animatorSet.start();
    }

    public ObjectAnimator getTransitionToRecordingMode() {
        // ObjectAnimator reaches setFrontCircleCurrentRadius through this property name, so
        // renaming either one breaks the animation.
        ObjectAnimator expandFrontCircle = ObjectAnimator.ofFloat(this,
                "frontCircleCurrentRadius", new float[]{pausedRadius, minRadius});
        expandFrontCircle.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Setting resuming blocks setMaxAmplitude for the whole transition.
                resuming = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                resuming = false;
                // The end snaps to the target radius; a cancel leaves the radius where the
                // animation stopped.
                frontCircleRadius = minRadius;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                resuming = false;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        return expandFrontCircle;
    }

    private ObjectAnimator getTransitionToPausedState() {
        // Starts from the current radius, so shrinking begins wherever the amplitude updates left
        // the circle.
        ObjectAnimator shrinkFrontCircle = ObjectAnimator.ofFloat(this,
                "frontCircleCurrentRadius", new float[]{frontCircleRadius, pausedRadius});
        shrinkFrontCircle.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                pausing = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                pausing = false;
                frontCircleRadius = pausedRadius;
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                pausing = false;
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });

        return shrinkFrontCircle;
    }

    private ObjectAnimator getFadeInPauseDrawable() {
        if (pauseDrawable == null) {
            return null;
        } else {
            return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", new int[]{0, 255});
        }
    }

    private ObjectAnimator getFadeOutPauseDrawable() {
        if (pauseDrawable == null) {
            return null;
        } else {
            return ObjectAnimator.ofInt(this, "pauseDrawableCurrentAlpha", new int[]{255, 0});
        }
    }

    // property animation
    public void setFrontCircleCurrentRadius(float radius) {
        frontCircleRadius = radius;
        invalidate();
    }

    public void setPauseDrawableCurrentAlpha(int alpha) {
        pauseDrawableAlpha = alpha;
        invalidate();
    }

    // state: set
    public void setIsReceivingAmplitudeUpdates(boolean receivingAmplitudeUpdates) {
        // There is no invalidate here; the next draw picks up the mode.
        this.receivingAmplitudeUpdates = receivingAmplitudeUpdates;
    }

    // events
    public void startRecording() {
        // Repeated calls while recording do nothing, so the animation is not restarted.
        if (idle) {
            idle = false;
            animateToRecording();
        }
    }

    public void stopRecording() {
        if (!idle) {
            idle = true;
            // Cleared so that, after a later startRecording, amplitude updates wait for a fresh
            // setIsReceivingAmplitudeUpdates(true).
            receivingAmplitudeUpdates = false;
            animateToPaused();
        }
    }

    public void setMaxAmplitude(int maxAmplitude) {
        // Ignored unless the button is recording and receiving updates, with no transition
        // running.
        if (!idle && receivingAmplitudeUpdates && !pausing && !resuming) {
            frontCircleRadius = amplitudeToRadius(maxAmplitude);
            invalidate();
        }
    }

    private float amplitudeToRadius(int amplitude) {
        // Maps amplitude 0 to 32768 linearly onto minRadius to maxRadius. With min 20 and max 60,
        // amplitude 16384 gives 40; zero or negative input gives min, and amplitudes above 32768
        // go past max.
        return (amplitude <= 0) ? minRadius : ((maxRadius - minRadius) * amplitude / 0x8000) + minRadius;
    }
}
