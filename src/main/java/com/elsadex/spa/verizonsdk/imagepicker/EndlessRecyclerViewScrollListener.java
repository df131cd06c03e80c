/*
 * Watches grid scrolling and asks for the next page through onLoadMore, passing the page number
 * and the current item count. It keeps the item count it last saw, a page counter and a loading
 * flag between calls. A drop in the item count resets the page counter, and a rise clears the flag
 * so the next page may be requested.
 */
package com.elsadex.spa.verizonsdk.imagepicker;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore once the last visible item comes within visibleThreshold items of the end.
 * loading stays true until the item count grows, so only one page is requested at a time.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = true;
    private int startingPageIndex = 0;

    RecyclerView.LayoutManager layoutManager;

    public EndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // The threshold is counted in items and covers five rows of the grid, so with 4 spans it
        // is 20.
        this.visibleThreshold = this.visibleThreshold * layoutManager.getSpanCount();
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    public final int getVisibleThreshold() {
        return visibleThreshold;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = 0;

        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);

            // The largest of the per-span last positions is taken as the last visible item.
            for (int i = 0; i < lastVisibleItemPositions.length; i++) {
                if (i == 0) {
                    lastVisibleItemPosition = lastVisibleItemPositions[i];
                } else if (lastVisibleItemPositions[i] > lastVisibleItemPosition) {
                    lastVisibleItemPosition = lastVisibleItemPositions[i];
                }
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        if (totalItemCount < previousTotal) {
            currentPage = startingPageIndex;
            previousTotal = totalItemCount;
            if (totalItemCount == 0)
                this.loading = true;
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
        }

        // Example with 4 spans: with 20 items loaded and last visible position 3, 3 + 20 > 20, so
        // onLoadMore(1, 20) runs and loading stays true until the count passes 20.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }
}
