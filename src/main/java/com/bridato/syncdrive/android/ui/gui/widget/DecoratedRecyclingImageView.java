/*
 * Draws decorations over the image that RecyclingImageView paints: a bottom text bar with a
 * primary and a secondary line, corner icons placed by gravity bits, a right icon over a full-size
 * background, a centered overlay bitmap, a footer icon when expanded, and a tint when selected.
 * Two styleable sets read in the constructor set the look; the bar exists only when the second set
 * has entries, since its paint and layout are made there. The drawFlags bits and the title, text,
 * checked, compact and expanded state decide what onDraw paints, and each setter stores its value
 * and invalidates.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bridato.syncdrive.android.model.adapters.helpers.DecoratedViewDecorator;
import com.bridato.syncdrive.android.ui.R;

/**
 * A recycling image view which can be decorated.
 */
public class DecoratedRecyclingImageView extends RecyclingImageView implements DecoratedViewDecorator {

    // Draw flags: 1 top icon, 2 right icon, 4 bottom icon, 8 text bar.
    private int drawFlags = ~0;

    private Drawable topIcon;

    private Drawable bottomIcon;

    private Drawable rightIcon;

    private Drawable overlayIcon;

    private Bitmap overlayBitmap;

    /**
     * Stretched over the whole clip area behind the right icon whenever that icon is drawn.
     */
    private Drawable rightBackground;

    private float topWidth;

    private float topHeight;

    private float topMargin;

    /**
     * Gravity bits as read by computeIconBounds; the default of 1 places the icon at the top left.
     */
    private int topGravity;

    private float bottomWidth;

    private float bottomHeight;

    private float bottomMargin;

    private int bottomGravity;

    /**
     * Inset of the right icon from the top-right corner, also added to the footer icon's top.
     */
    private float iconOffset;

    /**
     * Fill colour of the selection tint; TRANSPARENT unless the attribute sets it.
     */
    private int selectedColor;

    private float primaryTextSize;

    private int primaryTextColor;

    private Typeface primaryTypeface;

    private float secondaryTextSize;

    private int secondaryTextColor;

    private Typeface secondaryTypeface = Typeface.DEFAULT;

    private float textSpacing;

    private float textPadding;

    private float textGap;

    /**
     * A fully opaque colour fills the clip width at the bottom; any other alpha fills a rectangle
     * inside the padding.
     */
    private int barColor;

    /**
     * Derived from both text sizes and textGap by computeBarHeight, and recomputed on every draw
     * that shows the bar.
     */
    private int barHeight;

    private boolean drawOverlay;

    private boolean compactMode;

    private boolean expanded;

    /**
     * Height of the primary line, used to place the secondary line below it.
     */
    private int textHeight;

    private CharSequence primaryText;

    private CharSequence secondaryText;

    private TextPaint textPaint;

    /**
     * A single-line layout reused for both text lines; it is created only with the text
     * attributes, and onDraw skips all text while it is null.
     */
    private BoringLayout textLayout;

    /**
     * One metrics object that every isBoring call fills in turn.
     */
    private BoringLayout.Metrics textMetrics = new BoringLayout.Metrics();

    private Paint bitmapPaint;

    /**
     * Serves both the bar fill and the selection tint, so its colour is set again before each use.
     */
    private Paint selectionPaint;

    /**
     * Scratch rectangle rewritten by the bar and icon code during each draw.
     */
    private Rect bounds;

    private Rect clipRect;

    /**
     * Loaded and tinted by multiply with a resource colour only in the text-attribute branch;
     * drawn only when expanded.
     */
    private Drawable footerIcon;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public DecoratedRecyclingImageView(Context context) {
        this(context, null);
    }

