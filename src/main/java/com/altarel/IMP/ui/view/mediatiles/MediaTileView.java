package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.util.NetworkMonitor2;

/**
 * Base of the media tiles (MediaEntityTile, RealTimesFeaturedTrackView): holds the bound entity,
 * its device and device type mask, the selection and touch state, and reports taps and long
 * presses on a part of the tile (as the subclass's hitTest names it) to its handlers.
 * Subclasses bind the entity to their child views, measure, lay out and draw on top of them.
 */
public abstract class MediaTileView extends ViewGroup implements View.OnTouchListener {

    /** Told of a tap on a part of the tile. */
    public interface MediaTileClickHandler {
        void onClick(View view, int button);
    }

    /** Told of a long press on a part of the tile. */
    public interface MediaTileLongPressHandler {
        void onLongPress(View view, int button);
    }

    protected MediaEntity boundEntity;
    protected Device device;
    protected int deviceTypeMask;

    private MediaEntity entity;
    private MediaTileClickHandler clickHandler;
    private MediaTileLongPressHandler longPressHandler;
    private final boolean compact;
    private boolean hero;
    private boolean touchable;
    private boolean selectable;
    private boolean loading;
    private int updateDepth;
    private boolean bindingPending;
    /** -1 when no part is pressed. */
    private int touchedPart = -1;
    private boolean longPressed;

    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (touchedPart != -1 && longPressHandler != null) {
                longPressed = true;
                longPressHandler.onLongPress(MediaTileView.this, touchedPart);
            }
        }
    };

    public MediaTileView(Context context) {
        super(context);

        // Phones show the compact tiles (fewer images per RealTimes group).
        compact = DeviceClassifier.getInstance().isPhone();

        setWillNotDraw(false);
        setFocusable(true);
        setOnTouchListener(this);
    }

    // ---- binding

    public MediaEntity getMediaEntity() {
        return entity;
    }

    /**
     * Binds the tile to the entity (null empties it). Between beginUpdate and endUpdate the
     * binding waits for endUpdate.
     */
    public void setMediaEntity(MediaEntity mediaEntity) {
        entity = mediaEntity;
        bindingPending = true;

        if (updateDepth == 0) {
            applyBinding();
        }
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setDeviceTypeMask(int mask) {
        this.deviceTypeMask = mask;
    }

    public void beginUpdate() {
        updateDepth++;
    }

    public void endUpdate() {
        if (updateDepth > 0 && --updateDepth == 0) {
            if (bindingPending) {
                applyBinding();
            }
            requestLayout();
            invalidate();
        }
    }

    private void applyBinding() {
        bindingPending = false;

        clearBinding();
        boundEntity = entity;

        if (boundEntity != null) {
            bindEntity(boundEntity);
        }

        // Items and RealTimes groups show the progress of their transfers.
        MediaTransferProgressView progressView = getProgressView();
        if (progressView != null) {
            progressView.setMediaEntity(boundEntity != null && isBindable(boundEntity) ? boundEntity : null);
        }

        requestLayout();
        invalidate();
    }

    /** Shows the entity in the tile's views. */
    protected abstract void bindEntity(MediaEntity entity);

    /** Empties the tile before it is bound again. */
    protected void clearBinding() {
        boundEntity = null;
        setTouchedPart(-1);
    }

    /** Whether the entity's transfers are shown on the tile. */
    protected boolean isBindable(MediaEntity entity) {
        return entity != null;
    }

    /** The view showing the bound entity's transfer, or null. */
    protected MediaTransferProgressView getProgressView() {
        return null;
    }

    /** The transfer display of the tile appeared or went away. */
    protected void onLoadingChanged(boolean isLoading, boolean isSlow) {
    }

    /** Drops the touch state of a tile that is reused. */
    public void reset() {
        removeCallbacks(longPressRunnable);
        setTouchedPart(-1);
    }

    public void cancelImages() {
    }

    /** Whether the tile stands for the not shown items of a section ("X more"). */
    public boolean isExpandable() {
        return false;
    }

    // ---- state

    public void setHero(boolean hero) {
        this.hero = hero;
    }

    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public void setSelectable(boolean selectable) {
        if (this.selectable != selectable) {
            this.selectable = selectable;
            onSelectableChanged(selectable);
        }
    }

    /** The tile offers selecting (the controller's selection mode). */
    protected boolean isSelectionMode() {
        return selectable;
    }

    protected void onSelectableChanged(boolean isSelectable) {
    }

    protected boolean isCompact() {
        return compact;
    }

    /** At least twice as wide as high (hero rows of landscape tablets). */
    protected boolean isWide() {
        return getWidth() >= 2 * getHeight();
    }

    /**
     * Nothing in the player marks a first-time user, so the bound RealTimes groups always show
     * their own titles.
     */
    protected boolean isFirstTime() {
        return false;
    }

    /** The bound entity has no copy on this handset and the network is down. */
    protected boolean isOffline() {
        NetworkMonitor2 network = NetworkMonitor2.getInstance();
        return boundEntity != null && (boundEntity.getDeviceTypeMask() & 0x8003) == 0
                && network != null && !network.isConnected();
    }

    // ---- handlers

    public void setOnClickHandler(MediaTileClickHandler handler) {
        clickHandler = handler;
    }

    public void setOnLongPressHandler(MediaTileLongPressHandler handler) {
        longPressHandler = handler;
    }

    /** Tells the click handler of a tap on the part; false when the tile can't take it. */
    protected boolean performAction(int part) {
        if (!isEnabled() || clickHandler == null) {
            return false;
        }

        clickHandler.onClick(this, part);
        return true;
    }

    // ---- touch

    protected int getTouchedPart() {
        return touchedPart;
    }

    private void setTouchedPart(int part) {
        if (touchedPart != part) {
            touchedPart = part;
            onTouchStateChanged(part);
        }
    }

    protected void onTouchStateChanged(int newTouchState) {
        invalidate();
    }

    /** The part under the point in the tile's own space: -1 outside, 0 the tile. */
    protected int hitTest(float x, float y) {
        return (x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) ? 0 : -1;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isEnabled() || !touchable) {
            return false;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                setTouchedPart(hitTest(event.getX(), event.getY()));
                if (touchedPart != -1 && longPressHandler != null) {
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchedPart != -1 && hitTest(event.getX(), event.getY()) != touchedPart) {
                    removeCallbacks(longPressRunnable);
                    setTouchedPart(-1);
                }
                break;

            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                int part = touchedPart;
                setTouchedPart(-1);
                // A press that became a long press is no tap.
                if (part != -1 && !longPressed) {
                    performAction(part);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                removeCallbacks(longPressRunnable);
                setTouchedPart(-1);
                break;

            default:
                break;
        }

        return true;
    }

    // ---- measure, layout, draw

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The transfer display shows and hides itself; the tile makes room for it.
        MediaTransferProgressView progressView = getProgressView();
        boolean nowLoading = progressView != null && progressView.getVisibility() == VISIBLE;
        if (nowLoading != loading) {
            loading = nowLoading;
            onLoadingChanged(nowLoading, false);
        }

        // An empty tile holds its place; the subclasses lay out what is bound.
        if (boundEntity == null) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            return;
        }

        measureParts(widthMeasureSpec, heightMeasureSpec);
    }

    /** Measures the children and sets the tile's measured size. */
    protected abstract void measureParts(int widthMeasureSpec, int heightMeasureSpec);

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = Math.max(r - l - left - getPaddingRight(), 0);
        int height = Math.max(b - t - top - getPaddingBottom(), 0);

        if (boundEntity != null) {
            onLayout(left, top, width, height);
        }
    }

    /** Lays out the children in the content area: its left and top, width and height. */
    protected abstract void onLayout(int left, int top, int width, int height);

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Tints, icons and texts go over the children.
        onDraw(canvas, getPaddingLeft(), getPaddingTop(), getWidth(), getHeight());
    }

    protected void onDraw(Canvas canvas, int offsetX, int offsetY, int viewportWidth, int viewportHeight) {
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(longPressRunnable);
        super.onDetachedFromWindow();
    }
}
