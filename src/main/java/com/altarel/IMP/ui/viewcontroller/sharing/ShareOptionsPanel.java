/*
 * Lays out a list of ShareOption items in one of three modes and reports taps to a
 * ShareOptionClickHandler. Child views are built lazily: onMeasure or onLayout calls rebuild
 * whenever contentBuilt is false, and invalidate, setContentLayoutMode and detaching from the
 * window all clear that flag. In mode 0 each item gets its own view in a single row, and items
 * that do not fit move to an overflow list reached through a more button and SharePickerDialog.
 * Modes 1 and 2 pass the whole items list to a ListView or GridView through one shared adapter.
 * Every item view carries its ShareOption as its tag, which click handling reads back.
 */
package com.altarel.IMP.ui.viewcontroller.sharing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that displays share items in horizontal, list or grid mode.
 */
public class ShareOptionsPanel extends ViewGroup implements View.OnClickListener {

    /**
     * Values 0, 1 and 2 select horizontal, list and grid. The mode stays 0 when the panel is
     * created in code without attributes, but an inflated panel defaults to 1 when the attribute
     * is absent.
     */
    private int layoutMode;
    /**
     * False means the children must be rebuilt for the current mode before the next measure or
     * layout.
     */
    private boolean contentBuilt;
    private View moreButton;
    private ListView listView;

    private GridView gridView;
    private int gridPaddingVertical = 0;
    private int gridSpacing = 0;

    protected ShareOptionClickHandler clickHandler;
    /**
     * visibleItems and overflowItems are recomputed from items on every horizontal measure. items
     * itself only grows, through addItems.
     */
    private List<ShareOption> visibleItems;
    private List<ShareOption> overflowItems;
    private List<ShareOption> items;

    public ShareOptionsPanel(Context context) {
        this(context, null);
    }