    /**
     * Constructor that is called when inflating a view from XML, supplying
     * attributes that were specified in the XML file.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public DecoratedRecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Obtain a typed array of attributes
        TypedArray a = context.obtainStyledAttributes( attrs,
                R.styleable.X);

        topIcon = a.getDrawable(R.styleable.X_ap);

        topMargin = a.getDimension(R.styleable.X_ao,
                0);

        topWidth = a.getDimension(R.styleable.X_as,
                0);

        topHeight = a.getDimension(R.styleable.X_aq,
                0);

        topGravity = a.getInt(R.styleable.X_ar,
                1);

        bottomIcon = a.getDrawable(R.styleable.X_ak);

        bottomMargin = a.getDimension(R.styleable.X_aj,
                0);

        bottomHeight = a.getDimension(R.styleable.X_al,
                0);

        bottomWidth = a.getDimension(R.styleable.X_an,
                0);

        bottomGravity = a.getInt(R.styleable.X_am,
                1);

        rightIcon = a.getDrawable(R.styleable.X_at);

        rightBackground = a.getDrawable(R.styleable.X_au);

        overlayIcon = a.getDrawable(R.styleable.X_aw);

        iconOffset = a.getDimension(R.styleable.X_av,
                0);

        selectedColor = a.getColor(R.styleable.X_ax,
                Color.TRANSPARENT);

        // Release the TypedArray so that it can be reused.
        a.recycle();

        // Obtain a typed array of attributes
        a = context.obtainStyledAttributes( attrs,
                R.styleable.Y);

        // The text bar is set up only if the tag sets at least one attribute of the second set.
        if (a.getIndexCount() > 0) {

            primaryTextColor = a.getColor(R.styleable.Y_ag,
                    Color.TRANSPARENT);

            // The family index maps 0 to 3 onto default, sans serif, serif and monospace; any
            // other value leaves primaryTypeface null.
            final int typefaceIndex = a.getInt(R.styleable.Y_af,
                    0);

            final int styleIndex = a.getInt(R.styleable.Y_ai,
                    Typeface.NORMAL);

            switch (typefaceIndex) {
                case 0: {
                    primaryTypeface = Typeface.create(Typeface.DEFAULT, styleIndex);
                    break;
                }

                case 1: {
                    primaryTypeface = Typeface.create(Typeface.SANS_SERIF, styleIndex);
                    break;
                }

                case 2: {
                    primaryTypeface = Typeface.create(Typeface.SERIF, styleIndex);
                    break;
                }

                case 3: {
                    primaryTypeface = Typeface.create(Typeface.MONOSPACE, styleIndex);
                    break;
                }

            }

            primaryTextSize = a.getDimension(R.styleable.Y_ah,
                    0);

            textPadding = a.getDimension(R.styleable.Y_ac,
                    0);

            barColor = a.getColor(R.styleable.Y_ab,
                    Color.TRANSPARENT);

            textSpacing = a.getDimension(R.styleable.Y_ae,
                    0);

            textGap = a.getDimension(R.styleable.Y_ad,
                    0);

            secondaryTextSize = a.getDimension(R.styleable.Y_aa,
                    0);

            secondaryTextColor = a.getColor(R.styleable.Y_Z,
                    Color.TRANSPARENT);

            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            textPaint.setStyle(Paint.Style.FILL);

            // This must come after textPaint is created. compactMode is still false here, so the
            // full height is returned.
            barHeight = computeBarHeight();

            footerIcon = getContext().getResources().getDrawable( R.drawable.cF);
            int overlayColor = getContext().getResources().getColor(R.color.ac);
            footerIcon.setColorFilter(overlayColor, PorterDuff.Mode.MULTIPLY);

            // "Py" holds both an ascender and a descender. This zero-width layout is a starting
            // object that onDraw rewrites through replaceOrMake.
            textLayout = BoringLayout.make("Py", textPaint, 0, Layout.Alignment.ALIGN_NORMAL, 0,
                    0, textMetrics, false);

        } else {

            // no text attributes: disable the text bar
            drawFlags &= ~8;
        }

        // Release the TypedArray so that it can be reused.
        a.recycle();

        selectionPaint = new Paint();
        selectionPaint.setColor(selectedColor);
        selectionPaint.setStyle(Paint.Style.FILL);

        bounds = new Rect();
        clipRect = new Rect();

        // Clears bits 2, 4 and 16, so the right and bottom icons start hidden. The top icon bit 1
        // and the text bar bit 8 can survive from the defaults.
        drawFlags &= ~0x16;

        // The overlay drawable is rendered once into an ARGB bitmap at its intrinsic size, so
        // onDraw only has to blit the bitmap.
        if (overlayIcon != null) {
            final Drawable workDrawable = overlayIcon;
            final int width = overlayIcon.getIntrinsicWidth();
            final int height = overlayIcon.getIntrinsicHeight();
            final Bitmap workBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas workCanvas = new Canvas(workBitmap);
            workDrawable.setBounds(0, 0, width, height);
            workDrawable.draw(workCanvas);

            overlayBitmap = workBitmap;
        }

        bitmapPaint = new Paint();
    }

    private TextPaint applyPrimaryStyle(TextPaint paint) {
        paint.setTypeface(primaryTypeface);
        paint.setTextSize(primaryTextSize);
        paint.setColor(primaryTextColor);
        return paint;
    }

    private TextPaint applySecondaryStyle(TextPaint paint) {
        paint.setTypeface(secondaryTypeface);
        paint.setTextSize(secondaryTextSize);
        paint.setColor(secondaryTextColor);
        return paint;
    }

    /**
     * Measures "Py" in the primary and then the secondary style. As a side effect it sets
     * textHeight and leaves textPaint in the secondary style.
     */
    private int computeBarHeight() {

        BoringLayout.Metrics metrics = BoringLayout.isBoring("Py", applyPrimaryStyle(textPaint),
                textMetrics);
        textHeight = Math.abs(metrics.bottom - metrics.top);

        metrics = BoringLayout.isBoring("Py", applySecondaryStyle(textPaint), textMetrics);
        // For example, a primary of 40 px, a secondary of 30 px and a gap of 6 give 76; in compact
        // mode when not expanded, 76 - 76/3 = 76 - 25 = 51.
        int barHeight_ = (int) (textHeight + Math.abs(metrics.bottom - metrics.top) + textGap);

        if (compactMode && !expanded) {
            barHeight_ -= barHeight_ / 3;
        }

        return barHeight_;
    }

