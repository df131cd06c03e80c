/*
 * Shared base for RecyclerView adapters that show paged description items, optionally preceded by
 * one header row. Item data, selection and totals live in a paging mechanism that is assigned
 * outside this class, and every adapter position is shifted by the header count before it is
 * passed to that mechanism. When a page finishes loading, onPageLoaded decides whether to refresh
 * the list. It checks whether the total changed and whether the loaded range overlaps the rows on
 * screen, posts any refresh to the UI thread and reports the outcome to the paging activity. reset
 * drops the view, activity and header references until attachToActivity supplies new ones.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.widget.mosaic.MosaicLayoutManager;
import com.bridato.syncdrive.android.ui.util.ResourcesHelper;
import com.minonia.android.util.Log;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;

public abstract class AbstractDescriptionItemAdapter<T extends AbstractDescriptionItem, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements PagingAdapter<T> {

    protected final Context context;
    protected final Log log;
    protected final BaseActivityUtils activityUtils;
    protected final ApiConfigManager apiConfigManager;
    protected final ListQueryDto listQueryDto;
    /**
     * Set through member injection rather than by the constructor.
     */
    @Inject
    QueryLogicHelper mQueryLogicHelper;
    /**
     * Starts true and is only set to true here, when a loaded page overlaps the visible rows.
     * While it is false, onPageLoaded refreshes on every page whose load leaves the total
     * unchanged.
     */
    protected boolean sessionAllSet = true;
    /**
     * Source of items, selections and totals. getItemCount, getItem, refreshList and others call
     * it without a null check, so it must be set before a RecyclerView asks this adapter for rows.
     */
    protected AbstractListPagingMechanism<T> pagingMechanism;
    protected boolean gridMode;
    protected PagingActivity pagingActivity;
    protected LayoutInflater layoutInflater;
    protected boolean isTablet;
    protected boolean thumbnailSwapping;
    protected boolean loadingMore;
    protected final ResourcesHelper resourcesHelper;
    /**
     * Used only in grid mode, because getPageSize returns 12 in list mode.
     */
    protected int pageSize = 24;
    public DataViewFragment dataViewFragment;
    protected RecyclerView recyclerView;
    protected RamThumbnailSwappingHandler<T> thumbnailSwappingHandler;
    protected RamThumbnailSwappingHandler.ViewMovingAction viewMovingAction;
    protected View headerView;
    protected boolean hasHeader;
    /**
     * Number of rows before the first data row, kept at 0 or 1 by setHeaderView and reset. Every
     * data lookup subtracts it.
     */
    protected int headerCount;
    /**
     * First and last visible adapter positions from the last page-load check. They keep their
     * previous values when the layout manager is neither linear nor mosaic.
     */
    protected int[] visibleRange = new int[2];
    protected final Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider;
    /**
     * Magnitude of the last scroll speed, set by setScrollSpeed.
     */
    protected float scrollOffset;

    protected AbstractDescriptionItemAdapter(Context context,
                                             Log log,
                                             ApiConfigManager apiConfigManager,
                                             BaseActivityUtils activityUtils,
                                             ResourcesHelper resourcesHelper,
                                             PagingActivity pagingActivity,
                                             Provider<ThumbnailCacheManager> thumbnailCacheManagerProvider,
                                             ListQueryDto listQueryDto,
                                             RecyclerView recyclerView,
                                             int layoutMode) {
        this.context = context;
        this.log = log;
        this.apiConfigManager = apiConfigManager;
        this.activityUtils = activityUtils;
        this.thumbnailCacheManagerProvider = thumbnailCacheManagerProvider;
        this.listQueryDto = listQueryDto;
        // Layout modes 1 and 2 count as grid, and any other value, such as 0, gives list mode.
        // This choice affects the page size and the scroll-boundary check.
        gridMode = (1 == layoutMode)
                || (2 == layoutMode);
        this.pagingActivity = pagingActivity;
        this.resourcesHelper = resourcesHelper;
        this.recyclerView = recyclerView;

        // The tablet flag is read once here and is not refreshed later.
        this.isTablet = this.activityUtils.isTablet();

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rebinds the adapter to a new activity and RecyclerView, for example after reset cleared
     * them. The paging mechanism must already be assigned because it is called without a null
     * check.
     */
    public void attachToActivity(PagingActivity pagingActivity, RecyclerView recyclerView) {
        this.pagingActivity = pagingActivity;
        this.pagingMechanism.setPagingActivity(pagingActivity);
        this.recyclerView = recyclerView;
    }

    public abstract void reloadData();

    @Override
    public int getItemCount() {
        // Adds the header row to the item total, so 30 items with a header give 31 rows.
        return pagingMechanism.getItemTotal() + headerCount;
    }

    public final int getDataCount() {
        return pagingMechanism.getItemTotal();
    }

    public final T getItem(int position) {
        // Header positions have no item and give null. Other positions are shifted down, so with a
        // header, position 1 reads item 0.
        return position < headerCount ? null : pagingMechanism.getItem(position - headerCount);
    }

    public final T getCachedItem(int position) {
        // Uses the same position mapping as getItem but reads through the paging mechanism's
        // peekItem instead of getItem.
        return position < headerCount ? null : pagingMechanism.peekItem(position - headerCount);
    }

    public final void refreshList() {

        log.verboseFormat("AbstractDescriptionItemAdapter", "refreshList()");
        pagingMechanism.invalidateAndRefresh();
    }

    public final boolean isPagingActive() {
        // Returns false when no paging mechanism is set yet.
        return (pagingMechanism != null) && (pagingMechanism.isRefreshing());
    }

    public final void setPagingEnabled(boolean pagingEnabled) {
        if (pagingMechanism != null) {
            pagingMechanism.setRefreshing(pagingEnabled);
        }
    }

    public abstract List<String> getItemIds();

    @Override
    public void onPageLoaded(boolean notifyBefore,
                             int pageIndex, DescriptionContainer<T> response, boolean processingOnly) {
        // Tells the paging activity at the end whether a refresh was actually requested.
        boolean mDataSetChangeDispatched = false;
        log.verboseFormat("AbstractDescriptionItemAdapter", "dataSetChanged(3p), equalContent: %b, response: %s", processingOnly, response);
        if (!processingOnly) {
            // When the total is unchanged, a refresh happens only for pages that touch the visible
            // rows or while sessionAllSet is false. A changed total always refreshes because the
            // row count differs.
            if (pagingMechanism.getPreviousTotal() == pagingMechanism.getItemTotal()) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    visibleRange[0] = linearLayoutManager.findFirstVisibleItemPosition();
                    visibleRange[1] = linearLayoutManager.findLastVisibleItemPosition();
                } else if (layoutManager instanceof MosaicLayoutManager) {
                    MosaicLayoutManager mosaicLayoutManager = (MosaicLayoutManager) layoutManager;
                    visibleRange[0] = mosaicLayoutManager.getFirstVisiblePosition();
                    visibleRange[1] = mosaicLayoutManager.getLastVisiblePosition();
                }
                // Response items are 1-based, so they are shifted to 0-based adapter positions after
                // the header; for example, with no header, items 25..48 become 24..47.
                int uRS1 = response.getStartItem() - 1 + headerCount,
                    uRS2 = response.getEndItem() - 1 + headerCount;
                // The updated range overlaps the currently visible range
                boolean isDispatchAllowed = visibleRange[0] <= uRS2 && visibleRange[1] >= uRS1;
                log.verboseFormat("AbstractDescriptionItemAdapter", "dataSetChanged(3p), mSessionAllSet: %b, intercepted: %b, dR{%d, %d}, uR{%d, %d}, response: %s",
                        sessionAllSet, isDispatchAllowed, visibleRange[0], visibleRange[1], uRS1, uRS2, response);
                // Example: with visible rows 10..20 and updated rows 24..47 there is no overlap,
                // so nothing is dispatched while sessionAllSet is true. With visible rows 20..30
                // the ranges overlap, so the refresh runs and sessionAllSet stays true.
                if (!sessionAllSet || isDispatchAllowed) {
                    if (isDispatchAllowed) {
                        sessionAllSet = true;
                    }
                    onDataChanged();
                    mDataSetChangeDispatched = true;
                }
            } else {
                log.verboseFormat("AbstractDescriptionItemAdapter", "dataSetChanged(3p), tN{p: %d, c: %d}", pagingMechanism.getPreviousTotal(), pagingMechanism.getItemTotal());
                onDataChanged();
                mDataSetChangeDispatched = true;
            }
        } else {
            log.verboseFormat("AbstractDescriptionItemAdapter", "dataSetChanged(3p), equalContent: %b, response: %s", true, response);
        }

        // Removes the swapping request keyed by the page's 1-based start item, whether or not a
        // refresh was dispatched.
        if (thumbnailSwapping && (thumbnailSwappingHandler != null)) {
            thumbnailSwappingHandler.removeRequest(response.getStartItem());
        }
        if (pagingActivity != null) {
            pagingActivity.onDataSetChanged(mDataSetChangeDispatched);
        }
    }

    @Override
    public final void onDataChanged() {
        // notifyDataSetChanged is posted through the activity's runOnUiThread so this method can
        // be called from any thread. When there is no paging activity, such as after reset,
        // nothing is refreshed.
        if (pagingActivity != null) {
            pagingActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.verboseFormat("AbstractDescriptionItemAdapter", "dataSetChanged()");
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the header row only while a header view is set. Every other row, including
        // every row when there is no header, is type 1.
        return ((headerView != null) && (position < headerCount)) ? 0 : 1;
    }

    public final boolean isLoadingMore() {
        return loadingMore;
    }

    public final void setLoadingMore(boolean isLoadingMore) {
        loadingMore = isLoadingMore;
    }

    public abstract boolean isSelectable();

    public final void setItemSelected(T item, boolean checked) {
        if (pagingMechanism != null) {
            pagingMechanism.setItemSelected(item, checked);
        }
    }

    public final boolean isItemSelected(T item) {
        // Returns false when no paging mechanism exists; otherwise the answer comes from
        // syncItemSelection.
        return (pagingMechanism != null) && pagingMechanism.syncItemSelection(item);
    }

    public void clearSelection() {
        if (pagingMechanism != null) {
            pagingMechanism.clearSelection();
        }
    }

    public final List<T> getSelectedItems() {
        // Returns null, not an empty list, when there is no paging mechanism.
        return pagingMechanism != null ? pagingMechanism.getSelectedItems() : null;
    }

    /**
     * Detaches this adapter from the RecyclerView and clears the header state and the stored
     * references. Afterwards onDataChanged does nothing, and methods that read recyclerView need
     * attachToActivity to run first.
     */
    public void reset() {
        if (pagingMechanism != null) {
            pagingMechanism.onResume();
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        hasHeader = false;
        headerCount = 0;
        headerView = null;
        recyclerView = null;
        pagingActivity = null;
        layoutInflater = null;
    }

    public final int getSelectedCount() {
        // Returns 0 when no paging mechanism exists.
        return pagingMechanism != null ? pagingMechanism.getTotalItems() : 0;
    }

    public final void clearPaging() {
        pagingMechanism.onPause();
    }

    public final String getSearchKey() {
        return pagingMechanism.getTitleString();
    }

    public final String getSearchValue() {
        return pagingMechanism.getEmptyMessage();
    }

    /**
     * Only one header is supported: a non-null view sets the count to 1 and null sets it to 0. No
     * refresh is triggered here, so callers must notify the RecyclerView themselves.
     */
    public final void setHeaderView(final View headerView) {
        this.headerView = headerView;
        if (headerView != null) {
            hasHeader = true;
            headerCount = 1;
        } else {
            hasHeader = false;
            headerCount = 0;
        }
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    public final int getItemPosition(T item) {
        // Returns -1 when no paging mechanism exists.
        return pagingMechanism != null ? pagingMechanism.getItemPosition(item) : -1;
    }

    public final void toggleItemAt(int startItem) {
        pagingMechanism.refreshFrom(pagingMechanism.computeStartPosition(startItem, 1));
    }

    /**
     * Only boundary 0 with a position above 0 and a layout manager present is checked, and every
     * other case returns false. Grid mode and mosaic layouts compare against the first visible row
     * and list mode against the last, so in list mode position 5 with a last visible row of 8
     * gives true. It reads recyclerView, so it must not run between reset and attachToActivity.
     */
    protected final boolean isAtScrollBoundary(int boundary, int position) {
        boolean result = false;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if ((boundary == 0) && (position > 0) && (layoutManager != null)) {
            if (layoutManager instanceof LinearLayoutManager) {
                final LinearLayoutManager linearLayoutManager = LinearLayoutManager.class.cast(layoutManager);
                if (gridMode) {
                    result = linearLayoutManager.findFirstVisibleItemPosition() > position;
                } else {
                    result = linearLayoutManager.findLastVisibleItemPosition() > position;
                }
            } else if (layoutManager instanceof MosaicLayoutManager) {
                final MosaicLayoutManager mosaicLayoutManager = MosaicLayoutManager.class.cast(layoutManager);
                result = mosaicLayoutManager.getFirstVisiblePosition() > position;
            }
        }
        return result;
    }

    protected final int getPageSize() {
        // Grid mode uses the pageSize field, 24 unless changed, and list mode always uses 12.
        return gridMode ? pageSize : 12;
    }

    @Override
    public final int indexOfItem(T item) {
        return pagingMechanism.getPageStartForItem(item);
    }

    public final void setCurrentPage(int startItem) {
        pagingMechanism.refreshPageFor(startItem);
    }

    public final boolean hasMoreItems() {
        return !pagingMechanism.isEndReached();
    }

    public final void setScrollSpeed(float speed) {
        // Keeps only the magnitude, so -3.5 and 3.5 both store 3.5.
        scrollOffset = Math.abs(speed);
    }

    public final void setScrollDirection(float speed) {
        if (pagingMechanism != null) {
            // A negative speed selects TO_TOP and passes true to setSelectable. Zero or a positive
            // speed selects TO_BOTTOM and passes false; the moving action is set even when no
            // paging mechanism exists.
            pagingMechanism.setSelectable(speed < 0);
        }
        viewMovingAction = speed < 0 ? RamThumbnailSwappingHandler.ViewMovingAction.TO_TOP
                : RamThumbnailSwappingHandler.ViewMovingAction.TO_BOTTOM;
    }

    public void setDataViewFragment(DataViewFragment fragment) {
        dataViewFragment = fragment;
    }

    public final int getExtraItemCount() {
        // For document, album and playlist queries, returns the row count of the fragment's
        // adapter when that adapter has rows. Any other type, a null type, a missing fragment or
        // adapter, or an empty adapter gives 0.
        if (("DOCUMENT".equals(listQueryDto.getTypeOfItem())
                || "GALLERY_ALBUMS".equals(listQueryDto.getTypeOfItem())
                || "PLAYLISTS".equals(listQueryDto.getTypeOfItem()))
                && dataViewFragment != null && dataViewFragment.getAdapter() != null
                && dataViewFragment.getAdapter().getItemCount() > 0) {
            return dataViewFragment.getAdapter().getItemCount();
        }
        return 0;
    }

    public final int getHeaderCount() {
        return headerCount;
    }

    public final List<T> getAllItems() {
        return pagingMechanism.getAllItems();
    }

}
