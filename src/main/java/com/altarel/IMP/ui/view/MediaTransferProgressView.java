package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.RealTimesSDK.R;

import java.util.List;

/**
 * View that displays the progress of a media item transfer, and some
 * additional information, such as status, percent and info text.
 *
 * Base on progress bar.
 */
public final class MediaTransferProgressView extends ProgressBar
            implements MediaTransferObserver.Display {

    /** Maximum progress value. */
    private static final int MAX_PROGRESS = 1000;

    /** Transfer observer to use when reporting this instance's transfer status. */
    private MediaTransferObserver transferObserver;

    /** The text to show as transfer status. */
    private String transferStatusText;
    /** The text to show as transfer info. */
    private String transferInfoText;
    /** The text to show as transfer percent text. */
    private String transferPercentText;
    /** The x offset to use when drawing the percent text. */
    private float percentTextX = 0;
    /** The horizontal text padding, in pixels. */
    private int textPaddingH;

    /** Paint object for text drawing. */
    private TextPaint textPaint;
    /** Drawable with progress color. */
    private ColorDrawable progressColorDrawable;

    /** Transfer display options. */
    private int transferDisplayOptions;

    /** If set to true, status text will display a cancel 'x' icon. */
    private boolean shouldShowCancelIcon;

    /**
     * Constructor with style.
     *
     * @param context a context
     * @param attrs an attribute set
     * @param defStyle the style
     */
    public MediaTransferProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources resources = context.getResources();

        textPaddingH = resources.getDimensionPixelSize(R.dimen.mv_p_text_padding_h);

        // set up text paint
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_p_text_spec));
        // The stroke width only affects the drawLine calls that draw the cancel 'x'.
        textPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));  // 1 dp

        // set up progress color drawable
        progressColorDrawable = new ColorDrawable();
        // A left-gravity horizontal ClipDrawable shows a share of the color equal to progress/max.
        // For example, 500 of 1000 fills half the width.
        setProgressDrawable(new ClipDrawable(progressColorDrawable, Gravity.LEFT,
                                             ClipDrawable.HORIZONTAL));

        setBackgroundColor(context.getResources().getColor(R.color.transfer_progress_background));

        // A max of 1000 lets setTransferProgress map a 0..1 fraction at 0.1% resolution.
        setMax(MAX_PROGRESS);
    }

    /**
     * Constructor.
     *
     * @param context a context
     */
    public MediaTransferProgressView(Context context) {
        this(context, null);
    }

    /**
     * Constructor with default style.
     *
     * @param context a context
     * @param attrs an attribute set
     */
    public MediaTransferProgressView(Context context, AttributeSet attrs) {
        // Defaults to the platform's horizontal progress bar style.
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * Gets the media entity used for the transfer display.
     *
     * @return the media entity, or <code>null</code> if none was set.
     */
    public final MediaEntity getMediaEntity() {
        return transferObserver != null ? transferObserver.getMediaEntity() : null;
    }

    /**
     * Sets the media entity to use to determine the transfer display.
     * If the transfer observer has not been initialized yet, it will be
     * created as well.
     *
     * @param mediaEntity the media entity
     */
    public final void setMediaEntity(MediaEntity mediaEntity) {
        // A null entity with no observer is a no-op. A null entity with an observer is passed on
        // and then the observer is dropped.
        if (mediaEntity == null && transferObserver == null) {
            // media entity has not been set, and the transfer observer does not
            // exist. Just return here, without triggering the creation of the
            // transfer observer.
            return;
        }

        if (transferObserver == null) {
            transferObserver = new MediaTransferObserver();
            if (getWindowToken() != null) {
                transferObserver.setDisplay(this);
            }
        }

        // set new media entity
        transferObserver.setMediaEntity(mediaEntity);

        if (mediaEntity == null) {
            transferObserver = null;
        }
    }

    /**
     * Gets the cancel icon visibility.
     *
     * @return <code>true</code> if the cancel icon is visible, and <code>false</code> otherwise.
     */
    public final boolean getShouldShowCancelIcon() {
        return shouldShowCancelIcon;
    }

    //-------------------------------------------------------------------
    // <MediaTransferObserver.Display> implementation
    //-------------------------------------------------------------------

    @Override
    public final void hideTransferProgress(boolean hide, boolean hideInstantly) {
        if (hide) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public final void setTransferProgress(float progress, boolean transferAutoComplete) {
        float barFullWidthThreshold = 11;
        float wval;
        float pval;

        float w = getWidth();

        // Once the view is wider than 11 px, progress is remapped so the bar is never shorter than
        // 11 px. For example, w 111 gives wval ≈ 0.099: progress 0 gives 100, 0.5 gives 550, and 1
        // gives 1000.
        if (w > barFullWidthThreshold) { // progress drawable kicks in at the threshold
            wval = barFullWidthThreshold / w;
            pval = wval + (1 - wval) * progress;
        } else
            pval = progress;

        setProgress((int) Math.ceil(pval * MAX_PROGRESS));
    }

    @Override
    public final void setTransferStatusText(String text) {
        // This is a reference comparison. An equal string held in a different object still
        // triggers a redraw.
        if (text != transferStatusText) {
            transferStatusText = text;
            invalidate();
        }
    }

    @Override
    public final void setTransferInfoText(String text) {
        if (text != transferInfoText) {
            transferInfoText = text;
            invalidate();
        }
    }

    @Override
    public final void setTransferPercentText(String text) {
        if (text != transferPercentText) {
            transferPercentText = text;
            invalidate();
        }
    }

    @Override
    public final int getTransferDisplayOptions() {
        return transferDisplayOptions;
    }

    /**
     * Sets the transfer display options.
     *
     * @param options the display options
     */
    public final void setTransferDisplayOptions(int options) {
        if (options != transferDisplayOptions) {
            transferDisplayOptions = options;
            invalidate();
        }
    }

    @Override
    public final void setTransferProgressBarColor(int color) {
        progressColorDrawable.setColor(color);
    }

    /**
     * Every transfer is displayed, and the list passed in is returned as is.
     */
    @Override
    public final List<Transfer> filterTransfersForDisplay(List<Transfer> transfers)
        { return transfers; }

    @Override
    public final void setShouldShowCancelIcon(boolean shouldShowCancel) {
        if (shouldShowCancelIcon != shouldShowCancel) {
            shouldShowCancelIcon = shouldShowCancel;
            invalidate();
        }
    }

    //-------------------------------------------------------------------
    // Overridden View methods
    //-------------------------------------------------------------------

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (transferObserver != null) {
            // The observer is connected to this view only while it is attached, and is
            // disconnected before super detaches it.
            transferObserver.setDisplay(this);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        if (transferObserver != null) {
            transferObserver.setDisplay(null);
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // get the font metrics and calculate the text y offset
        float fontSize = textPaint.getTextSize();
        float h = getHeight();
        float w = getWidth();
        float textAreaW = w - 2 * textPaddingH;
        // Places the baseline roughly in the vertical middle, 4 px above that point. For example,
        // h 40 and font 20 give 40 - 10 - 4 = 26.
        float ty = h - (h - fontSize) / 2 - 4;
        float ey1, ey2;
        float textAreaH = h - 2 * textPaddingH;
        // The cancel icon is a square whose side is the height minus twice the horizontal text
        // padding.
        float lsw = textAreaH;
        float cx1, cx2;
        float statusTextX, statusTextW, percentTextW, infoTextX, infoTextW;
        float hc;
        float statusAvail;
        float spaceBf, spaceAf;
        String finalStatusText;

        // measure text

        statusTextW = statusTextX = ey1 = ey2 = 0;

        if (transferStatusText != null)
            statusTextW = textPaint.measureText(transferStatusText);

        percentTextW = 0;

        if (transferPercentText != null)
            percentTextW = textPaint.measureText(transferPercentText);

        // calculate horizontal offsets for text and icons;
        // start with preferred spacing between left and right side items;
        // if not enough space need to shrink spacing proportionally

        cx1 = cx2 = infoTextW = spaceBf = spaceAf = 0;

        // space between status text and percent text
        if (statusTextW > 0 && percentTextW > 0)
            spaceBf = textPaddingH / 2;

        // The 'x' occupies the rightmost square inside the padding. hc is its width, and it is 0
        // when no icon is shown.
        if (shouldShowCancelIcon) {
            cx2 = w - textPaddingH;
            cx1 = cx2 - lsw;
            ey1 = textPaddingH;
            ey2 = h - textPaddingH;
            hc = cx2 - cx1;
        } else
            hc = 0;

        if (transferInfoText != null)
            infoTextW = textPaint.measureText(transferInfoText);

        // space before info text
        if (infoTextW > 0 && hc > 0)
            spaceAf = 2.5f * textPaddingH;

        // determine if space needs to be shrinked
        float statusAvail2 = statusTextW + spaceBf + percentTextW + hc + spaceAf + infoTextW - textAreaW;

        // When the overflow is small and both spacings are non-zero, the spacings shrink by
        // spaceBf/spaceAf. For example, padding 10 gives 5 and 25, a factor of 0.2, and results of
        // 1 and max(5, 10) = 10.
        if (statusAvail2 > 0 && spaceAf > 0 && statusAvail2 < (spaceBf + spaceAf) / 2) {
            float factor = spaceBf / spaceAf;

            spaceBf = (float) Math.floor(spaceBf * factor);
            spaceAf = (float) Math.max(Math.floor(spaceAf * factor), textPaddingH);
        }

        // check for full text portion too wide condition
        statusAvail2 = statusTextW + spaceBf + percentTextW + hc + spaceAf + infoTextW - textAreaW;

        // Still too wide: the info text and the space before it are dropped entirely.
        if (statusAvail2 > 0)
            spaceAf = infoTextW = 0;

        // calculate positions and sizes to fit available width
        statusAvail = textAreaW;
        statusTextX = textPaddingH; // default

        statusAvail -= (statusTextW + percentTextW + hc + infoTextW + spaceBf + spaceAf);

        finalStatusText = transferStatusText;

        // Any remaining overflow is taken from the status text, which is ellipsized in the middle.
        // Its width never goes below 0.
        if (statusAvail < 0) {
            // status text takes up the remaining available space;
            // if there is negative available space, we recalculate it's value to fit it

            statusTextW = Math.max(statusTextW + statusAvail, 0);

            // shorten status text
            finalStatusText = (String)TextUtils.ellipsize(finalStatusText, textPaint, statusTextW,
                    TextUtils.TruncateAt.MIDDLE);
        }

        // re-measure trimmed status text
        if (statusTextW > 0)
            statusTextW = textPaint.measureText(finalStatusText);

        if (statusTextW > 0) {
            canvas.drawText(finalStatusText, statusTextX, ty, textPaint);
        }

        if (percentTextW > 0) {
            // The percent x is fixed on the first draw that has percent text and is never reset.
            // Later status changes therefore do not shift it.
            if (percentTextX == 0) {  // fixed percent text x value
                percentTextX = textPaddingH + statusTextW + spaceBf;
            }

            canvas.drawText(transferPercentText, percentTextX, ty, textPaint);
        }

        if (hc > 0) {
            canvas.drawLine(cx1, ey1, cx2, ey2, textPaint);
            canvas.drawLine(cx2, ey1, cx1, ey2, textPaint);
        }

        if (infoTextW > 0) {

            // Info text is right-aligned so it ends just before the cancel icon and its spacing.
            infoTextX = w - textPaddingH - hc - spaceAf - infoTextW;
            canvas.drawText(transferInfoText, infoTextX, ty, textPaint);
        }
    }
}
