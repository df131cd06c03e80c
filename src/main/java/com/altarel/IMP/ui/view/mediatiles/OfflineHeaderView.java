/*
 * Draws a header panel on a fixed translucent background: an optional bitmap icon with a one-line
 * title beside it, a white horizontal divider beneath the taller of the two, and a wrapped
 * description below. Padding and spacing sizes are read from resources into static fields on the
 * first construction and shared by every later instance. The setters only store values and request
 * layout. onMeasure sizes the view from the same icon and text metrics that drawContent uses, and
 * onLayout invalidates so each layout pass leads to a redraw.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.altarel.RealTimesSDK.R;

/**
 * <p>
 * This view displays an optional icon and a title above a divider line,
 * followed by a description.
 * </p>
 */
public class OfflineHeaderView extends View {

    /**
     * Title and description are never null after configure, because the setters map null to "", so
     * the length() checks in onMeasure and drawContent never see null.
     */
    private String title;
    private String description;
    private Bitmap icon;
    private Paint iconPaint;
    private Paint dividerPaint;
    private TextPaint titlePaint;
    private TextPaint descriptionPaint;

    /**
     * Shared by all instances. dimensionsLoaded is set on the first load and cleared nowhere in
     * this class, so every view uses the values read through the first context's resources.
     */
    private static boolean dimensionsLoaded;
    private static int sidePadding;
    private static int topPadding;
    private static int iconRightPadding;
    private static int dividerHeight;
    private static int dividerPaddingTop;
    private static int dividerPaddingBottom;
    private static int innerPadding;
    private static int uniformPadding;

    /**
     * @param context The view's context.
     * @param paddingStyle The view's padding style. 0 uses a separate top padding; any other value uses uniform padding.
     */
    public OfflineHeaderView(Context context, int paddingStyle) {
        super(context);

        configure(context, paddingStyle);
    }

