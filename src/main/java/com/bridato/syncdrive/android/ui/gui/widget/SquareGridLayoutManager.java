package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.bridato.syncdrive.android.ui.adapters.AbstractDescriptionItemAdapter;

import java.lang.ref.WeakReference;

/**
 * {@link GridLayoutManager} that manages square items.
 * 
 * <p />
 * The column count and the item size are derived from the measured width, the wanted column width and the spacing.
 * Once measured, the attached {@link AbstractDescriptionItemAdapter} is asked to
 * {@link AbstractDescriptionItemAdapter#reloadData()} once.
 */
public class SquareGridLayoutManager extends GridLayoutManager {

    /** Whether the height is measured so that all rows of items fit in */
    private boolean fitToWidth;

    /**
     * Wanted column width in pixels. The column count comes from it, and items are widened from it
     * when enough width is left over.
     */
    private int initialColumnWidth;

    /**
     * Gap between items. Half of it goes on each side of an item as a margin, and the item height
     * includes it once.
     */
    private int spacing;

    /** Actual column width to be used for items */
    private int itemSize;

    /**
     * Rows that fit into the measured height. A partly visible row is counted.
     */
    private int visibleRowCount;

    /**
     * Set once the adapter has been asked to reload, so that reloadData() runs at most once per
     * manager.
     */
    private boolean measured;

    /**
     * Held weakly, so this manager alone does not keep the adapter reachable. The referent may
     * already be gone when measuring.
     */
    private WeakReference<AbstractDescriptionItemAdapter> adapterRef;

    /**
     * Last measured width and height. Layout values are recomputed only when one of them changes.
     * A first measure of 0 by 0 matches the initial values and computes nothing.
     */
    private int lastWidth;

    private int lastHeight;

    /**
     * Constructor.
     * 
     * @param context Current context, will be used to access resources.
     * @param initialColumnWidth The wanted width of a column; the actual width depends on the measured width, the
     *            number of columns available and the spacing.
     * @param minimumSpacing Minimum spacing between items
     */
    public SquareGridLayoutManager(final Context context, final int initialColumnWidth, final int minimumSpacing) {
        // the span count is set once the width is measured
        super(context, -1);

        this.initialColumnWidth = initialColumnWidth;
        this.spacing = minimumSpacing;
    }

    /**
     * Constructor.
     * 
     * @param context Current context, will be used to access resources.
     * @param initialColumnWidth The wanted width of a column; the actual width depends on the measured width, the
     *            number of columns available and the spacing.
     * @param minimumSpacing Minimum spacing between items
     * @param fitToWidth Whether the height is measured so that all rows of items fit in
     */
    public SquareGridLayoutManager(final Context context, final int initialColumnWidth, final int minimumSpacing,
            final boolean fitToWidth) {

        this(context, initialColumnWidth, minimumSpacing);
        this.fitToWidth = fitToWidth;

    }

