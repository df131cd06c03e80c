/*
 * Shows a view in a separate panel window over an anchor view, wrapped in a bubble background with
 * an optional arrow that points at the anchor. A caller sets the content, then opens it with
 * showAtOffset or showWithDirections. showAtOffset lines up a gravity point of the content, or of
 * a tagged child inside it, with the anchor. showWithDirections tries up to four sides of the
 * anchor and keeps the first that fits, or else the largest clipped result. Both paths measure the
 * bubble, limit its screen bounds to the visible display frame minus margins, and pass those
 * bounds to the window manager. While shown, the popover relays out when the anchor's layout
 * changes and dismisses when the anchor detaches; the bubble also dismisses on back and on outside
 * touches.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealTimesSDK.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public class Popover implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {

    /**
     * Window root that holds at most one child inside the background padding and draws the arrow
     * around it; it also handles back-key and outside-touch dismissal for the enclosing popover.
     */
    private class BubbleLayout extends ViewGroup {

        private View child;

        /**
         * -1 hides the arrow; 0 to 3 follow the same side numbering as the popover's directions,
         * where 3 puts the arrow on the top edge.
         */
        private int arrowDirection;
        private Drawable arrowDrawable;
        /**
         * Bubble-local pixel coordinate along the arrow's edge: y for the side edges, x for the
         * top and bottom edges. onDraw clamps it before use.
         */
        private int arrowPosition;
        private int arrowPadding;

        public BubbleLayout(Context context) {
            super(context);

            setBackgroundResource(R.drawable.popover_white);

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // 2dp gap that keeps the arrow away from the padded corners of the background.
            arrowPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm);
        }

        /**
         * Swaps the single child; passing null empties the bubble, which dismiss relies on.
         */
        public void setChild(View child) {
            if (this.child != child) {
                if (this.child != null) {
                    removeView(this.child);
                }
                this.child = child;
                if (this.child != null) {
                    addView(this.child);
                }
            }
        }

        public void setArrowDrawable(int resId) {
            arrowDrawable = getContext().getResources().getDrawable(resId);
            // A ViewGroup skips onDraw unless will-not-draw is cleared, so the arrow is only drawn
            // while a drawable is set.
            setWillNotDraw(arrowDrawable == null);
            invalidate();
        }

        public void setArrowDirection(int direction) {
            if (arrowDirection != direction) {
                arrowDirection = direction;
                invalidate();
            }
        }

        public void setArrowPosition(int position) {
            if (arrowPosition != position) {
                arrowPosition = position;
                invalidate();
            }
        }

        @Override
        public boolean shouldDelayChildPressedState() {
            return false;
        }

        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(event);
            event.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        protected LayoutParams generateDefaultLayoutParams() {
            // A child added without params gets wrap_content both ways, so onMeasure can always
            // read lp.width and lp.height.
            return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        /**
         * The size is the child's measured size plus padding. With no child it resolves 0 against
         * the spec. The child's measured state is passed up for width as-is and shifted into the
         * height bits for height.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = 0;
            int h = 0;
            int desiredState = 0;

            if (child != null) {
                LayoutParams lp = child.getLayoutParams();
                int widthPadding = getPaddingLeft() + getPaddingRight();
                int heightPadding = getPaddingTop() + getPaddingBottom();

                int childWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec, widthPadding, lp.width);
                int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec, heightPadding, lp.height);

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

                desiredState = child.getMeasuredState();

                w = widthPadding + child.getMeasuredWidth();
                h = heightPadding + child.getMeasuredHeight();
            }

            w = resolveSizeAndState(w, widthMeasureSpec, desiredState);
            h = resolveSizeAndState(h, heightMeasureSpec, desiredState << MEASURED_HEIGHT_STATE_SHIFT);

            setMeasuredDimension(w, h);
        }

        /**
         * Places the child at the padding's top-left with its measured size; any extra space from
         * an EXACTLY measure is left empty.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (child != null) {
                int x = getPaddingLeft();
                int y = getPaddingTop();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();

                child.layout(x, y, x + w, y + h);
            }
        }

        /**
         * The arrow is centred on (x, y), half its own size outside the padded content area, so it
         * sits over the background's padding.
         */
        @Override
        protected void onDraw(Canvas canvas) {

            if (arrowDrawable == null || arrowDirection == -1) {
                return;
            }

            int w = arrowDrawable.getIntrinsicWidth();
            int h = arrowDrawable.getIntrinsicHeight();

            int l = w / 2;
            int m = h / 2;

            int t;
            int x;
            int y;

            // Directions 0 and 2 put the arrow on a side, 1 and 3 on the bottom or top edge.
            if (arrowDirection != 1 && arrowDirection != 3) {
                // The arrow centre is kept at least arrowPadding plus half the arrow inside both
                // padded ends of the edge.
                int minPos = getPaddingTop() + arrowPadding + m;
                int endInset = getPaddingBottom() + arrowPadding + m;

                // Example: height 200, top and bottom padding 10, arrowPadding 2, m 8 gives a
                // range of 20 to 180. A position of 190 is drawn at 180, and 5 is drawn at 20.
                y = Math.max(Math.min(arrowPosition, getHeight() - endInset), minPos);

                if (arrowDirection == 2) {
                    // Direction 2 is right of the anchor, so the arrow sits on the left edge.
                    // Direction 0 puts it on the right edge.
                    t = getPaddingLeft() - l;
                } else {
                    t = getWidth() - getPaddingRight() + l;
                }

                x = t;
            } else {
                int minPos = getPaddingLeft() + arrowPadding + l;
                int endInset = getPaddingRight() + arrowPadding + l;

                x = Math.max(Math.min(arrowPosition, getWidth() - endInset), minPos);

                if (arrowDirection == 3) {
                    t = getPaddingTop() - m;
                } else {
                    t = getHeight() - getPaddingBottom() + m;
                }

                y = t;
            }

            // The rotation is scoped to the arrow through save and restoreToCount, so the canvas
            // state is unchanged for anything drawn afterwards.
            int sc = canvas.save();

            // The drawable is drawn unrotated for direction 3 and rotated about its own centre for
            // the other three sides.
            switch (arrowDirection) {
                case 0:
                    canvas.rotate(90, x, y);
                    break;
                case 1:
                    canvas.rotate(180, x, y);
                    break;
                case 2:
                    canvas.rotate(270, x, y);
                    break;
                case 3:
                    break;
                // Any other direction value draws nothing.
                default:
                    canvas.restoreToCount(sc);
                    return;
            }

            // Bounds of w by h centred on (x, y) at the intrinsic size.
            arrowDrawable.setBounds(x - l, y - m, x + w - l, y + h - m);
            arrowDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }

        /**
         * While back dismissal is disabled, every back event is consumed here. Otherwise a back
         * press is tracked from its first down, and a tracked, uncancelled up dismisses the
         * popover; other keys pass through.
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (backKeyDismissDisabled) {
                    return true;
                }
            }

            // Without a dispatcher state there is no way to pair down with up, so the event gets
            // default handling.
            if (getKeyDispatcherState() == null) {
                return super.dispatchKeyEvent(event);
            }

            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }

            // Only the first down is tracked and consumed; repeated downs fall through to default
            // handling.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    state.startTracking(event, this);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                @SuppressWarnings("deprecation")
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null && state.isTracking(event) && !event.isCanceled()) {
                    dismiss();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

        /**
         * A down outside the bubble's bounds is always consumed, and dismisses unless
         * outsideTouchable is set. ACTION_OUTSIDE, delivered because the window watches outside
         * touches, dismisses in every case.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
                if (!outsideTouchable) {
                    dismiss();
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // The child receives accessibility events in place of the bubble whenever one is set.
            if (child != null) {
                // We're a pseudo-parent of the child, delegate accessibility.
                child.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }
    }

    /**
     * Called from dismiss after the window is removed and the anchor listeners are detached.
     */
    public interface DismissListener {

        void onDismiss();
    }

    /**
     * Shared by every Popover instance. It holds each bubble currently added to the window
     * manager; an entry is added just before addView and removed in dismiss. getAttachedContainers
     * returns this live set itself.
     */
    private static final HashSet<ViewGroup> attachedContainers = new HashSet<>(2);
    /**
     * Layout mode that places the popover at an offset from the anchor,
     * aligned by the gravity.
     */
    private static final int LAYOUT_MODE_STANDARD = 0;
    /**
     * Layout mode that tries the stored directions in turn and points the
     * arrow at the anchor.
     */
    private static final int LAYOUT_MODE_DIRECTIONAL = 1;
    /**
     * Gravity used to align the popover content with the anchor.
     */
    private int gravity;
    /**
     * LAYOUT_MODE_STANDARD or LAYOUT_MODE_DIRECTIONAL; set by the show call and read by
     * updateContentRect on every relayout.
     */
    private int layoutMode;
    /**
     * Pixel offsets from the anchor point. In directional mode they apply only along the axis that
     * leads away from the anchor.
     */
    private int offsetX;
    private int offsetY;
    // Directions to try: 0 = left of the anchor, 1 = above, 2 = right, 3 = below.
    private byte[] directions;

    /**
     * Allowance used in place of a margin on sides where the margin would cut past the anchor. It
     * is 0 by default.
     */
    private int overlap;
    /**
     * In standard mode, the amount a clipped bubble is shrunk by (48dp by default).
     */
    private int arrowSize;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private DismissListener dismissListener;
    private boolean outsideTouchable = false;
    private boolean backKeyDismissDisabled = false;
    /**
     * Held weakly, so getAnchor returns null once the view is collected.
     */
    private WeakReference<View> anchorRef;
    private boolean showing;
    private int animationStyle;
    /**
     * Screen bounds last computed by updateContentRect; used as the window's position and size.
     */
    private Rect contentRect;
    private Context context;
    private BubbleLayout bubbleLayout;
    private WindowManager windowManager;
    /**
     * Anchor window token captured at show time; updateLayout reuses it for the new params.
     */
    private IBinder windowToken;
    private View content;
    /**
     * Compared by reference. When non-null, it selects the child of the content whose position is
     * aligned with the anchor.
     */
    private Object contentTag;

    public Popover(Context context) {
        this.context = context;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        bubbleLayout = new BubbleLayout(context);
        bubbleLayout.setBackgroundResource(R.drawable.popover_white);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Default margins of 24dp on every side, kept between the popover and the visible display
        // frame.
        marginLeft = marginTop = marginRight = marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);

        arrowSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm);
        overlap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm);

        contentRect = new Rect();
    }

    public static HashSet<ViewGroup> getAttachedContainers(){
        return attachedContainers;
    }

    public Context getContext(){
        return context;
    }

    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
    }

    public void setBackKeyDismissDisabled(boolean isDisabled) {
        this.backKeyDismissDisabled = isDisabled;
    }

    public void setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
    }

    public void setBubbleBackground(int resId) {
        bubbleLayout.setBackgroundResource(resId);
    }

    public void setArrowResource(int resId) {
        bubbleLayout.setArrowDrawable(resId);
    }

    public View getContentView() {
        return content;
    }

    /**
     * Inflates a new layout but keeps the current tag, so the anchor point is looked up in the new
     * views by the same tag.
     */
    public void setContentResourceKeepTag(int resId) {
        setContentResource(resId, contentTag);
    }

    public void setContentResource(int resId, Object tag) {
        LayoutInflater inflater = LayoutInflater.from(bubbleLayout.getContext());
        // The bubble serves as parent only to build layout params; the view is not attached here.
        // setContent attaches it, and only while the popover is showing.
        View content = inflater.inflate(resId, bubbleLayout, false);
        setContent(content, tag);
    }

    public void setContentView(View content) {
        setContent(content, contentTag);
    }

    /**
     * While hidden, this only stores the view and tag; show calls attach the view to the bubble
     * later. While showing, a new view replaces the bubble's child, and a new view or a new tag
     * repositions the window.
     */
    public void setContent(View content, Object contentTag) {
        boolean updateLayout = false;

        // Compared by reference. While showing, a tag change alone relayouts, since the anchor
        // point inside the content moves.
        if (this.contentTag != contentTag) {
            this.contentTag = contentTag;
            updateLayout = true;
        }

        if (this.content != content) {
            this.content = content;

            if (showing) {
                bubbleLayout.setChild(content);
                updateLayout = true;
            }
        }

        if (updateLayout && showing) {
            updateLayout();
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Throws on a null anchor. Does nothing while already showing or with no content. The arrow is
     * hidden, and the content point picked by gravity and tag is placed at the anchor point picked
     * by gravity, shifted by x and y.
     */
    public void showAtOffset(View anchor, int x, int y, int gravity, Object tag) {
        if (anchor == null) {
            throw new IllegalArgumentException();
        }

        // A second show while visible is ignored; the earlier anchor and settings stay in effect.
        if (isShowing() || content == null) {
            return;
        }

        setAnchorRef(anchor);
        offsetX = x;
        offsetY = y;
        this.gravity = gravity;
        this.contentTag = tag;
        layoutMode = LAYOUT_MODE_STANDARD;

        bubbleLayout.setArrowDirection(-1);
        bubbleLayout.setChild(content);

        updateContentRect();
        showPopupWindow(anchor, contentRect);
    }

    /**
     * Like showAtOffset, but the bubble is placed beside the anchor with an arrow pointing at it.
     * The given direction is tried first, then its opposite, then the two on the other axis. The
     * current tag is kept.
     */
    public void showWithDirections(View anchor, int direction, int x, int y, int gravity) {
        if (anchor == null) {
            throw new IllegalArgumentException();
        }

        if (isShowing() || content == null) {
            return;
        }

        setAnchorRef(anchor);
        offsetX = x;
        offsetY = y;
        this.gravity = gravity;
        layoutMode = LAYOUT_MODE_DIRECTIONAL;
        // Example: direction 3 (below) gives the order 3, 1, 0, 2; direction 0 (left) gives 0, 2,
        // 1, 3.
        directions = new byte[4];
        directions[0] = (byte)direction;
        directions[1] = (byte)oppositeDirection(direction);
        directions[2] = (byte)getAxis(direction);
        directions[3] = (byte)oppositeDirection(directions[2]);

        bubbleLayout.setArrowDirection(-1);
        bubbleLayout.setChild(content);

        updateContentRect();
        showPopupWindow(anchor, contentRect);
    }

    /**
     * Does nothing unless showing. The window is removed, then all state is reset, the anchor
     * listeners are dropped and the dismiss listener is notified.
     */
    public void dismiss() {
        if (showing) {
            // The anchor is read before anchorRef is cleared at the end, so its listeners can
            // still be removed.
            View anchor = getAnchor();

            // The finally block resets the showing flag, token, directions and child even if
            // removing the view throws, so a later show call is not blocked.
            try {
                attachedContainers.remove(bubbleLayout);
                windowManager.removeViewImmediate(bubbleLayout);
            } finally {
                showing = false;
                windowToken = null;
                directions = null;
                bubbleLayout.setChild(null);

                if (anchor != null) {
                    anchor.removeOnLayoutChangeListener(this);
                    anchor.removeOnAttachStateChangeListener(this);
                }

                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }

                anchorRef = null;
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public View getAnchor() {
        return (anchorRef != null) ? anchorRef.get() : null;
    }

    /**
     * Stores a weak reference to the anchor view.
     */
    private void setAnchorRef(View anchor) {
        anchorRef = new WeakReference<>(anchor);
    }

    /**
     * Returns the opposite of the specified layout direction.
     *
     * @param anchoredDirection the layout direction
     * @return the opposite of the specified layout direction
     */
    private int oppositeDirection(int anchoredDirection) {
        // Maps 0 and 2 to each other and 3 to 1; 1 and any other value map to 3.
        switch (anchoredDirection) {
            case 0:
                return 2;
            case 2:
                return 0;
            case 3:
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Returns the first direction to try on the other axis: left for the
     * vertical directions, above for all others.
     *
     * @param anchoredDirection the layout direction
     * @return the first direction on the perpendicular axis
     */
    private int getAxis(int anchoredDirection) {
        switch (anchoredDirection) {
            case 1:
            case 3:
                return 0;
        }

        return 1;
    }

    /**
     * The anchor must be attached to a window for its token to be valid. The popover is marked
     * showing and registered in attachedContainers before the view is added. Anchor listeners are
     * attached last.
     */
    private void showPopupWindow(View anchor, Rect bounds) {
        IBinder anchorToken = anchor.getWindowToken();
        WindowManager.LayoutParams params = createLayoutParams(anchorToken, bounds);

        showing = true;
        windowToken = anchorToken;

        // Keeps system window insets from being applied as padding to the bubble.
        bubbleLayout.setFitsSystemWindows(false);

        attachedContainers.add(bubbleLayout);
        windowManager.addView(bubbleLayout, params);

        anchor.addOnLayoutChangeListener(this);
        anchor.addOnAttachStateChangeListener(this);
    }

    /**
     * Builds a panel window on the anchor's token, placed at the top-left corner of bounds, with
     * bounds' exact width and height.
     */
    private WindowManager.LayoutParams createLayoutParams(IBinder token, Rect bounds) {
        // Create the window layout parameters.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = bounds.left;
        params.y = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        // Takes the pixel format from the background's opacity, so a translucent background gets a
        // translucent window. A background must be set.
        params.format = bubbleLayout.getBackground().getOpacity();
        params.flags = applyFlags(params.flags);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = token;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        // The hash code makes the title differ between instances.
        params.setTitle("Popup:" + Integer.toHexString(hashCode()));
        params.windowAnimations = animationStyle;
        params.packageName = context.getPackageName();

        return params;
    }

    /**
     * Clears the mask bits, then sets the popover's own flags. Because NOT_FOCUSABLE and
     * NOT_TOUCHABLE are cleared, the window can take key focus for back handling and receive
     * touches.
     */
    private int applyFlags(int flags) {
        // Flags cleared before the popover's own flags are applied.
        final int mask = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Whatever the input, the result has watch-outside-touch, layout-no-limits and
        // layout-in-screen set, with the other masked bits off.
        flags = (flags & ~mask) | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return flags;
    }

    /**
     * Recomputes the popover bounds and applies them to the window.
     */
    private void updateLayout() {
        updateContentRect();
        windowManager.updateViewLayout(bubbleLayout, createLayoutParams(windowToken, contentRect));
    }

    /**
     * Picks the computation for the current layout mode. An inverted result is collapsed to zero
     * size; for example, left 100 and right 80 become left and right 100.
     */
    private void updateContentRect() {
        Rect r;
        if (layoutMode == LAYOUT_MODE_STANDARD) {
            r = computeStandardRect();
        } else {
            r = computeDirectionalRect();
        }
        if (r.left > r.right) {
            r.right = r.left;
        }
        if (r.top > r.bottom) {
            r.bottom = r.top;
        }
        contentRect = r;
    }

    /**
     * Measures the bubble at its natural size and lays it out at the origin so child positions are
     * valid for computeAnchorPoint. It then aligns the content point with the anchor point and
     * clamps the result to the limits.
     */
    private Rect computeStandardRect() {
        View anchor = getAnchor();

        Rect bounds = new Rect();
        int[] arrowPos = new int[1];

        measureContent(bounds);
        bubbleLayout.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        Point contentPoint = new Point();
        // Must follow the layout call above, since the anchor point is summed from children's
        // getLeft and getTop values.
        computeAnchorPoint(contentTag, gravity, contentPoint);

        Rect anchorRect = new Rect();
        getVisibleRectOnScreen(anchor, anchorRect);

        Rect limitRect = new Rect();
        computeBounds(anchor, anchorRect, limitRect);

        int x;
        // Example: CENTER_HORIZONTAL, an anchor with left 100 and width 60, offsetX 0 and content
        // point x 40 give x = 100 + 30 - 40 = 90.
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            x = anchorRect.left + anchorRect.width() / 2 + offsetX - contentPoint.x;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            x = anchorRect.right + offsetX - contentPoint.x;
        } else {
            x = anchorRect.left + offsetX - contentPoint.x;
        }

        int y;
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            y = anchorRect.top + anchorRect.height() / 2 + offsetY - contentPoint.y;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            y = anchorRect.bottom + offsetY - contentPoint.y;
        } else {
            y = anchorRect.top + offsetY - contentPoint.y;
        }

        bounds.offsetTo(x, y);

        // The bounds are moved to fit; mode bit 1 means the height was cut and bit 2 means the
        // width was cut.
        int mode = clampRect(bounds, limitRect, arrowPos);

        // If the height was cut, only the bottom shrinks by arrowSize, even when the width was cut
        // too.
        if ((mode & 1) != 0) {
            bounds.bottom -= arrowSize;
        } else if ((mode & 2) != 0) {
            bounds.right -= arrowSize;
        }

        // After clipping, the bubble is remeasured at the exact clipped size so its child lays out
        // within the window.
        if (mode != 0) {
            int w = View.MeasureSpec.makeMeasureSpec(bounds.width(), View.MeasureSpec.EXACTLY);
            int h = View.MeasureSpec.makeMeasureSpec(bounds.height(), View.MeasureSpec.EXACTLY);
            bubbleLayout.measure(w, h);
        }

        return bounds;
    }

    /**
     * Tries each stored direction in order. Each candidate at natural size is placed beside the
     * anchor, aligned along the other axis by gravity, then clamped. The first candidate that
     * needs no clipping wins; otherwise the candidate with the largest clipped area is remeasured
     * to fit.
     */
    private Rect computeDirectionalRect() {
        View anchor = getAnchor();

        Rect bounds = new Rect();
        int[] arrowPos = new int[1];

        measureContent(bounds);
        bubbleLayout.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        Point contentPoint = new Point();
        computeAnchorPoint(contentTag, gravity, contentPoint);

        Rect anchorRect = new Rect();
        getVisibleRectOnScreen(anchor, anchorRect);

        Rect limitRect = new Rect();
        computeBounds(anchor, anchorRect, limitRect);

        Rect candidate = new Rect();
        Rect bestRect = new Rect();
        int bestArea = 0;
        int bestClip = 0;
        int bestArrowPos = 0;
        // If every candidate has zero area, bestDirection stays -1, so the arrow is hidden and the
        // returned rect is empty at the origin.
        int bestDirection = -1;

        for (int index = 0; index < directions.length; index++) {
            // bounds starts at the origin, so the offset below acts as an absolute move.
            candidate.set(bounds);

            int x = 0;
            int y = 0;

            // Sets the coordinate that leads away from the anchor: the bubble ends at the anchor's
            // left or top, or starts at its right or bottom.
            switch (directions[index]) {
                case 0:
                    x = anchorRect.left - candidate.width() + offsetX;
                    break;
                case 2:
                    x = anchorRect.right + offsetX;
                    break;
                case 3:
                    y = anchorRect.bottom + offsetY;
                    break;
                default:
                    y = anchorRect.top - candidate.height() + offsetY;
                    break;
            }

            // Along the other axis, the candidate aligns to the anchor's start, centre or end by
            // gravity. arrowPos is set to the matching point of the candidate, for example width /
            // 2 when centred.
            if ((directions[index] == 3) || (directions[index] == 1)) {
                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
                    x = anchorRect.left + (anchorRect.width() - candidate.width()) / 2;
                    arrowPos[0] = candidate.width() / 2;
                } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
                    x = anchorRect.right - candidate.width();
                    arrowPos[0] = candidate.width();
                } else {
                    x = anchorRect.left;
                    arrowPos[0] = 0;
                }
            } else {
                if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
                    y = anchorRect.top + (anchorRect.height() - candidate.height()) / 2;
                    arrowPos[0] = candidate.height() / 2;
                } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
                    y = anchorRect.bottom - candidate.height();
                    arrowPos[0] = candidate.height();
                } else {
                    y = anchorRect.top;
                    arrowPos[0] = 0;
                }
            }

            candidate.offset(x, y);

            int clip = clampRect(candidate, limitRect, arrowPos);

            // A candidate that fits needs no remeasure; its arrow is set and it is returned at
            // once.
            if (clip == 0) {
                bubbleLayout.setArrowDirection(directions[index]);
                bubbleLayout.setArrowPosition(arrowPos[0]);
                return candidate;
            }

            int area = candidate.width() * candidate.height();

            // Strictly greater, so on equal areas the earlier direction in the order wins.
            if (area > bestArea) {
                bestDirection = directions[index];
                bestArrowPos = arrowPos[0];
                bestRect.set(candidate);
                bestArea = area;
                bestClip = clip;
            }
        }

        // A clipped axis is measured EXACTLY at the clipped size. An unclipped axis is measured
        // AT_MOST the room on the chosen side, or the full limit span across it.
        if (bestClip != 0) {
            int widthSpec;
            if ((bestClip & 2) != 0) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(bestRect.width(), View.MeasureSpec.EXACTLY);
            } else {
                int maxWidth;
                switch (bestDirection) {
                    case 0:
                        maxWidth = bestRect.right - limitRect.left;
                        break;
                    case 2:
                        // Example: placed right of the anchor with bestRect.left 300 and limit
                        // right 1000 allows up to 700 wide.
                        maxWidth = limitRect.right - bestRect.left;
                        break;
                    default:
                        maxWidth = (limitRect.right - limitRect.left);
                        break;
                }
                widthSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
            }

            int heightSpec;
            if ((bestClip & 1) != 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(bestRect.height(), View.MeasureSpec.EXACTLY);
            } else {
                int maxHeight;
                switch (bestDirection) {
                    case 0:
                    case 2:
                        maxHeight = (limitRect.bottom - limitRect.top);
                        break;
                    case 3:
                        maxHeight = limitRect.bottom - bestRect.top;
                        break;
                    default:
                        maxHeight = bestRect.bottom - limitRect.top;
                        break;
                }
                heightSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
            }
            bubbleLayout.measure(widthSpec, heightSpec);
            // The top-left corner is kept, and the right and bottom edges follow the new measured
            // size.
            bestRect.right = (bestRect.left + bubbleLayout.getMeasuredWidth());
            bestRect.bottom = (bestRect.top + bubbleLayout.getMeasuredHeight());
        }

        // The best direction may be -1 if no candidate had any area, which hides the arrow.
        bubbleLayout.setArrowDirection(bestDirection);
        bubbleLayout.setArrowPosition(bestArrowPos);

        return bestRect;
    }

    /**
     * Move {@code bounds} so that it fits into {@code limits}, adjusting the arrow
     * position by the same amount. Returns {@code 0} if no clipping was required,
     * otherwise bit 1 when clipped vertically and bit 2 when clipped horizontally.
     */
    private int clampRect(Rect bounds, Rect limits, int[] arrowPos) {
        int mode = 0;

        if (bounds.bottom > limits.bottom) {
            int dy = bounds.bottom - limits.bottom;
            bounds.offset(0, -dy);
            arrowPos[0] += dy;
        }

        if (bounds.top < limits.top) {
            int dy = limits.top - bounds.top;
            bounds.offset(0, dy);
            arrowPos[0] -= dy;
        }

        // Only reached when the rect is taller than the limits, after both shifts have put its top
        // on the limit.
        if (bounds.bottom > limits.bottom) {
            bounds.bottom = limits.bottom;
            mode |= 1;
        }

        if (bounds.right > limits.right) {
            int dx = bounds.right - limits.right;
            bounds.offset(-dx, 0);
            arrowPos[0] += dx;
        }

        if (bounds.left < limits.left) {
            int dx = limits.left - bounds.left;
            bounds.offset(dx, 0);
            arrowPos[0] -= dx;
        }

        if (bounds.right > limits.right) {
            bounds.right = limits.right;
            mode |= 2;
        }

        return mode;
    }

    /**
     * Measures with UNSPECIFIED on both axes, so the size ignores the screen; the clamp steps then
     * fit it. The rect is placed at the origin.
     */
    private void measureContent(Rect size) {
        // Measure the bubble without constraints to get its natural size.
        int parentWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int parentHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        bubbleLayout.measure(parentWidth, parentHeight);

        size.top = 0;
        size.left = 0;
        size.right = size.left + bubbleLayout.getMeasuredWidth();
        size.bottom = size.top + bubbleLayout.getMeasuredHeight();
    }

    /**
     * Measures the tagged child view's offset relative to the containing
     * bubble layout.
     */
    private void computeAnchorPoint(Object tag, int gravity, Point point) {
        View contentTag;
        int x;
        int y;

        // With a tag, the view is looked up inside the content, which may return the content
        // itself. Without a tag, the content itself is used.
        if (tag != null) {
            contentTag = content.findViewWithTag(tag);
        } else {
            contentTag = content;
        }

        // Picks the gravity point within the chosen view. Example: BOTTOM|RIGHT on a view 40 by 20
        // at (10, 5) inside content at (16, 16) in the bubble gives (66, 41).
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
            x = contentTag.getWidth() / 2;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            x = contentTag.getWidth();
        } else {
            x = 0;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            y = contentTag.getHeight() / 2;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            y = contentTag.getHeight();
        } else {
            y = 0;
        }

        while (contentTag != bubbleLayout) {
            x += contentTag.getLeft();
            y += contentTag.getTop();
            contentTag = (View)contentTag.getParent();
        }

        point.x = x;
        point.y = y;
    }

    /**
     * getGlobalVisibleRect gives the anchor's visible part in the root window's coordinates.
     * Offsetting it by the root's screen location converts it to screen coordinates, matching the
     * window params used with layout-in-screen.
     */
    private void getVisibleRectOnScreen(View anchor, Rect anchorRect) {
        anchor.getGlobalVisibleRect(anchorRect);

        // Get the root view's location on the screen.
        View rootView = anchor.getRootView();
        int[] rootViewLocation = new int[2];
        rootView.getLocationOnScreen(rootViewLocation);

        // Finally offset the anchor rectangle to account for the root view's
        // location on the screen.
        anchorRect.offset(rootViewLocation[0], rootViewLocation[1]);
    }

    /**
     * Computes the maximum bounding rectangle for the popover in screen
     * coordinates.
     */
    private void computeBounds(View anchor, Rect anchorRect, Rect out) {
        anchor.getWindowVisibleDisplayFrame(out);

        out.top += marginTop;
        out.left += marginLeft;
        out.bottom -= marginBottom;
        out.right -= marginRight;

        // Example: frame top 0, marginTop 72 and anchor top 40. The inset top 72 is past 40, so it
        // becomes 0 - 0 + 0 = 0.
        if (out.top > anchorRect.top)
            out.top = out.top - marginTop + overlap;
        if (out.left > anchorRect.left)
            out.left = out.left - marginLeft + overlap;
        if (out.right < anchorRect.right)
            out.right = out.right + marginRight - overlap;
        if (out.bottom < anchorRect.bottom)
            out.bottom = out.bottom + marginBottom - overlap;

        if (out.bottom < out.top)
            out.bottom = out.top;
        if (out.right < out.left)
            out.right = out.left;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (view == getAnchor()) {
            updateLayout();
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        if (view == getAnchor()) {
            dismiss();
        }
    }
}