    public ShareOptionsPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareOptionsPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        items = new ArrayList<>();
        visibleItems = new ArrayList<>();
        overflowItems = new ArrayList<>();

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShareOptionsPanel);
            try {
                Resources res = context.getResources();
                // The mode is a plain number (0, 1 or 2), so it is read with getInt.
                layoutMode = a.getInt(R.styleable.ShareOptionsPanel_layoutMode, 1);
                // Grid padding and spacing are loaded only on this attribute path, so a panel
                // created in code keeps both at 0.
                gridPaddingVertical = res.getDimensionPixelSize(R.dimen.grid_mode_padding_top_bottom);
                gridSpacing = res.getDimensionPixelSize(R.dimen.grid_mode_vertical_spacing);
            } finally {
                a.recycle();
            }
        }
    }

    /**
     * Sets the layout mode for this {@code ShareOptionsPanel} view.
     * 
     * @param mode
     *            the layout mode - {@code 0} (horizontal), {@code 1} (list)
     *            or {@code 2} (grid)
     */
    public void setContentLayoutMode(int mode) {
        // Any other value throws before the field changes. This keeps the mode in the range 0 to
        // 2, which the measure, layout and rebuild switches rely on.
        switch (mode) {
        case 0:
        case 1:
        case 2:
            layoutMode = mode;
            invalidate();
            break;
        default:
            throw new IllegalArgumentException("Invalid layout mode: " + mode);
        }
    }

    public int getContentLayoutMode() {
        return layoutMode;
    }

    /**
     * Sets the share option item click handler.
     * 
     * @param handler
     *            the click handler
     */
    public void setShareOptionClickHandler(ShareOptionClickHandler handler) {
        clickHandler = handler;
    }

    /**
     * Adds share option items.
     * 
     * @param options
     *            the list of items
     */
    public void addItems(List<ShareOption> options) {
        // Items accumulate, so calling addItems twice with the same options adds duplicates. The
        // contentBuilt flag is left alone, so item views already built for mode 0 do not include
        // new items until something triggers a rebuild.
        items.addAll(options);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops each item's reference to a view of this panel and forces a fresh rebuild if the
        // panel is attached again.
        for (ShareOption item : visibleItems) {
            item.setView(null);
        }
        for (ShareOption item : overflowItems) {
            item.setView(null);
        }

        visibleItems.clear();
        overflowItems.clear();
        contentBuilt = false;

        super.onDetachedFromWindow();
    }

    @Override
    public void invalidate() {
        // Clearing the flag here is how setContentLayoutMode gets the children rebuilt for the new
        // mode.
        contentBuilt = false;
        super.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Building here as well as in onLayout means whichever pass runs first creates the
        // children.
        if (!contentBuilt) {
            rebuild();
        }

        switch (layoutMode) {
        case 0:
            measureHorizontal(widthMeasureSpec, heightMeasureSpec);
            break;
        case 1:
            measureList(widthMeasureSpec, heightMeasureSpec);
            break;
        case 2:
            measureGrid(widthMeasureSpec, heightMeasureSpec);
            break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!contentBuilt) {
            rebuild();
        }

        switch (layoutMode) {
        case 0:
            layoutHorizontal(l, t, r, b);
            break;
        case 1:
            layoutList(l, t, r, b);
            break;
        case 2:
            layoutGrid(l, t, r, b);
            break;
        }
    }

    private void rebuild() {
        // Views from the previous mode are removed first. The listView, gridView and moreButton
        // objects stay in their fields and are reused.
        removeAllViews();
        switch (layoutMode) {
            case 0:
                buildHorizontal();
                break;
            case 1:
                buildList();
                break;
            case 2:
                buildGrid();
        }

        contentBuilt = true;
    }

    @Override
    public void onClick(View v) {
        if (clickHandler != null) {
            ShareOption tag = (ShareOption) v.getTag();
            clickHandler.onShareOptionClicked(tag);
        }
    }

    private void measureList(int widthMeasureSpec, int heightMeasureSpec) {
        // List and grid are measured the same way: the single child gets the parent's specs, its
        // size is raised to the suggested minimum, and resolveSizeAndState fits it to the specs
        // while passing on any too-small state.
        measureChild(listView, widthMeasureSpec, heightMeasureSpec);
        int w = listView.getMeasuredWidth();
        int h = listView.getMeasuredHeight();
        int childState = listView.getMeasuredState();
        int measuredState = combineMeasuredStates(0, childState);

        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, measuredState),
                resolveSizeAndState(h, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private void measureGrid(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(gridView, widthMeasureSpec, heightMeasureSpec);
        int w = gridView.getMeasuredWidth();
        int h = gridView.getMeasuredHeight();
        int childState = gridView.getMeasuredState();
        int measuredState = combineMeasuredStates(0, childState);

        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, measuredState),
                resolveSizeAndState(h, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private void measureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
        // Items and the more button are measured with an unbounded width so that each reports its
        // natural width.
        int unbounded = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int maxWidth;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            // With no width limit, the available width is the largest int minus the padding.
            // Otherwise it is the given size minus the padding, floored at 0.
            maxWidth = Integer.MAX_VALUE - getPaddingLeft() - getPaddingRight();
        } else {
            maxWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), 0);
        }

        measureChild(moreButton, unbounded, heightMeasureSpec);

        // Each item is then measured at exactly the more button's height, so the row has one
        // uniform height.
        int h = MeasureSpec.makeMeasureSpec(moreButton.getMeasuredHeight(), MeasureSpec.EXACTLY);
        int measuredState = combineMeasuredStates(0, moreButton.getMeasuredState());

        int w = 0;
        overflowItems.clear();
        visibleItems.clear();
        // Widths are added up in order, and once the running total passes maxWidth every later
        // item overflows too, since the total never shrinks. For example, with maxWidth 300 and
        // five 100-pixel items, the totals 100, 200 and 300 are visible while 400 and 500
        // overflow. The step below then moves the third item into overflow as well, leaving two
        // visible and three overflowing.
        for (ShareOption item : items) {
            View itemView = item.getView();

            measureChild(itemView, unbounded, h);
            measuredState = combineMeasuredStates(measuredState, itemView.getMeasuredState());

            w += itemView.getMeasuredWidth();
            if (w <= maxWidth) {
                visibleItems.add(item);
            } else {
                overflowItems.add(item);
            }
        }
        
        // More button is visible if the "overflow" list is not empty.
        // Keep a position for the "more" button
        if (!overflowItems.isEmpty() && !visibleItems.isEmpty()) {
            // The last visible item, if any, moves to the front of the overflow list to free a slot
            // for the more button. In the example, 1 item stays visible and 3 overflow.
            overflowItems.add(0, visibleItems.remove(visibleItems.size() - 1));
        }

        // Panel view uses whole width from its parent
        w = widthMeasureSpec;
        // h is unwrapped from the exact spec built above back to the more button's height, then
        // resolved against the parent's height spec.
        h = MeasureSpec.getSize(h);
        setMeasuredDimension(w, resolveSizeAndState(h, heightMeasureSpec, measuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    private void layoutList(int l, int t, int r, int b) {
        listView.layout(getPaddingLeft(), getPaddingTop(), r - l, b - t);
    }

    private void layoutGrid(int l, int t, int r, int b) {
        gridView.layout(getPaddingLeft(), getPaddingTop(), r - l, b - t);
    }

    private void layoutHorizontal(int l, int t, int r, int b) {
        // The more button shows whenever anything overflows, including the case where every item
        // overflows and none is visible.
        boolean moreVisible = !overflowItems.isEmpty();

        int top = getPaddingTop();

        // Layout items on the left side of the panel
        l = getPaddingLeft();
        for (ShareOption item : visibleItems) {
            View child = item.getView();

            // Each visible item advances the left edge by its measured width plus its own
            // horizontal padding, starting from the panel's left padding.
            int w = child.getMeasuredWidth() + child.getPaddingRight() + child.getPaddingLeft();

            child.layout(l, top, l + w, top + child.getMeasuredHeight());
            l += w;
        }

        // More button is aligned to the right of the panel if the "overflow" list is not empty,
        // otherwise it is placed past the right edge of the panel.
        int w = moreButton.getMeasuredWidth() + moreButton.getPaddingRight() + moreButton.getPaddingLeft();
        int h = moreButton.getMeasuredHeight();
        if (moreVisible) {
            moreButton.layout(r - w, top, r, top + h);
        } else {
            moreButton.layout(r, top, r + w, top + h);
        }

        // Overflow items are placed past the right edge of the panel
        for (ShareOption item : overflowItems) {
            View child = item.getView();

            // Overflow views remain children and keep their measured size but lie beyond the right
            // edge. They are reachable only through the picker opened by the more button.
            child.layout(r, top, r + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    private void buildList() {
        if (listView == null) {
            listView = new ListView(getContext());
        }

        // A new adapter is set on each rebuild. It reads items directly, so rows reflect the items
        // present when each row is created.
        listView.setAdapter(new ShareOptionsListAdapter());

        addView(listView);
    }

    /**
     * Serves both list and grid. It ignores observer registration, so the ListView or GridView
     * learns of changed items only through a rebuild.
     */
    private class ShareOptionsListAdapter implements ListAdapter {
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same adapter chooses the row view by mode. A fresh view is inflated on every
            // call, and convertView is not reused.
            return layoutMode == 1 ?
                    createListItemView(items.get(position), parent) : createGridItemView(items.get(position), parent);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    private void buildGrid() {
        if (gridView == null) {
            gridView = new GridView(getContext());
        }

        addView(gridView);

        gridView.setBackgroundColor(Color.WHITE);
        // AUTO_FIT with STRETCH_COLUMN_WIDTH lets the grid choose the column count from its width
        // and widen the columns to fill each row.
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gridView.setPadding(0, gridPaddingVertical, 0, gridPaddingVertical);
        gridView.setVerticalSpacing(gridSpacing);
        gridView.setAdapter(new ShareOptionsListAdapter());
    }

    private void buildHorizontal() {
        if (moreButton == null) {
            // The more button and its listener are created once and survive rebuilds. The listener
            // reads overflowItems at click time, so the picker gets the overflow from the latest
            // measure.
            moreButton = createMoreButton(this);
            moreButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // setShareItems copies the list, so later measures do not change the picker's
                    // items.
                    final SharePickerDialog picker = new SharePickerDialog();
                    picker.setShareItems(overflowItems);
                    picker.showModal(new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController vc, int flags) {
                            // Flag 1 is what SharePickerDialog passes when an item is tapped, and
                            // getSelectedItem then holds that item.
                            if (flags == 1 && clickHandler != null) {
                                clickHandler.onShareOptionClicked(picker.getSelectedItem());
                            }
                        }
                    });
                }
            });
        }

        addView(moreButton);

        for (final ShareOption item : items) {
            // Views are recreated on each rebuild and stored on the item, and measureHorizontal
            // and layoutHorizontal read them back through getView.
            View view = createHorizontalItemView(item, this);
            item.setView(view);
            view.setTag(item);

            // This listener replaces the one that createHorizontalItemView set to the panel, and
            // does the same tag lookup.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickHandler != null) {
                        ShareOption tag = (ShareOption) v.getTag();
                        clickHandler.onShareOptionClicked(tag);
                    }
                }
            });

            addView(view);
        }
    }

    private View createMoreButton(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.options_panel_item_more_horizontal_mode, parent, false);

        ImageView imageButton = (ImageView) view.findViewById(R.id.image_button);
        imageButton.setClickable(false);
        imageButton.setImageDrawable(PlaceholderImages.getDrawableCompat(R.drawable.icn_sharing_more));
        
        return view;
    }

    private View createGridItemView(ShareOption item, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.options_panel_item_grid_mode, parent, false);

        ImageView imageButton = (ImageView) view.findViewById(R.id.image);
        imageButton.setClickable(false);
        Integer icon = item.getIcon();
        if (icon != null) {
            imageButton.setImageDrawable(PlaceholderImages.getDrawableCompat(icon));
        }
        // The Integer from getSubtitle is applied as the image's background resource, and only
        // when it is non-null, just as getIcon is for the image itself.
        Integer background = item.getSubtitle();
        if (background != null) {
            PlaceholderImages.setBackgroundCompat(imageButton, background);
        }

        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(item.label);

        // Grid rows overwrite the item's stored view with the newest view the adapter created.
        item.setView(view);
        view.setTag(item);
        view.setOnClickListener(this);

        return view;
    }

    private View createHorizontalItemView(ShareOption item, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.options_panel_item_horizontal_mode, parent, false);
        ImageView imageButton = (ImageView) view.findViewById(R.id.image_button);

        imageButton.setClickable(false);

        Integer icon = item.getIcon();
        if (icon != null) {
            imageButton.setImageDrawable(PlaceholderImages.getDrawableCompat(icon));
        }
        Integer background = item.getSubtitle();
        if (background != null) {
            PlaceholderImages.setBackgroundCompat(imageButton, background);
        }

        item.setView(view);
        view.setTag(item);
        view.setOnClickListener(this);

        return view;
    }

    private View createListItemView(ShareOption item, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.options_panel_item_vertical_mode, parent, false);
        
        ImageView imageButton = (ImageView) view.findViewById(R.id.image);
        Integer icon = item.getIcon();
        if (icon != null) {
            imageButton.setImageDrawable(PlaceholderImages.getDrawableCompat(icon));
        }
        Integer subtitle = item.getSubtitle();
        if (subtitle != null) {
            PlaceholderImages.setBackgroundCompat(imageButton, subtitle);
        }

        TextView label = (TextView) view.findViewById(R.id.label);
        label.setText(item.label);

        // List rows, unlike grid and horizontal ones, leave the item's stored view unchanged.
        view.setTag(item);
        view.setOnClickListener(this);

        return view;
    }

    /**
     * A callback interface for share option items.
     */
    public interface ShareOptionClickHandler {
        /**
         * Receives the ShareOption taken from the tapped view's tag.
         */
        void onShareOptionClicked(ShareOption item);
    }
}