    @Override
    public void onMeasure(final RecyclerView.Recycler recycler, final RecyclerView.State state, final int widthSpec,
            final int heightSpec) {
        if (fitToWidth) {

            // calculate visible column count, then the height of all rows
            final int specWidth = View.MeasureSpec.getSize(widthSpec);
            // n columns need n * column + (n - 1) * spacing, hence the extra spacing on both
            // sides. Example: width 1000, column 200, spacing 10 gives floor(1010 / 210) = 4.
            final int visibleColumnCount = Math.max(1,
                    (int) Math.floor((spacing + specWidth) * 1f / (spacing + initialColumnWidth)));

            final float rowCountInFloat = getItemCount() * 1f / visibleColumnCount;
            final int rowCountInInteger = (int) Math.ceil(getItemCount() / visibleColumnCount);

            // Example: 10 items in 4 columns give 2.5 against 2, so 3 rows.
            int rowCount = rowCountInInteger;

            // one more row for the items of an incomplete last row
            if (rowCountInFloat > rowCountInInteger) {
                rowCount = rowCountInInteger + 1;
            }

            // each row is as high as a column is wide
            final int specHeight = (specWidth / visibleColumnCount) * rowCount;

            // This replaces the parent's height spec. The view may be no taller than all rows
            // together, e.g. 3 rows of 1000 / 4 = 250 px give at most 750 px.
            final int heightSpecToSet = View.MeasureSpec.makeMeasureSpec(specHeight, View.MeasureSpec.AT_MOST);
            super.onMeasure(recycler, state, widthSpec, heightSpecToSet);
        } else {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }

        // These are the incoming specs, not the fit-to-width height, so the caching and row count
        // follow the parent's height.
        final int specWidth = View.MeasureSpec.getSize(widthSpec);
        final int specHeight = View.MeasureSpec.getSize(heightSpec);

        if (lastWidth != specWidth || lastHeight != specHeight) {

            lastWidth = specWidth;
            lastHeight = specHeight;

            int itemSizeToSet = initialColumnWidth;
            final int visibleColumnCount = Math.max(1,
                    (int) Math.floor((spacing + specWidth) * 1f / (spacing + itemSizeToSet)));
            // Example: 1000 - (4 * 200 + 3 * 10) = 170 px left. Half is 85 > 10, so items widen to
            // (1000 - 4 * 10) / 4 = 240.
            final int extraLeftSpace = specWidth
                    - (visibleColumnCount * initialColumnWidth + (visibleColumnCount - 1) * spacing);
            // when the space left at each side is wider than the spacing, widen the items to fill the width
            if (extraLeftSpace >> 1 > spacing) {
                // minus the spacing, as we count only the item spacing for later arithmetic
                itemSizeToSet = (specWidth - (spacing * visibleColumnCount)) / visibleColumnCount;
            }

            // Same formula as for columns but rounded up. Example: height 700 with item 240 and
            // spacing 10 gives ceil(710 / 250) = 3.
            visibleRowCount = (int) Math.ceil((spacing + specHeight) * 1f / (spacing + itemSizeToSet));

            setSpanCount(visibleColumnCount);

            itemSize = itemSizeToSet;

            AbstractDescriptionItemAdapter adapter = null;
            if (null != adapterRef) {
                adapter = adapterRef.get();
            }
            // Whichever comes first, this or onAdapterChanged with an adapter present, triggers
            // the single reload.
            if (!measured && null != adapter) {
                adapter.reloadData();
                measured = true;
            }

        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("hashCode==");
        builder.append(hashCode());
        builder.append(", mInitialColumnWidth==");
        builder.append(initialColumnWidth);
        builder.append(", mSpacing==");
        builder.append(spacing);
        builder.append(", mItemSize==");
        builder.append(itemSize);
        builder.append(", mMeasured==");
        builder.append(measured);
        builder.append(", mVisibleRowCount==");
        builder.append(visibleRowCount);
        return builder.toString();
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.LayoutManager#checkLayoutParams(android.support.v7.widget.RecyclerView.LayoutParams)
     */
    @Override
    public boolean checkLayoutParams(final android.support.v7.widget.RecyclerView.LayoutParams lp) {
        final LayoutParams generatedLp = (LayoutParams) super.generateDefaultLayoutParams();

        // half of the spacing on each side of an item
        final int spacing = this.spacing / 2;

        return null != lp && generatedLp.leftMargin == spacing && generatedLp.rightMargin == spacing
                && generatedLp.topMargin == spacing && generatedLp.bottomMargin == spacing
                && lp.height == itemSize + this.spacing && generatedLp.width == this.itemSize;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.LayoutManager#generateDefaultLayoutParams()
     */
    @Override
    public android.support.v7.widget.RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Example: itemSize 240, spacing 10 gives 240 x 250 with 5 px margins. An odd spacing
        // loses a pixel, e.g. 11 gives 5 per side.
        final GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(itemSize, itemSize + spacing);
        lp.width = itemSize;
        lp.height = itemSize + spacing;

        // half of the spacing on each side of an item
        final int spacing = this.spacing / 2;
        lp.setMargins(spacing, spacing, spacing, spacing);

        return lp;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.LayoutManager#generateLayoutParams(android.content.Context,
     * android.util.AttributeSet)
     */
    @Override
    public android.support.v7.widget.RecyclerView.LayoutParams generateLayoutParams(final Context c, final AttributeSet attrs) {
        // Attributes are not read. Size and margins always come from the measured itemSize and
        // spacing.
        final GridLayoutManager.LayoutParams lp = (LayoutParams) super.generateDefaultLayoutParams();
        lp.width = itemSize;
        lp.height = itemSize + spacing;

        // half of the spacing on each side of an item
        final int spacing = this.spacing / 2;
        lp.setMargins(spacing, spacing, spacing, spacing);

        return lp;
    }

    @Override
    public android.support.v7.widget.RecyclerView.LayoutParams generateLayoutParams(final android.view.ViewGroup.LayoutParams lp) {
        // The given params must already be GridLayoutManager.LayoutParams, or the cast throws
        // ClassCastException. The same object is changed and returned.
        final GridLayoutManager.LayoutParams generatedLp = (LayoutParams) lp;
        generatedLp.width = itemSize;
        generatedLp.height = itemSize + spacing;

        // half of the spacing on each side of an item
        final int spacing = this.spacing / 2;
        generatedLp.setMargins(spacing, spacing, spacing, spacing);

        return generatedLp;
    }

    /*
     * (non-Javadoc)
     * @see android.support.v7.widget.RecyclerView.LayoutManager#onAdapterChanged(android.support.v7.widget.
     * RecyclerView .Adapter, android.support.v7.widget.RecyclerView.Adapter)
     */
    @Override
    public void onAdapterChanged(final RecyclerView.Adapter oldAdapter, final RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);

        // Only AbstractDescriptionItemAdapter instances are remembered and possibly reloaded.
        if (newAdapter instanceof AbstractDescriptionItemAdapter) {
            final AbstractDescriptionItemAdapter adapter = (AbstractDescriptionItemAdapter) newAdapter;
            adapterRef = new WeakReference<AbstractDescriptionItemAdapter>(adapter);

            if (!measured) {
                adapter.reloadData();
                measured = true;
            }
        }
    }

    /**
     * Get the number of rows that fit into the measured height.
     * 
     * @return Number of rows that fit into the measured height.
     */
    public final int getVisibleRowCount() {
        return visibleRowCount;
    }

}
