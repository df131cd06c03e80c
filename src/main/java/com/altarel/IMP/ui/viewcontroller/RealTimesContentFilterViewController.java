/*
 * Shows a modal grid editor over a story group's scene selections. The user can toggle, drag to
 * reorder, duplicate, remove, trim or edit scenes, and add more media. presentForGroup builds a
 * working list of SceneSelection copies. rebuildSelections derives the segments list and the
 * selectedSegments set from that list, and every edit changes the working list, re-derives that
 * state, refreshes the labels and reloads the TableView, for which this class is the data source.
 * Selected durations are checked against account-dependent limits, and the upgrade or purchase
 * prompts can undo or trim over-limit additions. During a drag an IntLinkedList holds the
 * temporary tile order for live repainting; segments and selections are reordered only on drop.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.activity.gallery.AddToRealTimesViewController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager2;
import com.altarel.IMP.curation.ranking.DefaultCurator;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User.AccountType;
import com.altarel.IMP.editing.MediaEditor;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.purchase.PurchaseFlow2;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.VideoSegmentPlanner;
import com.altarel.IMP.realtimes.analysis.MemoryEventCache;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.application.ToastNotifier;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.ContainerView;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.MediaTileView3;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Registers itself as click, tile-click, photo-edit, table data source and drag-and-drop delegate,
 * so every UI callback lands on this one instance and works on the shared fields below.
 */
