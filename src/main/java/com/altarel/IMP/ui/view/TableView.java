package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.SectionIndexView.IndexEntry;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sectioned list with sticky section headers, an optional table header and a section index.
 */
public final class TableView extends ViewGroup
    implements AbsListView.OnScrollListener, AbsListView.RecyclerListener {
    /**
     * Sentinels stored in lastFirstTop after the first visible item changes. As long as a child
     * top stays within ±10000 px, the next within-item comparison repeats the direction: -10000
     * reads as SCROLL_UP and 10000 as SCROLL_DOWN.
     */
    private static final int FIRST_POSITION_AFTER_HIDING_HEADER = -10000;

    private static final int FIRST_POSITION_AFTER_SHOWING_HEADER = 10000;

    private static final int SCROLL_UNDETERMINED = 0;

    /**
     * SCROLL_DOWN means the first visible position grew or the first row moved up; the table
     * header hides on it.
     */
    private static final int SCROLL_DOWN = 1;

    private static final int SCROLL_UP = 2;

    /**
     * Milliseconds.
     */
    private static final int HEADER_ANIM_DURATION = 120;

    private static final int INVALID_POSITION = -1;

    public static final ScrollPosition EMPTY_POSITION = new ScrollPosition();

    /** The inner list view. */
    private InnerListView listView;

    /** Adapter used to populate the list view. */
    private SectionedAdapter adapter;

    /** Source of data for rows and headers. */
    private DataSource2 dataSource;

    /** Table header view. */
    private View tableHeaderView;

    /** Table header height. */
    private int tableHeaderHeight;

    /** Vertical offset of the table header. */
    private int tableHeaderDeltaY;

    /** Animator to show/hide the table header. */
    private Animator headerAnimator;

    /** Whether the header is hidden. */
    private boolean headerHidden;

    /** The height of the header plus its animated offset and padding. */
    private int headerBottom;

    /** Last scroll state: up, down, or undetermined. */
    private int scrollDirection = SCROLL_UNDETERMINED;

    /** First visible position at the last scroll update. */
    private int lastFirstVisible = -1;

    /** The last scroll state for detecting up versus down scrolling. */
    private int lastFirstTop = -1;

    /** Whether the sticky header must be reset on the next scroll update. */
    private boolean needsRefresh;

    /** Current sticky section header. */
    private View stickyHeader;

    /** Flat position of the current sticky header. */
    private int stickySectionIndex = -1;

    /** Last position for current sticky header. */
    private int stickyLastPosition = -1;

    /** Visible section. */
    private int currentSectionIndex = -1;

    /** Sticky header view height. */
    private int stickyHeaderHeight;

    /** Offset of sticky header relative to scrolled list items. */
    private int stickyHeaderOffset;

    /** Whether header overlay update is scheduled. */
    private boolean headerUpdatePending;

    /** Runnable that applies a pending header overlay update. */
    private Runnable headerUpdater = new Runnable() {
        @Override
        public void run() {
            // Cleared before the relayout so that later scroll updates can post again.
            headerUpdatePending = false;
            requestLayout();
        }
    }; 

    /** Cached padding left. */
    private int paddingLeft;

    /** Cached padding top. */
    private int paddingTop;

    /** Cached padding right. */
    private int paddingRight;

    /** Cached padding bottom. */
    private int paddingBottom;

    /** Whether the list respects padding. */
    private boolean clipToPadding;

    /** Whether fast scrolling/section index is enabled. */
    private boolean fastScrollEnabled;

    /** Vertical margin for section index. */
    private int sectionIndexMarginTop;

    /** Vertical margin for section index. */
    private int sectionIndexMarginBottom;

    /** Section index view. */
    private SectionIndexView sectionIndexView;

    /**
     * Drag and drop runs only while this is set and a delegate is present.
     */
    private boolean dragAndDropEnabled;

    /** The delegate for drag and drop operations. */
    private DragAndDropDelegate dragDelegate;

    /** Handler for the long press timer. */
    private Handler longPressHandler;

    /** Auto-scroller used during drag and drop. */
    private AutoScroller autoScroller;

    /** Distance to scroll up or down when auto-scrolling during a drag. */
    private int autoScrollDistance;

    /** The last touch event. */
    private MotionEvent lastMotionEvent;

    /** State of the current drag operation. */
    private DragState dragState = DragState.DRAG_NONE;

    /** Context of the current drag operation. */
    private DragContext dragContext;

    /** Position of the touch relative to the screen. */
    private PointF touchPosition;

    /** Position of the drag bitmap relative to the table view. */
    private PointF dragPosition;

    /** The drag bitmap. */
    private Bitmap dragBitmap;

    /** Half the width of the drag bitmap. */
    private int dragHalfWidth;

    /** Half the height of the drag bitmap. */
    private int dragHalfHeight;

    /** The height of the drag bitmap. */
    private int dragHeight;

    /** Does a long press event trigger the drag operation? */
    private boolean longPressTriggered;

    /** Last screen position of the inner list view. */
    private int[] listScreenLocation;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TableView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        setWillNotDraw(false);

        // Create the list view and add it to the view hierarchy
        listView = new InnerListView(context);
        listView.setOnScrollListener(this);
        listView.setRecyclerListener(this);
        listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(true);
        listView.setScrollingCacheEnabled(false);
        listView.setFastScrollEnabled(false);
        listView.setDividerHeight(0);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        // Scroll distance used during auto-scrolling, inversely scaled by the screen density
        autoScrollDistance =
            (int) (75f * 2f / context.getResources().getDisplayMetrics().density);
        listScreenLocation = new int[2];

        // Create the section index view and add it to the view hierarchy
        clipToPadding = true;
        stickySectionIndex = -1;
        stickyLastPosition = -1;
        currentSectionIndex = -1;
        sectionIndexView = new SectionIndexView(context);
        sectionIndexView.setVisibility(SectionIndexView.GONE);
        sectionIndexView.setTableView(this);
        addView(
            sectionIndexView,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Attributes are only present when inflated from XML
        if (attrs != null) {
            TypedArray array =
                context.getTheme().obtainStyledAttributes(attrs, R.styleable.TableView, 0, 0);

            try {
                // android:padding is the fallback for each side.
                int padding = array.getDimensionPixelSize(R.styleable.TableView_android_padding, 0);
                paddingLeft =
                    array.getDimensionPixelSize(R.styleable.TableView_android_paddingLeft, padding);
                paddingTop =
                    array.getDimensionPixelSize(R.styleable.TableView_android_paddingTop, padding);
                paddingRight =
                    array.getDimensionPixelSize(R.styleable.TableView_android_paddingRight, padding);
                paddingBottom =
                    array.getDimensionPixelSize(
                        R.styleable.TableView_android_paddingBottom, padding);
                setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                clipToPadding =
                    array.getBoolean(R.styleable.TableView_android_clipToPadding, true);
                // Calls ViewGroup's own version, not the override, so the container always clips
                // while the list gets the XML value.
                super.setClipToPadding(true);
                listView.setClipToPadding(clipToPadding);

                // 0x200 is the vertical scrollbar flag, 0x100 the horizontal one
                int scrollbars =
                    array.getInt(
                        R.styleable.TableView_android_scrollbars, 0x200);
                listView.setVerticalScrollBarEnabled(
                    (scrollbars & 0x200) != 0);
                listView.setHorizontalScrollBarEnabled(
                    (scrollbars & 0x100) != 0);

                listView.setOverScrollMode(
                    array.getInt(
                        R.styleable.TableView_android_overScrollMode,
                        View.OVER_SCROLL_ALWAYS));

                listView.setFadingEdgeLength(
                    array.getDimensionPixelSize(
                        R.styleable.TableView_android_fadingEdgeLength,
                        listView.getVerticalFadingEdgeLength()));
                int requireFade =
                    array.getInt(R.styleable.TableView_android_requiresFadingEdge, 0);
                if (requireFade == 0x00001000) { // View.FADING_EDGE_HORIZONTAL
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(true);
                } else if (requireFade == 0x00002000) { // View.FADING_EDGE_VERTICAL
                    listView.setVerticalFadingEdgeEnabled(true);
                    listView.setHorizontalFadingEdgeEnabled(false);
                } else {
                    listView.setVerticalFadingEdgeEnabled(false);
                    listView.setHorizontalFadingEdgeEnabled(false);
                }

                listView.setCacheColorHint(
                    array.getColor(
                        R.styleable.TableView_android_cacheColorHint,
                        listView.getCacheColorHint()));

                listView.setChoiceMode(
                    array.getInt(R.styleable.TableView_android_choiceMode, listView.getChoiceMode()));

                listView.setDrawSelectorOnTop(
                    array.getBoolean(R.styleable.TableView_android_drawSelectorOnTop, false));

                listView.setFastScrollEnabled(
                    array.getBoolean(
                        R.styleable.TableView_android_fastScrollEnabled,
                        listView.isFastScrollEnabled()));
                listView.setFastScrollAlwaysVisible(
                    array.getBoolean(
                        R.styleable.TableView_android_fastScrollAlwaysVisible,
                        listView.isFastScrollAlwaysVisible()));

                listView.setScrollBarStyle(
                    array.getInt(
                        R.styleable.TableView_android_scrollbarStyle, listView.getScrollBarStyle()));

                if (array.hasValue(R.styleable.TableView_android_listSelector)) {
                    listView.setSelector(
                        array.getDrawable(R.styleable.TableView_android_listSelector));
                }

                listView.setScrollingCacheEnabled(
                    array.getBoolean(R.styleable.TableView_android_scrollingCache, false));

                listView.setTranscriptMode(
                    array.getInt(R.styleable.TableView_android_transcriptMode, 0));

                sectionIndexMarginTop =
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexMarginsTop, 0);
                sectionIndexMarginBottom =
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexMarginsBottom, 0);

                padding = array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPadding, 0);
                sectionIndexView.setPadding(
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingLeft, padding),
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingTop, padding),
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingRight, padding),
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexPaddingBottom, padding));

                sectionIndexView.setBackgroundResource(
                    array.getResourceId(R.styleable.TableView_tableSectionIndexBackground, 0));

                sectionIndexView.setSectionTextColor(
                    array.getColor(R.styleable.TableView_tableSectionIndexSectionFontColor,
                        -1));

                sectionIndexView.setSectionHighlightColor(
                    array.getColor(R.styleable.TableView_tableSectionIndexSectionHighlightColor,
                        0xFF0000FF));

                sectionIndexView.setSectionTextSize(
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexSectionFontSize,
                        18));

                sectionIndexView.setSectionSpacing(
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexSectionSpacing,
                        18));

                sectionIndexView.setChapterTextColor(
                    array.getColor(R.styleable.TableView_tableSectionIndexChapterFontColor,
                        sectionIndexView.getSectionTextColor()));

                sectionIndexView.setChapterHighlightColor(
                    array.getColor(R.styleable.TableView_tableSectionIndexChapterHighlightColor,
                        sectionIndexView.getSectionHighlightColor()));

                sectionIndexView.setChapterTextSize(
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexChapterFontSize,
                        (int) sectionIndexView.getSectionTextSize()));

                sectionIndexView.setChapterSpacing(
                    array.getDimensionPixelSize(R.styleable.TableView_tableSectionIndexChapterSpacing,
                        sectionIndexView.getSectionSpacing()));
            } finally {
                array.recycle();
            }
        }
    }

    /**
     * Get the data source for the table.
     * 
     * @return The data source.
     */
    public DataSource2 getDataSource() {
        return dataSource;
    }

    /**
     * Set the data source for the table.
     * 
     * @param source The data source.
     */
    public void setDataSource(DataSource2 source) {
        if (source != null) {
            adapter = new SectionedAdapter(source);
        } else {
            adapter = null;
        }

        // Sticky and header state belong to the old rows, so it is cleared before the adapter is
        // swapped.
        cancelHeaderAnimation();
        resetStickyHeader();
        currentSectionIndex = -1;
        tableHeaderDeltaY = 0;

        dataSource = source;
        // setAdapter makes the list call getCount(), which builds the section table that
        // updateSectionIndex reads through createSectionEntry; keep this order.
        listView.setAdapter(adapter);
        updateSectionIndex();
        requestLayout();
    }

    /**
     * Set the drag and drop delegate.
     * 
     * @param delegate The drag delegate.
     */
    public void setDragAndDropDelegate(DragAndDropDelegate delegate) {
        dragDelegate = delegate;
    }

    public DragAndDropDelegate getDragAndDropDelegate() {
        return dragDelegate;
    }

    /**
     * Instruct the table to refresh the data.
     */
    public void refreshData() {
        if (dataSource != null) {
            // Stop any fling in progress
            listView.smoothScrollBy(0, 0);
            // The next onScroll drops the sticky header, since its section may have moved.
            needsRefresh = true;

            // Just update the contents as needed
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            updateSectionIndex();

            // Re-request focus on a child after the refresh
            if (isFocused() || listView.isFocused()) {
                requestFocusOnChild();
            }
        }
    }

    /**
     * Get the currently visible cells.
     * 
     * @return The list of visible sticky header and cells.
     */
    public List<View> getVisibleTableViewCells() {
        int visible = listView.getChildCount();
        List<View> cells = new ArrayList<View>(visible);

        // Include the sticky header if visible
        if (stickyHeader != null && stickyHeader.getVisibility() == View.VISIBLE) {
            cells.add(stickyHeader);
        }

        for (int i = 0; i < visible; i++) {
            cells.add(listView.getChildAt(i));
        }

        return cells;
    }

    /**
     * Set whether drag and drop is enabled.
     * 
     * @param enabled Whether drag and drop is enabled.
     */
    public void setDragAndDropEnabled(boolean enabled) {
        dragAndDropEnabled = enabled;
    }

    /**
     * Set whether scrolling by thumb with section index is enabled.
     * 
     * @param enabled Whether thumb scrolling is enabled.
     */
    public void setFastScrollingEnabled(boolean enabled) {
        if (fastScrollEnabled != enabled) {
            fastScrollEnabled = enabled;
            updateSectionIndex();
        }
    }

    /**
     * Get the table header view.
     * 
     * @return The table header view.
     */
    public View getTableHeaderView() {
        return tableHeaderView;
    }

    /**
     * Set the table header view.
     * 
     * @param view The table header view.
     */
    public void setTableHeaderView(View view) {
        if (tableHeaderView != view) {
            if (tableHeaderView != null) {
                removeView(tableHeaderView);
            }

            tableHeaderView = view;

            if (tableHeaderView != null) {
                addView(tableHeaderView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Keeps the header drawn above the list.
                bringChildToFront(tableHeaderView);
            }

            // Rebuild the adapter so that the header row is taken into account
            DataSource2 saved = getDataSource();
            // The adapter caches rowTypeCount, and the list takes the view type count when an
            // adapter is set, so a new adapter is built for the changed header.
            if (saved != null) {
                setDataSource(null);
                setDataSource(saved);
                refreshData();
            }
        }
    }

    /**
     * Set the table header resource.
     * The layout of the view will be inflated and applied via
     * {@link #setTableHeaderView(View)}.
     * 
     * @param resourceId The header resource id.
     */
    public void setTableHeaderView(int resourceId) {
        setTableHeaderView(LayoutInflater.from(getContext())
            .inflate(resourceId, this, false));
    }

    /**
     * Get the table view's empty view.
     * 
     * @return The empty view.
     */
    public View getEmptyView() {
        return listView.getEmptyView();
    }

    /**
     * Set the empty view.
     * 
     * @param view The view that represents an empty table.
     */
    public void setEmptyView(View view) {
        listView.setEmptyView(view);
    }

    /**
     * Set the empty view.
     * The resource will be inflated and applied via {@link #setEmptyView(View)}.
     * 
     * @param resourceId The resource id of the empty view.
     */
    public void setEmptyView(int resourceId) {
        setEmptyView(LayoutInflater.from(getContext())
            .inflate(resourceId, listView, false));
    }

    /**
     * Get the adapter position that corresponds to the section and row indices.
     * 
     * @param sectionIndex The section in which to get the flat position.
     * @param rowIndex The row within the section.
     * @return The flat position in the adapter that corresponds to the section and row.
     */
    public int getFlatPosition(int sectionIndex, int rowIndex) {
        // Returns 0 when no data source is set.
        return dataSource != null ? adapter.flatPositionOf(sectionIndex, rowIndex) : 0;
    }

    /**
     * Scroll the table to the top of the content.
     */
    public void scrollToTop() {
        listView.setSelection(0);
    }

    /**
     * Calculate the scroll position for the current table.
     * 
     * @return The scroll position.
     */
    public ScrollPosition getScrollPosition() {
        // Round-trips through setScrollPosition; topOffset is the first child's top and may be
        // negative.
        ScrollPosition position = new ScrollPosition();
        int first = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        int topOffset = (view != null ? view.getTop() : 0);

        position.firstPosition = first;
        position.topOffset = topOffset;

        return position;
    }

    /**
     * Set the scroll position for the current table.
     * 
     * @param sp The scroll position.
     */
    public void setScrollPosition(ScrollPosition sp) {
        if (sp != null) {
            scrollToPositionFromTop(sp.firstPosition, sp.topOffset);
        }
    }

    /**
     * Scroll to a position within the table.
     * 
     * @param position The adapter position to scroll to.
     * @param fromTop The offset from the top.
     */
    public void scrollToPositionFromTop(int position, int fromTop) {
        scrollListTo(position, fromTop, 0);
    }

    /**
     * Scroll the list to the specified position and offset.
     * 
     * @param position The adapter position.
     * @param fromTop The offset from the top.
     * @param smoothScrollDuration The amount of time in milliseconds to scroll.
     */
    @SuppressLint("NewApi")
    public void scrollListTo(int position, int fromTop, int smoothScrollDuration) {
        if (smoothScrollDuration > 0) {
            listView.smoothScrollToPositionFromTop(position, fromTop, smoothScrollDuration);
        } else {
            listView.setSelectionFromTop(position, fromTop);
        }
    }

    /**
     * Stop any current scroll that is in progress.
     */
    public void stopScroll() {
        listView.smoothScrollBy(0, 0);
    }

    /*
     * The following methods delegate directly to the contained list view.
     */

    @Override
    public boolean isVerticalScrollBarEnabled() {
        return listView.isVerticalScrollBarEnabled();
    }

    @Override
    public boolean isHorizontalScrollBarEnabled() {
        return listView.isHorizontalScrollBarEnabled();
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        listView.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        listView.setHorizontalScrollBarEnabled(enabled);
    }

    public int getFirstVisiblePosition() {
        return listView.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        return listView.getLastVisiblePosition();
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        listView.setOnCreateContextMenuListener(l);
    }

    @Override
    public boolean showContextMenu() {
        return listView.showContextMenu();
    }

    @Override
    public void setClipToPadding(boolean clipToPadding) {
        // listView can still be null if this runs before the constructor assigns it.
        if (listView != null) {
            listView.setClipToPadding(clipToPadding);
        }
        this.clipToPadding = clipToPadding;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The padding is kept here and applied to the list, and the container's own padding is
        // zeroed so children get the full area. listView can still be null if this runs before the
        // constructor creates it.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        // Push the padding to the list
        if (listView != null) {
            listView.setPadding(left, top, right, bottom);
        }

        // With the base padding at 0, the getters below report the cached values instead.
        super.setPadding(0, 0, 0, 0);
        requestLayout();
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public void setScrollBarStyle(int style) {
        listView.setScrollBarStyle(style);
    }

    @Override
    public int getScrollBarStyle() {
        return listView.getScrollBarStyle();
    }

    /*
     * Section index methods.
     */

    private boolean shouldShowSectionIndex() {
        // Shown only when fast scrolling is on and the data source returns at least one entry.
        if (fastScrollEnabled) {
            List<SectionIndexEntry> list = (dataSource != null ? dataSource.getSectionIndexEntries() : null);
            return (list != null && !list.isEmpty());
        }

        return false;
    }

    private void updateSectionIndex() {
        if (shouldShowSectionIndex()) {
            setSectionIndexEntries(dataSource != null ? dataSource.getSectionIndexEntries() : null);
        } else {
            // Immediately hide the index if it is currently visible
            hideSectionIndex(false, false);
            sectionIndexView.setIndexEntries(null);
        }
    }

    private void setSectionIndexEntries(List<SectionIndexEntry> list) {
        int count = list.size();
        ArrayList<IndexEntry> entries = new ArrayList<SectionIndexView.IndexEntry>(count);
        IndexEntry lastChapter = null;
        IndexEntry current;

        for (int i = 0; i < count; i++) {
            current =
                createSectionEntry(list.get(i), (i + 1 < count ? list.get(i + 1) : null));
            entries.add(current);

            if (current.isChapter) {
                if (lastChapter != null) {
                    // A chapter spans up to the next chapter. Example: chapters at 0 and 7 give
                    // the first a rowCount of 7.
                    lastChapter.rowCount = current.startPosition - lastChapter.startPosition;
                }

                lastChapter = current;
            }
        }

        if (lastChapter != null) {
            IndexEntry last = entries.get(entries.size() - 1);
            if (last != lastChapter) {
                // The last chapter runs to the end of the final entry. Example: chapter at 0 and
                // last entry starting at 4 with 6 rows give 10.
                lastChapter.rowCount = last.startPosition + last.rowCount - lastChapter.startPosition;
            }
        }

        sectionIndexView.setIndexEntries(entries);
    }

    private IndexEntry createSectionEntry(SectionIndexEntry entry, SectionIndexEntry next) {
        IndexEntry indexEntry = new IndexEntry();
        // Adapter section 0 is the table-header placeholder, so data-source sections are shifted
        // by one.
        int shifted = (tableHeaderView == null ? 0 : 1);
        int start = adapter.flatPositionOf(entry.sectionIndex + shifted, entry.rowIndex);
        int end = (next != null ? adapter.flatPositionOf(next.sectionIndex + shifted, next.rowIndex)
            : adapter.getCount());

        indexEntry.title = entry.title;
        indexEntry.startPosition = start;
        // Clamped at 0 when the next entry starts before this one; the last entry runs to
        // adapter.getCount().
        indexEntry.rowCount = Math.max(end - start, 0);
        indexEntry.isChapter = entry.isChapter;

        return indexEntry;
    }

    /*
     * Supportive methods to keep ListView state correct across refreshes.
     */

    private void requestFocusOnChild() {
        DeviceClassifier deviceClassifier = DeviceClassifier.getInstance();

        // Request focus on the first child that accepts it
        if (deviceClassifier.isTv()) {
            // Only on TV. Posted so the focus search runs after the list has laid out the
            // refreshed rows.
            post(new Runnable() {
                @Override
                public void run() {
                    if (listView.getChildCount() == 0) {
                        return;
                    }

                    int count = listView.getChildCount();
                    for (int i = 0; i < count; ++i) {
                        View cell = listView.getChildAt(i);
                        // The first row that takes focus becomes the selection; if none does,
                        // focus goes to the list, then to the table.
                        if (cell.requestFocus(View.FOCUS_RIGHT)) {
                            listView.setSelection(i);
                            return;
                        }
                    }

                    if (!listView.requestFocus()) {
                        requestFocus();
                    }
                }
            });
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        // Only the list's state is saved. A non-empty base state would be lost, so this throws
        // instead.
        if (superState != BaseSavedState.EMPTY_STATE) {
            // Non-empty superState objects are not handled
            throw new IllegalStateException(
                "Handling non empty state of parent class is not implemented");
        }

        // The returned Parcelable is the list's own; onRestoreInstanceState must receive exactly
        // that.
        return listView.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The parcel belongs to the list, so the base class is given EMPTY_STATE, which View
        // accepts.
        super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);

        listView.onRestoreInstanceState(state);
    }

    /*
     * Scroll handshake: make sure view can scroll vertically.
     */

    @Override
    public boolean canScrollVertically(int direction) {
        // Parents that check scrollability see the list's range, not this container's.
        return listView.canScrollVertically(direction);
    }

    /*
     * Layout support.
     */

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.LayoutParams(getContext(), attrs);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return (p instanceof ViewGroup.LayoutParams);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new ViewGroup.LayoutParams(p);
    }

    /*
     * Accessibility methods.
     */

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TableView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TableView.class.getName());
    }

    /*
     * Recycler methods.
     */

    @Override
    public void onMovedToScrapHeap(View view) {
        if (dataSource != null) {
            dataSource.prepareViewForReuse(view);
        }
    }

    /*
     * ViewGroup methods.
     */

    private void measureStickyHeader() {
        if (stickyHeader != null) {
            // Exact width, the list width minus its horizontal padding and never below 0; the
            // header picks its own height.
            int mh = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int mw =
                Math.max(listView.getMeasuredWidth() - listView.getPaddingLeft()
                    - listView.getPaddingRight(), 0);

            // The sticky header spans the list's content width
            mw = MeasureSpec.makeMeasureSpec(mw, MeasureSpec.EXACTLY);
            measureChild(stickyHeader, mw, mh);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Drawn after the children so the drag image sits above rows and overlays.
        if (dragState == DragState.DRAG_IN_PROGRESS) {
            canvas.drawBitmap(dragBitmap, dragPosition.x, dragPosition.y, null);
        }
    }

    private void cancelDrag(MotionEvent event) {
        // The state leaves DRAG_IN_PROGRESS before the delegate runs, so the later checks for the
        // same event do not report the drag again.
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragDelegate.onDragAborted(this, dragContext.point);
    }

    private void dropDrag(MotionEvent event) {
        dragState = DragState.DRAG_WILL_COMPLETE;
        dragDelegate.onDragDropped(
            this, dragContext.position, dragContext.view, dragContext.point);
    }

    private void endDrag() {
        cancelLongPress();

        if (dragState != DragState.DRAG_NONE) {
            dragState = DragState.DRAG_NONE;

            if (dragBitmap != null) {
                // The table owns the bitmap returned by createDragBitmap and recycles it here, so
                // the delegate must not use it after the drag ends.
                dragBitmap.recycle();
                dragBitmap = null;
            }
            
            if (dragContext != null) {
                dragContext.clearTarget();
                dragContext = null;
            }

            touchPosition = null;
            dragPosition = null;
            invalidate();
        }
    }

    private void moveDrag(MotionEvent event) {
        updateDragPosition(event);
        // onDragMoved is reported only when no auto-scroll was posted; scrolling is reported
        // through onDragScrolled.
        if (!autoScrollIfNeeded()) {
            dragDelegate.onDragMoved(this, dragContext.position, dragContext.view, dragContext.point);
        }
        invalidate();
    }

    private boolean autoScrollIfNeeded() {
        boolean didScroll = true;

        // The list is laid out at (0,0), so its top and bottom are in the same frame as
        // dragPosition.
        float top = dragPosition.y;
        float bottom = dragPosition.y + dragHeight;
        int screenTop = listView.getTop();
        int screenBottom = listView.getBottom();

        if (top < screenTop) {
            if (listView.canScrollVertically(-1)) {
                // The scroll step grows with how far the image overhangs, measured in
                // half-heights. Example: density 2 gives autoScrollDistance 75, and an 80 px image
                // overhanging the top by 20 px scrolls -(20/40*75) = -37 px.
                int distance =
                    (int) (((screenTop - top) / dragHalfHeight) * autoScrollDistance);
                autoScroller.setScrollDistance(-distance);
                listView.post(autoScroller);
            } else {
                didScroll = false;
            }
        } else if (bottom > screenBottom) {
            if (listView.canScrollVertically(1)) {
                int distance =
                    (int) (((bottom - screenBottom) / dragHalfHeight) * autoScrollDistance);
                autoScroller.setScrollDistance(distance);
                listView.post(autoScroller);
            } else {
                didScroll = false;
            }
        } else {
            didScroll = false;
        }

        return didScroll;
    }

    protected void startLongPress() {
        if (longPressHandler == null) {
            longPressHandler = new Handler();
            autoScroller = new AutoScroller(listView);
        }

        // After a 400 ms hold, beginDrag runs with the most recent event the list recorded.
        longPressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    beginDrag(lastMotionEvent);
                } finally {
                    // Only the handler is dropped, not autoScroller, so a drag started by
                    // beginDrag can still auto-scroll.
                    longPressHandler = null;
                }
            }
        }, 400L);
    }

    private void storeLastMotionEvent(MotionEvent event) {
        if (lastMotionEvent != null) {
            lastMotionEvent.recycle();
        }
        lastMotionEvent = MotionEvent.obtain(event);
    }

    public void cancelLongPress() {
        if (longPressHandler != null) {
            // Also drops autoScroller; the next startLongPress creates both again.
            longPressHandler.removeCallbacksAndMessages(null);
            longPressHandler = null;
            autoScroller = null;
        }
        longPressTriggered = false;
    }

    private void beginDrag(MotionEvent event) {
        // Set first so the next intercepted event is claimed; endDrag clears it again through
        // cancelLongPress if no drag starts.
        longPressTriggered = true;
        touchPosition = new PointF();
        dragContext = new DragContext();
        dragPosition = new PointF();

        updateDragPosition(event);
        findTouchedItem(touchPosition, dragContext);

        if (dragContext.hasTarget() && dragDelegate.canStartDrag(this,
            dragContext.position, dragContext.view, dragContext.point)) {
            dragBitmap = dragDelegate.createDragBitmap(this, dragContext.position, dragContext.view,
                dragContext.point);
            if (dragBitmap != null) {
                dragState = DragState.DRAG_IN_PROGRESS;
                dragHeight = dragBitmap.getHeight();
                dragHalfWidth = dragBitmap.getWidth() / 2;
                dragHalfHeight = dragHeight / 2;
                // updateDragPosition ran before the bitmap sizes were known, so the position is
                // recomputed here with the new half sizes.
                dragPosition.x = touchPosition.x - listScreenLocation[0] - dragHalfWidth;
                dragPosition.y = touchPosition.y - listScreenLocation[1] - dragHalfHeight;
                invalidate();
            } else {
                // A null bitmap aborts even though canStartDrag allowed the drag.
                dragDelegate.onDragAborted(this, dragContext.point);
                endDrag();
            }
        } else {
            endDrag();
        }
    }

    private void updateDragPosition(MotionEvent event) {
        touchPosition.x = event.getRawX();
        touchPosition.y = event.getRawY();
        // Raw screen touch, minus the list's screen location, minus half the bitmap, centres the
        // image on the finger. Example: rawY 500, list at screen y 100 and an 80 px bitmap give y
        // 360, so the image spans 360..440 around the touch at 400.
        dragPosition.x = touchPosition.x - listScreenLocation[0] - dragHalfWidth;
        dragPosition.y = touchPosition.y - listScreenLocation[1] - dragHalfHeight;
        findTouchedItem(touchPosition, dragContext);
    }

    private void findTouchedItem(PointF point, DragContext context) {
        int count = listView.getChildCount();
        int position = -1;
        View child = null;

        for (int i = 0; i < count; i++) {
            child = listView.getChildAt(i);
            if (AccountManager2.isPointInView(child, point.x, point.y)) {
                // Flat adapter position from the child index.
                position = getFirstVisiblePosition() + i;
                break;
            }
        }

        if (position != -1) {
            context.view = child;
            context.position = position;
            // context.point is the same PointF as touchPosition, which later moves overwrite in
            // place.
            context.point = point;
        } else {
            context.clearTarget();
        }
    }

    /*
     * Inner list view that tracks touches for the section index and for drag and drop.
     */

    private final class InnerListView extends ListView {
        // Touch event handling fields
        private PointF touchStart;

        private float firstY;

        private float previousY;

        private float currentY;

        private float flingVelocity;

        private int maxFlingVelocity;

        private VelocityTracker velocityTracker;

        public InnerListView(Context context) {
            super(context);
            initTouchState(context);
        }

        /**
         * NaN marks that no gesture is being tracked.
         */
        private void initTouchState(Context context) {
            previousY = Float.NaN;
            currentY = Float.NaN;
            touchStart = new PointF();

            maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        }

        private void ensureVelocityTracker() {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }
        }

        private void recycleVelocityTracker() {
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
        }

        /**
         * Long-press detection for drag and drop. Events are intercepted from the rows only once
         * beginDrag has set longPressTriggered; after that the framework sends the rest of the
         * gesture to onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            boolean handled = true;

            if (dragAndDropEnabled && dragDelegate != null) {
                storeLastMotionEvent(event);
                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Save the starting point
                    touchStart.x = event.getX();
                    touchStart.y = event.getY();

                    // Start the long press timer
                    startLongPress();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        cancelDrag(lastMotionEvent);
                        endDrag();
                    } else {
                        cancelLongPress();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // If the move is significant enough, then cancel the long press
                    float x = Math.abs(event.getX() - touchStart.x);
                    float y = Math.abs(event.getY() - touchStart.y);
                    // A move of more than 28 px on either axis from the down point ends the wait,
                    // or the drag.
                    if (x > 28f || y > 28f) {
                        if (dragState == DragState.DRAG_IN_PROGRESS) {
                            cancelDrag(lastMotionEvent);
                            endDrag();
                        } else {
                            cancelLongPress();
                        }
                    }
                    break;
                }

                // True only if the long press fired and a drag started.
                handled = longPressTriggered;

                // Without a triggered long press, reset the drag state and let super process the event
                if (!handled) {
                    dragState = DragState.DRAG_NONE;
                }
                // One claimed event is enough; an intercepting parent keeps the rest of the
                // gesture.
                longPressTriggered = false;

                if (!handled) {
                    handled = super.onInterceptTouchEvent(event);
                }
            } else {
                handled = super.onInterceptTouchEvent(event);
            }

            return handled;
        }

        /**
         * When a drag consumes an event, super is skipped so the list does not scroll with the
         * finger.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled;

            if (isEnabled()) {
                boolean inhibit = false;

                storeLastMotionEvent(event);
                ensureVelocityTracker();
                velocityTracker.addMovement(event);

                switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Record the starting y
                    currentY = event.getY();
                    previousY = currentY;
                    firstY = currentY;
                    break;

                case MotionEvent.ACTION_UP:
                    // Calculate the absolute value of the velocity
                    if (velocityTracker != null) {
                        // Pixels per second, capped at the system's maximum fling velocity.
                        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                        flingVelocity = Math.abs(velocityTracker.getYVelocity());
                    } else {
                        flingVelocity = 0f;
                    }

                    // Determine the scrolling direction
                    float dy = currentY - firstY;

                    // Show index on fling up or down if not at the top or bottom
                    if (Math.abs(dy) > 20 && flingVelocity > 9250 &&
                            (getFirstVisiblePosition() != 0 || !(dy > 0)) &&
                            (getLastVisiblePosition() != adapter.getCount() - 1 || !(dy < 0))) {
                        // Shown after a release that moved more than 20 px in total at over 9250
                        // px/s. It is not shown when pulling down while at position 0, or pulling
                        // up while the last row is visible.
                        showSectionIndex(true);
                    }

                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        inhibit = true;
                        dropDrag(event);
                    }

                    // No break so that touch state is reset

                case MotionEvent.ACTION_CANCEL:
                    // Reset touch state
                    recycleVelocityTracker();
                    currentY = Float.NaN;
                    previousY = Float.NaN;

                    // An UP that dropped has already set DRAG_WILL_COMPLETE, so falling through
                    // here does not also report an abort; endDrag then clears the state.
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        inhibit = true;
                        cancelDrag(event);
                    }

                    endDrag();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Use the current y as the start when no down event was recorded
                    if (Float.isNaN(currentY)) {
                        // previousY and currentY are NaN between gestures. A MOVE with no recorded
                        // DOWN, such as a gesture whose DOWN went to a row, starts from its own y,
                        // giving dy 0.
                        currentY = event.getY();
                    }

                    previousY = currentY;
                    currentY = event.getY();

                    // Calculate the absolute value of the velocity
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    float velocity = Math.abs(velocityTracker.getYVelocity());

                    // Determine the scrolling direction
                    dy = currentY - previousY;

                    // Hide the index on slow moves, or when moving past the top or bottom
                    if (Math.abs(dy) > 0 && velocity < 1000 ||
                            getFirstVisiblePosition() == 0 && dy > 0 ||
                            getLastVisiblePosition() == adapter.getCount() - 1 && dy < 0) {
                        // && binds tighter than ||. The index hides on any move slower than 1000
                        // px/s, when pulling down at position 0, or when pulling up with the last
                        // row visible.
                        hideSectionIndex(true, false);
                    }

                    // Skip processing further scroll events while dragging
                    if (dragState == DragState.DRAG_IN_PROGRESS) {
                        inhibit = true;
                        moveDrag(event);
                    }
                    break;
                }

                // Invoke super's version
                if (!inhibit) {
                    handled = super.onTouchEvent(event);
                } else {
                    handled = true;
                }
            } else {
                handled = isClickable() || isLongClickable();
            }

            return handled;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);

            // listScreenLocation is not refreshed while a drag is in progress; drag positions keep
            // the location taken before it began.
            if (dragAndDropEnabled && dragDelegate != null && dragState != DragState.DRAG_IN_PROGRESS) {
                linkSectionRows();
                getLocationOnScreen(listScreenLocation);
            }
        }

        private void linkSectionRows() {
            if (dragAndDropEnabled && dragDelegate != null) {
                int count = getChildCount();
                if (count == 0) {
                    return;
                }

                ContainerView first, next;
                // Every row must be a ContainerView while drag and drop is on, or this cast fails;
                // the header placeholder already is one.
                first = (ContainerView) getChildAt(0);
                first.setPreviousRow(null);
                first.setNextRow(null);

                for (int i = 1; i < count; i++) {
                    next = (ContainerView) getChildAt(i);
                    first.setNextRow(next);
                    next.setPreviousRow(first);
                    next.setNextRow(null);
                    first = next;
                }
            }
        }
    }

    /*
     * Support for moving the table header.
     */

    /**
     * Animate the table header view off-screen or back into place.
     * Collaborates with scroll state for updating deltaY.
     */
    private void animateHeader(boolean visible) {
        cancelHeaderAnimation();

        // A true argument slides the header to -tableHeaderHeight, fully above its resting place,
        // and sets headerHidden; false returns it to 0.
        if (visible) {
            // The property name must match getTableHeaderDeltaY and setTableHeaderDeltaY;
            // ObjectAnimator finds them by name, so renaming them stops the animation.
            headerAnimator = ObjectAnimator.ofInt(
                this, "tableHeaderDeltaY", tableHeaderDeltaY, -tableHeaderHeight);
        } else {
            headerAnimator = ObjectAnimator.ofInt(this, "tableHeaderDeltaY", tableHeaderDeltaY, 0);
        }

        headerAnimator.setDuration(HEADER_ANIM_DURATION);
        headerAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                headerAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        headerHidden = visible;
        headerAnimator.start();
    }

    private void cancelHeaderAnimation() {
        if (headerAnimator != null) {
            headerAnimator.cancel();
            headerAnimator = null;
            // Resetting headerHidden lets onScroll start a new hide after a cancel.
            headerHidden = false;
        }
    }

    /**
     * The object animator finds this method for animating the table header view.
     * 
     * @return The bound y offset.
     */
    public int getTableHeaderDeltaY() {
        return tableHeaderDeltaY;
    }

    /**
     * Set the table headers bound y offset.
     * Invoked by the header animator.
     * 
     * @param deltaY The bound y offset.
     */
    public void setTableHeaderDeltaY(int deltaY) {
        // Reached by name from the header animator; only a change triggers relayout.
        if (tableHeaderDeltaY != deltaY) {
            tableHeaderDeltaY = deltaY;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The list decides the size; the header, sticky header and index are measured inside it.
        int mw = widthMeasureSpec;
        int mh = heightMeasureSpec;
        int state = 0;

        measureChild(listView, mw, mh);
        state = combineMeasuredStates(state, listView.getMeasuredState());

        int w = 0;
        int h = 0;

        w = Math.max(w, listView.getMeasuredWidth());
        h = Math.max(h, listView.getMeasuredHeight());
        h = Math.max(h, getSuggestedMinimumHeight());
        w = Math.max(w, getSuggestedMinimumWidth());

        if (tableHeaderView != null) {
            mw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            mh = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);

            // The header fills the full container width
            measureChild(tableHeaderView, mw, mh);
        }

        // Sticky header
        measureStickyHeader();

        // Section index at full height
        mw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST);
        mh = MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST);
        measureChild(sectionIndexView, mw, mh);

        // Final size
        w = resolveSizeAndState(w, widthMeasureSpec, state);
        // The child state is shifted into the height bits, as resolveSizeAndState expects for
        // height.
        h = resolveSizeAndState(h, heightMeasureSpec, state << MEASURED_HEIGHT_STATE_SHIFT);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        l = paddingLeft;
        t = paddingTop;
        r = paddingRight;
        b = paddingBottom;

        // Padding lives on the list, so the list fills the container from (0,0); l, t, r and b are
        // reused to hold that padding.
        int w = listView.getMeasuredWidth();
        int h = listView.getMeasuredHeight();

        // Lays out to the full container
        listView.layout(0, 0, w, h);

        // Table header is at the top
        if (tableHeaderView != null) {
            tableHeaderHeight = tableHeaderView.getMeasuredHeight();
            tableHeaderView.layout(0, t + tableHeaderDeltaY, w, t + tableHeaderHeight + tableHeaderDeltaY);
            // With the header fully hidden (delta -height), headerBottom equals the top padding.
            headerBottom = t + tableHeaderHeight + tableHeaderDeltaY;
        } else {
            tableHeaderHeight = 0;
            headerBottom = t;
        }

        // Sticky header overlaid on top, honoring padding
        if (stickyHeader != null) {
            stickyHeaderHeight = stickyHeader.getMeasuredHeight();
            // Inset by the horizontal padding and pushed up by stickyHeaderOffset.
            stickyHeader.layout(l, headerBottom + stickyHeaderOffset, w - r, headerBottom
                + stickyHeaderOffset + stickyHeaderHeight);
        }

        // The section index width is determined by its content (padding, size)
        int sw = sectionIndexView.getMeasuredWidth();

        // It spans from below the table header to above the bottom padding, within its margins
        int sectionTop = t + tableHeaderHeight + sectionIndexMarginTop;
        // Used as the bottom edge, not a height: the list height minus the bottom padding and the
        // bottom margin.
        int sectionHeight = h - b - sectionIndexMarginBottom;

        // Section index is placed to the right of the list
        sectionIndexView.layout(w, sectionTop, w + sw, sectionHeight);
    }

    /*
     * Sticky section header drawing.
     */

    private void scheduleHeaderUpdate() {
        // Coalesces the updates from several onScroll calls into one posted requestLayout;
        // onLayout then applies tableHeaderDeltaY and stickyHeaderOffset.
        if (!headerUpdatePending) {
            headerUpdatePending = true;
            post(headerUpdater);
        }
    }

    private View getChildForPosition(int position) {
        position -= listView.getFirstVisiblePosition();
        int visible = listView.getChildCount();
        View child =
            (position >= 0 && position < visible ? listView.getChildAt(position) : null);
        return child;
    }

    private void resetStickyHeader() {
        if (stickyHeader != null) {
            stickyHeader.setVisibility(View.GONE);
        }

        // Restores the in-list header before the pinned position is forgotten, so it is not left
        // invisible.
        View existingHeader = getChildForPosition(stickySectionIndex);
        if (existingHeader != null) {
            existingHeader.setVisibility(View.VISIBLE);
        }

        stickySectionIndex = -1;
        stickyLastPosition = -1;
        stickyHeaderOffset = 0;
    }

    private void showStickyHeader(int position, int sectionIndex) {
        // Ensure the previous sticky header is made visible
        if (stickySectionIndex != -1) {
            View existingHeader = getChildForPosition(stickySectionIndex);
            if (existingHeader != null) {
                existingHeader.setVisibility(View.VISIBLE);
            }
        }

        stickySectionIndex = position;
        // The section's last flat position. Example: start 10 with 6 rows, header included, gives
        // 15.
        stickyLastPosition = position + adapter.sectionSize(sectionIndex) - 1;
        View latestHeader = getChildForPosition(position);

        // Hide the in-list header while the sticky copy is shown
        if (latestHeader != null) {
            latestHeader.setVisibility(View.INVISIBLE);
        }

        if (stickyHeader != null) {
            removeView(stickyHeader);
            stickyHeader = null;
        }

        // A fresh header view is requested each time, with no convertView, and is added as a child
        // of the table, not the list.
        stickyHeader = adapter.getSectionHeader(sectionIndex, null, listView);
        if (stickyHeader != null) {
            stickyHeader.setVisibility(View.VISIBLE);
            addView(stickyHeader);
            measureStickyHeader();

            if (tableHeaderView != null) {
                bringChildToFront(tableHeaderView);
            }

            // Z-order from bottom to top is list, sticky header, table header, section index.
            bringChildToFront(sectionIndexView);
        }
    }

    /**
     * Returns the bottom edge of the pinned section's last row, which onScroll uses to push the
     * sticky header up. Example: headerBottom 0, sticky height 40 and last-row bottom 25 give an
     * offset of -15, so the header spans -15..25.
     */
    private int computeHeaderOffset(int position, int first, int visibleCount) {
        int offset;
        position -= first;

        // The section's last row has already scrolled past, so the offset is 0 - (headerBottom +
        // height) and the header sits fully above headerBottom.
        if (position < 0) {
            offset = 0;
        } else if (position >= visibleCount) {
            // The last row is still below the visible rows, so the list bottom is used. This
            // leaves the header unshifted unless the list is shorter than headerBottom plus the
            // sticky height.
            offset = listView.getBottom();
        } else {
            offset = listView.getChildAt(position).getBottom();
        }

        return offset;
    }

    /**
     * Callback method to be invoked when the list has been scrolled.
     * 
     * @param view The view whose scroll state is being reported.
     * @param firstVisibleItem The index of the first visible cell (ignore if
     *            visibleItemCount == 0)
     * @param visibleItemCount The number of visible cells
     * @param totalItemCount The number of items in the list adapter
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {
        int childCount = listView.getChildCount();

        // Keep the row links current for drag and drop
        if (dragAndDropEnabled && dragDelegate != null && listView != null) {
            listView.linkSectionRows();
        }

        // Reset the sticky header after a data refresh
        if (needsRefresh) {
            needsRefresh = false;
            // The section layout may have changed with the refreshed data.
            resetStickyHeader();
        }

        // No adapter or no rows means there is nothing to pin.
        if (adapter == null || childCount == 0) {
            currentSectionIndex = -1;
            resetStickyHeader();
            return;
        }

        int top = listView.getChildAt(0).getTop();

        // Fresh instance/restore
        if (lastFirstVisible == -1) {
            // First update of a gesture; onScrollStateChanged resets lastFirstVisible to -1 when
            // the list goes idle.
            scrollDirection = SCROLL_UNDETERMINED;
            lastFirstVisible = firstVisibleItem;
            lastFirstTop = top;
        }
        // Moved across visible items
        else if (lastFirstVisible != firstVisibleItem) {
            scrollDirection =
                (lastFirstVisible < firstVisibleItem ? SCROLL_DOWN : SCROLL_UP);
            lastFirstVisible = firstVisibleItem;
            lastFirstTop =
                (scrollDirection == SCROLL_UP ? FIRST_POSITION_AFTER_HIDING_HEADER
                    : FIRST_POSITION_AFTER_SHOWING_HEADER);
        }
        // Moved within the top visible item
        else if (top != lastFirstTop) {
            // A smaller top than last time means the content moved up, which counts as
            // SCROLL_DOWN.
            scrollDirection = (lastFirstTop >= top ? SCROLL_DOWN : SCROLL_UP);
            lastFirstTop = top;
        }

        // At position 0 the header follows the placeholder row's top and any animation is dropped.
        // Otherwise a downward scroll starts a hide, unless a hide animation is already running.
        if (tableHeaderView != null) {
            // At the top of the list, move the header along with the first row
            if (firstVisibleItem == 0 && tableHeaderDeltaY != 0) {
                cancelHeaderAnimation();
                tableHeaderDeltaY = top;
                scheduleHeaderUpdate();
            } else if (scrollDirection == SCROLL_DOWN
                && tableHeaderDeltaY != -tableHeaderHeight
                && (headerAnimator == null || (headerAnimator != null && !headerHidden))) {
                // Scrolling down, animate the header out of view
                animateHeader(true);
            }
        }

        // Find the first visible row
        int currentPosition = firstVisibleItem;
        View row;
        int rowTop;
        int rowBottom;
        int i;

        // Picks the row that spans headerBottom, or the first row if it starts below it. Example:
        // headerBottom 48 with rows at -10..30 and 30..80 picks the second row.
        for (i = 0; i < childCount; i++, currentPosition++) {
            row = listView.getChildAt(i);
            rowTop = row.getTop();
            rowBottom = rowTop + row.getHeight();

            // The row below the header bottom, or the first row if the header bottom lies above it
            if ((i == 0 && headerBottom < rowTop) ||
                (headerBottom >= rowTop && headerBottom < rowBottom)) {

                break;
            }
        }

        // No row found at the header bottom
        if (i >= childCount) {
            resetStickyHeader();
            return;
        }

        // sectionIndex is in adapter numbering; the section index view gets the flat position.
        int sectionIndex = adapter.sectionForPosition(currentPosition);
        sectionIndexView.setCurrentPosition(currentPosition);
        currentSectionIndex = sectionIndex;

        // Sections without a header have no sticky header
        if (!adapter.hasHeaderView(sectionIndex)) {
            resetStickyHeader();
            return;
        }

        // A new sticky view is built only when the pinned section's start changes.
        int sectionStart = adapter.flatStartOfSection(sectionIndex);
        if (sectionStart != stickySectionIndex) {
            showStickyHeader(sectionStart, sectionIndex);
        }

        // Find the bottom of the row at the header's last position
        int headerOffset = computeHeaderOffset(stickyLastPosition, firstVisibleItem,
            visibleItemCount);

        // Shift the header if it will collide with a row of the next section
        int offset =
            (headerOffset < headerBottom + stickyHeaderHeight ? headerOffset
                - (headerBottom + stickyHeaderHeight) : 0);

        // Redraw only if offset changed
        if (stickyHeaderOffset != offset) {
            // Layout applies the new offset, so only a change schedules it.
            stickyHeaderOffset = offset;
            scheduleHeaderUpdate();
        }

    }

    /**
     * Callback method to be invoked when the scroll state of the list changes.
     * 
     * @param view The view whose scroll state is being reported.
     * @param scrollState The current scroll state, either
     *            {@link #SCROLL_STATE_IDLE},
     *            {@link #SCROLL_STATE_TOUCH_SCROLL},
     *            {@link #SCROLL_STATE_FLING}.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the scroll ends, hide the index after a delay
        if (scrollState == SCROLL_STATE_IDLE) {
            // Idle schedules a hide after 2000 ms.
            hideSectionIndex(true, true);
        }

        if (tableHeaderView != null) {
            // Flinging up, animate the header back into view
            if (scrollDirection == SCROLL_UP && scrollState == SCROLL_STATE_FLING
                && tableHeaderDeltaY != 0) {
                // Only a fling upward brings the header back; slower upward scrolls leave it where
                // it is.
                animateHeader(false);
            }
            // Any other state is handled by onScroll
        }

        if (dragAndDropEnabled && dragDelegate != null) {
            // Any scroll-state change cancels a pending long press. During a drag the handler is
            // already gone, so this only clears longPressTriggered.
            cancelLongPress();

            // Rows moved under a finger that may not have moved, so the target is resolved again
            // from the last event.
            if (dragState == DragState.DRAG_IN_PROGRESS && autoScrollIfNeeded()) {
                updateDragPosition(lastMotionEvent);
                dragDelegate.onDragScrolled(this, dragContext.position, dragContext.view,
                    dragContext.point);
            }
        }

        if (scrollState == SCROLL_STATE_IDLE) {
            // Idle ends direction tracking; the next onScroll starts a fresh gesture.
            scrollDirection = SCROLL_UNDETERMINED;
            lastFirstVisible = -1;
            lastFirstTop = -1;
        }
    }

    /**
     * Show the section inex view.
     * The view does nothing if section indexing is not used.
     * 
     * @param animated Whether the view should be shown with an animation.
     */
    void showSectionIndex(boolean animated) {
        if (shouldShowSectionIndex()) {
            sectionIndexView.animateVisibility(View.VISIBLE, animated);
        }
    }

    /**
     * Hide the section index view.
     * 
     * @param animated Whether to animate the hiding.
     * @param timed Whether to set the timed flag; a timed hide disappears after a fixed period.
     */
    void hideSectionIndex(boolean animated, boolean timed) {
        sectionIndexView.animateVisibility(View.GONE, animated, timed ? 2000L : 0L);
    }

    /**
     * Encapsulates the state of table cells.
     */
    public static final class ScrollPosition {
        /**
         * Flat adapter position, including any header and placeholder rows.
         */
        public int firstPosition;

        public int topOffset;

        /**
         * Creates a scroll position.
         */
        public ScrollPosition() {
        }
    }

    /**
     * Tablew row data source includes optional header for each section.
     */
    public interface DataSource2 {
        /**
         * Indices are the data source's own; with a table header the adapter inserts its own
         * section before section 0. prepareViewForReuse is called for rows and headers that move
         * to the list's scrap heap.
         */
        int getNumberOfSections();

        int getNumberOfRowsForSection(int sectionIndex);

        boolean hasHeaderForSection(int sectionIndex);

        View getRowView(int sectionIndex, int rowIndex, View view, ViewGroup parent);

        View getSectionHeaderView(int sectionIndex, View view, ViewGroup parent);

        int getRowViewTypeCount();

        int getRowViewType(int sectionIndex, int rowIndex);

        int getSectionHeaderViewTypeCount();

        int getSectionHeaderViewType(int sectionIndex);

        void prepareViewForReuse(View view);

        List<SectionIndexEntry> getSectionIndexEntries();
    }

    /**
     * sectionIndex and rowIndex use data-source numbering. A negative rowIndex points at the
     * section start, its header row when it has one.
     */
    public static final class SectionIndexEntry {
        public String title;

        public int sectionIndex;

        public int rowIndex;

        public boolean isChapter;
    }

    /**
     * Delegate interface for handling drag and drop operations.
     */
    public interface DragAndDropDelegate {
        /**
         * Determine whether the specified item at point can be dragged.
         * 
         * @param tableView The table view.
         * @param position The position of the item in the table.
         * @param view The view to drag, usually a cell.
         * @param point The point of the touch.
         * @return Can drag start.
         */
        boolean canStartDrag(TableView tableView, int position, View view, PointF point);

        /**
         * Create a bitmap of the specified view to display as the drag image.
         * 
         * @param tableView The table view.
         * @param position The position of the cell that holds the view.
         * @param view The view to drag, usually a cell.
         * @param point The point of the touch.
         * @return The drag image bitmap.
         */
        Bitmap createDragBitmap(TableView tableView, int position, View view, PointF point);

        /**
         * Handle drag move.
         * 
         * @param tableView The table view.
         * @param position The position of the item being dragged over.
         * @param view The view being dragged over; may be {@code null}.
         * @param point The point of the touch.
         */
        void onDragMoved(TableView tableView, int position, View view, PointF point);

        /**
         * Handle drag auto-scroll.
         * 
         * @param tableView The table view.
         * @param position The position of the item being scrolled over.
         * @param view The view being dragged over; may be {@code null}.
         * @param point The point of the touch.
         */
        void onDragScrolled(TableView tableView, int position, View view, PointF point);

        /**
         * Handle drag drop.
         * 
         * @param tableView The table view.
         * @param position The position of the item being dropped on.
         * @param view The view being dropped on; may be {@code null}.
         * @param point The point of the touch.
         */
        void onDragDropped(TableView tableView, int position, View view, PointF point);

        /**
         * Handle drag cancellation.
         * 
         * @param tableView The table view.
         * @param point Last known touch point.
         */
        void onDragAborted(TableView tableView, PointF point);
    }

    /*
     * Private interface.
     */

    private enum DragState {
        /**
         * DRAG_WILL_COMPLETE covers the time from the drop or abort callback until endDrag resets
         * to DRAG_NONE.
         */
        DRAG_NONE, DRAG_IN_PROGRESS, DRAG_WILL_COMPLETE
    }

    private static final class DragContext {
        View view;
        int position;
        PointF point;

        /**
         * clearTarget resets position to INVALID_POSITION, so a cleared context never has a
         * target.
         */
        public boolean hasTarget() {
            return view != null && position != INVALID_POSITION && point != null;
        }

        public void clearTarget() {
            view = null;
            position = INVALID_POSITION;
            point = null;
        }
    }

    /**
     * Scrolls the list by a set distance while a drag is near an edge of the table.
     */
    private static final class AutoScroller implements Runnable {
        private int scrollDistance;

        private InnerListView listView;

        public AutoScroller(InnerListView listView) {
            this.listView = listView;
        }

        public void setScrollDistance(int distance) {
            scrollDistance = distance;
        }

        @Override
        public void run() {
            // Scrolls at once with duration 0; a negative distance scrolls toward the top.
            listView.smoothScrollBy(scrollDistance, 0);
        }

    }

    /**
     * Private row, section index model and adapter.
     */
    private final class SectionInfo {
        /**
         * rowCount includes the header row when hasHeader is set.
         */
        public int rowCount;

        public boolean hasHeader;
    }

    private final class SectionedAdapter extends BaseAdapter {
        private DataSource2 dataSource;

        // Number of rows in the table view
        private int totalCount = -1;

        private int rowTypeCount = -1;

        private int headerTypeCount = -1;

        // Per-section row counts and header flags
        private SectionInfo[] sectionInfos;

        public SectionedAdapter(DataSource2 source) {
            dataSource = source;
        }

        /**
         * Reset cached counts when the data set changes.
         */
        @Override
        public void notifyDataSetChanged() {
            // The counts and the section table are dropped before observers run, so the list's
            // next getCount() rebuilds them. The cached type counts are kept.
            totalCount = -1;
            sectionInfos = null;
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            totalCount = -1;
            sectionInfos = null;
            super.notifyDataSetInvalidated();
        }

        /**
         * This is the only place sectionInfos is built, so flatStartOfSection, sectionForPosition
         * and the rest rely on getCount() having run since the last notify. Example: section 0
         * with a header and 3 rows gives rowCount 4, and section 1 with no header and 2 rows gives
         * 2, for a total of 6.
         */
        @Override
        public int getCount() {
            if (totalCount < 0) {
                // Walk the sections and accumulate the data
                int sections = countSectionsWithHeader();
                totalCount = 0;
                sectionInfos = new SectionInfo[sections];

                for (int section = 0; section < sections; section++) {
                    int rowCount = rowCountForSection(section);
                    boolean hasHeader = hasHeaderView(section);
                    if (hasHeader) {
                        rowCount++;
                    }

                    sectionInfos[section] = new SectionInfo();
                    sectionInfos[section].rowCount = rowCount;
                    sectionInfos[section].hasHeader = hasHeader;
                    totalCount += rowCount;
                }
            }

            return totalCount;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int viewType = -1;
            int section = sectionForPosition(position);

            if (convertView != null) {
                // The type tag decides reuse: convertView is passed on only when its stored type
                // equals the one needed now, otherwise null is passed.
                Object typeTag = convertView.getTag(R.id.tv_view_type);
                if (typeTag instanceof Integer) {
                    viewType = (Integer) typeTag;
                }
            }

            if (isSectionHeaderPosition(position)) {
                if (hasHeaderView(section)) {
                    // Header types are numbered after all row types, so data-source header type h
                    // becomes rowTypeCount + h and never equals a row type. rowTypeCount is filled
                    // by rowViewTypeTotal(), which getViewTypeCount() calls.
                    int headerType = rowTypeCount + sectionHeaderViewType(section);
                    view = getSectionHeader(section, headerType == viewType ? convertView : null, parent);

                    if (view != null) {
                        // The in-list copy of the pinned header stays invisible while the sticky
                        // overlay shows, including when it is rebound here.
                        if (position == stickySectionIndex) {
                            view.setVisibility(View.INVISIBLE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                        view.setTag(R.id.tv_view_type, headerType);
                    }
                }
            } else {
                int row = rowInSection(position);
                int rowType = rowViewTypeFor(section, row);

                view = getRowViewForSection(section, row, (rowType == viewType ? convertView : null), parent);
                if (view != null) {
                    view.setTag(R.id.tv_view_type, rowType);
                }
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            int section = sectionForPosition(position);
            return (isSectionHeaderPosition(position) ? rowTypeCount
                + sectionHeaderViewType(section) : rowViewTypeFor(section, rowInSection(position)));
        }

        @Override
        public int getViewTypeCount() {
            return rowViewTypeTotal() + headerViewTypeTotal();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Section header rows cannot be clicked or selected; areAllItemsEnabled() returning
            // false makes the list ask per position.
            return !isSectionHeaderPosition(position);
        }

        /*
         * Internal adapter methods for data model
         */

        // Adds up the number of rows in sections until the given section's first position
        public int flatStartOfSection(int section) {
            // Sections past the end are clamped, so the result never exceeds the total. Example:
            // rowCounts [4, 2, 5] give a start of 6 for section 2.
            int sections = sectionInfos.length;
            int start = 0;

            for (int i = 0, limit = Math.min(sections, section); i < limit; i++) {
                start += sectionInfos[i].rowCount;
            }

            return start;
        }

        public int sectionSize(int section) {
            return sectionInfos[section].rowCount;
        }

        public int flatPositionOf(int section, int row) {
            int position = flatStartOfSection(section);

            if (row >= 0) {
                // A negative row returns the section start, which is its header row when it has
                // one. Example: start 4 with a header, row 0 → 5.
                position += (sectionInfos[section].hasHeader ? row + 1 : row);
            }

            return position;
        }

        // Walks the sections until the section containing the given flat position is found
        public int sectionForPosition(int position) {
            int sections = sectionInfos.length;
            int start = 0;
            int next = 0;

            // Sums section sizes while they still reach position, then steps back one. Example:
            // rowCounts [4, 2] and position 5: start goes 0 → 4 → 6, next ends at 2, and the
            // result is section 1.
            for (; start <= position && next <= sections; start = start
                + sectionInfos[next++].rowCount) {
            }
            next--;

            return next;
        }

        public int rowInSection(int position) {
            int section = sectionForPosition(position);
            // At a header position this yields -1. Example: a section starting at 4 with a header:
            // position 4 → -1 (header), 5 → row 0.
            position = position - flatStartOfSection(section);

            return (sectionInfos[section].hasHeader ? position - 1 : position);
        }

        public boolean isSectionHeaderPosition(int position) {
            int section = sectionForPosition(position);
            return (sectionInfos[section].hasHeader && flatStartOfSection(section) == position);
        }

        private int rowCountForSection(int section) {
            int count;

            if (tableHeaderView == null) {
                count = dataSource.getNumberOfRowsForSection(section);
            } else {
                // With a table header set, adapter section 0 is one placeholder row and
                // data-source section n becomes adapter section n + 1; every helper below applies
                // the same shift.
                count = (section > 0 ? dataSource.getNumberOfRowsForSection(section - 1) : 1);
            }

            return count;
        }

        private int countSectionsWithHeader() {
            int sections = dataSource.getNumberOfSections();

            if (tableHeaderView != null) {
                sections++;
            }

            return sections;
        }

        private View getRowViewForSection(int section, int row, View convertView, ViewGroup parent) {
            View view;

            if (tableHeaderView == null) {
                view = dataSource.getRowView(section, row, convertView, parent);
            } else {
                if (section > 0) {
                    view = dataSource.getRowView(section - 1, row, convertView, parent);
                } else {
                    // The placeholder takes tableHeaderHeight at creation; a recycled placeholder
                    // keeps the height it was created with.
                    if (convertView == null) {
                        // Placeholder row that reserves space for the table header
                        view = new ContainerView(parent.getContext());
                        view.setPadding(0, 0, 0, 0);
                        view.setLayoutParams(
                            new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, tableHeaderHeight, 0));
                    } else {
                        view = convertView;
                    }
                }
            }

            return view;
        }

        private boolean hasHeaderView(int section) {
            boolean result;

            if (tableHeaderView == null) {
                result = dataSource.hasHeaderForSection(section);
            } else {
                // The placeholder section never has a header.
                result = (section > 0 ? dataSource.hasHeaderForSection(section - 1) :
                        false);
            }

            return result;
        }

        private View getSectionHeader(int section, View convertView, ViewGroup parent) {
            View view;

            if (tableHeaderView == null) {
                view = dataSource.getSectionHeaderView(section, convertView, parent);
            } else {
                view =
                    (section > 0 ? dataSource.getSectionHeaderView(section - 1, convertView,
                        parent) : null);
            }

            return view;
        }

        private int rowViewTypeTotal() {
            if (rowTypeCount < 0) {
                rowTypeCount = dataSource.getRowViewTypeCount();

                if (tableHeaderView != null) {
                    // One extra row type for the table-header placeholder in adapter section 0.
                    rowTypeCount++;
                }
            }

            return rowTypeCount;
        }

        private int headerViewTypeTotal() {
            if (headerTypeCount < 0) {
                headerTypeCount = dataSource.getSectionHeaderViewTypeCount();
            }

            return headerTypeCount;
        }

        private int rowViewTypeFor(int section, int row) {
            int type;

            if (tableHeaderView == null) {
                type = dataSource.getRowViewType(section, row);
            } else {
                // rowTypeCount - 1 is the extra type that rowViewTypeTotal reserves for the
                // placeholder row.
                type = (section > 0 ? dataSource.getRowViewType(section - 1, row) : rowTypeCount - 1);
            }

            return type;
        }

        private int sectionHeaderViewType(int section) {
            int type;

            if (tableHeaderView == null) {
                type = dataSource.getSectionHeaderViewType(section);
            } else {
                type = (section > 0 ? dataSource.getSectionHeaderViewType(section - 1) : 0);
            }

            return type;
        }
    }

}
