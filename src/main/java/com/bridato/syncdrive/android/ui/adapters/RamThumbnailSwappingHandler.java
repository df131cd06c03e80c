/*
 * Decides, from grid scroll events and a memory reading, which item ranges to scan for thumbnail
 * uids and which uncached pages to prefetch. It also tunes a view threshold that controls whether
 * thumbnails are requested. onScrolled turns the first visible position and direction into a
 * look-ahead window of rowsAhead items and collects uids of picture, movie and share items in it.
 * It then asks the paging mechanism to prefetch the first gap or the nearest uncached page, and
 * passes the cache manager's count for the collected uids to adjustThreshold. checkMemory calls
 * adjustThreshold when a reading exceeds the view threshold. Prefetch requests are remembered for
 * 25 seconds, at most 12 at a time, so the same start position is not requested twice. setColumns
 * must set a non-zero column count before onScrolled does any work.
 */
package com.bridato.syncdrive.android.ui.adapters;

import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.MovieDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PictureDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.thumbnails.ThumbnailCacheManager;
import com.minonia.android.util.Log;

import java.util.ArrayList;

import javax.inject.Provider;

public class RamThumbnailSwappingHandler<T extends AbstractDescriptionItem> {

    /**
     * Scroll direction reported by the caller; on the first event after a change of direction,
     * only the new direction is recorded.
     */
    public enum ViewMovingAction{
        TO_TOP,
        TO_BOTTOM
    }

    private final Log log;
    private final Provider<ThumbnailCacheManager> thumbnailCacheManager;
    private final AbstractListPagingMechanism<T> pagingMechanism;

    /**
     * Direction of the previous scroll event; starts as TO_BOTTOM.
     */
    private ViewMovingAction movingAction = ViewMovingAction.TO_BOTTOM;

    /**
     * Upper bound for viewThreshold: 8500 when scaling is supported, 7500 when it is not.
     */
    private float maxThreshold;

    /**
     * Memory level above which checkMemory stops requesting thumbnails and retunes; starts at 1800
     * and moves in steps of 100, 300, 600 or 1200.
     */
    private float viewThreshold = 1800;

    /**
     * Normalized position of the last event that passed the scroll-distance check.
     */
    private int lastPosition;

    /**
     * Recent prefetch requests stored as {start position, time in ms} pairs, oldest first.
     */
    private ArrayList<long[]> recentRequests = new ArrayList<>();

    /**
     * Scratch list of uids collected during one onScrolled call; cleared before and after use.
     */
    private ArrayList<String> pendingUids = new ArrayList<>();

    /**
     * leftOver value from the previous adjustThreshold call, used to size the next decrease.
     */
    private int previousCount;

    /**
     * Limits on previousCount that pick a 300, 600 or 1200 decrease: 8 and 18 when scaling is
     * supported, 3 and 5 when it is not.
     */
    private int lowMemoryThreshold;

    private int highMemoryThreshold;

    /**
     * Start of the last upward and downward windows scanned; an event that produces the same start
     * again is ignored.
     */
    private int lastTopIndex;

    private int lastBottomIndex;

    private int columnCount;

    /**
     * Minimum movement in items, three rows' worth, before a same-direction event triggers a scan.
     */
    private int scrollThreshold;

    /**
     * Window size in item positions; it is added to or subtracted from the position directly, not
     * multiplied by columnCount.
     */
    private int rowsAhead;

    public RamThumbnailSwappingHandler(Log log,
            Provider<ThumbnailCacheManager> thumbnailCacheManager,
            AbstractListPagingMechanism<T> pagingMechanism,
            boolean scalingSupported) {
        this.log = log;
        this.thumbnailCacheManager = thumbnailCacheManager;
        this.pagingMechanism = pagingMechanism;

        if (scalingSupported) {
            maxThreshold = 8.5f * 1000f;
            lowMemoryThreshold = 8;
            highMemoryThreshold = 18;
        } else {
            maxThreshold = 7.5f * 1000f;
            lowMemoryThreshold = 3;
            highMemoryThreshold = 5;
        }
    }

