/*
 * Builds a section header row with a single-line title, an optional caption-style subtitle stacked
 * under it, and a multi-select image button at the right edge. Callers set text, colors, button
 * visibility, mode and selection state, and the text setters call requestLayout so onMeasure and
 * onLayout run again. Taps on the button go through onClick, which cycles between entering
 * multi-select, selecting all and deselecting all, asks and notifies the Delegate, and then
 * refreshes the button image from multiSelectModeActive and selectedState. The header itself
 * consumes every touch event it receives.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.RealTimesSDK.R;

public class MediaSectionHeaderView extends ViewGroup implements View.OnClickListener {

    /**
     * Values kept in selectedState; onClick treats NONE and SOME alike, and updateButtonImage
     * shows the distinct image only for ALL.
     */
    public static final int SELECTED_STATE_NONE = 0;
    public static final int SELECTED_STATE_SOME = 1;
    public static final int SELECTED_STATE_ALL = 2;


    /**
     * Called only from onClick and only when a delegate is set; a false answer from
     * sectionHeaderShouldAllowMultiSelectMode keeps the mode off and no other callback follows.
     */
    public static interface Delegate {
        public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView headerView);
        public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView headerView);
        public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView headerView);
        public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView headerView);
    }

    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageButton multiSelectButton;

    /**
     * Starts false and changes through setMultiSelectModeActive or a button tap; while false the
     * button shows the off image.
     */
    protected boolean multiSelectModeActive;
    /**
     * Starts as SELECTED_STATE_ALL and is stored even while the mode is off, but it reaches the
     * button image only while the mode is active.
     */
    protected int selectedState;
    /**
     * May be null, in which case taps still toggle mode and state but notify no one.
     */
    protected Delegate delegate;

    public MediaSectionHeaderView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Called from the constructor and adds the children in the order title, subtitle, button. The
     * subtitle starts GONE and the button starts with the off image, matching the initial inactive
     * mode.
     */
    protected void initViews(Context context) {
        Resources res = context.getResources();

        int paddingLeft = res.getDimensionPixelSize(R.dimen.mshv_padding_left);
        int paddingRight = res.getDimensionPixelSize(R.dimen.mshv_padding_right);
        int paddingV = res.getDimensionPixelSize(R.dimen.mshv_padding_v);

        multiSelectModeActive = false;
        selectedState = SELECTED_STATE_ALL;

        // setup view
        setPadding(paddingLeft, paddingV, paddingRight, paddingV);
        setBackgroundResource(R.color.theme_light_background);
        setAlpha(0.9f);
        setFocusable(false);

        // create views
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.text_size_subheading));
        titleView.setTextColor(res.getColor(R.color.text_subheading_on_light));
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.text_size_caption));
        subtitleView.setTextColor(res.getColor(R.color.text_disable_on_light));
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView.setVisibility(View.GONE);
        addView(subtitleView);

        multiSelectButton = new ImageButton(context);
        // Resource 0 clears the button's default background, so only the image and its padding are
        // shown.
        multiSelectButton.setBackgroundResource(0);
        // The left padding puts the title-to-button gap inside the button's measured width, so
        // onMeasure and onLayout need no separate spacing value.
        multiSelectButton.setPadding(res.getDimensionPixelSize(R.dimen.mshv_title_share_gap), 0, 0, 0);
        multiSelectButton.setImageResource(R.drawable.btn_action_multiselect_off);
        multiSelectButton.setOnClickListener(this);
        addView(multiSelectButton);
    }

    public String getTitle() {
        return (String)titleView.getText();
    }

    public void setTitle(String title) {
        // Null is stored as empty text, and requestLayout is needed because the title width feeds
        // the header's measured width.
        titleView.setText(title != null ? title : "");
        requestLayout();
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public String getSubtitle() {
        return (String)subtitleView.getText();
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle != null ? subtitle : "");
        // Visibility follows the stored text, so null or empty hides the subtitle and removes its
        // height from measuring and layout.
        if (subtitleView.getText().length() > 0)
            subtitleView.setVisibility(View.VISIBLE);
        else
            subtitleView.setVisibility(View.GONE);
        requestLayout();
    }

    public void setSubtitleColor(int color) {
        subtitleView.setTextColor(color);
    }

    /**
     * A GONE button is skipped in onMeasure and onLayout, so the labels get its width.
     */
    public void setShowsMultiSelectButton(boolean show) {
        if (show)
            multiSelectButton.setVisibility(View.VISIBLE);
        else
            multiSelectButton.setVisibility(View.GONE);
    }

    /**
     * Redraws the button only on a real change and does not notify the delegate, unlike a tap.
     */
    public void setMultiSelectModeActive(boolean active) {
        if (multiSelectModeActive != active) {
            multiSelectModeActive = active;
            updateButtonImage();
        }
    }

    public int  getSelectedState() {
        return selectedState;
    }

    /**
     * The image is refreshed at once only while the mode is active; otherwise the stored state
     * shows once the mode turns on.
     */
    public void setSelectedState(int state) {
        if (selectedState != state) {
            selectedState = state;
            if (multiSelectModeActive) {
                updateButtonImage();
            }
        }
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate hd) {
        delegate = hd;
    }

    //------------------------------------------------
    // <ViewGroup> overrides
    //------------------------------------------------

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams. WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The button and the label heights are measured without a limit, so their natural sizes
        // feed the totals.
        int unspecifiedMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int childWidthMeasureSpec;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int shareButtonWidth = 0;
        int shareButtonHeight = 0;
        int subtitleWidth = 0;
        int subtitleHeight = 0;

        if (multiSelectButton.getVisibility() != View.GONE) {
            // The button is measured first so that its width can be taken out of the space given
            // to the labels.
            multiSelectButton.measure(unspecifiedMeasureSpec, unspecifiedMeasureSpec);
            shareButtonWidth = multiSelectButton.getMeasuredWidth();
            shareButtonHeight = multiSelectButton.getMeasuredHeight();
        }

        // Labels get at most the width left after padding and the button, floored at 0; for
        // example, width 400 with padding 16 and 16 and a 48 button gives 320 AT_MOST.
        childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(sizeWidth - getPaddingLeft()
                - getPaddingRight() - shareButtonWidth, 0), MeasureSpec.AT_MOST);
        titleView.measure(childWidthMeasureSpec, unspecifiedMeasureSpec);

        if (subtitleView.getVisibility() != View.GONE) {
            subtitleView.measure(childWidthMeasureSpec, unspecifiedMeasureSpec);
            subtitleWidth = subtitleView.getMeasuredWidth();
            subtitleHeight = subtitleView.getMeasuredHeight();
        }

        int w, h;

        if (widthMode == MeasureSpec.EXACTLY)
            w = sizeWidth;
        else {
            w = getPaddingLeft();
            // The wrap width uses the wider label because the two stack vertically rather than
            // side by side.
            w += Math.max(titleView.getMeasuredWidth(), subtitleWidth);
            w += shareButtonWidth;
            w += getPaddingRight();

            // don't return value lower than min suggested
            w = Math.max(w, getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST)
                w = Math.min(w, sizeWidth); // don't return value larger than specified
        }

        if (heightMode == MeasureSpec.EXACTLY)
            h = sizeHeight;
        else {
            h = getPaddingTop();
            // The label heights add up because they stack, while the button sits beside them; for
            // example, title 40 plus subtitle 30 against a 48 button gives 70 before padding.
            h += Math.max(titleView.getMeasuredHeight() + subtitleHeight, shareButtonHeight);
            h += getPaddingBottom();

            // don't return value lower than min suggested
            h = Math.max(h, getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST)
                h = Math.min(h, sizeHeight); // don't return value larger than specified
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x, y;

        x = getPaddingLeft();
        y = getPaddingTop();

        int w = Math.max(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), 0);
        int h = Math.max(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), 0);

        int titleHeight = titleView.getMeasuredHeight();
        int subtitleHeight = subtitleView.getVisibility() != View.GONE ?
                subtitleView.getMeasuredHeight() : 0;
        int shareButtonWidth = multiSelectButton.getVisibility() != View.GONE ?
                multiSelectButton.getMeasuredWidth() : 0;

        // layout labels
        int gap = (h - titleHeight - subtitleHeight) / 2;

        // The gap centers the label block vertically; with content height 80, title 40 and
        // subtitle 20 it is 10. If the labels are taller than the space, the gap goes negative and
        // they start above the top padding. The right edge stops at the button's left side.
        titleView.layout(x, y + gap, x + w - shareButtonWidth, y + gap + titleHeight);

        if (subtitleView.getVisibility() != View.GONE) {
            subtitleView.layout(x, y + gap + titleHeight,
                    x + w - shareButtonWidth, y + gap + titleHeight + subtitleHeight);
        }

        // The button fills the whole content height at the right edge of the padded area.
        if (multiSelectButton.getVisibility() != View.GONE)
            multiSelectButton.layout(x + w - shareButtonWidth, y, x + w, y + h);
    }

    /**
     * Consuming each touch keeps taps on the header from falling through, while taps on the button
     * are still delivered to the button.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //  don't pass event to parent
        return true;
    }

    //------------------------------------------------
    // <MultiSelectButton> handling
    //------------------------------------------------

    @Override
    public void onClick(View sender) {
        // For example, with the mode off a tap turns it on with ALL, asks the delegate, then
        // reports mode entry and select-all. The next tap moves ALL to NONE and reports
        // deselect-all, and a tap at NONE or SOME returns to ALL and reports select-all.
        if (sender == multiSelectButton) {
            // Records whether this tap is the one entering multi-select mode.
            boolean oldModeActive = multiSelectModeActive;
            int otherSelectionState = selectedState;
            int otherSelectedState;

            if (!multiSelectModeActive) {
                multiSelectModeActive = true;
                otherSelectedState = SELECTED_STATE_ALL;
            } else if (selectedState == SELECTED_STATE_NONE || selectedState == SELECTED_STATE_SOME)
                otherSelectedState = SELECTED_STATE_ALL;
            else
                otherSelectedState = SELECTED_STATE_NONE;

            // The state is written before any delegate call, so getSelectedState already returns
            // the new value inside the callbacks.
            selectedState = otherSelectedState;

            if (delegate != null) {
                if (!oldModeActive && multiSelectModeActive) {
                    // Asked only on the tap that enters the mode, never on later taps.
                    boolean allow = delegate.sectionHeaderShouldAllowMultiSelectMode(this);

                    if (allow) {
                        delegate.sectionHeaderDidDetectMultiSelectModeEnterGesture(this);
                        delegate.sectionHeaderDidDetectSelectAllGesture(this);
                        // Marks the new state as already reported, so the check below sends no
                        // second select-all.
                        otherSelectionState = otherSelectedState;
                     } else {
                        // On refusal the mode goes back to off, which skips the block below, so no
                        // selection callback is sent.
                        multiSelectModeActive = false;
                        otherSelectedState = SELECTED_STATE_ALL;
                    }
                }

                if (multiSelectModeActive) {
                    // otherSelectionState holds the state from before the click, or the new state
                    // once mode entry has reported it. A notification goes out only when the state
                    // actually changed.
                    if (otherSelectionState != otherSelectedState)
                    {
                        if (otherSelectedState == SELECTED_STATE_ALL)
                            delegate.sectionHeaderDidDetectSelectAllGesture(this);
                        else if (otherSelectedState == SELECTED_STATE_NONE)
                            delegate.sectionHeaderDidDetectDeselectAllGesture(this);
                    }
                }
            }

            // Runs with or without a delegate, so the image matches the final mode and state.
            updateButtonImage();
        }
    }

    /**
     * Only ALL while the mode is active shows the all image; NONE, SOME, unknown values and the
     * inactive mode all show the off image.
     */
    private void updateButtonImage() {
        int res;

        if (multiSelectModeActive) {
            switch (selectedState) {
                // Unknown state values fall through to the NONE image.
                default:
                case SELECTED_STATE_NONE:
                    res = R.drawable.btn_action_multiselect_off;
                    break;

                case SELECTED_STATE_SOME:
                    res = R.drawable.btn_action_multiselect_off;
                    break;

                case SELECTED_STATE_ALL:
                    res = R.drawable.btn_action_multiselect_all;
                    break;
            }
        } else
            res = R.drawable.btn_action_multiselect_off;

        multiSelectButton.setImageResource(res);
    }

}
