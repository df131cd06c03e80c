package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

import java.util.Locale;

/**
 * Tile view showing a scene's image with action, play and edit icons.
 */
public final class MediaTileView3 extends ViewGroup implements View.OnTouchListener {

    /**
     * Shared by every tile and loaded once, on the first construction that finds
     * actionIconDisabled null. loadBitmaps replaces all three bitmaps and both paddings together.
     */
    private static Bitmap actionIconDisabled = null, actionIconSelected = null;
    
    // the number of pixels to pad the action icon on the right side
    private static int actionPaddingRight;
    // the number of pixels to pad the action icon on the top
    private static int actionPaddingTop;
    // edit icon bitmap
    private static Bitmap editIcon = null;

    // encapsulates the specifics of given tile
    private Segment scene;

    private ImageView imageView;

    private boolean enabled;
    private boolean selected;
    private boolean landscape;
    private Drawable focusRing;
    private TextPaint durationPaint;
    private Rect durationBounds;
    private Paint backgroundPaint;

    private OnTileClickListener onClickHandler;

    /**
     * -1 means no part is being pressed.
     */
    private int touchedPart;
    private PointF touchPoint;

    // icon, duration text and duration background positions computed in onLayout
    private int actionIconX, actionIconY, playIconX, playIconY, editIconX, editIconY, durationX, durationY, 
                backgroundLeft, backgroundRight, backgroundTop, backgroundBottom;
    private String durationText;
    private boolean duplicate = false;
    private boolean showsAnalysisData = false;

    /**
     * Clients must implement this to handle click events.
     */
    public interface OnTileClickListener {
        void onTileClick(View view, int part);
    }