    /**
     * For example, setColumns(20, 4) gives a 20-item look-ahead and a scroll threshold of 12
     * items.
     */
    public final void setColumns(int rows, int columns) {
        rowsAhead = rows;
        columnCount = columns;
        scrollThreshold = columnCount * 3;
    }
    
    /**
     * Simple dynamic memory threshold handler
    */
    public final boolean checkMemory(float memorySize) {
        // A reading above viewThreshold retunes with the current cached count and returns false.
        // Otherwise the result is memorySize <= maxThreshold, and because viewThreshold never
        // rises above maxThreshold - 100, that holds for any non-NaN reading that gets here.
        // Example with scaling: 1500 returns true, while 2000 retunes and returns false.
        boolean requestingThumbnails = false;
        if(memorySize > viewThreshold){

            adjustThreshold(thumbnailCacheManager.get().getCachedCount());
        } else {
            requestingThumbnails = memorySize <= maxThreshold;
        }
        return requestingThumbnails;

    }

    /**
     * leftOver 0 grows viewThreshold by 100, up to maxThreshold - 100 at most; with a max of 8500,
     * 8300 becomes 8400 and stops there. leftOver 1 only logs. Any other value, including a
     * negative one, shrinks the threshold once it exceeds 1900, by an amount chosen from the
     * previous call's leftOver. Example with scaling: previousCount 5 subtracts 300, 10 subtracts
     * 600 and 20 subtracts 1200.
     */
    private void adjustThreshold(int leftOver) {
        if (leftOver == 0) {
            // All thumbnails loaded, we still have RAM, so increase view threshold
            if (viewThreshold < maxThreshold - 100) {
                viewThreshold += 100;
            }
        } else if (leftOver > 0 && 2 > leftOver) { // allow couple
            log.verboseFormat("RamThumbnailSwappingHandler", "good catch!, VT: %d", (int) viewThreshold);
        } else {
            // We have some thumbnails left, we hit the threshold
            if (1900 < viewThreshold) {
                if (previousCount < lowMemoryThreshold) {
                    viewThreshold -= 300;
                } else if (previousCount < highMemoryThreshold) {
                    viewThreshold -= 600;
                } else {

                    viewThreshold -= 1200;
                    log.verboseFormat("RamThumbnailSwappingHandler",
                                      "Remains{P: %d, C: %d}, T2: %d, VT: %d",
                                      previousCount,
                                      leftOver,
                                      highMemoryThreshold,
                                      (int) viewThreshold);
                }
            }
        }
        // Stored after the decision, so the next call sizes its decrease from this value.
        previousCount = leftOver;
    }

    private void recordRequests(int[] request) {
        if (request == null || request.length <= 0) {
            return;
        }
        // Drops the oldest entries until the existing ones plus the new batch fit within 12,
        // clears the list if its newest survivor is stale, then appends each position with the
        // current time.
        while ((recentRequests.size() + request.length) > 12) {
            // remove the oldest one
            recentRequests.remove(0);
        }

        removeStaleRequests();

        for (final int position : request) {
            recentRequests.add(new long[] { position, System.currentTimeMillis() });
        }
    }

    private void removeStaleRequests() {

        final int lastIndex = recentRequests.size();
        if (lastIndex > 0) {
            final long[] armTime = recentRequests.get(recentRequests.size() - 1);
            final int requestTime = 25 * 1000; // in ms 25 seconds
            // Only the newest entry is checked, since entries are appended in time order. Math.abs
            // also clears the list when that timestamp lies more than 25 s in the future.
            if (requestTime < Math.abs(System.currentTimeMillis() - armTime[1])) {
                recentRequests.clear();
                log.verboseFormat("RamThumbnailSwappingHandler", "all Rs are too old, clear,remved: %d", lastIndex);
            }
        }
    }

