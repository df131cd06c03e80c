/*
 * Adds an overscroll glow to a view flipper. Events fed to handleTouchEvent track a horizontal
 * drag from the down X of one active pointer. When the drag passes the paging touch slop toward a
 * side the ViewListener reports as not reached, the matching edge effect is pulled. draw paints
 * each unfinished effect rotated onto the left or right border and keeps invalidating while it
 * animates, and releasing the drag relaxes both effects. Without a ViewListener, events are
 * ignored and draw finishes both effects. onTouchEvent separately forwards every event to an
 * optional OnTouchEventListener.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewFlipper;

public class CustomViewFlipper extends ViewFlipper {

    /**
     * Set on ACTION_DOWN and cleared by a plain UP or CANCEL; MOVE events pull edge effects only
     * while it is true.
     */
    private boolean dragging;

    /**
     * X of the active pointer at the drag origin; MOVE measures deltaX from here, and it is reset
     * whenever the active pointer changes.
     */
    private float   downX;

    /**
     * Paging slop in pixels; a drag must exceed it in either direction before an edge effect is
     * pulled.
     */
    private int     touchSlop;

    /**
     * Supplies the at-start and at-end state; while it is null, handleTouchEvent does nothing and
     * draw finishes both effects.
     */
    private ViewListener viewListener;

    private OnTouchEventListener touchEventListener;

    /**
     * Drawn along the left border and pulled by rightward drags.
     */
    private EdgeEffectCompat startEdgeEffect;

    /**
     * Drawn along the right border and pulled by leftward drags.
     */
    private EdgeEffectCompat endEdgeEffect;

    /**
     * Holds a pointer id rather than an index, so it stays valid when other pointers go down or
     * up; INVALID_POINTER_ID when no pointer is tracked.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public CustomViewFlipper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        startEdgeEffect = new EdgeEffectCompat(context);
        endEdgeEffect = new EdgeEffectCompat(context);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        // View groups skip their own drawing by default; clearing this flag lets draw run so the
        // edge effects are painted.
        setWillNotDraw(false);
    }

    /**
     * Call this interface to handle touch event
     *
     * @param motionEvent
     * @return always false
     */
    public final boolean handleTouchEvent(MotionEvent motionEvent) {

        // With no ViewListener the event is ignored and false is returned, so callers can pass
        // every event without checking.
        if (viewListener != null) {
            final int action = motionEvent.getAction();
            // A plain UP or CANCEL releases the edge effects and clears the drag and the active
            // pointer in this branch.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // The non-short-circuit | runs both onRelease calls, so both effects are released
                // even when the first one reports a change.
                if (dragging && (startEdgeEffect.onRelease() | endEdgeEffect.onRelease())) {
                    invalidate();
                }
                dragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
            } else {
                boolean needsInvalidate = false;

                // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP for any
                // pointer match their cases.
                switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    dragging = true;
                    float x = motionEvent.getX();
                    downX = x;
                    activePointerId = MotionEventCompat.getPointerId(motionEvent, 0);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (dragging) {
                        try {
                            // If the active id cannot be resolved to a usable index, the
                            // exceptions caught below skip this move.
                            final int activePointerIndex = MotionEventCompat.findPointerIndex(motionEvent, activePointerId);
                            final float x = MotionEventCompat.getX(motionEvent, activePointerIndex);
                            final float deltaX = x - downX;

                            // With a slop of 16, a deltaX of 10 pulls nothing, while 20 pulls the
                            // start effect unless isAtStart returns true.
                            if (deltaX > touchSlop && viewListener != null && !viewListener.isAtStart()) {
                                // The pull is the drag as a fraction of the width: a width of 1000
                                // and a deltaX of 150 give 0.15. onPull's result decides whether a
                                // redraw is needed.
                                needsInvalidate = startEdgeEffect.onPull(Math.abs(deltaX / getWidth()));
                            } else if (deltaX < -touchSlop && viewListener != null && !viewListener.isAtEnd()) {
                                needsInvalidate = endEdgeEffect.onPull(Math.abs(deltaX / getWidth()));
                            }

                        } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                            // Do nothing.
                        } catch (IllegalArgumentException localIllegalArgumentException) {
                            // Do nothing.
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    try {
                        // The pointer that just went down becomes the active one, and its X
                        // becomes the new origin.
                        final int pointerIndex = MotionEventCompat.getActionIndex(motionEvent);
                        final float x = MotionEventCompat.getX(motionEvent, pointerIndex);
                        downX = x;
                        activePointerId = MotionEventCompat.getPointerId(motionEvent, pointerIndex);
                    } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                        // Do nothing.
                    } catch (IllegalArgumentException localIllegalArgumentException) {
                        // Do nothing.
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    try {
                        final int pointerIndex = MotionEventCompat.getActionIndex(motionEvent);
                        final int pointerId = MotionEventCompat.getPointerId(motionEvent, pointerIndex);
                        if (pointerId == activePointerId) {
                            // This was our active pointer going up. Choose a new
                            // active pointer and adjust accordingly.
                            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                            final float x = MotionEventCompat.getX(motionEvent, newPointerIndex);
                            downX = x;
                            activePointerId = MotionEventCompat.getPointerId(motionEvent, newPointerIndex);
                        }
                        // This runs for every POINTER_UP, so downX is reset to the active
                        // pointer's current X even when a non-active pointer lifted.
                        final int activePointerIndex =
                                MotionEventCompat.findPointerIndex(motionEvent, activePointerId);
                        final float x = MotionEventCompat.getX(motionEvent, activePointerIndex);
                        downX = x;
                    } catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                        // Do nothing.
                    } catch (IllegalArgumentException localIllegalArgumentException) {
                        // Do nothing.
                    }
                    break;
                }

                // Only reached when the action carries pointer index bits.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (dragging) {
                        needsInvalidate = startEdgeEffect.onRelease() | endEdgeEffect.onRelease();
                    }
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }

                default:
                    break;
                }
                if (needsInvalidate) {
                    invalidate();
                }
            }
        }
        return false;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);

        boolean needsInvalidate = false;

        // Edge effects are painted only while a ViewListener is set; otherwise both are finished
        // so no glow is left over.
        if (viewListener != null) {
            if (!startEdgeEffect.isFinished()) {
                final int count = canvas.save();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                final int width = getWidth();
                // Rotating by 270 turns the effect, which draws along its top edge, onto the left
                // border. The translate moves it back into view below the top padding, and setSize
                // takes height and width swapped to match the rotated axes.
                canvas.rotate(270);
                canvas.translate(-height + getPaddingTop(), 0);
                startEdgeEffect.setSize(height, width);
                if (startEdgeEffect.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(count);
            }

            if (!endEdgeEffect.isFinished()) {
                final int count = canvas.save();
                final int width = getWidth();
                final int height = getHeight() - getPaddingTop() - getPaddingBottom();
                // Rotating by 90 puts the effect on the right border, and translating by -width
                // brings it into view.
                canvas.rotate(90);
                canvas.translate(-getPaddingTop(), -width);
                endEdgeEffect.setSize(height, width);
                if (endEdgeEffect.draw(canvas)) {
                    needsInvalidate = true;
                }
                canvas.restoreToCount(count);
            }
        } else {
            startEdgeEffect.finish();
            endEdgeEffect.finish();
        }
        // Invalidating while an effect reports more animation keeps frames coming until the glow
        // fades.
        if (needsInvalidate) {
            invalidate();
        }
    }

    public final void setOnTouchEventListener(OnTouchEventListener touchEventListener) {
        this.touchEventListener = touchEventListener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean onTouchEvent = super.onTouchEvent(event);
        // The non-short-circuit | calls the listener for every event, even one super already
        // consumed; the result is true if either side consumed it.
        return touchEventListener != null ? touchEventListener.onTouch(event) | onTouchEvent : onTouchEvent;
    }

    public final void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }


    public interface ViewListener {
        /**
         * When false, a rightward drag pulls the start edge effect.
         */
        boolean isAtStart();

        /**
         * When false, a leftward drag pulls the end edge effect.
         */
        boolean isAtEnd();
    }

    public interface OnTouchEventListener {
        /**
         * Receives every touch event of the flipper; return true to consume it.
         */
        boolean onTouch(MotionEvent event);
    }
}