    public MediaTileView3(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        landscape = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        enabled = true;
        touchedPart = -1;
        touchPoint = new PointF();
        this.setOnTouchListener(this);

        focusRing = context.getResources().getDrawable(R.drawable.focus_ring_thick_blue);

        this.setFocusable(true);
        // The tile itself takes focus; the image child never does.
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        imageView = new ImageView(context);
        imageView.setPlaceholderBackgroundColor(0xffdddddd);
        imageView.setBorderWidth(0.0f);
        addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT));

        if (actionIconDisabled == null) {
            // prepare ActionIcon
            loadBitmaps(res, dm);
        }
        
        durationPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG);
        durationPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_rt_tile_duration_spec));
        durationPaint.setColor(0xffffffff);
        durationBounds = new Rect();
        
        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(R.color.black_50_opacity));
        
    }

    /**
     * Load the static ActionIcons
     */
    public static void loadBitmaps(Resources res, DisplayMetrics dm) {
        actionIconSelected = BitmapFactory.decodeResource(res, R.drawable.icn_select_select);
        actionIconDisabled = BitmapFactory.decodeResource(res, R.drawable.icn_select_disabled);
        editIcon = BitmapFactory.decodeResource(res, R.drawable.icn_edit_small_light);
        actionPaddingRight = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_right);
        actionPaddingTop = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_top);
    }

    public void onRecycle() {}

    public Segment getScene() {
        return scene;
    }

    public void setScene(Segment scene) {
        this.scene = scene;
        // Requires a non-null scene. The text is computed here because onLayout and drawContent
        // read it for video scenes.
        durationText = formatDuration(scene.getDuration());
    }

    /**
     * Get the offset of the context menu align view for the x axis.
     */
    public int getContextMenuAlignOffsetX() {
        // align with the edit button, if visible
        int offset = 0;
        // Uses editIconX and editIconY from the last onLayout, so the result is only current after
        // a layout pass.
        Bitmap icon = getCurrentEditIcon();

        if (icon != null) {
            offset = editIconX + icon.getWidth() / 2;
        } else {
            // default to center of th view
            offset = getWidth() / 2;
        }

        return offset;
    }

    /**
     * Get the offset of the context menu align view for the y axis.
     */
    public int getContextMenuAlignOffsetY() {
        // align with the edit button, if visible
        int offset = 0;
        Bitmap icon = getCurrentEditIcon();

        if (icon != null) {
            offset = editIconY + icon.getHeight() / 2;
        } else {
            // default to center of th view
            offset = getHeight() / 2;
        }

        return offset;
    }

    private String formatDuration(long duration) {
        // Integer division: 125000 becomes 125 seconds, giving "2:05". Leftover milliseconds are
        // dropped, so 59999 shows "0:59".
        duration /= 1000L;
        
        return String.format(Locale.US, "%d:%02d", duration / 60L, duration % 60L);
    }
    /**
     * Update the content based on the data source.
     * 
     */
    public void refresh() {
        if (scene != null) {
            bindScene(scene);
        } else {
            bindEmpty();
        }

        requestLayout();
    }

    /**
     * Bind the given scene: show its image and set the view id by its type.
     */
    private void bindScene(Segment scene) {

            imageView.setImageURL(scene.getPlaybackUrl());
            setEnabled(true);
            if (scene.getType() == 1)
            	setId(R.id.photo_tile);
            else if (scene.getType() == 2)
            	setId(R.id.audio_tile);
            else
            	setId(R.id.video_tile);
    }

    /**
     * Clear the image and disable the tile, resulting in an empty tile display.
     */
    private void bindEmpty() {
        imageView.setImageURL(null);
        // An empty tile is disabled, so touches and performClick are ignored.
        setEnabled(false);
        setId(R.id.empty_tile);
    }

    /**
     * Cancel any image load in progress.
     */
    public void cancelImageLoad() {
        imageView.cancelRequest();
    }

    /**
     * Return the handler to notify on tile click.
     */
    public OnTileClickListener getOnClickHandler() {
        return onClickHandler;
    }

    /**
     * Set the handler to notify on tile click.
     */
    public void setOnClickHandler(OnTileClickListener handler) {
        this.onClickHandler = handler;
    }

    /**
     * Determine if the tile is enabled (available to click or not).
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set whether or not the tile is enabled (available to click or not).
     */
    @Override
    public void setEnabled(boolean value) {
        if (value != enabled) {
            enabled = value;
            // Focusability tracks enabled, so a disabled tile is skipped by focus navigation.
            setFocusable(enabled);
            invalidate();
        }
    }

    /**
     * Return whether the tile is selected or not.
     */
    @Override
    public boolean isSelected() {
        return selected;
    }

    /**
     * Set whether or not the tile is selected.
     */
    @Override
    public void setSelected(boolean value) {
        if (value != selected) {
            selected = value;
            invalidate();
        }
    }

    /**
     * Notify on click.
     */
    protected boolean notifyClick(int part) {
        if (onClickHandler != null) {
            onClickHandler.onTileClick(this, part);
            return true;
        }

        return false;
    }

    /**
     * Notify the click handler with part 0 when the tile is enabled.
     */
    @Override
    public boolean performClick() {
        boolean handled = false;

        // Keyboard or accessibility clicks always report part 0, the whole tile.
        if (enabled) {
            notifyClick(0);
            handled = true;
        }

        return handled;
    }

    /**
     * We track touches since we can handle clicks on alternate hot spots.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;

        if (!isEnabled()) {
            // ensure we don't handle the touch
            handled = false;
        } else {
            // ACTION_DOWN picks the part and ACTION_UP reports it. A move onto a different part, a
            // cancel or an outside event sets -1 ("none"), so no click fires on release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchPoint = new PointF(event.getX(), event.getY());
                    setTouchedPart(hitTestPart(touchPoint.x, touchPoint.y));
                    break;
                case MotionEvent.ACTION_UP:
                    try {
                        // move might have changed focus outside the bounds
                        if (touchedPart != -1 && onClickHandler != null) {
                            onClickHandler.onTileClick(this, touchedPart);
                        }
                    } finally {
                        // Runs even if the listener throws, so a stale part never carries into the
                        // next gesture.
                        setTouchedPart(-1);
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    int part = hitTestPart(event.getX(), event.getY());
                    if (part != touchedPart) {
                        setTouchedPart(-1);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    setTouchedPart(-1);
                    break;
            }

            // Any event on an enabled tile is consumed, with or without a handler. Touch clicks
            // therefore reach the listener only through this path, never through performClick.
            handled = true;
        }

        return handled;
    }

    private void setTouchedPart(int part) {
        if (touchedPart != part) {
            touchedPart = part;
            invalidate();
        }
    }

    /**
     * Return the id of the "hotspot" under the coordinates in the view's local space: 1 for the bottom right
     * corner, 0 for the rest of the tile.
     */
    private int hitTestPart(float x, float y) {
        // Bottom-right fifth in both axes is part 1. For a 300x200 tile that means x > 240 and y >
        // 160. Multiplying instead of dividing keeps the test in exact integers.
        if ((y * 5) > (4 * getHeight()) && ((5 * x) > (4 * getWidth()))) {
            return 1;
        }

        return 0;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Just measure our single child.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(imageView, widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = imageView.getMeasuredWidth();
        int measuredHeight = imageView.getMeasuredHeight();
        int childState = imageView.getMeasuredState();

        // The child's height state is shifted into the height position, as resolveSizeAndState
        // expects for the height dimension.
        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, childState), resolveSizeAndState(
                measuredHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * Layout our single child and compute the icon positions.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int width = Math.max(getWidth() - paddingLeft - getPaddingRight(), 0);
        int height = Math.max(getHeight() - paddingTop - getPaddingBottom(), 0);

        imageView.layout(paddingLeft, paddingTop, paddingLeft + width, paddingTop + height);

        Bitmap icon = getCurrentActionIcon();
        if (icon != null) {
            actionIconX = paddingLeft + width - actionPaddingRight - icon.getWidth();
            actionIconY = paddingTop + actionPaddingTop;
        }

        icon = getCurrentPlayIcon();
        if (icon != null) {
            playIconX = paddingLeft + width / 2 - icon.getWidth() /2;
            playIconY = paddingTop + height / 2 - icon.getHeight() /2;
        }

        icon = getCurrentEditIcon();
        if (icon != null) {
            editIconX = paddingLeft + width - actionPaddingRight - icon.getWidth();
            editIconY = paddingTop + height - actionPaddingTop - icon.getHeight();
            if (scene.isVideo()) {
                // Only video scenes show the duration, and durationText must already be set by
                // setScene. The text's right edge meets the edit icon's left edge.
                durationPaint.getTextBounds(durationText, 0, durationText.length(), durationBounds);
                durationX = editIconX - durationBounds.right;
                // exactCenterY of the text bounds is negative because glyphs sit above the
                // baseline. Subtracting it centers the text on the edit icon's vertical middle.
                durationY = paddingTop + height - actionPaddingTop - icon.getHeight()/2 - (int)durationBounds.exactCenterY();
                // The rounded background starts a quarter icon width left of the text and ends at
                // the icon's right edge. It has the same height as the icon, so it spans both text
                // and icon.
                backgroundLeft   = durationX - icon.getWidth()/4;
                backgroundRight  = editIconX + icon.getWidth();
                backgroundTop    = editIconY;
                backgroundBottom = editIconY + icon.getHeight();
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Icons and text are drawn after the child, so they sit on top of the image.
        super.dispatchDraw(canvas);

        int w = getWidth();
        int h = getHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int contentWidth = Math.max(w - paddingLeft - getPaddingRight(), 0);
        int contentHeight = Math.max(h - paddingTop - getPaddingBottom(), 0);

        // Draw content, if we have any to draw.
        if (scene != null) {
            drawContent(canvas, paddingLeft, paddingTop, contentWidth, contentHeight);
        }

        // The focus ring covers the full view bounds, padding included, unlike the content.
        drawFocusRing(canvas, 0, 0, w, h);
    }

    private void drawFocusRing(Canvas canvas, int l, int t, int r, int b) {
        // only draw focus if the view has the focus
        if ((focusRing != null) && (isFocused())) {
            focusRing.setBounds(l, t, r, b);
            focusRing.setState(View.ENABLED_FOCUSED_STATE_SET);
            focusRing.draw(canvas);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        boolean l = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // Layout is redone only when the orientation actually flips.
        if (l != landscape) {
            landscape = l;

            requestLayout();
        }

        super.onConfigurationChanged(newConfig);
    }

    private Bitmap getCurrentActionIcon() {
        // An unselected tile still shows an icon: the disabled variant.
        return isSelected() ? actionIconSelected : actionIconDisabled;
    }

    private Bitmap getCurrentPlayIcon() {
        return scene != null && (scene.isVideo()) ? 
                PlaceholderImages.getPlayOverlay(true) : null;
    }

    private Bitmap getCurrentEditIcon() {
        return (scene != null) ? editIcon : null;

    }

    protected void drawContent(Canvas canvas, int l, int t, int w, int h) {
        
        Bitmap icon = getCurrentActionIcon();
        
        if (icon != null) {
            canvas.drawBitmap(icon, actionIconX, actionIconY, null);
        }
        
        icon = getCurrentPlayIcon();
        if (icon != null) {
           canvas.drawBitmap(icon, playIconX, playIconY, null);
        }
        
        icon = getCurrentEditIcon();
        if (icon != null) {
            if (scene.isVideo()) {
                // The background is drawn before the text and the edit icon last, so both stay
                // visible over it.
                canvas.drawRoundRect(new RectF(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom), 5.0f, 5.0f, backgroundPaint);
                canvas.drawText(durationText, 
                                durationX,
                                durationY,
                                durationPaint );
            }
            canvas.drawBitmap(icon, editIconX, editIconY, null);
        }

        // Debug overlay for photo scenes only. Lines are 40 px apart upward from the content
        // bottom, and the bottom line is 10 px above it.
        if (showsAnalysisData) {
            Paint paint = new Paint();
            paint.setColor(0xffffffff);
            paint.setTextSize(40.0f);

            if (scene.isPhoto()) {
                    MediaItem mediaItem = scene.getMediaItem();
                    canvas.drawText("Face detected: " + ((mediaItem.getFlags() & 0x20000) != 0), l, t + h - 170, paint);
                    if (duplicate) {
                        canvas.drawText("Duplicate! ", l, t + h - 130, paint);
                    }
                    canvas.drawText(mediaItem.getFileName(), l, t + h - 90, paint);
                    canvas.drawText("Sharpness: " + String.format("%.3f", mediaItem.getSharpness()), l, t + h - 50, paint);
                    canvas.drawText("Score: " + String.format("%.3f", mediaItem.getVivacity()), l, t + h - 10, paint);
                }
        }

    }

    public void setIsDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public void setShowsAnalysisData(boolean showsAnalysisData) {
        this.showsAnalysisData = showsAnalysisData;
    }
  
}
