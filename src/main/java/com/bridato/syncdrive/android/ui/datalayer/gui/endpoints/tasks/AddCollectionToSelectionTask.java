package com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongGroupsDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.TimeLineDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.model.util.AsyncTask;
import com.bridato.syncdrive.android.model.util.SelectionHandler;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanism;
import com.bridato.syncdrive.android.ui.adapters.DynamicListsPagingMechanismFactory;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.os.LooperUtils;

import java.util.List;

/**
 * This class retrieves all the items from a given collection, and inserts those
 * into the selection handler.
 * It uses the {@link DynamicListsPagingMechanism} to request page by page until the end of the collection.
 */
public class AddCollectionToSelectionTask implements PagingAdapter {

    /**
     * Created anew by startPaging and set back to null by stopPaging, so a StoreToDbTask that
     * completes after a stop finds null here and requests no further page.
     */
    protected DynamicListsPagingMechanism pagingMechanism;

    protected PagingActivity pagingActivity;

    protected ListQueryDto query;

    /**
     * Starts at -1 and is only read and written through getCurrentPosition and setCurrentPosition;
     * none of the paging logic in this class uses it.
     */
    private volatile int currentPosition = -1;

    private final Log log;

    private final LooperUtils looperUtils;

    private final DynamicListsPagingMechanismFactory pagingMechanismFactory;

    /**
     * Shared with other tasks: startPaging registers this task as the current one, and
     * onPageLoaded discards pages whenever isActive reports that another task has taken over.
     */
    private final AddCollectionToSelectionState state;

    private final SelectionHandler selectionHandler;
    
    private final OnFinishedListener listener;

    public AddCollectionToSelectionTask(Log log, LooperUtils looperUtils, SelectionHandler selectionHandler,
            DynamicListsPagingMechanismFactory pagingMechanismFactory, QueryLogicHelper queryLogicHelper,
            PagingActivity pagingActivity, List<DescriptionItem> selectedItems,
            AddCollectionToSelectionState state, OnFinishedListener listener,
            boolean isSongGroups, boolean isTimeLineSelection, ListQueryDto query) {
        this.log = log;
        this.looperUtils = looperUtils;
        this.selectionHandler = selectionHandler;
        this.pagingMechanismFactory = pagingMechanismFactory;
        this.pagingActivity = pagingActivity;
        this.state = state;
        this.listener = listener;
        // Works on a new ListQueryDto built from the caller's query. The timeline check comes
        // first, so a selection flagged as both timeline and song groups gets the timeline query.
        this.query = new ListQueryDto(query);
        if (isTimeLineSelection) {
            this.query = queryLogicHelper.buildTimelineQuery(this.query, selectedItems);
            // Keeps the caller's sort order on the query returned by buildTimelineQuery.
            this.query.setSorting(query.getSorting());
        }
        else if(isSongGroups){
            // The song-groups query is rebuilt from the selected items, and the caller's sorting
            // is replaced. Each of the three sort fields is ascending. For example, an ALBUMS
            // query becomes SONG_WITH_SPECIFIC_ALBUM sorted by album, then title, then name. Any
            // other type keeps its type and gets only the sort type, with no field.
            this.query = QueryLogicHelper.buildQueryForItems(selectedItems);
            SortInfoDto sortInfo = new SortInfoDto();
            sortInfo.setSortType("asc,asc,asc");
            if ("ALBUMS".equals(this.query.getTypeOfItem())) {
                sortInfo.setField("album,title,name");
                this.query.setTypeOfItem("SONG_WITH_SPECIFIC_ALBUM");
            }
            else if ("ARTISTS".equals(this.query.getTypeOfItem())) {
                sortInfo.setField("artist,title,name");
                this.query.setTypeOfItem("SONG_WITH_SPECIFIC_ARTIST");
            }
            else if ("GENRES".equals(this.query.getTypeOfItem())) {
                sortInfo.setField("genre,title,name");
                this.query.setTypeOfItem("SONG_WITH_SPECIFIC_GENRE");
            }
            this.query.setSorting(sortInfo);
        }
    }

    /**
     * Checks if all and only song groups are among selected items
     * @param selectedItems_
     * @return true if all and only song groups are among selected items
     */
    public static boolean isSongGroupsSelection(final List<DescriptionItem> selectedItems_) {
        // An empty list returns true, because the loop never runs. Playlist groups make the result
        // false even though they are SongGroupsDescriptionItem instances.
        boolean applyQueryOnSongGroups = true;
        for (final DescriptionItem descriptionItem : selectedItems_) {
            if (!(descriptionItem instanceof SongGroupsDescriptionItem)) {
                applyQueryOnSongGroups = false;
                break;
            }
            else if ("PLAYLISTS".equals(((SongGroupsDescriptionItem) descriptionItem).getTypeOfItem())) {
                applyQueryOnSongGroups = false;
                break;
            }
        }

        return applyQueryOnSongGroups;
    }

    /**
     * Checks if all selected items are timeline items
     * @param selectedItems_
     * @return true if all selected items are timeline items
     */
    public static boolean isTimeLineSelection(final List<DescriptionItem> selectedItems_) {
        // As with isSongGroupsSelection, an empty list counts as a timeline selection and returns
        // true.
        boolean applyQueryOnTimeLineItems = true;
        for (final DescriptionItem descriptionItem : selectedItems_) {
            if (!(descriptionItem instanceof TimeLineDescriptionItem)) {
                applyQueryOnTimeLineItems = false;
                break;
            }
        }

        return applyQueryOnTimeLineItems;
    } 