    private void configure(Context context, int paddingStyle) {
        Resources res = context.getResources();

        DisplayMetrics metrics = res.getDisplayMetrics();

        if (!dimensionsLoaded) {
            loadDimensions(res, metrics);
        }

        // Configure padding.
        if (paddingStyle == 0) {
            // Style 0 gives the top its own dimension, while left, right and bottom share the side
            // padding. The padding chosen here reaches onMeasure and onDraw through getPadding*().
            setPadding(sidePadding, topPadding, sidePadding, sidePadding);
        }
        else {
            // Uniform padding on all sides.
            setPadding(uniformPadding, uniformPadding, uniformPadding, uniformPadding);
        }

        // Configure paints.
        iconPaint = new Paint(Paint.DITHER_FLAG);
        iconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        dividerPaint = new Paint(Paint.DITHER_FLAG);
        dividerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        dividerPaint.setColor(Color.WHITE);
        // The stroke width equals dividerHeight, so the drawn line matches the height reserved for
        // it in onMeasure.
        dividerPaint.setStrokeWidth(dividerHeight);

        titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        titlePaint.setColor(Color.WHITE);
        // This text size is used both for drawing and as the title's line height in onMeasure and
        // drawContent.
        titlePaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_offline_title_spec));

        descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        descriptionPaint.setColor(Color.WHITE);
        descriptionPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_offline_desc_spec));

        // Rest.
        title = "";
        // Starting from empty strings lets the view measure and draw before any setter runs. With
        // both strings empty and no icon, only the divider and padding take space.
        description = "";

        setBackgroundColor(0xC8AAAAAA);
    }

    private void loadDimensions(Resources res, DisplayMetrics metrics) {
        // The flag is set before reading, and each dimension is converted to whole pixels by
        // getDimensionPixelSize.
        dimensionsLoaded = true;

        sidePadding = res.getDimensionPixelSize(R.dimen.mv_s_offline_padding);
        topPadding = res.getDimensionPixelSize(R.dimen.mv_s_offline_padding_top);
        innerPadding = res.getDimensionPixelSize(R.dimen.mv_s_offline_inner_padding);
        uniformPadding = res.getDimensionPixelSize(R.dimen.mv_s_offline_padding);
        iconRightPadding = res.getDimensionPixelSize(R.dimen.mv_s_offline_icon_right_padding);
        dividerHeight = res.getDimensionPixelSize(R.dimen.mv_s_offline_div_height);
        dividerPaddingTop = res.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_top);
        dividerPaddingBottom = res.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_bottom);
    }

    /**
     * Gets the title string.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the title string.
     *
     * @param value The title string. If {@code null} string is specified the title is cleared.
     */
    public void setTitle(String value) {
        // This compares references, not contents. A different String with equal text still
        // triggers requestLayout, while passing the same instance again does nothing.
        if (value != title) {
            title = (value == null) ? "" : value;

            requestLayout();
        }
    }

    /**
     * Gets the description string.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description string.
     *
     * @param value The description string. If {@code null} string is specified the description is cleared.
     */
    public void setDescription(String value) {
        if (value != description) {
            description = (value == null) ? "" : value;

            requestLayout();
        }
    }

    /**
     * Gets the view's icon.
     */
    public Bitmap getIcon() {
        return icon;
    }

    /**
     * Sets the view's icon.
     *
     * @param icon The icon. If {@code null} the existing icon is cleared.
     */
    public void setIcon(Bitmap icon) {
        // A null icon drops the icon's width, right padding and height from both measuring and
        // drawing.
        if (icon != this.icon) {
            this.icon = icon;

            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int w = 0;
        int h = 0;

        // Without an exact width, the content width is the wider of icon-plus-title and the
        // description on one line, plus both paddings and innerPadding on each side. For example,
        // a 48 px icon, 8 px iconRightPadding, 100 px title, 120 px description, 16 px side
        // paddings and 4 px innerPadding give max(156, 120) + 16 + 4 + 4 + 16 = 196. AT_MOST then
        // caps this at the offered size.
        if (wMode == MeasureSpec.EXACTLY) {
            w = wSize;
        }
        else {
            // Content.
            float iw = (icon != null) ? icon.getWidth() + iconRightPadding : 0f;
            float titpw = (title.length() > 0) ? titlePaint.measureText(title) : 0f;

            float descw = (description.length() > 0) ? descriptionPaint.measureText(description) : 0f;

            w = (int)(Math.max(iw + titpw, descw) + (getPaddingLeft() + innerPadding));

            w += innerPadding + getPaddingRight();
            w = Math.max(w, getSuggestedMinimumWidth());

            if (wMode == MeasureSpec.AT_MOST) {
                w = Math.min(w, wSize);
            }
        }

        // The header row is the taller of icon and title text size, followed by the divider with
        // its paddings, then the description wrapped at the width just computed, so w must be
        // settled before this branch. With a 48 px icon, 32 px text, top padding 16, a 2 px
        // divider with 8 px paddings and a 40 px description, the height is 48 + 16 + 8 + 2 + 8 +
        // 40 plus the bottom padding.
        if (hMode == MeasureSpec.EXACTLY) {
            h = hSize;
        }
        else {
            // Content.
            float ih = (icon != null) ? icon.getHeight() : 0f;
            // Text size stands in for the title line height; the description is laid out at the
            // width used when drawing, so every wrapped line is reserved.
            float tith = (title.length() > 0) ? titlePaint.getTextSize() : 0f;

            // This matches the width drawContent gives the description layout, clamped at zero so
            // StaticLayout never gets a negative width.
            int descAvailableWidth = Math.max(w - getPaddingLeft() - getPaddingRight() - (innerPadding * 2), 0);
            float deth = (description.length() > 0) ? new StaticLayout(description, descriptionPaint, descAvailableWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getHeight() : 0f;

            h = (int)(Math.max(ih, tith) + getPaddingTop());
            h = (int)(h + dividerPaddingTop + dividerHeight + dividerPaddingBottom + deth);

            h += getPaddingBottom();
            h = Math.max(h, getSuggestedMinimumHeight());

            if (hMode == MeasureSpec.AT_MOST) {
                h = Math.min(h, hSize);
            }
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The setters only call requestLayout, so invalidating here gets the new content drawn
        // after each layout pass.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw over content area.
        int l = getPaddingLeft();
        int t = getPaddingTop();
        // r and b are the content width and height, not right and bottom coordinates. drawContent
        // adds l to r to find the divider's end.
        int r = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int b = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);

        drawContent(canvas, l, t, r, b);
    }

    private void drawContent(Canvas canvas, int l, int t, int r, int b) {
        // Icon.
        int iconWidth = 0;
        int iconHeight = 0;
        int iconRightSpace = 0;

        if (icon != null) {
            canvas.drawBitmap(icon, l + innerPadding, t, iconPaint);

            iconWidth = icon.getWidth();
            iconRightSpace = iconWidth + iconRightPadding;
            iconHeight = icon.getHeight();
        }

        // Title.
        int titleHeight = 0;

        if (title.length() > 0) {
            // Title space excludes the icon with its right padding and innerPadding on both sides.
            // A longer title is cut in the middle with an ellipsis.
            int availabeWidth = Math.max(r - iconRightSpace - (innerPadding * 2), 0);

            CharSequence titleCS = TextUtils.ellipsize(title, titlePaint, availabeWidth, TextUtils.TruncateAt.MIDDLE);
            int titleLength = titleCS.length();
            float titleTextSize = titlePaint.getTextSize();
            float titleY = titleTextSize;

            // When the icon is taller than the text size, the baseline moves down to center the
            // text band against the icon. For example, a 48 px icon with 32 px text gives diff 16
            // and a baseline at 48 - 8 = 40, leaving 8 px above and below. Otherwise the baseline
            // sits one text size below the top.
            if (iconHeight > titleTextSize) {
                float diff = iconHeight - titleTextSize;

                titleY = iconHeight - (diff / 2f);
            }

            canvas.drawText(titleCS, 0, titleLength, l + innerPadding + iconRightSpace, t + titleY, titlePaint);

            titleHeight = (int)Math.ceil(titleTextSize);
        }

        // Divider
        int divOffset = Math.max(iconHeight, titleHeight);
        int divTop = t + divOffset + dividerPaddingTop;

        canvas.drawLine(l, divTop, l + r, divTop, dividerPaint);

        // Description.
        int descTop = divTop + dividerPaddingBottom;
        int availabeWidth = Math.max(r - (innerPadding * 2), 0);

        // The layout is rebuilt on every draw, at the same width onMeasure used for the
        // description height.
        StaticLayout descLayout = new StaticLayout(description, descriptionPaint, availabeWidth, Layout.Alignment.ALIGN_NORMAL, 1f,
                0f, false);

        // save and restore limit the translate to the description, so the canvas origin is
        // unchanged afterwards.
        canvas.save();
        canvas.translate(l + innerPadding, descTop);
        descLayout.draw(canvas);
        canvas.restore();
    }
}
