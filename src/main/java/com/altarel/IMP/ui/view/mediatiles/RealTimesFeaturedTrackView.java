/*
 * Builds and places a list tile for a media item: square artwork on the left with overlays stacked
 * on it, title and artist lines to its right, and an add button that slides in from the right
 * edge. bindEntity fills the artwork, badge and text from a MediaItem. setAudioState chooses which
 * overlays show and marks when the button should slide. measureParts and onLayout then size and
 * place the children, with onLayout starting the slide in or out depending on isSelected(). The
 * slide is an ObjectAnimator on buttonAddOffset that requests layout on every frame, and resource
 * sizes and shared bitmaps sit in static fields loaded once.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.view.AnimatedGifView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

public final class RealTimesFeaturedTrackView extends MediaTileView implements View.OnClickListener {
    /**
     * NOT_SELECTED is the starting state, so no overlay, progress bar or audio bars show until
     * setAudioState changes it.
     */
    private RealTimesFeaturedTrackViewAudioState audioState = RealTimesFeaturedTrackViewAudioState.AUDIO_NOT_SELECTED;
    /**
     * Set and cleared only by the animator listeners. While it is true, onLayout leaves the offset
     * to the animator instead of pinning it at full width.
     */
    private boolean buttonAnimating;
    /**
     * Set by setAudioState and cleared by the onLayout that starts the slide. NOT_SELECTED clears
     * it without any slide.
     */
    private boolean buttonNeedsAnimation;
    /**
     * The number of pixels of the add button pulled in from the right edge. At 0 the button sits
     * just past the right edge; at its measured width it is fully shown.
     */
    private int buttonAddOffset;
    private boolean hasTitle;
    private boolean hasSubtitle;
    /**
     * Set on touch down and cleared after one tinted draw in onDraw.
     */
    private boolean tintVisible;
    private boolean showPremiumBadge;
    private View overlayView;
    private Paint overlayPaint;
    private ImageView artworkView;
    private ProgressBar progressBar;
    private AnimatedGifView audioBarsView;
    private TextView titleView;
    private TextView subtitleView;
    private Button addButton;

    /**
     * Shared by every instance and filled by loadDimensions.
     */
    private static int artworkHeight;
    private static int artworkMarginTopBottom;
    private static int overlayColor;
    private static int imagePaddingLeftRight;
    private static int progressBarPadding;
    private static int textPaddingTop;
    private static int textPaddingLeft;
    private static int textPaddingRight;
    private static int artistMarginTop;
    private static int addButtonWidth;
    private static int spectrumHeight;

    private static Bitmap placeholderBitmap = null;
    private static Bitmap badgeBitmap = null;
    private static int placeholderColor;

    public RealTimesFeaturedTrackView(Context context) {
        super(context);

        Resources res = context.getResources();
        DisplayMetrics displayMetrics = res.getDisplayMetrics();

        // placeholderBitmap serves as the loaded marker. loadDimensions must run before the child
        // setup below reads overlayColor and progressBarPadding.
        if (placeholderBitmap == null) {
            loadDimensions(res, displayMetrics, context);
        }

        overlayPaint = new Paint(Paint.DITHER_FLAG);

        artworkView = new ImageView(context);
        artworkView.setContentMode(2);
        addView(artworkView);

        // The overlay, audio bars and progress bar start hidden. setAudioState shows them, and
        // onLayout gives each visible one the artwork's rectangle.
        overlayView = new View(context);
        overlayView.setBackgroundColor(overlayColor);
        overlayView.setVisibility(View.GONE);
        addView(overlayView);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_size_caption));
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(res.getColor(R.color.text_body1_on_light));
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setSingleLine(true);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_size_caption));
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setTextColor(res.getColor(R.color.text_disable_on_light));
        addView(subtitleView);

        addButton = new Button(context);
        addButton.setBackgroundResource(R.drawable.btn_rt_add_featured_item);
        addButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_size_button));
        addButton.setTextColor(res.getColor(R.color.text_button_on_dark));
        addButton.setText(R.string.rt_btn_add_featured_track);
        addButton.setGravity(Gravity.CENTER);
        addButton.setOnClickListener(this);
        // The button starts hidden. It becomes visible in onLayout or when the slide-in animation
        // starts.
        addButton.setVisibility(View.GONE);
        addView(addButton);

        audioBarsView = new AnimatedGifView(context);
        audioBarsView.setMovieGifResource(R.drawable.audio_bars_2);
        audioBarsView.setVisibility(View.GONE);
        addView(audioBarsView);

        progressBar = new ProgressBar(context);
        progressBar.setPadding(progressBarPadding, progressBarPadding, progressBarPadding, progressBarPadding);
        progressBar.setVisibility(View.GONE);
        addView(progressBar);
    }

    /**
     * Reads resource sizes in pixels and fetches the shared bitmaps and scrim color. The values
     * come from whichever resources are passed first and are kept for all instances.
     */
    public static void loadDimensions(Resources res, DisplayMetrics displayMetrics, Context context) {
        placeholderBitmap = PlaceholderImages.getNoteIcon();
        placeholderColor = PlaceholderImages.getScrimColor();
        badgeBitmap = PlaceholderImages.getPremiumBadge();

        artworkHeight = res.getDimensionPixelSize(R.dimen.featured_item_artwork_height);
        artworkMarginTopBottom = res.getDimensionPixelSize(R.dimen.featured_item_artwork_margin_top_bottom);
        overlayColor = res.getColor(R.color.black_60_opacity);
        imagePaddingLeftRight = res.getDimensionPixelSize(R.dimen.featured_item_image_padding_left_right);
        spectrumHeight = res.getDimensionPixelSize(R.dimen.featured_item_artwork_spectrum_animation_height);
        progressBarPadding = res.getDimensionPixelSize(R.dimen.featured_item_artwork_progressbar_padding);
        textPaddingTop = res.getDimensionPixelSize(R.dimen.featured_item_text_padding_top);
        textPaddingLeft = res.getDimensionPixelSize(R.dimen.featured_item_text_padding_left);
        textPaddingRight = res.getDimensionPixelSize(R.dimen.featured_item_text_padding_right);
        artistMarginTop = res.getDimensionPixelSize(R.dimen.featured_item_artist_margin_top);
        addButtonWidth = res.getDimensionPixelSize(R.dimen.featured_item_button_add_width);
    }

    @Override
    protected void bindEntity(MediaEntity entity) {
        MediaItem item = (MediaItem) entity;
        // Bit 0x4000 of the item flags sets isPremiumContent. The badge is shown only when that
        // bit is set and showPremiumBadge is true; every other combination clears it.
        boolean isPremiumContent = (item.getFlags() & 0x4000) != 0;

        URL url = item.getArtworkUrl();

        artworkView.setPlaceholderBackgroundColor(placeholderColor);
        artworkView.setPlaceholderImage(placeholderBitmap);

        if (url != null) {
            artworkView.setImageURL(url);
        }

        if (showPremiumBadge) {
            if (isPremiumContent) {
                artworkView.setBadge(badgeBitmap);
            } else {
                artworkView.setBadge(null);
            }
        } else {
            artworkView.setBadge(null);
        }

        String text = item.getTitle();

        // Empty or missing values clear the previous text and flag.
        if (IMPUtil.isNonEmpty(text)) {
            titleView.setText(text);
            hasTitle = true;
        } else {
            titleView.setText(null);
            hasTitle = false;
        }

        text = item.getArtist();

        if (IMPUtil.isNonEmpty(text)) {
            subtitleView.setText(text);
            hasSubtitle = true;
        } else {
            subtitleView.setText(null);
            hasSubtitle = false;
        }

        setId(R.id.audio_tile);
    }

    @Override
    protected int hitTest(float containerX, float containerY) {
        // The same value is returned for every coordinate.
        return 3;
    }

    @Override
    protected void measureParts(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecifiedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int measureSpec;

        // The artwork is measured as a square. It uses the exact height offered, or otherwise
        // artworkHeight plus the top and bottom margins, for example 56 + 2 × 8 = 72.
        if (heightMode == MeasureSpec.EXACTLY) {
            measureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            measureSpec = MeasureSpec.makeMeasureSpec((artworkHeight + (artworkMarginTopBottom * 2)), MeasureSpec.EXACTLY);
        }

        artworkView.measure(measureSpec, measureSpec);
        // The horizontal space used by the artwork column: its measured width with
        // imagePaddingLeftRight on each side.
        int artworkLeftRightPadding = imagePaddingLeftRight + artworkView.getMeasuredWidth() + imagePaddingLeftRight;

        // handle audio bars height
        if (audioBarsView.getVisibility() == View.VISIBLE) {
            // The audio bars are square, at the smaller of the artwork height and the spectrum
            // height.
            int indicatorSpec = MeasureSpec.makeMeasureSpec(Math.min(artworkHeight, spectrumHeight), MeasureSpec.EXACTLY);
            audioBarsView.measure(indicatorSpec, indicatorSpec);
        }

        // handle progress bar
        if (progressBar.getVisibility() == View.VISIBLE) {
            int indicatorSpec = MeasureSpec.makeMeasureSpec(Math.min(artworkHeight, 0), MeasureSpec.EXACTLY);
            progressBar.measure(indicatorSpec, indicatorSpec);
        }

        // handle button
        int buttonWidthSpec = MeasureSpec.makeMeasureSpec(addButtonWidth, MeasureSpec.EXACTLY);
        // The button is measured even while hidden, at exactly addButtonWidth and the artwork's
        // height spec, so onLayout can read its width for the slide.
        addButton.measure(buttonWidthSpec, measureSpec);

        // handle text
        int textWidth = width - artworkLeftRightPadding - textPaddingRight;
        int textWidthSpec;

        if (addButton.getVisibility() == View.VISIBLE) {
            textWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(textWidth - addButton.getMeasuredWidth(), 0), MeasureSpec.EXACTLY);
        } else {
            textWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(textWidth, 0), MeasureSpec.EXACTLY);
        }

        if (hasTitle) {
            titleView.measure(textWidthSpec, unspecifiedSpec);
        }

        if (hasSubtitle) {
            subtitleView.measure(textWidthSpec, unspecifiedSpec);
        }

        // The tile always takes the offered width, and its height is the artwork's measured
        // height.
        setMeasuredDimension(width, artworkView.getMeasuredHeight() + 0);
    }

    @Override
    protected void onLayout(int left, int top, int right, int bottom) {
        // The artwork side is derived from bottom less both margins. The overlay, audio bars and
        // progress bar reuse the same rectangle when visible.
        int artworkSize = Math.max(bottom - (artworkMarginTopBottom * 2), 0);
        int contentLeft = left + artworkSize + (artworkMarginTopBottom * 2);
        int buttonWidth = addButton.getMeasuredWidth();
        int textLeft = contentLeft + textPaddingLeft;
        int textTop = top + textPaddingTop;
        int textHeight = titleView.getMeasuredHeight();
        int contentRight = Math.max(right - textPaddingRight, 0);

        // Text stops short of the button only while the button is visible, so during a slide-out
        // the text keeps the narrower width until the button becomes GONE.
        if (addButton.getVisibility() == View.VISIBLE) {
            contentRight -= buttonWidth;
        }

        // handle artwork size
        artworkView.layout(left + imagePaddingLeftRight, top + artworkMarginTopBottom, (left + imagePaddingLeftRight) + artworkSize, (top + artworkMarginTopBottom) + artworkSize);

        // handle overlay
        if (overlayView.getVisibility() == View.VISIBLE) {
            overlayView.layout(left + imagePaddingLeftRight, top + artworkMarginTopBottom, (left + imagePaddingLeftRight) + artworkSize, (top + artworkMarginTopBottom) + artworkSize);
        }

        // handle audio bars
        if (audioBarsView.getVisibility() == View.VISIBLE) {
            audioBarsView.layout(left + imagePaddingLeftRight, top + artworkMarginTopBottom, (left + imagePaddingLeftRight) + artworkSize, (top + artworkMarginTopBottom) + artworkSize);
        }

        // handle progress bar
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.layout(left + imagePaddingLeftRight, top + artworkMarginTopBottom, (left + imagePaddingLeftRight) + artworkSize, (top + artworkMarginTopBottom) + artworkSize);
        }

        // handle title
        titleView.layout(textLeft, textTop, contentRight, textTop + textHeight);

        // handle subtitle
        if (hasSubtitle) {
            textHeight = subtitleView.getMeasuredHeight();
            // The subtitle sits under the title's measured height plus artistMarginTop.
            textTop += (titleView.getMeasuredHeight() + artistMarginTop);
            subtitleView.layout(textLeft, textTop, contentRight, textTop + textHeight);
        }

        // handle button
        if (isSelected()) {
            // A pending slide starts from the current offset toward full width. The start listener
            // sets buttonAnimating, so the block below pins the offset and shows the button only
            // when no slide is running.
            if (buttonNeedsAnimation && !buttonAnimating) {
                animateButtonAdd(getButtonAddOffset(), buttonWidth);
                buttonNeedsAnimation = false;
            }

            if (!buttonAnimating) {
                setButtonAddOffset(buttonWidth);
                addButton.setVisibility(View.VISIBLE);
            }

            // The left edge is right minus the offset. With right 360, an 88 px button and offset
            // 44, the button spans 316 to 404 and is half visible.
            addButton.layout(right - getButtonAddOffset(), top, right - getButtonAddOffset() + buttonWidth, bottom);
        } else {
            // When not selected, a pending slide runs from the current offset back to 0. The
            // button is positioned only during that slide, and the remove listener hides it at the
            // end.
            if (buttonNeedsAnimation && !buttonAnimating) {
                animateButtonRemove(getButtonAddOffset(), 0);
                buttonNeedsAnimation = false;
            }

            if (buttonAnimating) {
                addButton.layout(right - getButtonAddOffset(), top, right - getButtonAddOffset() + buttonWidth, bottom);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only touch down turns on the tint. Every event then goes on to the base handler.
                tintVisible = true;
                break;

            default:
                break;
        }

        return super.onTouch(view, event);
    }

    /**
     * ObjectAnimator finds this setter and the getter below through the property name
     * "buttonAddOffset". Both must keep these names, public access and the int type.
     */
    public void setButtonAddOffset(int offset) {
        buttonAddOffset = offset;
    }

    public int getButtonAddOffset() {
        return buttonAddOffset;
    }

    private void animateButtonAdd(int from, int to) {
        // This is a 330 ms slide of buttonAddOffset up to the button width. Each frame requests
        // layout so onLayout moves the button. The final layout, with buttonAnimating false, pins
        // the offset at full width. Cancelling only clears the flag and requests no layout.
        addButton.clearAnimation();

        final ObjectAnimator animator = ObjectAnimator.ofInt(this, "buttonAddOffset", new int[] {from, to});
        animator.setDuration(330);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                addButton.setVisibility(View.VISIBLE);
                buttonAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                buttonAnimating = false;
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                buttonAnimating = false;

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });

        animator.start();
    }

    private void animateButtonRemove(int from, int to) {
        // This mirrors animateButtonAdd toward 0. The button stays visible during the slide and
        // becomes GONE only at the end, followed by a layout that frees its width for the text.
        addButton.clearAnimation();

        final ObjectAnimator animator = ObjectAnimator.ofInt(this, "buttonAddOffset", new int[] {from, to});
        animator.setDuration(330);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                buttonAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                buttonAnimating = false;
                addButton.setVisibility(View.GONE);
                requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                buttonAnimating = false;

            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                requestLayout();
            }
        });

        animator.start();
    }

    @Override
    public void onClick(View view) {
        // Only the add button registers this listener. Its clicks become performAction(0).
        if (view == addButton) {
            performAction(0);
        }
    }

    @Override
    protected void onDraw(Canvas canvas, int left, int top, int right, int bottom) {
        // The press tint covers the whole view for a single draw. Because tintVisible is cleared
        // here, a later draw without a new touch down shows no tint.
        int tintColor = getCurrentTintColor();

        if (tintColor != Color.TRANSPARENT) {
            overlayPaint.setColor(tintColor);
            overlayPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(getCurrentTintRect(), overlayPaint);

            tintVisible = false;
        }
    }

    private int getCurrentTintColor() {
        // A fixed tint color while pressed. Transparent otherwise, which makes onDraw skip
        // drawing.
        return tintVisible ? 0x10000000 : Color.TRANSPARENT;
    }

    private Rect getCurrentTintRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    @Override
    public void reset() {

    }

    public void setShowPremiumBadge(boolean visible) {
        // The value is only stored. It is applied in bindEntity, so a change shows only after the
        // tile is bound again.
        showPremiumBadge = visible;
    }

    public void setAudioState(RealTimesFeaturedTrackViewAudioState state) {
        // The previous state is read before the assignment so PREPARING can tell a fresh start
        // from a move between active states. From NOT_SELECTED or DESELECTING it flags the
        // slide-in; from PAUSED, PLAYING or PREPARING it does not. DESELECTING always flags a
        // slide, and isSelected() in the next onLayout decides its direction. NOT_SELECTED hides
        // the button at once and drops any pending slide.
        boolean isAudioAlreadyActive = isAudioActive();

        audioState = state;

        switch (audioState) {
            case AUDIO_PLAYING:
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                audioBarsView.setVisibility(View.VISIBLE);
                break;
            case AUDIO_PAUSED:
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                audioBarsView.setVisibility(View.GONE);
                break;
            case AUDIO_PREPARING:
                overlayView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                audioBarsView.setVisibility(View.GONE);
                if (!isAudioAlreadyActive) {
                    buttonNeedsAnimation = true;
                }
                break;
            case AUDIO_DESELECTING:
                overlayView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                audioBarsView.setVisibility(View.GONE);
                buttonNeedsAnimation = true;
                break;
            case AUDIO_NOT_SELECTED:
                overlayView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                audioBarsView.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
                buttonNeedsAnimation = false;
                break;
        }
    }

    public RealTimesFeaturedTrackViewAudioState getAudioState() {
        return audioState;
    }

    private boolean isAudioActive() {
        // PAUSED, PLAYING and PREPARING count as active. DESELECTING and NOT_SELECTED do not.
        return ((audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PAUSED) ||
                (audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PLAYING) ||
                (audioState == RealTimesFeaturedTrackViewAudioState.AUDIO_PREPARING));
    }

    public enum RealTimesFeaturedTrackViewAudioState {
        AUDIO_PLAYING,
        AUDIO_PAUSED,
        AUDIO_PREPARING,
        AUDIO_DESELECTING,
        AUDIO_NOT_SELECTED,
    }
}