    /**
     * Item positions are not tracked; always returns -1.
     */
    @Override
    public final int indexOfItem(final AbstractDescriptionItem item_) {
        return -1;
    }

    /**
     * Use the dynamic paging mechanism to request all the elements from the collection task
     */
    public final void startPaging() {
        // Registering must happen before the first request so that onPageLoaded accepts the pages
        // this task asked for.
        state.assignTaskId(this);
        pagingMechanism = pagingMechanismFactory.createPagingMechanism(pagingActivity, this, query, true, true);
        // A start item of 0 is treated as 1. For example, startItem 0 requests from 1, while
        // startItem 21 requests from 21.
        pagingMechanism.refreshFrom(query.getStartItem() != 0 ? query.getStartItem() : 1);
    }

    /**
     * Use the dynamic paging mechanism to stop the pagination
     */
    public final void stopPaging() {
        // Guarded so that stopping twice, or stopping before startPaging, does nothing. After
        // onPause and onResume the reference is dropped, which ends the page chain.
        if (pagingMechanism != null) {
            pagingMechanism.onPause();
            pagingMechanism.onResume();
            pagingMechanism = null;
        }
    }

    /**
     * After receiving the result container from the dynamic pagination, store them in the selection handler
     */
    @Override
    public final void onPageLoaded(boolean isPageUpdate, int _pageIndex, DescriptionContainer container, boolean isFromRamCache) {
        log.verboseFormat("AddCollectionToSelectionTask", "dataSetChanged(%b, %d, %s, %b)", isPageUpdate,
                _pageIndex, String.valueOf(container), isFromRamCache);
        // Pages that arrive for a task no longer registered in the shared state are dropped
        // without touching the selection.
        if (!state.isActive(this)) {
            log.verboseFormat("AddCollectionToSelectionTask", "Outdated task; Ignoring dataSetChanged");
            return;
        }
        // Only final containers with a result list, not served from the RAM cache, and arriving
        // while the activity is present are stored. Any other page ends here with no next request
        // and no listener call, because continuing the chain happens only in
        // StoreToDbTask.onPostExecute.
        if (container != null
                && container.getResultList() != null && container.isFinalContainer()
                && !container.isFromRamCache() 
                && (pagingActivity.getActivity() != null)) {
            new StoreToDbTask(container, log, looperUtils).execute();
        }
    }

    /**
     * Nothing to do here; items are handled page by page in onPageLoaded.
     */
    @Override
    public final void onDataChanged() {
    }

    /**
     * When something fails, invoke the listener's method to inform the failure
     */
    @Override
    public final void onLoadError(Exception exception, final boolean _pageIndex) {
        log.verboseFormat("AddCollectionToSelectionTask", "dataSetNotProvided(%s)", exception);
        // The listener is optional; without one, a failure is only logged. The exception itself is
        // not passed on.
        if (listener != null) {
            listener.onError(pagingActivity);
        }
    }

    public final int getCurrentPosition() {
        return currentPosition;
    }

    public final void setCurrentPosition(final int currentPosition_) {
        currentPosition = currentPosition_;
    }

    /**
     * Adds one page to the selection in doInBackground, then in onPostExecute either requests the
     * next page or reports completion. This makes loading a sequential chain of one page at a
     * time.
     */
    private class StoreToDbTask extends AsyncTask {

        private final DescriptionContainer<DescriptionItem> container;

        @Override
        protected Object doInBackground(final Object... objects_) {
            if (container != null) {
                // The whole result list of the page goes to the selection handler; this task does
                // no filtering.
                selectionHandler.addItems(container.getResultList());
            }
            return null;
        }

        @Override
        public void onPostExecute(final Object result_) {
            // Paging continues while the end item is below the total and the page is not empty.
            // For example, start 1, end 50, total 120 requests from 50. With end 120 and total
            // 120, the listener's onFinished is called. A page where start equals end also
            // finishes, which stops an endless loop on an empty page.
            if(container.getEndItem() < container.getTotalCount() && container.getStartItem() != container.getEndItem()) {
                if (pagingMechanism != null) {
                    // When stopPaging has already run, no request is made and onFinished is not
                    // called either.
                    pagingMechanism.refreshFrom(container.getEndItem());
                }
            }
            else if (listener != null) {
                listener.onFinished(pagingActivity);
            }
        }

        /**
         * The log and looper utilities are passed to AsyncTask; the container is expected to be
         * non-null, as onPageLoaded checks before creating the task.
         */
        public StoreToDbTask(final DescriptionContainer<DescriptionItem> container_, final Log log_,
                final LooperUtils looperUtils_) {
            super(log_, looperUtils_);
            this.container = container_;
        }
    }

    @Override
    public final String[] getPageTokens(int pageIndex) {
        // No page tokens are supplied for any page index.
        return null;
    }

    /**
     * Both callbacks receive the PagingActivity given to the constructor. onFinished fires once
     * the last page has been stored, and onError fires on a load error.
     */
    public interface OnFinishedListener {
        void onFinished(PagingActivity pagingActivity);
        void onError(PagingActivity pagingActivity);
    }
}
