/*
 * RecyclerView layout manager that places items on a grid of square tiles. The Pattern gives each
 * position its column, its row within one block and its spans, and blocks repeat downward every
 * getTilesPerPattern items. onMeasure sets tileSize to width divided by columns and may fix the
 * height. onLayoutChildren and scrollVerticallyBy keep the first and last visible positions,
 * firstRowOffset and contentBottom, which the findRange helpers compute, and layoutVisibleTiles
 * then matches the attached views to that range. needsRelayout gathers size, height and
 * configuration changes and forces a full recompute on the next layout; scrolling is refused while
 * it is pending.
 */
package com.bridato.syncdrive.android.ui.gui.widget.mosaic;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.minonia.android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Lays out RecyclerView items as a vertically scrolling mosaic of tiles
 * described by a {@link Pattern}.
 */
public class MosaicLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Implemented by an adapter that wants to hear when the tile size changes or a relayout is
     * pending; onMeasure and onAdapterChanged call it.
     */
    public interface OnSpanSizeChangedListener {
        void onSpanSizeChanged(final MosaicLayoutManager layoutManager);
    }

    /**
     * Layout params carrying a flag that marks the view for a fresh layout.
     */
    public static class LayoutParams extends RecyclerView.LayoutParams {

        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(final int width, final int height) {
            super(width, height);
        }

        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(final RecyclerView.LayoutParams source) {
            super(source);
        }

        public final boolean isNeedsLayout() {
            return needsLayout;
        }

        public final void setNeedsLayout(final boolean newNeedsLayout) {
            this.needsLayout = newNeedsLayout;
        }

        private boolean needsLayout;
    }

    /**
     * Side of one square tile in pixels; -1 until the first onMeasure.
     */
    private int tileSize = -1;
    /**
     * Pixel y of pattern row 0 relative to this view's top, so 0 or negative once scrolled down;
     * every tile rect is shifted by it.
     */
    private int firstRowOffset;
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    /**
     * Pixel bottom of the lowest visible tile, used to stop scrolling past the end.
     */
    private int contentBottom;
    /**
     * Cleared only at the end of the relayout in onLayoutChildren.
     */
    private boolean needsRelayout;
    private int lastHeight;
    private Context context;
    private RecyclerView.Adapter adapter;
    private Log logger;
    private Pattern pattern;
    /**
     * Gap in pixels between tiles; each tile loses it from its size, half on each side.
     */
    private int spacing;

    public MosaicLayoutManager(final Context context, final Log logger, final Pattern pattern, final int spacing) {
        this.context = context;
        this.logger = logger;
        this.pattern = pattern;
        this.spacing = spacing;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        // Before the first measure this is -1, which is MATCH_PARENT; layoutVisibleTiles sets the
        // real size anyway.
        return new LayoutParams(tileSize, tileSize);
    }

    @Override
    public LayoutParams generateLayoutParams(final Context c, final AttributeSet attrs) {
        final LayoutParams lp = new LayoutParams(super.generateLayoutParams(c, attrs));
        lp.width = tileSize;
        lp.height = tileSize;
        return lp;
    }

    public final void handleConfigurationChanged(final Configuration newConfig) {
        // Only a configuration-dependent pattern forces a relayout, but a layout pass is requested
        // every time.
        needsRelayout |= pattern.isConfigDependent();
        requestLayout();

        logger.debug("MosaicLayoutManager", "onConfigurationChanged: mConfigChanged=%b", needsRelayout);
    }

    @Override
    public LayoutParams generateLayoutParams(final ViewGroup.LayoutParams lp) {
        final LayoutParams newLp = new LayoutParams(lp);
        newLp.width = tileSize;
        newLp.height = tileSize;
        return newLp;
    }

    @Override
    public void onMeasure(final RecyclerView.Recycler recycler, final RecyclerView.State state, final int widthSpec,
            final int heightSpec) {
        // For example, width 1080 and 3 columns give 360-pixel tiles.
        int newSize = View.MeasureSpec.getSize(widthSpec) / pattern.getColumnCount();
        int newHeightSpec = heightSpec;
        if (pattern.usesCustomHeight()) {
            // usesCustomHeight requires the pattern to be a PatternResource, or these casts throw.
            // A spanning pattern divides the width over every tile of a block and fixes the height
            // to its largest span: 1080 / 6 = 180, and span 2 gives 360.
            if (((PatternResource) pattern).isSpanning()) {
                newSize = View.MeasureSpec.getSize(widthSpec) / pattern.getTilesPerPattern();
                newHeightSpec = View.MeasureSpec.makeMeasureSpec(((PatternResource) pattern).getMaxSpan() * newSize,
                        View.MeasureSpec.EXACTLY);
            } else if (getItemCount() > 0) {
                // The height is one block: 6 tiles per block in 3 columns give 2 rows, and 2 × 360
                // = 720; with 3 or fewer items there is one row, so 360.
                int maxSpan = pattern.getTilesPerPattern() / pattern.getColumnCount();
                if (getItemCount() <= pattern.getColumnCount()) {
                    // all items fit in a single row
                    maxSpan = 1;
                }
                newHeightSpec = View.MeasureSpec.makeMeasureSpec(maxSpan * newSize, View.MeasureSpec.EXACTLY);
            } else {
                // no items: zero height
                newHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
            }
        }

        final boolean sizeChanged = tileSize != newSize;
        needsRelayout |= sizeChanged;

        // This is decided before tileSize is stored, but the listener runs afterwards, so it sees
        // the new size.
        final boolean needNotifyParent = needsRelayout && adapter instanceof OnSpanSizeChangedListener;
        tileSize = newSize;
        if (needNotifyParent) {
            ((OnSpanSizeChangedListener) adapter).onSpanSizeChanged(this);
        }

        super.onMeasure(recycler, state, widthSpec, newHeightSpec);
    }

    @Override
    public void onAdapterChanged(final RecyclerView.Adapter oldAdapter, final RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // Views from the old adapter are dropped; the new adapter is told only once a tile size is
        // known.
        removeAllViews();

        if (adapter != newAdapter) {
            adapter = newAdapter;
            if (tileSize > 0 && adapter instanceof OnSpanSizeChangedListener) {
                ((OnSpanSizeChangedListener) adapter).onSpanSizeChanged(this);
            }
        }
    }

    public final int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public final int getLastVisiblePosition() {
        return lastVisiblePosition;
    }

    public final int getColumnCount() {
        return pattern.getColumnCount();
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        if (getChildCount() == 0) {
            // This finds a set of views that fills the initial display region.
            firstRowOffset = 0;
            final Pair<Integer, Integer> range = findRangeFromTop(0, firstRowOffset);
            firstVisiblePosition = range.first;
            lastVisiblePosition = range.second;
            firstRowOffset = 0;
            // contentBottom is the bottom row of the last visible tile times tileSize.
            contentBottom = (getTileTopRow(lastVisiblePosition) + pattern.getTile(lastVisiblePosition).getRowSpan())
                    * tileSize;
        } else if (firstVisiblePosition >= getItemCount()) {
            firstVisiblePosition = 0;
            firstRowOffset = 0;
            lastVisiblePosition = findRangeFromTop(0, firstRowOffset).second;
            contentBottom = getRangeHeight(0, lastVisiblePosition);
        }

        // A change in height alone also forces the relayout below.
        needsRelayout |= lastHeight != getHeight();
        lastHeight = getHeight();

        if (needsRelayout) {
            final int totalHeight = getRangeHeight(0, getItemCount() - 1);
            final int boxHeight = getHeight();

            // Everything fits, so every item is visible and anchored at the top.
            if (totalHeight < boxHeight) {
                firstVisiblePosition = 0;
                lastVisiblePosition = getItemCount() - 1;
                firstRowOffset = 0;
                contentBottom = getTileRect(firstVisiblePosition, firstRowOffset).top
                        + getRangeHeight(firstVisiblePosition, lastVisiblePosition);
            } else {
                // Starts with the first visible tile's row at the top, then finds the range that
                // ends there and the range running down from its top. If the content ends above
                // the view's bottom, the offset moves down by the gap and the search repeats. For
                // a 1000-pixel box, 250-pixel tiles and row 8 first, the offset is -2000; content
                // ending at 750 makes the next pass use -1750.
                int generatedVisible = -getTileTopRow(firstVisiblePosition) * tileSize;
                int contentHeight;
                do {
                    final Pair<Integer, Integer> range = findRangeFromBottom(firstVisiblePosition, generatedVisible);
                    final Pair<Integer, Integer> range2 = findRangeFromTop(range.first, generatedVisible);
                    final int topPosition = range.first;
                    final int bottomPosition = range2.second;
                    firstRowOffset = generatedVisible;
                    firstVisiblePosition = topPosition;
                    lastVisiblePosition = bottomPosition;
                    contentBottom = getTileRect(firstVisiblePosition, firstRowOffset).top
                            + getRangeHeight(firstVisiblePosition, lastVisiblePosition);
                    contentHeight = contentBottom;
                    final int delta = boxHeight - contentHeight;
                    generatedVisible += delta;
                } while (contentHeight < boxHeight);
            }

            // Every view is recycled so that tiles are rebuilt at the new size and offset.
            removeAndRecycleAllViews(recycler);
            needsRelayout = false;
        }

        layoutVisibleTiles(recycler, firstRowOffset);
    }

    // Lays out the tiles from the first to the last visible position. Views that need a new
    // layout are recycled, missing ones are created and positioned, unused ones are recycled.
    // viewOffset is the top of the first pattern row relative to this view.
    private void layoutVisibleTiles(final RecyclerView.Recycler recycler, final int viewOffset) {
        // Attached views that can stay, keyed by adapter position.
        final SparseArray<View> allViews = new SparseArray<View>();

        // Views that were marked for layout or whose item changed are recycled and laid out again.
        final Set<View> removeAllViews = new HashSet<View>();
        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);
            final LayoutParams params = (LayoutParams) child.getLayoutParams();
            // Besides this class's own flag, a view whose item changed, was removed or is invalid
            // cannot be reused.
            final boolean needsLayout = params.isNeedsLayout() || params.isItemChanged() || params.isViewInvalid()
                    || params.isItemRemoved();
            if (needsLayout) {
                removeAllViews.add(child);
                // Clears the flag so the recycled view does not carry it into its next use.
                markNeedsLayout(child, false);
            } else {
                allViews.put(getPosition(child), child);
            }
        }
        for (final View v : removeAllViews) {
            removeAndRecycleView(v, recycler);
        }

        // Reused views are already in their scrolled place, moved by offsetChildrenVertical, so
        // only missing positions get placed.
        for (int position = firstVisiblePosition; position <= lastVisiblePosition; ++position) {
            final Tile tile = pattern.getTile(position);
            View child = allViews.get(position);
            if (child == null) {
                final int top = viewOffset + getTileTopRow(position) * tileSize;
                final int left = tile.getColumn() * tileSize;
                child = recycler.getViewForPosition(position);
                addView(child);
                // Calls this class's override, which sizes the view from the tile's spans.
                measureChildWithMargins(child, 0, 0);

                final int bottom = top + tile.getRowSpan() * tileSize;
                final int right = left + tile.getColumnSpan() * tileSize;
                final LayoutParams params = (LayoutParams) child.getLayoutParams();

                // Example: tileSize 360, spacing 8, no margins, and a 2-by-1 tile at column 1 on
                // row 3 with viewOffset -100. The box is 360..1080 by 980..1340, the view is 712
                // by 352, and it is placed from 364,984 to 1076,1336.
                int width = right - left - params.leftMargin - params.rightMargin - spacing;
                int height = bottom - top - params.topMargin - params.bottomMargin - spacing;
                
                params.width = width;
                params.height = height;
                int decoratedLeft = left + params.leftMargin + spacing / 2;
                int decoratedTop = top + params.topMargin + spacing / 2;
                int decoratedRight = right - params.rightMargin - spacing / 2;
                int decoratedBottom = bottom - params.bottomMargin - spacing / 2;
                layoutDecorated(child, decoratedLeft, decoratedTop, decoratedRight, decoratedBottom);
            } else {
                // Removing each kept position leaves in the map only views outside the range.
                allViews.remove(position);
            }
        }
        // Whatever is left is no longer visible.
        for (int i = 0; i < allViews.size(); ++i) {
            removeAndRecycleView(allViews.valueAt(i), recycler);
        }
    }

    @Override
    public void measureChildWithMargins(final View child, final int offsetX, final int offsetY) {
        // The offsets are ignored; the size comes from the tile spans and matches the bounds
        // layoutVisibleTiles assigns.
        final int position = getPosition(child);

        final android.support.v7.widget.RecyclerView.LayoutParams params =
                (android.support.v7.widget.RecyclerView.LayoutParams) child.getLayoutParams();

        final Tile tile = pattern.getTile(position);
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                tile.getColumnSpan() * tileSize - spacing - params.leftMargin - params.rightMargin,
                View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(
                tile.getRowSpan() * tileSize - spacing - params.topMargin - params.bottomMargin,
                View.MeasureSpec.EXACTLY);

        child.measure(widthSpec, heightSpec);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    private int getTileTopRow(final int position) {
        // Each block of getTilesPerPattern items is getPatternHeight rows tall. With 6 items per
        // block and 2 rows, position 14 is in block 2, so its row is 4 plus its tile row.
        final int pattern_index = position / pattern.getTilesPerPattern();
        return pattern_index * pattern.getPatternHeight() + pattern.getTile(position).getRow();
    }

    private Rect getTileRect(final int position, final int offset) {
        final Tile tile = pattern.getTile(position);
        final int row = getTileTopRow(position);
        // Columns map straight to pixels; only the top and bottom get the offset.
        return new Rect(tile.getColumn() * tileSize, (row * tileSize) + offset,
                (tile.getColumn() + tile.getColumnSpan()) * tileSize,
                (row + tile.getRowSpan()) * tileSize + offset);
    }

    // Searches downwards from offsetPosition. This method returns
    // in the form [top_position, bottom_position]
    private Pair<Integer, Integer> findRangeFromTop(final int offsetPosition, final int offsetTop) {
        // First, we want to go from top to bottom.
        final Rect boundsRect = new Rect(0, 0, getWidth(), getHeight());
        int position = offsetPosition;
        // Skips forward to the first tile that overlaps the view, or stops at the last item if
        // none does.
        while (position + 1 < getItemCount() && !Rect.intersects(boundsRect, getTileRect(position, offsetTop))) {
            ++position;
        }

        final int tileRow = getTileTopRow(position);
        final int patternEnd = tileRow + pattern.getTile(position).getRowSpan();
        int prev_position = position;
        while (prev_position + 1 < getItemCount()) {
            final int next_position = prev_position + 1;
            // Extends while the next tile overlaps the view or starts above the first tile's
            // bottom row; it stops at the first tile that does neither, even if a later tile would
            // overlap.
            if (Rect.intersects(boundsRect, getTileRect(next_position, offsetTop)) || getTileTopRow(next_position) < patternEnd) {
                prev_position = next_position;
            } else {
                break;
            }
        }

        return new Pair<Integer, Integer>(position, prev_position);
    }

    // Searches upwards from offsetPosition. This method returns
    // in the form [top_position, bottom_position]
    private Pair<Integer, Integer> findRangeFromBottom(final int offsetPosition, final int offsetTop) {
        final Rect boundsRect = new Rect(0, 0, getWidth(), getHeight());
        int position = offsetPosition;
        // Walks back to the last tile that overlaps the view, or to position 0.
        while (position > 0 && !Rect.intersects(boundsRect, getTileRect(position, offsetTop))) {
            --position;
        }

        // The view's area is used up by the clipped area of each overlapping tile going upward; a
        // 1080x1920 view with full 360-pixel tiles needs 16 of them.
        int remainingRect = getWidth() * getHeight();
        int newPosition = position;
        int candidate = position;
        while (candidate >= 0 && remainingRect > 0) {
            final Rect tileRect = getTileRect(candidate, offsetTop);
            // intersect clips tileRect to the view, so only the visible part is counted.
            if (tileRect.intersect(boundsRect)) {
                remainingRect -= tileRect.width() * tileRect.height();
                newPosition = candidate; // topmost position that still intersects the bounds
            }
            --candidate;
        }

        return new Pair<Integer, Integer>(newPosition, position);
    }

    private int getRangeHeight(int firstPosition, int lastPosition) {
        // Height from the first tile's top row down to the lowest tile bottom in the range; start
        // row 4 and a 2-row tile on row 6 give 4 tiles.
        final int startRow = getTileTopRow(firstPosition);
        int maxBottom = 0;
        for (int position = firstPosition; position <= lastPosition; ++position) {
            final int bottomRow = getTileTopRow(position) - startRow + pattern.getTile(position).getRowSpan();
            maxBottom = Math.max(maxBottom, bottomRow * tileSize);
        }
        return maxBottom;
    }

    @Override
    public int scrollVerticallyBy(final int dy, final RecyclerView.Recycler recycler, final RecyclerView.State state) {
        boolean didViewSetChange = false;
        // Content moves opposite to dy; the return value is how much of dy was actually used.
        int delta = -dy;
        // No scrolling while a relayout is pending, or when every item is visible and fits the
        // height.
        if (needsRelayout || (firstVisiblePosition == 0 && lastVisiblePosition == getItemCount() - 1 &&
            contentBottom - firstRowOffset <= getHeight())) {
            delta = 0;
        } else if (dy > 0) {
            {
                // Create new firstRowOffset in concordance with dy
                final int newFirstRow = firstRowOffset - dy;
                Pair<Integer, Integer> range = findRangeFromTop(firstVisiblePosition, newFirstRow);
                int newFirstVisiblePosition = range.first;
                int newLastVisiblePosition = range.second;

                int newContentBottom = getTileRect(newFirstVisiblePosition, newFirstRow).top
                        + getRangeHeight(newFirstVisiblePosition, newLastVisiblePosition);
                int adjustedFirstRow = newFirstRow;
                // Refit visible positions to new screen height
                if (newContentBottom < getHeight()) {
                    adjustedFirstRow = newFirstRow + (getHeight() - newContentBottom);
                    delta = delta + (getHeight() - newContentBottom);
                    range = findRangeFromTop(firstVisiblePosition, adjustedFirstRow);
                    newFirstVisiblePosition = range.first;
                    newLastVisiblePosition = range.second;
                    newContentBottom = newContentBottom + (getHeight() - newContentBottom);
                }

                // Update visible positions if anything has changed.
                if (newFirstVisiblePosition != firstVisiblePosition || newLastVisiblePosition != lastVisiblePosition) {
                    didViewSetChange = true;
                }

                firstRowOffset = adjustedFirstRow;
                contentBottom = newContentBottom;
                firstVisiblePosition = newFirstVisiblePosition;
                lastVisiblePosition = newLastVisiblePosition;
            }
        } else {
            {
                // Create new firstRowOffset in concordance with dy
                final int newFirstRow = firstRowOffset - dy;
                // Scrolling up starts the search from the last visible item and walks upward.
                Pair<Integer, Integer> range = findRangeFromBottom(lastVisiblePosition, newFirstRow);
                int newFirstVisiblePosition = range.first;
                int newLastVisiblePosition = range.second;

                int newContentBottom = getTileRect(newFirstVisiblePosition, newFirstRow).top
                        + getRangeHeight(newFirstVisiblePosition, newLastVisiblePosition);
                int adjustedFirstRow = newFirstRow;
                // Refit visible positions to new screen height
                if (adjustedFirstRow > 0) {
                    adjustedFirstRow = 0;
                    delta = -(firstRowOffset);
                    range = findRangeFromTop(newFirstVisiblePosition, adjustedFirstRow);
                    newFirstVisiblePosition = range.first;
                    newLastVisiblePosition = range.second;
                    newContentBottom = getTileRect(newFirstVisiblePosition, adjustedFirstRow).top
                            + getRangeHeight(newFirstVisiblePosition, newLastVisiblePosition);
                }

                // Update visible positions if anything has changed.
                if (newFirstVisiblePosition != lastVisiblePosition || newLastVisiblePosition != lastVisiblePosition) {
                    didViewSetChange = true;
                }

                firstRowOffset = adjustedFirstRow;
                contentBottom = newContentBottom;
                firstVisiblePosition = newFirstVisiblePosition;
                lastVisiblePosition = newLastVisiblePosition;
            }
        }

        // Attached views move first, so views that layoutVisibleTiles keeps are already in place.
        offsetChildrenVertical(delta);

        if (didViewSetChange) {
            layoutVisibleTiles(recycler, firstRowOffset);
        }
        return -delta;
    }

    private static void markNeedsLayout(final View v, final boolean needsLayout) {
        final LayoutParams lp = (LayoutParams) v.getLayoutParams();
        lp.setNeedsLayout(needsLayout);
    }

    @Override
    public void onItemsChanged(final RecyclerView recyclerView) {
        super.onItemsChanged(recyclerView);
        // Recompute the visible range and offsets for the new item count.
        final int itemCount = getItemCount();
        if (itemCount > 0) {
            final int visibleBottomLimit = Math.min(lastVisiblePosition, itemCount - 1);
            // The last visible item is gone. If the rows up to the new last item are taller than
            // the view, their end is anchored at the view's bottom: height 1000 with 1500 pixels
            // of rows gives offset -500. Otherwise every item shows from the top.
            if (visibleBottomLimit < lastVisiblePosition) {
                final int visibleTop = firstRowOffset;
                final int boundsBottom = visibleTop + getRangeHeight(0, visibleBottomLimit);

                int mEndPosition;
                int mEndRowOffset;
                int mTopPosition;
                int newContentBottom;
                final int height = getHeight();
                final int delta = boundsBottom - visibleTop;
                if (delta > height) {
                    mEndRowOffset = visibleTop + (height - boundsBottom);
                    mEndPosition = visibleBottomLimit;

                    final Pair<Integer, Integer> range = findRangeFromBottom(mEndPosition, mEndRowOffset);
                    int totalHeight = getRangeHeight(range.first, range.second);
                    newContentBottom = mEndRowOffset + totalHeight;
                    mTopPosition = range.first;
                    mEndPosition = range.second;
                } else {
                    mEndRowOffset = 0;
                    mEndPosition = itemCount - 1;
                    mTopPosition = 0;

                    newContentBottom = getRangeHeight(mTopPosition, mEndPosition);
                }

                firstVisiblePosition = mTopPosition;
                lastVisiblePosition = mEndPosition;
                firstRowOffset = mEndRowOffset;
                contentBottom = newContentBottom;
            } else {
                // The last visible position still exists, so the range is searched again from the
                // current first position and offset.
                final Pair<Integer, Integer> range = findRangeFromTop(firstVisiblePosition, firstRowOffset);
                firstVisiblePosition = range.first;
                lastVisiblePosition = range.second;
                contentBottom = firstRowOffset + getRangeHeight(0, lastVisiblePosition);
            }

        } else {
            // With no items, the visible state resets to the top.
            firstVisiblePosition = 0;
            lastVisiblePosition = 0;
            firstRowOffset = 0;
            contentBottom = 0;
        }
    }

    @Override
    public void onItemsUpdated(final RecyclerView recyclerView, final int positionStart, final int itemCount) {
        super.onItemsUpdated(recyclerView, positionStart, itemCount);
        for (int i = 0; i < itemCount; ++i) {
            final View v = findViewByPosition(positionStart + i);
            if (v != null) {
                // The next layoutVisibleTiles recycles and rebinds these views.
                markNeedsLayout(v, true);
            }
        }
    }

    @Override
    public void smoothScrollToPosition(final RecyclerView recyclerview, final RecyclerView.State state,
            final int position) {
        final LinearSmoothScroller scroller = new LinearSmoothScroller(context) {
            @Override
            public PointF computeScrollVectorForPosition(final int position) {
                // Only y is set: it is the tile's current top relative to the view, negative when
                // the tile is above, which gives the scroller its direction.
                final Rect rect = getTileRect(position, firstRowOffset);
                return new PointF(0, rect.top);
            }
        };

        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