    /**
     * Matches on start position only; age is handled by removeStaleRequests.
     */
    private boolean containsRequest(int startPosition) {
        for (long[] path : recentRequests) {
            if ((int) path[0] == startPosition) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first entry with this position, then prunes stale entries.
     */
    public final void removeRequest(int position) {

        for (int i = 0; i < recentRequests.size(); i++) {

            if (recentRequests.get(i)[0] == position) {
                recentRequests.remove(i);
                break;
            }
        }
        removeStaleRequests();
    }

    private static boolean isThumbnailable(AbstractDescriptionItem item) {

        return (item instanceof PictureDescriptionItem || item instanceof MovieDescriptionItem || item instanceof ShareDescriptionItem);
    }

    /**
     * Handles swapping of thumbnails depending on approximately visible view position on a grid view.
     * Thumbnails are only requested while the scroll direction stays the same.
     */
    public final void onScrolled(final int firstVisible, final ViewMovingAction action) {

        // Guards the modulo and division below, which need a non-zero column count.
        if (this.columnCount == 0) {
            log.verboseFormat("RamThumbnailSwappingHandler", "mNumberofColumns is 0");
            return;
        }

        final int numberOfColumns = this.columnCount;

        int position = firstVisible;
        // Example with 4 columns: TO_BOTTOM with firstVisible 9 rounds up to 12, the start of the
        // next row, while TO_TOP keeps 9.
        if (ViewMovingAction.TO_BOTTOM == action && position % numberOfColumns != 0) {
            // adjusting position if not first position in row
            position = ((position / numberOfColumns) + 1) * numberOfColumns;
        }

        // Repeated events for the same position and direction do nothing.
        if (lastPosition == position && movingAction == action) {
            return;
        }

        int leftOver = 0;

        // A change of direction skips the scan: leftOver stays 0, adjustThreshold(0) runs,
        // movingAction is updated and lastPosition keeps its old value.
        if (movingAction == action) {
            int distance = Math.abs(position - lastPosition);
            // Example: with a threshold of 12 and lastPosition 40, an event at 48 is ignored and
            // one at 52 goes ahead.
            if (distance < scrollThreshold) {
                return;
            }

            pendingUids.clear();

            int startPosition;
            int i;
            int prevRequest = -1;

            if (ViewMovingAction.TO_TOP == action) {
                // The upward window starts rowsAhead items above the position, clamped to 0.
                startPosition = position - (1 * rowsAhead);
                if (startPosition < 0) {
                    startPosition = 0;
                }
                if (lastTopIndex == startPosition) {
                    return;
                }
                int diff = position - startPosition;

                // movingAction equals action here, so the window shrinks to the part the last
                // upward scan did not cover. Example: position 100, rowsAhead 20 and lastTopIndex
                // 90 give start 80 and diff 10, so 80 to 89 are scanned.
                if ((ViewMovingAction.TO_TOP == movingAction) && diff >= Math.abs(lastTopIndex - startPosition)) {
                    diff = Math.abs(lastTopIndex - startPosition);
                }

                // handleSkipped allows at most one gap-triggered prefetch per scan, made at the
                // first missing item.
                boolean handleSkipped = false;
                i = startPosition;
                for (; i < startPosition + diff; i++) {
                    final T item = pagingMechanism.peekItem(i);

                    if (item != null && item.getItemUid() != null) {
                        if (isThumbnailable(item)) {
                            pendingUids.add(item.getItemUid());
                        }
                    } else if (item == null && !handleSkipped) {
                        // peek item proved to be null - discovered an area
                        // with no data - this is most likely when scrolling
                        // beyond cached data
                        final int page = pagingMechanism.getPageStart(i);

                        int pageRequested = pagingMechanism.computeStartPosition(i, -1);

                        // The computed start position of the gap is checked against recent
                        // requests to avoid a duplicate prefetch.
                        if (!containsRequest(pageRequested)) {
                            int[] requestPages = pagingMechanism.prefetchPages(page, 1, -1);
                            recordRequests(requestPages);
                        }
                        handleSkipped = true;
                    }
                }
                // With no gap in the window, the nearest uncached page above startPosition is
                // looked up; it is prefetched if its first item is missing and not yet requested.
                if (!handleSkipped) {
                    // Scrolling to top, find out previous page
                    prevRequest = pagingMechanism.findNearestUncachedPage(startPosition, false, 5);
                    if (-1 != prevRequest) {
                        int pageRequested =
                                pagingMechanism.computeStartPosition(startPosition, -prevRequest);
                        final AbstractDescriptionItem pagedItem = pagingMechanism.peekItem(pageRequested);

                        if (pagedItem == null && !containsRequest(pageRequested)) {
                            int[] requestPages =
                                    pagingMechanism.prefetchPages(pageRequested, 0, -1);
                            recordRequests(requestPages);
                        }
                    }
                }

                // The cache manager's count for the collected uids becomes leftOver for
                // adjustThreshold.
                if (!pendingUids.isEmpty()) {
                    leftOver = thumbnailCacheManager.get().countCachedKeys(pendingUids);
                }
                lastTopIndex = startPosition;
            } else {

                // The downward window ends rowsAhead items below the position, clamped to the
                // total item count, and is scanned backwards from its last item. Example: position
                // 100, rowsAhead 20 and lastBottomIndex 110 give start 120 and diff 10, so 119
                // down to 110 are scanned.
                startPosition = position + (1 * rowsAhead);

                if (startPosition > pagingMechanism.getTotalItems()) {
                    startPosition = pagingMechanism.getTotalItems();
                }
                if (lastBottomIndex == startPosition) {
                    return;
                }
                int diff = startPosition - position;

                if (action == movingAction && diff >= Math.abs(lastBottomIndex - startPosition)) {
                    diff = Math.abs(lastBottomIndex - startPosition);
                }
                i = startPosition - 1;
                boolean handleSkipped = false;
                for (; i >= startPosition - diff; i--) {
                    final T item = pagingMechanism.peekItem(i);

                    if (item != null && item.getItemUid() != null) {
                        if (isThumbnailable(item)) {
                            pendingUids.add(item.getItemUid());
                        }
                    } else if (item == null && !handleSkipped) {
                        final int page = pagingMechanism.getPageStart(i);

                        int pageRequested = pagingMechanism.computeStartPosition(i, 1);

                        if (!containsRequest(pageRequested)) {
                            int[] requestPages = pagingMechanism.prefetchPages(page, 1, 1);
                            recordRequests(requestPages);
                        }
                        handleSkipped = true;
                    }
                }

                // Same fallback as the upward case, searching below startPosition for the next
                // uncached page.
                if (!handleSkipped) {
                    // Scrolling to bottom, find out next page
                    prevRequest = pagingMechanism.findNearestUncachedPage(startPosition, true, 5);
                    if (-1 != prevRequest) {
                        int pageRequested =
                                pagingMechanism.computeStartPosition(startPosition, prevRequest);
                        final AbstractDescriptionItem pagedItem = pagingMechanism.peekItem(pageRequested);

                        if (pagedItem == null && !containsRequest(pageRequested)) {
                            int[] requestPages =
                                    pagingMechanism.prefetchPages(pageRequested, 0, 1);
                            recordRequests(requestPages);
                        }
                    }
                }
                if (!pendingUids.isEmpty()) {
                    leftOver = thumbnailCacheManager.get().countCachedKeys(pendingUids);
                }
                lastBottomIndex = startPosition;
            }

            // Updated only after a scan, so the distance check measures from the last scanned
            // position.
            lastPosition = position;
        }

        adjustThreshold(leftOver);
        pendingUids.clear();
        movingAction = action;
    }
}