public final class RealTimesContentFilterViewController extends ViewController implements View.OnClickListener,
        MediaEditor.PhotoEditListener, TableView.DataSource2, TableView.DragAndDropDelegate, MediaTileView3.OnTileClickListener {
    private Theme theme;
    /**
     * One entry per selection, in the same order as selections, rebuilt by rebuildSelections; a
     * selection without a segment leaves a null entry here. On a drop this list is reordered first
     * and selections are made to follow it.
     */
    private List<Segment> segments;
    /**
     * The theme's list as received; differs() compares against it, and willDismiss sets it to
     * null.
     */
    private List<SceneSelection> originalSelections;
    /**
     * Working copies that every edit changes; getSelections hands this same list to the caller.
     */
    private List<SceneSelection> selections;
    /**
     * Segments whose selection is marked selected. A tile tap changes this set first, and
     * syncSegmentSelection then writes the membership back into selections.
     */
    private Set<Segment> selectedSegments = new HashSet<Segment>();
    /**
     * Set true around programmatic refreshes so that trimToAccountLimit, enforceLimitAfterAdd and
     * removeSegmentIfOverLimit skip their limit checks.
     */
    private boolean isUpdating;
    /**
     * True after a tap selected a scene and false after one deselected it; only when true does
     * updateSelectionInfo run enforceLimitAfterAdd.
     */
    private boolean hasAddedSegment;
    private RealTimesGroup group;
    /**
     * Tiles per table row, used to convert between row and tile positions and flat list indexes.
     */
    private int columnCount;
    private TableView tableView;

    private ImageButton backButton;
    private TextView selectionInfoLabel;
    private TextView durationLabel;
    private Button doneButton;
    private View addMoreButton;

    /**
     * Stays null until the purchase flow finishes with a status other than 2.
     */
    private Integer purchaseResult;
    /**
     * Blocks a second photo editor from opening until onPhotoEdited clears it.
     */
    private boolean isPresentingPhotoLoad = false;

    /**
     * Tile where the drag began, and the tile currently under the finger; both are null outside a
     * drag.
     */
    private DragState dragStart;
    private DragState dragCurrent;
    /**
     * The tile hidden during a drag. It is the tile that currently shows the dragged segment, and
     * shiftCells moves this role to a new tile.
     */
    private View draggedView;
    /**
     * Flat index in segments of the dragged segment; it is also the value moved around inside
     * rowOrder.
     */
    private int dragStartPosition;
    /**
     * Flat position where the dragged segment was last drawn; shiftCells does nothing until the
     * finger reaches a different position.
     */
    private int lastDragPosition;
    /**
     * Order of the tiles as shown during a drag; each value is an index into segments, and its
     * position in the list is the tile's on-screen position.
     */
    private IntLinkedList rowOrder;

    /**
     * Result of differs(), recorded on each info update.
     */
    private boolean selectionsChanged;
    /**
     * Static because the static createDragImage reads it; it is assigned each time the content
     * view is created.
     */
    private static int shadowBorderWidth;
    private long totalDuration;
    /**
     * Number of selections at the last rebuild; drag positions at or past it are treated as blank
     * tiles.
     */
    private int selectionCount;
    /**
     * Fill color for the border of the drag image, assigned in onCreateContentView.
     */
    private static int accentColor;

    /**
     * Decides whether the done button dismisses or shows the no-selection alert.
     */
    private boolean hasSelectedItems;

    /**
     * Photos that the curator places in its secondary set. It is built only when showsAnalysis is
     * on, and only from the segments present at view creation.
     */
    private Set<MediaItem> duplicateItems;
    private boolean showsAnalysis = false;

    /**
     * Segments selected by taps, most recent first; undoLastAddition takes from the head.
     */
    private Deque<Segment> recentlyAdded = new LinkedList<Segment>();
    /**
     * Items fetched for trimming, keyed by global persistent ID, for the caller to read after
     * dismissal.
     */
    private Map<String, MediaItem> downloadedItems = new HashMap<String, MediaItem>();
    /**
     * Counts scene editor openings; it is incremented when the trimmer is shown, whether or not
     * the edit is saved.
     */
    private int editCount = 0;
    private int duplicateCount = 0;

    /**
     * On tablets the modal takes 90% of the width in portrait and 65% in landscape.
     */
    public RealTimesContentFilterViewController() {

        if (isTablet()) {
            setModalWidth(0.90f, Configuration.ORIENTATION_PORTRAIT);
            setModalWidth(0.65f, Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Ignored while already shown modally, so an open dialog never has its group swapped
     * underneath it. Each selection is wrapped through the SceneSelection copy constructor and
     * edits go to that list. rebuildSelections must run before showModal because the table and
     * labels read segments and selectedSegments.
     */
    public final void presentForGroup(RealTimesGroup group, int flags, PresentationCompletionHandler completionHandler) {
        if (!isShownModally()) {
            this.group = group;
            this.theme = group.getTheme();
            segments = new LinkedList<Segment>();
            originalSelections = theme.getSceneSelectionList();
            selections = new ArrayList<SceneSelection>();

            for (SceneSelection selection : originalSelections) {
                selections.add(new SceneSelection(selection));
            }

            rebuildSelections();
            showModal(completionHandler);
        }
    }

    /**
     * Clears and refills both derived collections so repeated calls never accumulate. For example,
     * selections [a on, b off, c on] give segments [a, b, c], selectedSegments {a, c} and
     * selectionCount 3. A null segment is added to segments but never to the set.
     */
    private void rebuildSelections() {
        selectedSegments.clear();
        segments.clear();

        int size = selections.size();

        for (int i = 0; i < size; i++) {
            SceneSelection selection = selections.get(i);
            Segment segment = selection.getSegment();

            if (segment != null && selection.isSelected()) {
                selectedSegments.add(segment);
            }

            segments.add(segment);
        }

        selectionCount = size;
    }

    private void updateColumnCount(Configuration configuration) {
        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // A TV always gets 5 columns whatever the orientation; otherwise landscape gets 4,
        // portrait phones 2, and other portrait devices 3.
        columnCount = isTv() ? 5 : isLandscape ? 4 : DeviceClassifier.getInstance().isPhone() ? 2 : 3;
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The data source is detached while columnCount changes, so no row is built from a mix of
        // old and new column counts. The scroll position is saved first and restored after
        // reattaching.
        TableView.ScrollPosition scrollPosition = null;

        if (tableView != null) {
            scrollPosition = tableView.getScrollPosition();
            tableView.setDataSource(null);
        }

        updateColumnCount(newConfig);

        if (tableView != null) {
            tableView.setDataSource(this);
            tableView.setScrollPosition(scrollPosition);

            reloadTable();
        }
    }

    @Override
    protected final View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = layoutInflater.inflate(R.layout.realtimes_content_filter_dialog, container, false);

        // Get screen orientation

        Resources res = getResources();

        // Must run before the data source is set, because getNumberOfRowsForSection divides by
        // columnCount.
        updateColumnCount(res.getConfiguration());

        // Compute colors and such

        accentColor = res.getColor(R.color.accent_on_light);
        // These are written into static fields that the static createDragImage reads during drags.
        shadowBorderWidth = res.getDimensionPixelSize(R.dimen.shadow_bitmap_border);

        // Initialize table view

        tableView = (TableView)contentView.findViewById(R.id.list_view);
        // Drag-and-drop is enabled here, but canStartDrag and createDragBitmap still decide per
        // touch whether a drag actually starts.
        tableView.setDataSource(this);
        tableView.setDragAndDropDelegate(this);
        tableView.setDragAndDropEnabled(true);

        // Locate views

        selectionInfoLabel = (TextView)contentView.findViewById(R.id.selection_info);
        durationLabel = (TextView)contentView.findViewById(R.id.video_duration);

        // Register Listeners

        backButton = (ImageButton)contentView.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        ((TextView)contentView.findViewById(R.id.title)).setText(R.string.select_scenes);

        doneButton = (Button)contentView.findViewById(R.id.right_button);
        doneButton.setText(R.string.done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
        addMoreButton = contentView.findViewById(R.id.add_more_button);

        // With the option off, the button is hidden and gets no listener, so onClick never
        // receives it.
        if (ConfigManager2.getConfig().isContentFilterAddMoreEnabled() == true) {
            addMoreButton.setVisibility(View.VISIBLE);
            addMoreButton.setOnClickListener(this);
        }
        else {
            addMoreButton.setVisibility(View.GONE);
        }

        // Sets the initial state of the done button's check from the starting selections.
        updateHasSelectedItems();

        // Determine if analysis should be shown

        showsAnalysis = AppConfig.getBoolean("setting_show_analysis_on_tiles", false);

        // The duplicate set is computed once, before the first row is bound, because configureCell
        // reads it for photo tiles.
        if (showsAnalysis == true)
            computeAnalysisDuplicates();

        return contentView;
    }

    /**
     * Runs the curator over the media items of every photo segment, then gathers everything its
     * result yields through secondaryIterator. configureCell flags a photo tile as duplicate when
     * its item is in this set.
     */
    private void computeAnalysisDuplicates() {
        DefaultCurator curator = new DefaultCurator();
        List<MediaItem> allItems = new ArrayList<MediaItem>();
        for (Segment segment : segments) {
            if (segment.isPhoto()) {
                allItems.add(segment.getMediaItem());
            }
        }

        duplicateItems = new HashSet<MediaItem>();
        for (Iterator<MediaItem> it = curator.curate(allItems).secondaryIterator(); it.hasNext(); ) {
            duplicateItems.add(it.next());
        }
    }

    /**
     * Cancels pending image loads on the visible rows before refreshData rebinds them, so a late
     * image does not land on a tile that now shows another segment.
     */
    private void reloadTable() {
        if (tableView != null) {
            refreshVisibleCells();
            tableView.refreshData();
        }
    }

    private void refreshVisibleCells() {
        if (tableView != null) {
            List<View> visibleCells = tableView.getVisibleTableViewCells();
            for (View cell : visibleCells) {
                refreshCell(cell);
            }
        }
    }

    /**
     * Only cancels image loads on the tile children of a row; the tile content is rebound
     * separately. Views that are not rows are ignored.
     */
    private void refreshCell(View cellView) {
        if (cellView instanceof ContainerView) {
            ContainerView containerView = (ContainerView)cellView;
            int containerChildCount = containerView.getChildCount();

            for (int i = 0 ; i < containerChildCount; i++) {
                View childView = containerView.getChildAt(i);
                if (childView instanceof MediaTileView3) {
                    MediaTileView3 mediaTileView = (MediaTileView3)childView;
                    mediaTileView.cancelImageLoad();
                }
            }
        }
    }

    /**
     * Back dismisses with 0. Done dismisses with 1 only when some selected selection has a media
     * item, and otherwise shows an alert. Add more opens the media picker.
     */
    @Override
    public final void onClick(View view) {
        if (backButton == view) {
            dismiss(0);
        }
        else if (doneButton == view) {
            if (hasSelectedItems) {
                dismiss(1);
            }
            else {
                showNoSelectionAlert();
            }
        }
        else if (addMoreButton == view) {
            presentAddMoreItems();
        }
    }

    /**
     * isUpdating is held true while the labels are first filled, so opening the view never
     * triggers a limit prompt.
     */
    @Override
    protected final void viewWillAppear() {
        super.viewWillAppear();
        isUpdating = true;
        updateSelectionInfo();
        reloadTable();

        // The tips are posted 200 ms later on a Handler bound to the calling thread's looper,
        // after the table has been reloaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFirstUseTips();
            }
        }, 200);

        isUpdating = false;
    }

    /**
     * Releases the group and working state. The null check on originalSelections makes a second
     * call do nothing. selections is kept so the caller can still read getSelections after
     * dismissal.
     */
    @Override
    protected final void willDismiss(int result) {
        if (originalSelections != null) {
            originalSelections = null;
            group = null;
            theme = null;
            selectedSegments.clear();
            segments.clear();
            segments = null;
        }
    }

    /**
     * Pushes the segment onto recentlyAdded so a declined upgrade can undo exactly this tap.
     * hasAddedSegment makes the following info update run the limit check.
     */
    private void selectSegment(Segment segment) {
        hasAddedSegment = true;
        recentlyAdded.addFirst(segment);
        selectedSegments.add(segment);
        onSelectionChanged(selectedSegments);
    }
    
    /**
     * Clearing hasAddedSegment keeps the resulting info update from prompting again. remove drops
     * only the first matching entry from recentlyAdded.
     */
    private void deselectSegment(Segment segment) {
        hasAddedSegment = false;
        recentlyAdded.remove(segment);
        selectedSegments.remove(segment);
        onSelectionChanged(selectedSegments);
    }

    /**
     * The order matters: selections must be synced from the set before updateSelectionInfo and
     * updateHasSelectedItems read them.
     */
    protected final void onSelectionChanged(Set<Segment> selectedSet) {
        syncSegmentSelection();
        updateSelectionInfo();
        updateHasSelectedItems();
    }

    /**
     * shiftCells walks the previous and next row links, so a recycled row must not keep links to
     * rows it is no longer next to.
     */
    @Override
    public final void prepareViewForReuse(View reusableTableViewCell) {
        refreshCell(reusableTableViewCell);

        if (reusableTableViewCell instanceof ContainerView) {
            ((ContainerView)reusableTableViewCell).setPreviousRow(null);
            ((ContainerView)reusableTableViewCell).setNextRow(null);
        }
    }

    // TableView.DragAndDropDelegate

    @Override
    public final boolean canStartDrag(TableView tableView, int rowIndex, View cell, PointF point) {
        // Any row can start a drag; createDragBitmap then finds the tile under the point, or
        // returns null when there is none.
        return cell instanceof ContainerView;
    }

    /**
     * Returns null when the point is on a gap or on a blank tile past the last segment. Otherwise
     * rowOrder starts as the identity order 0 to selectionCount-1, and the source tile is hidden
     * while its snapshot follows the finger.
     */
    @Override
    public final Bitmap createDragBitmap(TableView tableView, int rowIndex, View cell, PointF point) {
        Bitmap dragBitmap = null;
        dragStart = new DragState();
        dragCurrent = new DragState();

        updateDragTarget((ContainerView)cell, rowIndex, point, dragStart);

        if (dragStart.isValid()) {
            rowOrder = new IntLinkedList();

            for (int i = 0; i < selectionCount; i++) {
                rowOrder.append(i);
            }

            dragStartPosition = dragStart.position;
            draggedView = dragStart.cell;
            draggedView.setVisibility(View.INVISIBLE);
            lastDragPosition = dragStartPosition;

            dragBitmap = createDragImage(dragStart.cell);
        }

        return dragBitmap;
    }

    /**
     * Moves over anything other than a row are ignored; positions with no valid tile also leave
     * the preview unchanged.
     */
    @Override
    public final void onDragMoved(TableView tableView, int rowIndex, View cell, PointF point) {
        if (cell != null && cell instanceof ContainerView) {
            updateDragTarget((ContainerView)cell, rowIndex, point, dragCurrent);

            if (dragCurrent.isValid()) {
                shiftCells();
            }
        }
    }

    /**
     * Shares its handling with onDragMoved, so auto-scrolling while the finger is still updates
     * the preview the same way.
     */
    @Override
    public final void onDragScrolled(TableView tableView, int rowIndex, View cell, PointF point) {
        if (cell != null && cell instanceof ContainerView) {
            updateDragTarget((ContainerView)cell, rowIndex, point, dragCurrent);

            if (dragCurrent.isValid()) {
                shiftCells();
            }
        }
    }

    /**
     * Converts both tiles to flat indexes as tile index + row index × columnCount. With 3 columns,
     * a drag from row 1 tile 2 (index 5) to row 0 tile 1 (index 1) removes segment 5 and inserts
     * it at 1. Selections are then reordered to match. The table is reloaded even when the drop is
     * invalid, which redraws from segments and discards the shiftCells preview.
     */
    @Override
    public final void onDragDropped(TableView tableView, int rowIndex, View cell, PointF point) {
        updateDragTarget((ContainerView)cell, rowIndex, point, dragCurrent);

        if (draggedView != null) {
            draggedView.setVisibility(View.VISIBLE);
        }

        if (dragCurrent.isValid() && dragStart.isValid()) {
            int startColumn = dragStart.column * columnCount;
            int startIndex = dragStart.index + startColumn;
            int currentColumn = dragCurrent.column * columnCount;
            int currentIndex = dragCurrent.index + currentColumn;

            Segment segment = segments.get(startIndex);
            segments.remove(startIndex);

            // Targets at or past selectionCount are appended, so the insert index never goes past
            // the end of the list.
            if (currentIndex >= selectionCount) {
                segments.add(segment);
            }
            else {
                segments.add(currentIndex, segment);
            }

            reorderSelections();
        }

        reloadTable();

        clearDragState();
    }

    /**
     * Maps each segment to its new index, then cycle-sorts selections in place by swapping the
     * entry in slot i into its target slot until slot i holds its own entry. For segments [c, a,
     * b] and selections [a, b, c], slot 0 goes [b, a, c], then [c, a, b], then stops. Every
     * selection's segment must be a distinct key in the map.
     */
    private void reorderSelections() {
        Map<Segment, Integer> segments = new HashMap<Segment, Integer>();

        int index = 0;
        for (Segment seg : this.segments) {
            segments.put(seg, index++);
        }

        for (int i = 0; i < selections.size(); i++) {
            int target = segments.get(selections.get(i).getSegment());

            while (target != i) {
                swapSelections(target, i);

                target = segments.get(selections.get(i).getSegment());
            }
        }
    }

    /**
     * Swaps two entries in place, so the list keeps its size and no entry is lost.
     */
    private void swapSelections(int i, int j) {
        SceneSelection t = selections.get(i);
        selections.set(i, selections.get(j));
        selections.set(j, t);
    }

    /**
     * The reload repaints from the unchanged segments list, which undoes any shifted tiles.
     */
    @Override
    public final void onDragAborted(TableView tableView, PointF point) {
        if (draggedView != null) {
            draggedView.setVisibility(View.VISIBLE);
        }

        reloadTable();

        clearDragState();
    }

    /**
     * Each DragState is reset before its reference is dropped. draggedView and the positions are
     * left as they are and are overwritten by the next createDragBitmap.
     */
    private void clearDragState() {
        if (dragCurrent != null) {
            dragCurrent.reset();
            dragCurrent = null;
        }

        if (dragStart != null) {
            dragStart.reset();
            dragStart = null;
        }

        if (rowOrder != null) {
            rowOrder.clear();
            rowOrder = null;
        }
    }

    /**
     * Update visible positions of dragged segment.
     */

    private void shiftCells() {
        // The tiles are repainted only when the flat position changes. The dragged value is
        // removed from rowOrder and reinserted at dragPosition. Moving forward from 1 to 3 over
        // [0,1,2,3,4]: removal gives [0,2,3,4], and insertAfter(2) gives [0,2,3,1,4]. Moving back
        // from 3 to 1: removal gives [0,1,2,4], and insertBefore(1) gives [0,3,1,2,4].
        if (lastDragPosition != dragCurrent.position) {
            // The old hidden tile is shown again because it is about to be refilled with a
            // different segment.
            draggedView.setVisibility(View.VISIBLE);

            int dragPosition = dragCurrent.position;

            // Reorder items

            rowOrder.removeValue(dragStartPosition);

            if (dragPosition > lastDragPosition) {
                rowOrder.insertAfter(dragPosition - 1, dragStartPosition);
            }
            else {
                rowOrder.insertBefore(dragPosition, dragStartPosition);
            }

            int currentDragIndex;
            int keyIndex;

            // Refill cells from the drop position onward

            ContainerView row = dragCurrent.row;

            boolean isCurrentRow = true;
            keyIndex = dragCurrent.position + 1;

            while (row != null) {
                refreshCell(row);
                currentDragIndex = 0;

                if (isCurrentRow) {
                    isCurrentRow = false;
                    currentDragIndex = dragCurrent.index;

                    MediaTileView3 tileView = (MediaTileView3)row.getChildAt(dragCurrent.index);
                    tileView.onRecycle();
                    configureCell(tileView, segments.get(dragStartPosition));
                    tileView.refresh();
                    draggedView = tileView;
                    currentDragIndex++;
                }

                int childCount = row.getChildCount();

                while (currentDragIndex < childCount && keyIndex < selectionCount) {
                    MediaTileView3 tileView = (MediaTileView3)row.getChildAt(currentDragIndex);
                    tileView.onRecycle();
                    configureCell(tileView, segments.get(rowOrder.getValueAt(keyIndex)));
                    tileView.refresh();
                    currentDragIndex++;
                    keyIndex++;
                }

                if ((row = row.getNextRow()) == null) {
                    break;
                }
            }

            // Refill cells before the drop position

            int keyOffset = dragCurrent.index - 1;
            row = dragCurrent.row;
            keyIndex = dragCurrent.position - 1;

            while (row != null) {
                refreshCell(row);
                currentDragIndex = keyOffset;

                while (currentDragIndex >= 0 && keyIndex >= 0) {
                    MediaTileView3 tileView = (MediaTileView3)row.getChildAt(currentDragIndex);
                    tileView.onRecycle();
                    configureCell(tileView, segments.get(rowOrder.getValueAt(keyIndex)));
                    tileView.refresh();
                    currentDragIndex--;
                    keyIndex--;
                }

                if ((row = row.getPreviousRow()) == null) {
                    break;
                }
                else {
                    keyOffset = row.getChildCount() - 1;
                }
            }

            // The tile now at the drop position is hidden, so only the floating snapshot shows the
            // dragged segment.
            draggedView.setVisibility(View.INVISIBLE);
            lastDragPosition = dragPosition;
        }
    }

    // Selection

    private void updateSelectionInfo() {

        // count is the number of selected segments, read before any limit prompt; an undo from
        // that prompt refreshes the labels again later.
        selectionsChanged = differs();

        int count = selectedSegments.size();

        if (hasAddedSegment)
            enforceLimitAfterAdd();

        totalDuration =  computeTotalDuration();
        selectionInfoLabel.setText(getString(R.string.select_info, count, segments.size()));

        if (count > 0) {
            durationLabel.setText(getString(R.string.video_duration_info, formatDuration(totalDuration)));
            durationLabel.setVisibility(View.VISIBLE);
        }
        else {
            durationLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The total is 6500 ms plus (duration − 1000) for every selected selection with real media.
     * For selected scenes of 5000 and 3000 ms the total is 6500 + 4000 + 2000 = 12500. A scene
     * shorter than 1000 ms lowers the total.
     */
    private long computeTotalDuration() {
        long duration = 6500; // fixed base duration

        for (SceneSelection sel : selections) {
            if (sel.hasRealMedia() && sel.isSelected() == true) {
                long segmentDuration = sel.getSegment().getDuration() - 1000; // each selected scene counts 1s less
                duration += segmentDuration;
            }
        }

        return duration;
    }

    /**
     * Used after adding items. When the total exceeds the account limit, the prompt's completion
     * deselects entries from the end of selectionList until the total is within the secondary
     * limit or the list is used up. Those entries are the same objects that were added to
     * selections, so computeTotalDuration sees each change. Entries outside selectionList are
     * never touched.
     */
    private void trimToAccountLimit(final List<SceneSelection> selectionList) {
        final AccountType accountType = AccountManager2.getAccountType();
        boolean extensionRequired = accountType != AccountType.UNLIMITED && accountType != AccountType.UNLIMITED_STORIES;

        if (isUpdating == false && extensionRequired) {
            long totalDuration = computeTotalDuration();
            long durationLimit = getDurationLimit(accountType);

            if (totalDuration > durationLimit) {
                showUpgradePrompt(new Runnable() {
                    @Override
                    public void run() {
                        long secondaryDurationLimit = getSecondaryDurationLimit(accountType);
                        int selectionIndex = selectionList.size() - 1;

                        while (selectionIndex >= 0 && computeTotalDuration() > secondaryDurationLimit) {
                            SceneSelection selection = selectionList.get(selectionIndex);
                            selection.setSelected(false);
                            selectionIndex--;
                        }

                        // Rebuilding with isUpdating set keeps this refresh from starting another
                        // limit prompt.
                        isUpdating = true;
                        rebuildSelections();
                        updateSelectionInfo();
                        reloadTable();
                        isUpdating = false;
                    }
                }, totalDuration, accountType);
            }
        }
    }

    /**
     * Runs after a tap selects a scene; if the new total is over the limit, the prompt's
     * completion undoes the most recent tap selection.
     */
    private void enforceLimitAfterAdd() {
        final AccountType accountType = AccountManager2.getAccountType();
        boolean extensionRequired = accountType != AccountType.UNLIMITED && accountType != AccountType.UNLIMITED_STORIES;

        if (isUpdating == false && extensionRequired) {
            long totalDuration = computeTotalDuration();
            long durationLimit = getDurationLimit(accountType);

            if (totalDuration > durationLimit) {
                showUpgradePrompt(new Runnable() {
                    @Override
                    public void run() {
                        undoLastAddition();
                    }
                }, totalDuration, accountType);
            }
        }
    }

    /**
     * Runs after a trim; if the longer scene pushes the total over the limit, the prompt's
     * completion deselects that scene.
     */
    private void removeSegmentIfOverLimit(final VideoSegment segment) {
        final AccountType accountType = AccountManager2.getAccountType();
        boolean extensionRequired = accountType != AccountType.UNLIMITED && accountType != AccountType.UNLIMITED_STORIES;

        if (isUpdating == false && extensionRequired) {
            long totalDuration = computeTotalDuration();
            long durationLimit = getDurationLimit(accountType);

            if (totalDuration > durationLimit) {
                showUpgradePrompt(new Runnable() {
                    @Override
                    public void run() {
                        deselectSegment(segment);
                        reloadTable();
                    }
                }, totalDuration, accountType);
            }
        }
    }

    /**
     * Unlimited accounts return at once. Paid premium accounts over the limit get the upsell
     * screen, and the action runs whenever that screen finishes. Free accounts, and premium
     * accounts reported as free, over the limit get the purchase flow, and there the action runs
     * only on status 2.
     */
    private void showUpgradePrompt(final Runnable action, long totalDuration, AccountType accountType) {
        int extensionViewController = 2;
        if (accountType == AccountType.UNLIMITED || accountType == AccountType.UNLIMITED_STORIES) {
            // Unlimited user does not need upgrade prompt
            return;
        }

        if (accountType == AccountType.PREMIUM && AccountManager2.isPaidAccount() == true &&  totalDuration > getDurationLimit(accountType)) {
            UpsellLauncher upsellLauncher = new UpsellLauncher();
            upsellLauncher.presentUpgrade(extensionViewController, new PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    if (action != null) {
                        action.run();
                    }
                }
            });
        }
        else if ((accountType == AccountType.FREE && totalDuration > getDurationLimit(accountType)) ||
                (accountType == AccountType.PREMIUM && AccountManager2.isFreeAccount() == true && totalDuration > getDurationLimit(accountType))) {
            if (group.getPremiumFlag() == true && totalDuration <= getDurationLimit(accountType)) {
                // group is premium and content is below premium time limit
                return;
            }

            // Passes 3 when the total also exceeds the theme's maximum duration, and 2 otherwise.
            extensionViewController = totalDuration > Theme.getMaxDuration() ? 3 : 2;
            PurchaseFlow2 purchaseFlow = new PurchaseFlow2(extensionViewController, new PurchaseViewController.PurchaseViewListener() {
                @Override
                public void purchaseViewDidFinish(int purchaseStatus) {
                    if (purchaseStatus == 2) {
                        if (action != null) {
                            action.run();
                        }
                    } else {
                        // Other statuses leave the over-limit selection in place. Status 0 flags
                        // the group as premium, which raises the limit returned by
                        // getDurationLimit for later checks.
                        purchaseResult = purchaseStatus;
                        if (purchaseResult == 0) {
                            group.setPremiumFlag(true);
                        }
                    }
                }
            });
            purchaseFlow.present();
        }
    }

    /**
     * Premium accounts and premium-flagged groups use the theme maximum; all others use the
     * configured duration. Both get 4000 ms added, so a configured 30000 ms allows 34000 ms.
     */
    private long getDurationLimit(AccountType accountType) {
        long duration = accountType == AccountType.PREMIUM || group.getPremiumFlag() == true ? Theme.getMaxDuration() : Theme.getConfiguredDuration();
        duration += 4000;
        return duration;
    }

    /**
     * The target that trimming reduces the total to. It has no 4000 ms allowance, and non-premium
     * groups use the theme's padded duration.
     */
    private long getSecondaryDurationLimit(final AccountType accountType) {
        long duration = accountType == AccountType.PREMIUM || group.getPremiumFlag() == true ? Theme.getMaxDuration() : Theme.getDurationWithPadding();
        return duration;
    }

    /**
     * An empty history does nothing. deselectSegment clears hasAddedSegment, so the refresh after
     * an undo does not prompt again.
     */
    protected final void undoLastAddition() {
        Segment segment = recentlyAdded.pollFirst();
        if (segment != null) {
            deselectSegment(segment);
            reloadTable();
        }
    }

    /**
     * Lists of different sizes count as changed. Lists of equal size differ only at the first
     * position where both entries have real media and SceneSelection.equals is false; positions
     * where either entry lacks real media are skipped.
     */
    private boolean differs() {
        boolean differ = false;
        if (originalSelections.size() == selections.size()) {
            // Results are different only if the selections differ

            for (int i = 0; i < originalSelections.size(); i++) {
                SceneSelection s1 = originalSelections.get(i);
                SceneSelection s2 = selections.get(i);

                if (s1.hasRealMedia() == true  && s2.hasRealMedia() == true && !s1.equals(s2)) {
                    return true;
                }
            }
        }
        else {
            // segments were removed or added
            differ = true;
        }

        return differ;
    }

    /**
     * Every selection's flag is overwritten from set membership, so the set is the source of truth
     * after a tap.
     */
    private void syncSegmentSelection() {
        for (SceneSelection selection : selections) {
            selection.setSelected(selectedSegments.contains(selection.getSegment()));
        }
    }

    /**
     * Truncates to whole seconds and leaves out minutes when they are zero. 12500 gives 12
     * followed by the second unit. 75000 gives 1, the minute unit, a space, 15 and the second
     * unit.
     */
    private String formatDuration(long duration) {
        long secs = duration / 1000;
        long sec = secs % 60;
        long mins = secs / 60;
        StringBuilder buffer = new StringBuilder();

        if (mins != 0) {
            buffer.append(mins).append(getString(R.string.unit_min)).append(" ");
        }

        buffer.append(sec).append(getString(R.string.unit_sec));

        return buffer.toString();
    }

    /**
     * Stops at the first selected selection whose segment has a media item; an empty list gives
     * false.
     */
    private void updateHasSelectedItems() {
        for (SceneSelection selection : selections) {
            if (selection.getSegment().getMediaItem() != null && selection.isSelected() == true) {
                hasSelectedItems = true;
                return;
            }
        }

        hasSelectedItems = false;
    }

    /**
     * Renders the view into a bitmap of its own size, then draws it inset by shadowBorderWidth on
     * a larger bitmap filled with accentColor. A 200×200 tile with an 8 px border gives a 216×216
     * image. The intermediate bitmap is recycled, and only the framed copy is returned.
     */
    public static Bitmap createDragImage(View dragView) {
        Bitmap contentBitmap = Bitmap.createBitmap(dragView.getWidth(), dragView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas contentCanvas = new Canvas(contentBitmap);

        // The view is laid out at its current bounds before drawing, so draw renders at the size
        // the bitmap was allocated for.
        dragView.layout(dragView.getLeft(), dragView.getTop(), dragView.getRight(), dragView.getBottom());
        dragView.draw(contentCanvas);

        Paint shadowPaint = new Paint(Paint.DITHER_FLAG);
        shadowPaint.setColor(accentColor);
        shadowPaint.setAlpha(255);
        shadowPaint.setStyle(Paint.Style.FILL);

        Paint borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setAlpha(255);

        int frameWidth = contentBitmap.getWidth() + shadowBorderWidth * 2;
        int frameHeight = contentBitmap.getHeight() + shadowBorderWidth * 2;

        Rect frameRect = new Rect(0, 0, frameWidth, frameHeight);
        Bitmap frameBitmap = Bitmap.createBitmap(frameRect.width(), frameRect.height(), Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(frameBitmap);
        // Draw shadow

        frameCanvas.drawRect(frameRect, shadowPaint);

        // Draw content

        frameCanvas.drawBitmap(contentBitmap, 0 + shadowBorderWidth, 0 + shadowBorderWidth, borderPaint);

        contentBitmap.recycle();

        return frameBitmap;
    }

    /**
     * Passes the media IDs already in the story and the group's start date to the picker. When the
     * picker finishes with 1, the selected media items, virtual ones included, are added. For a
     * virtual item, filterCastDevice is called only when filterLocalDevice returns null.
     */
    private void presentAddMoreItems() {
        Set<String> items = new HashSet<String>();

        for (SceneSelection selection : selections) {
            items.add(selection.getSegment().getMediaItemGPID());
        }

        final AddToRealTimesViewController addController = new AddToRealTimesViewController();
        addController.showModal(items, group.getStartDate(), new PresentationCompletionHandler() {

            @Override
            public void viewControllerDidFinishPresentation(final ViewController viewController, int result) {

                if (result == 1) {
                    Collection<MediaItem> itemsToAdd = new ArrayList<MediaItem>();

                    for (MediaEntity mediaEntity : addController.getSelection().getEntities()) {
                        if (mediaEntity instanceof MediaItem) {
                            MediaItem mediaItem = (MediaItem) mediaEntity;

                            if (mediaItem.isVirtual() == true) {
                                VirtualMediaItem virtualItem = (VirtualMediaItem) mediaItem;

                                if (virtualItem.filterLocalDevice() == null) {
                                    virtualItem.filterCastDevice();
                                }

                                itemsToAdd.add((MediaItem) mediaEntity);
                            }
                            else {
                                itemsToAdd.add((MediaItem) mediaEntity);
                            }
                        }
                    }

                    addMediaItems(itemsToAdd);
                }
            }
        });
    }

    /**
     * A single-button alert whose completion does nothing; the user stays on the grid.
     */
    private void showNoSelectionAlert() {
        Resources res = getResources();

        AlertDialogController.showSingleButtonAlert(
            res.getString(R.string.rt_content_selector_no_items_selected_alert_title),
            res.getString(R.string.rt_content_selector_no_items_selected_alert_message),
            res.getString(R.string.dialog_button_ok),
            new PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {}
            }
        );
    }

    /**
     * Segments are built in doInBackground, and the shared lists change only in onPostExecute on
     * the UI thread. If the list was in time order before the add, it is re-sorted; otherwise new
     * scenes go at the end, keeping a manual order. The toast counts input items, not segments
     * built.
     */
    private void addMediaItems(final Collection<MediaItem> items) {
        new AsyncTask<Void,Void,Void>() {
            Segment scrollTarget;
            List<SceneSelection> newSelections = new ArrayList<SceneSelection>(items.size());

            @Override
            protected Void doInBackground(Void... params) {
                scrollTarget = null;

                for (Segment segment : buildSegments(items)) {
                    SceneSelection selection = new SceneSelection(segment, true);
                    newSelections.add(selection);
                    // scroll to the earliest of the added segments
                    scrollTarget = scrollTarget == null || segment.getTimestamp() < scrollTarget.getTimestamp() ? segment : scrollTarget;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                boolean wasSortedByTime = isSortedByTime();
                selections.addAll(newSelections);

                if (wasSortedByTime) {
                    Collections.sort(selections, Theme.SCENE_SELECTION_COMPARATOR);
                }

                // Runs before isUpdating is set, so the limit check is live for the newly added
                // scenes.
                trimToAccountLimit(newSelections);

                isUpdating = true;
                rebuildSelections();
                updateSelectionInfo();
                reloadTable();
                isUpdating = false;
                scrollToSegment(scrollTarget);
                showAddedToast(items.size());
            }
        }.execute();
    }

    /**
     * Videos go through the planner with 5000 ms passed as both length arguments, and each photo
     * becomes one PhotoSegment. Video segments come first in the result. Items that are neither
     * video nor photo produce nothing.
     */
    private Collection<Segment> buildSegments(Collection<MediaItem> items) {
        ArrayList<MediaItem> videoList = new ArrayList<MediaItem>();
        List<MediaItem> photoList = new ArrayList<MediaItem>();

        partitionItems(items, videoList, photoList);

        long videoMaxLength = 5000;
        VideoSegmentPlanner videoPlanner = new VideoSegmentPlanner(videoMaxLength, videoMaxLength, -1L, MemoryEventCache.getInstance(), null);
        Collection<Segment> segmentList = new ArrayList<Segment>();

        segmentList.addAll(videoPlanner.buildSegments(videoList));

        for (MediaItem item : photoList) {
            segmentList.add(new PhotoSegment(item));
        }

        return segmentList;
    }

    /**
     * An item is sorted by checking video first, then photo; anything else is left out of both
     * lists.
     */
    private void partitionItems(Collection<MediaItem> items, Collection<MediaItem> videoList, Collection<MediaItem> photoList) {
        for (MediaItem item : items) {
            if (item.isVideo() == true) {
                videoList.add(item);
            }
            else if (item.isPhoto() == true) {
                photoList.add(item);
            }
        }
    }

    /**
     * Finds the first segment equal to the target and scrolls to its row, index / columnCount.
     * Index 7 with 3 columns scrolls to row 2. If the target is not found, the table does not
     * scroll.
     */
    private void scrollToSegment(Segment scrollTarget) {
        if (scrollTarget != null && tableView != null) {
            int index = 0;
            int segmentIndex = -1;

            for (Segment segment : segments) {
                if (segment.equals(scrollTarget)) {
                    segmentIndex = index / columnCount;
                    break;
                }

                index++;
            }

            if (segmentIndex != -1) {
                tableView.scrollToPositionFromTop(segmentIndex, 0);
            }
        }
    }

    /**
     * Zero items show no toast; one item uses its own string, and more use the counted string.
     */
    private void showAddedToast(int size) {
        final Resources res = getResources();
        String text = null;
        if (size == 1) {
            text = res.getString(R.string.one_item_added);
        }
        else if (size > 1) {
            text = res.getString(R.string.n_item_added, size);
        }


        if (text != null) {
            ToastNotifier notifier = ToastNotifier.getInstance();
            notifier.showToast(text);
        }
    }

    /**
     * True when the timestamps never decrease; equal timestamps are allowed, and empty or
     * one-entry lists count as sorted.
     */
    public final boolean isSortedByTime() {
        SceneSelection prev = null;

        for (SceneSelection selection : selections) {
            if (prev != null && prev.getSegment().getTimestamp() > selection.getSegment().getTimestamp()) {
                return false;
            }

            prev = selection;
        }

        return true;
    }

    /**
     * Returns the working list itself, not a copy.
     */
    public final List<SceneSelection> getSelections() {
        return selections;
    }

    public final Integer getPurchaseResult() {
        return purchaseResult;
    }

    /**
     * Item 0 edits or trims and appears only for real media that the config allows. Item 1
     * duplicates real media. Item 2 removes a scene without real media, or any scene when more
     * than one selection has real media, so the last real scene cannot be removed. The menu is
     * centered on the tile's align offset, moved by half the tile's size.
     */
    private void showSegmentMenu(MediaTileView3 view, final Segment segment) {
        Menu menu = Menu.createLight();
        boolean isVideo = segment.isVideo();

        if (segment.hasRealMedia() && ConfigManager2.getConfig().isMediaItemAllowed(segment.getMediaItem())) {
            menu.addItemFromResource(isVideo ? R.string.ss_set_scene_start_end_time : R.string.ss_edit_photo, 0);
        }

        if (segment.hasRealMedia()) {
            menu.addItemFromResource(isVideo ? R.string.ss_duplicate_video_scene : R.string.ss_duplicate_photo, 1);
        }

        if (!segment.hasRealMedia() || hasMultipleSelected()) {
            menu.addItemFromResource(R.string.ss_remove_from_story, 2);
        }

        MenuController controller = new MenuController(menu);
        controller.show(
            view,
            view.getContextMenuAlignOffsetX() - view.getWidth() / 2,
            view.getContextMenuAlignOffsetY() - view.getHeight() / 2,
            Gravity.CENTER,
            new MenuController.CompletionListener() {
                @Override
                public void menuControllerDidComplete(MenuController controller, MenuItem item, int result) {
                    if (item != null) {
                        switch (item.getItemId()) {
                            case 0:
                                handleSegmentAction(segment);
                                break;

                            case 1:
                                duplicateSegment(segment);
                                break;

                            case 2:
                                removeSegment(segment);
                                break;
                        }
                    }
                }
            }
        );
    }

    /**
     * Counts selections with real media whether or not they are selected, and stops as soon as
     * there are two.
     */
    private boolean hasMultipleSelected() {
        int count = 0;

        for (SceneSelection sceneSelection : selections) {
            if (sceneSelection.hasRealMedia()) {
                count++;

                if (count > 1) {
                    return true;
                }
            }
        }

        return count > 1;
    }

    /**
     * Scenes that are neither video nor photo do nothing.
     */
    private void handleSegmentAction(Segment segment) {
        if (segment.isVideo()) {
            editVideoSegment((VideoSegment)segment);
        }
        else if (segment.isPhoto()) {
            requestPhotoLoad((PhotoSegment)segment);
        }
    }
    
    /**
     * The edited photo (saved over the original) takes its place in the scenes.
     */
    @Override
    public final void onPhotoEdited(boolean saved, MediaItem originalItem, MediaItem newlyCreatedItem, Exception error) {
        // The guard is cleared whatever the outcome; a cancel or an error leaves the scenes
        // unchanged.
        isPresentingPhotoLoad = false;
        if (saved && error == null) {
            updateMediaItem(newlyCreatedItem);
            reloadTable();
        }
    }

    /**
     * While an editor is already open, further requests are ignored.
     */
    private void requestPhotoLoad(PhotoSegment segment) {
        if (!isPresentingPhotoLoad) {
            isPresentingPhotoLoad = true;
            MediaEditor.getInstance().editPhoto(segment.getMediaItem(), false, this);
        }
    }
    
    /**
     * A null item does nothing. A local item opens the trimmer at once. Otherwise it is downloaded
     * from the first device DeviceManager returns for flags 1. On result 1 the first downloaded
     * item is recorded by ID, swapped into every matching selection, and then trimmed.
     */
    private void editVideoSegment(final VideoSegment segment) {

        final MediaItem item = segment.getMediaItem();

        if (item != null) {
            if (item.isLocal()) {
                openSceneEditor(segment);
            }
            else {
                MediaItemDownloadViewController downloadViewController = new MediaItemDownloadViewController();
                downloadViewController.setItem(item);
                downloadViewController.setDevice(DeviceManager.getInstance().getFirstDeviceWithFlags(1));
                downloadViewController.setTitleResId(R.string.ss_download_dialog_title);
                downloadViewController.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        if (result == 1) {
                            MediaItemDownloadViewController controller = (MediaItemDownloadViewController) viewController;
                            MediaItem downloadedItem = controller.getItems().get(0);
                            downloadedItems.put(downloadedItem.getGlobalPersistentID(), downloadedItem);
                            updateMediaItem(downloadedItem);
                            openSceneEditor(segment);
                        }
                    }
                });
            }
        }
    }

    /**
     * On result 1 the trimmed start, source duration and duration are copied onto the original
     * segment, which is marked user-created. The limit check runs before isUpdating is set, so it
     * can still prompt.
     */
    private void openSceneEditor(final VideoSegment segment) {
        final SceneTrimmerViewController trimmerViewController = new SceneTrimmerViewController();
        trimmerViewController.setSegment(segment);
        trimmerViewController.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                if (result == 1) {
                    VideoSegment trimmedSegment = ((SceneTrimmerViewController) viewController).getSegment();
                    segment.setSourceStartTime(trimmedSegment.getSourceStartTime());
                    segment.setSourceDuration(trimmedSegment.getSourceDuration());
                    segment.setDuration(trimmedSegment.getDuration());
                    segment.setUserCreated(true);

                    removeSegmentIfOverLimit(segment);
                    isUpdating = true;
                    rebuildSelections();
                    updateSelectionInfo();
                    reloadTable();
                    isUpdating = false;
                }
            }
        });
        // Counted as soon as the trimmer is shown, whether or not the edit is saved.
        editCount++;
    }

    /**
     * Inserts an unselected copy directly after the first selection whose segment equals this one,
     * so the total duration is unchanged until the user selects it.
     */
    private void duplicateSegment(Segment segment) {
        int i = 0;

        for(; i < selections.size() && !selections.get(i).getSegment().equals(segment); i++);

        selections.add(i + 1, new SceneSelection(copySegment(segment), false));

        rebuildSelections();
        updateSelectionInfo();
        reloadTable();
        duplicateCount++;
    }

    /**
     * Only photo and video segments are copied; any other kind gives null.
     */
    private Segment copySegment(Segment segment) {
        if (segment.isPhoto()) {
            return new PhotoSegment((PhotoSegment)segment);
        }
        else if (segment.isVideo()) {
            return new VideoSegment((VideoSegment)segment);
        }

        return null;
    }

    /**
     * Removes the first selection whose segment equals this one; with no match nothing is removed,
     * but the view still refreshes.
     */
    private void removeSegment(Segment segment) {
        int i = 0;

        for(; i < selections.size() && !selections.get(i).getSegment().equals(segment); i++);

        if (i < selections.size()) {
            selections.remove(i);
        }

        rebuildSelections();
        updateSelectionInfo();
        reloadTable();
    }

    /**
     * Every selection with real media whose item has the same global persistent ID gets the new
     * item, so duplicated scenes of one photo or video all switch together. A null item is
     * ignored.
     */
    protected final void updateMediaItem(MediaItem downloadedItem) {
        if (downloadedItem != null) {
            for (SceneSelection selection : selections) {
                if (selection.hasRealMedia() == true) {
                    MediaItem mediaItem = selection.getSegment().getMediaItem();

                    if (downloadedItem.getGlobalPersistentID().equals(mediaItem.getGlobalPersistentID()) == true) {
                        selection.getSegment().setMediaItem(downloadedItem);
                    }
                }
            }
        }
    }

    /**
     * Hint 0 toggles selection and reloads the table, hint 1 opens the scene menu, and any other
     * value is ignored.
     */
    @Override
    public final void onTileClick(View tile, int halfScreenHint) {
        MediaTileView3 tileView = (MediaTileView3)tile;
        Segment segment = tileView.getScene();

        switch (halfScreenHint) {
            case 0:
                if (selectedSegments.contains(segment)) {
                    deselectSegment(segment);
                } else {
                    selectSegment(segment);
                }
                reloadTable();
                break;

            case 1:
                showSegmentMenu(tileView, segment);
                break;
        }
    }

    /**
     * The first visit shows the first-time tip and stores its flag. A later visit shows the pencil
     * tip once, and only when an early scene is a video. That flag is stored only when the tip is
     * shown, so later visits try again.
     */
    private void showFirstUseTips() {
        if(!AppConfig.getBoolean("RealTimesContentFilterViewController.firstEntry", false)) {
            AppConfig.putBoolean("RealTimesContentFilterViewController.firstEntry", true);
            ToastNotifier.getInstance().showResourceToast(R.string.rt_content_selector_first_time_tip);
        }
        else if(!AppConfig.getBoolean("RealTimesContentFilterViewController.tapPencilPref", false)) {
            if(hasVideoInFirstEntries()) {
                AppConfig.putBoolean("RealTimesContentFilterViewController.tapPencilPref", true);
                ToastNotifier.getInstance().showResourceToast(R.string.rt_content_selector_tap_pencil_tip);
            }
        }
    }

    /**
     * Only in an English locale, and only the first six segments are checked (i runs from 1 and
     * the loop stops once it passes 6).
     */
    private boolean hasVideoInFirstEntries() {
        if(IMPUtil.isEnglishLocale()) {
            int i = 1;
            for(Segment segment : segments) {
                if(i > 6) {
                    break;
                }

                if(segment.isVideo()) {
                    return true;
                }

                i++;
            }
        }

        return false;
    }

    //
    // Getters
    //

    public final Map<String, MediaItem> getDownloadedItems() {
        return downloadedItems;
    }

    public final int getEditCount() {
        return editCount;
    }

    public final int getDuplicateCount() {
        return duplicateCount;
    }

    // Table View support

    private MediaTileView3 createCell(Context context) {
        // Each tile reports clicks through onTileClick on this controller.
        MediaTileView3 cell = new MediaTileView3(context);
        cell.setClickable(true);
        cell.setOnClickHandler(this);
        return cell;
    }

    private void configureCell(MediaTileView3 cell, Segment scene) {
        // Analysis data is set only on photo tiles and only when analysis is enabled.
        cell.setScene(scene);
        cell.setEnabled(true);
        cell.setSelected(selectedSegments.contains(scene));

        if (showsAnalysis == true && scene.isPhoto()) {
            cell.setIsDuplicate(duplicateItems.contains(scene.getMediaItem()));
            cell.setShowsAnalysisData(true);
        }
    }

    @Override
    public int getNumberOfSections() {
        return 1;
    }

    @Override
    public int getNumberOfRowsForSection(int section) {
        // Rounds up, so a partly filled last row still counts: 7 segments in 3 columns give 7 / 3
        // = 2, and since 2 × 3 < 7 the result is 3 rows.
        int count = segments.size();
        int colCount = count / columnCount;

        if (colCount * columnCount < count) {
            colCount++;
        }

        return colCount;
    }

    @Override
    public boolean hasHeaderForSection(int section) {
        return false;
    }

    /**
     * A new row gets columnCount tiles; a reused row must have at least that many tile children.
     * Tiles past the last segment are made invisible rather than removed, so the grid keeps its
     * alignment.
     */
    @Override
    public View getRowView(int section, int row, View reusableView, ViewGroup container) {
        ContainerView containerView;

        Resources res = getResources();
        int count = segments.size();
        int start = row * columnCount;
        int index = start;

        if (reusableView == null) {
            Context context = getActivity();
            containerView = new ContainerView(context);
            containerView.setColumnSpacing(res.getDimensionPixelSize(R.dimen.mcv_grid_padding_h));
            containerView.setCellAspectRatio(1.f);
            containerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

            for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
                MediaTileView3 tileView = createCell(context);
                containerView.addView(tileView);
            }
        }
        else {
            containerView = (ContainerView)reusableView;
        }

        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++, index++) {
            MediaTileView3 tileView = (MediaTileView3)containerView.getChildAt(columnIndex);
            tileView.onRecycle();

            if (index < count) {
                configureCell(tileView, segments.get(index));
                tileView.setVisibility(View.VISIBLE);
            }
            else {
                tileView.setVisibility(View.INVISIBLE);
            }

            tileView.refresh();
        }

        // After the loop, index has passed count only on the row that holds the last segment. With
        // 6 segments in 3 columns, row 1 ends at 6 and gets the end padding, while row 0 ends at 3
        // and gets the normal vertical padding.
        int bottomPadding = index >= count ? res.getDimensionPixelSize(R.dimen.mcv_grid_padding_end) : res.getDimensionPixelSize(R.dimen.mcv_grid_padding_v);
        containerView.setPadding(0, 0, 0, bottomPadding);

        return containerView;
    }

    @Override
    public View getSectionHeaderView(int section, View reusableView, ViewGroup container) {
        return null;
    }

    @Override
    public int getRowViewTypeCount() {
        return 1;
    }

    @Override
    public int getSectionHeaderViewTypeCount() {
        return 0;
    }

    @Override
    public int getRowViewType(int section, int row) {
        return 0;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public List<TableView.SectionIndexEntry> getSectionIndexEntries() {
        return null;
    }

    // Drag state

    public static class DragState {
        public ContainerView row;
        public View cell;
        /**
         * Set from the table row index; onDragDropped multiplies it by columnCount. index is the
         * tile within that row, and position is the flat index.
         */
        public int column;
        public int index;
        public int position;

        /**
         * A new DragState has zero fields but null references, so it is invalid until
         * updateDragTarget fills it; reset marks every numeric field with -1.
         */
        public boolean isValid() {
            return row != null && cell != null && column != -1 && index != -1 && position != -1;
        }

        public void reset() {
            row = null;
            cell = null;
            column = -1;
            index = -1;
            position = -1;
        }
    }

    /**
     * Resets the state, then takes the first child that contains the point and whose flat
     * position, childCount × rowIndex + childIndex, is below selectionCount. With 3 children, row
     * 2 and child 1, the position is 7. Blank trailing tiles never match, and a null row leaves
     * the state reset.
     */
    private void updateDragTarget(ContainerView row, int rowIndex, PointF point, DragState state) {
        state.reset();

        if (row != null) {
            int childCount = row.getChildCount();
            int childIndex = 0;

            for (; childIndex < childCount; childIndex++) {
                View cell = row.getChildAt(childIndex);

                int position = childCount * rowIndex + childIndex;

                if (AccountManager2.isPointInView(cell, point.x, point.y) && position < selectionCount) {
                    state.row = row;
                    state.cell = cell;
                    state.column = rowIndex;
                    state.index = childIndex;
                    state.position = position;
                    return;
                }
            }
        }
    }

    /**
     * Doubly linked list implementation.
     */

    private static class IntLinkedList {
        /**
         * A node holds an int value and links to both neighbours, so a node can be unlinked
         * without walking the list.
         */
        private static class IntLinkedListNode {
            int value;
            IntLinkedListNode previous;
            IntLinkedListNode next;

            public IntLinkedListNode(int value) {
                this.value = value;
            }
        }

        /**
         * Both are null exactly when the list is empty, and isEmpty tests only head.
         */
        private IntLinkedListNode head;
        private IntLinkedListNode tail;

        /**
         * Adds at the tail in constant time; the first node becomes both head and tail.
         */
        public void append(int value) {
            IntLinkedListNode node = new IntLinkedListNode(value);

            if (isEmpty() == true) {
                head = node;
            }
            else {
                tail.next = node;
                node.previous = tail;
            }

            tail = node;
        }

        /**
         * Unlinks the first node holding the value; an empty list is left as it is.
         */
        public void removeValue(int value) {
            if (!isEmpty()) {
                IntLinkedListNode cur = head;
                while (cur != null) {
                    if (cur.value == value) {
                        break;
                    }
                    cur = cur.next;
                }
                unlink(cur);
            }
        }

        /**
         * key is a position, not a value. The new node goes before the node at that position and
         * becomes head when that node was head. For [0,2,3], insertBefore(1, 5) gives [0,5,2,3].
         */
        public void insertBefore(int key, int value) {
            IntLinkedListNode node = nodeAt(key);
            if (node == null) {
                node = head;
            }

            IntLinkedListNode newNode = new IntLinkedListNode(value);
            IntLinkedListNode prev = node.previous;
            if (prev != null) {
                prev.next = newNode;
                newNode.previous = prev;
            }

            newNode.next = node;
            node.previous = newNode;

            if (node == head) {
                head = newNode;
            }
        }

        /**
         * key is a position. The new node goes after the node at that position and becomes tail
         * when that node was tail. For [0,2,3], insertAfter(1, 5) gives [0,2,5,3].
         */
        public void insertAfter(int key, int value) {
            IntLinkedListNode node = nodeAt(key);
            if (node == null) {
                node = tail;
            }

            IntLinkedListNode newNode = new IntLinkedListNode(value);
            IntLinkedListNode next = node.next;
            if (next != null) {
                next.previous = newNode;
                newNode.next = next;
            }

            node.next = newNode;
            newNode.previous = node;

            if (node == tail) {
                tail = newNode;
            }
        }

        /**
         * Walks from head, taking time proportional to the index, and throws
         * IndexOutOfBoundsException past the end.
         */
        public int getValueAt(int index) {
            int i = 0;
            IntLinkedListNode node = head;
            while (node != null) {
                if (i == index) {
                    return node.value;
                }
                node = node.next;
                i++;
            }

            throw new IndexOutOfBoundsException("getKeyAt: " + index);
        }

        /**
         * Same walk as getValueAt but returns the node; it throws instead of returning null.
         */
        private IntLinkedListNode nodeAt(int index) {
            int i = 0;
            IntLinkedListNode node = head;
            while (node != null) {
                if (i == index) {
                    return node;
                }
                node = node.next;
                i++;
            }

            throw new IndexOutOfBoundsException("getNodeAt: " + index);
        }

        /**
         * Repairs the neighbours' links and head or tail; the removed node keeps its own pointers.
         */
        private void unlink(IntLinkedListNode node) {
            if (node == head) {
                head = node.next;
            }
            else {
                node.previous.next = node.next;
            }

            if (node == tail) {
                tail = node.previous;
            }
            else {
                node.next.previous = node.previous;
            }
        }

        private boolean isEmpty() {
            return head == null;
        }

        /**
         * Formats as "[ 0, 1, 2 ]"; an empty list gives "[  ]".
         */
        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder();
            buffer.append("[ ");

            IntLinkedListNode node = head;

            while (node != null) {
                buffer.append(node.value);
                node = node.next;
                if (node != null) {
                    buffer.append(", ");
                }
            }

            buffer.append(" ]");

            return buffer.toString();
        }

        /**
         * next is read before each unlink, then head and tail are set to null explicitly.
         */
        public void clear() {
            IntLinkedListNode node = head;

            while (node != null) {
                IntLinkedListNode next = node.next;
                unlink(node);
                node = next;
            }

            head = null;
            tail = null;
        }
    }
}