    /**
     * Render this RecyclingImageView to the specified Canvas.
     *
     * @param canvas the Canvas in which this RecyclingImageView should be drawn.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        // retrieve the clip bounds and cache them

        canvas.getClipBounds(clipRect);
        // All decorations are positioned against the clip bounds, not the view size.
        final int left = clipRect.left;
        final int top = clipRect.top;
        final int right = clipRect.right;
        final int bottom = clipRect.bottom;

        super.onDraw(canvas);

        // The bar appears only when bit 8 is set and the title is non-empty.
        if (8 == (drawFlags & 8)
                && !TextUtils.isEmpty(primaryText)) {

            // Recomputed on each draw so that compact and expanded changes take effect.
            barHeight = computeBarHeight();

            bounds.left = 0;
            bounds.right = clipRect.width();
            bounds.top = 0;
            bounds.bottom = clipRect.height() - barHeight;

            // An opaque bar spans the full clip width; a translucent one is inset by the left,
            // right and bottom padding.
            if (Color.alpha(barColor) == 255) {

                selectionPaint.setColor(barColor);
                canvas.drawRect(left, bottom - barHeight, right, bottom, selectionPaint);

            } else {

                bounds.left = getPaddingLeft();
                bounds.right = (clipRect.width() - getPaddingRight());
                bounds.top = (clipRect.height() - barHeight);
                bounds.bottom = (clipRect.height() - getPaddingBottom());

                selectionPaint.setColor(barColor);
                selectionPaint.setStyle(Paint.Style.FILL);

                canvas.drawRect(bounds, selectionPaint);
            }
        }

        final int iconOffset_ = (int) iconOffset;

        // Drawn only when bit 2 is set and the icon has an intrinsic size; rightBackground is then
        // drawn as well.
        if (2 == (drawFlags & 2)
                && rightIcon != null
                && -1 != rightIcon.getIntrinsicHeight()
                && -1 != rightIcon.getIntrinsicWidth()) {

            // With right 300, an icon width of 24 and an offset of 8, the icon spans x 268 to 292
            // and starts 8 px below the top.
            final int rightIconLeft = (right - rightIcon.getIntrinsicWidth()) - iconOffset_;
            final int rightIconTop = iconOffset_ + top;

            rightIcon.setBounds(rightIconLeft, rightIconTop,
                    rightIconLeft + rightIcon.getIntrinsicWidth(), rightIconTop
                            + rightIcon.getIntrinsicHeight());

            rightBackground.setBounds(left, top, right, bottom);
            rightBackground.draw(canvas);
            rightIcon.draw(canvas);
        }

        if (1 == (drawFlags & 1) && topIcon != null) {

            // computeIconBounds returns false for a gravity without a usable corner, and the icon
            // is then skipped.
            if (computeIconBounds(left, top, right, bottom, topGravity, topWidth, topHeight,
                    topMargin, bounds)) {

                topIcon.setBounds(bounds);
                topIcon.draw(canvas);
            }
        }

        if (expanded) {

            // The footer icon's horizontal edges come from bottomWidth and bottomHeight, and its
            // top lies iconOffset below the bar top.
            final int rHeight = bottom - barHeight+ (int) iconOffset;
            footerIcon.setBounds((int) bottomWidth,
                    rHeight,
                    (int) bottomHeight,
                    rHeight + barHeight / 2 - (int) bottomWidth / 2);

            footerIcon.draw(canvas);
        }

        if (4 == (drawFlags & 4) && bottomIcon != null) {

            if (computeIconBounds(left, top, right, bottom, bottomGravity, bottomWidth, bottomHeight,
                    bottomMargin, bounds)) {

                bottomIcon.setBounds(bounds);
                bottomIcon.draw(canvas);
            }
        }

        // check that we need to draw the overlay

        if (drawOverlay && overlayIcon != null) {

            // Centered on the canvas: a 48 px bitmap on a 200 px canvas starts at 76.
            final Bitmap bitmap_ = overlayBitmap;
            final int dstLeft = (canvas.getWidth() - bitmap_.getWidth()) / 2;
            final int dstTop = (canvas.getHeight() - bitmap_.getHeight()) / 2;

            canvas.drawBitmap(bitmap_, dstLeft, dstTop, bitmapPaint);
        }

        // Each line is drawn only if isBoring accepts it; text that is not simple single-line text
        // is skipped.
        if (textLayout != null) {
            if (!TextUtils.isEmpty(primaryText)
                    && (BoringLayout.isBoring(primaryText, applyPrimaryStyle(textPaint),
                    textMetrics) != null)) {

                float primaryPadding = textPadding;
                if (expanded) {
                    // Expanded mode shifts the primary line right: a padding of 8 becomes 20, and
                    // the available width shrinks by both paddings.
                    primaryPadding = (float) (textPadding * 2.5);
                }
                // The line is cut with an ellipsis at the end to fit the clip width minus both
                // paddings; replaceOrMake reuses the existing layout where it can.
                textLayout = textLayout.replaceOrMake(primaryText, textPaint, 0,
                        Layout.Alignment.ALIGN_NORMAL, 0, 0, textMetrics, false, TextUtils.TruncateAt.END,
                        (int) (clipRect.width() - primaryPadding - textPadding));
                // The canvas is moved to the line origin and moved back afterwards, so later
                // drawing keeps its coordinates.
                canvas.translate(primaryPadding, bottom - barHeight + textGap + textSpacing);
                textLayout.draw(canvas, null, null, 0);
                canvas.translate(-primaryPadding, -(bottom - barHeight + textGap + textSpacing));

            }

            // Reuse the already allocated layout for the secondary text.
            if (!TextUtils.isEmpty(secondaryText)
                    && (BoringLayout.isBoring(secondaryText, applySecondaryStyle(textPaint),
                    textMetrics) != null)) {
                textLayout = textLayout.replaceOrMake(secondaryText, textPaint, 0,
                        Layout.Alignment.ALIGN_NORMAL, 0, 0, textMetrics, false, TextUtils.TruncateAt.END,
                        (int) (clipRect.width() - (2 * textPadding)));
                // The secondary line starts textHeight below the bar top, plus textGap.
                canvas.translate(textPadding, bottom - (barHeight - textHeight) + textGap);
                textLayout.draw(canvas, null, null, 0);
                canvas.translate(-textPadding, -(bottom - (barHeight - textHeight) + textGap));
            }
        }

        // The tint is painted last, over everything; its colour is restored because the bar fill
        // changed the shared paint.
        if (isSelected()) {
            selectionPaint.setColor(this.selectedColor);
            canvas.drawPaint(selectionPaint);
        }
    }

    /**
     * Gravity bits: 1 left, 2 right, 4 top, 8 bottom.
     */
    private static boolean computeIconBounds(int left, int top, int right, int bottom, int gravity,
                                             float width,
                                             float height, float margin, Rect bounds) {

        // The left bit wins over the right bit. The top corner is used when bit 4 is set or the
        // gravity is only the horizontal bit; the bottom corner needs bit 8. With no horizontal
        // bit the result is false. For example, gravity 9 with margin 4, a 20 x 20 icon and bottom
        // 100 gives x from left+4 to left+24 and y from 76 to 96.
        if (1 == (gravity & 1)) {

            if (4 == (gravity & 4)
                    || 1 == gravity) {

                bounds.left = left + (int) margin;
                bounds.right = (int) (left + margin + width);
                bounds.top = top + (int) margin;
                bounds.bottom = (int) (top + margin + height);

                return true;

            } else if (8 == (gravity & 8)) {

                bounds.left = left + (int) margin;
                bounds.right = (int) (left + margin + width);
                bounds.top = (int) (bottom - margin - height);
                bounds.bottom = (int) (bottom - margin);

                return true;
            }

            return false;
        }

        if (2 == (gravity & 2)) {

            if (4 == (gravity & 4)
                    || 2 == gravity) {

                bounds.left = (int) (right - margin - width);
                bounds.right = (int) (right - margin);
                bounds.top = top + (int) margin;
                bounds.bottom = (int) (top + margin + height);

                return true;

            } else if (8 == (gravity & 8)) {

                bounds.left = (int) (right - margin - width);
                bounds.right = (int) (right - margin);
                bounds.top = (int) (bottom - margin - height);
                bounds.bottom = (int) (bottom - margin);

                return true;
            }

            return false;
        }

        return false;
    }

    @Override
    public final void setVisible(final boolean isVisible) {

        // Toggles only bit 2, the right icon.
        this.drawFlags = isVisible ? (this.drawFlags | 2) : (this.drawFlags & ~2);
        invalidate();
    }

    public final void setBottomIconVisible(final boolean isVisible) {

        this.drawFlags = isVisible ? (drawFlags | 4) : (drawFlags & ~4);
        invalidate();
    }

    @Override
    public final void setTitle(final CharSequence primaryText) {

        // The title is the primary line, and it also decides whether the bar is drawn.
        this.primaryText = primaryText;
        invalidate();
    }

    @Override
    public final void setTypeface(final Typeface primaryTypeface) {

        this.primaryTypeface = primaryTypeface;
        invalidate();
    }

    @Override
    public final void setText(final CharSequence secondaryText) {

        this.secondaryText = secondaryText;
        invalidate();
    }

    public final void setSecondaryTypeface(Typeface secondaryTypeface) {

        this.secondaryTypeface = secondaryTypeface;
        invalidate();
    }

    @Override
    public final void setChecked(final boolean drawOverlay) {

        // Checked shows the centered overlay bitmap.
        this.drawOverlay = drawOverlay;
        invalidate();
    }

    public final void setCompactMode(boolean compactMode) {

        // Takes effect through computeBarHeight on the next draw, shrinking the bar by a third
        // unless expanded.
        this.compactMode = compactMode;
        invalidate();
    }

    public final void setExpanded(boolean expanded) {

        // Expanded mode also widens the primary padding and draws the footer icon.
        this.expanded = expanded;
        invalidate();
    }
}
