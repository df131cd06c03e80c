/*
 * Backs a list of play-now entries whose items come from a paging mechanism built in the
 * constructor over a "PLAY_NOW_ITEM" list query. A content observer on the play-now URI debounces
 * change notifications and then calls reload(), which invalidates and refreshes the pages.
 * onPageLoaded and onLoadError post notifyDataSetChanged to the UI thread. getView binds each row
 * through the description visitor, then adds the 1-based position number, the entry highlighted by
 * updateSelection, marks for positions chosen with toggleSelection, and a menu view that depends
 * on the favorite flag. release() drops any queued refresh and unregisters the observer.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.auto.factory.AutoFactory;
import com.google.auto.factory.Provided;
import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.adapters.helpers.ViewHolder;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTask;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.tasks.PlayNowTaskFactory;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.PermissionController;
import com.bridato.syncdrive.android.model.gui.description.dto.PlayNowDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.SongDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.util.Converter;
import com.bridato.syncdrive.android.model.util.DescriptionItemHelper;
import com.bridato.syncdrive.android.model.util.PlayNowHandler;
import com.bridato.syncdrive.android.model.visitor.DescriptionVisitor;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ProgressNotification;
import com.minonia.android.util.Log;

import java.util.HashSet;
import java.util.Set;

@AutoFactory
public class PlayNowAdapter extends AbstractBaseAdapter implements Constants, PagingAdapter {

    /**
     * Row shown in place of an item that has not been loaded; it is static, so each construction
     * of this adapter replaces the one instance shared by all adapters.
     */
    protected static PlayNowDescriptionItem placeholderItem;

    /**
     * Last task started by executeTask, kept so the next call can cancel it before starting
     * another.
     */
    protected PlayNowTask pendingTask;

    protected Context hostContext;

    protected LayoutInflater inflater;

    protected DescriptionVisitor visitor;

    protected ContentObserver contentObserver;

    /**
     * Entry highlighted by updateSelection; the row equal to it shows positionText instead of its
     * number.
     */
    protected PlayNowDescriptionItem selectedItem;

    protected ProgressNotification progressNotification;

    /**
     * Text for the highlighted row's secondary view, built by updateSelection from two formatted
     * durations; empty until then.
     */
    protected String positionText = "";

    protected ListQueryDto listQuery;

    /**
     * Adapter positions toggled by toggleSelection; rows at these positions show their selection
     * view.
     */
    protected Set<Integer> selectedPositions = new HashSet<>();

    /**
     * Main-looper handler that receives content-observer callbacks and also runs the debounced
     * refresh.
     */
    private Handler handler;

    private final DynamicListsPagingMechanism pagingMechanism;

    private final Converter converter;

    private final PlayNowTaskFactory taskFactory;

    private final DescriptionItemHelper itemHelper;

    private PermissionController permissionController;

    private final PagingActivity pagingActivity;

    public PlayNowAdapter(@Provided Log log,
                          @Provided ApiConfigManager gui,
                          @Provided Converter converter,
                          @Provided DynamicListsPagingMechanismFactory pagingMechanismFactory,
                          @Provided PlayNowTaskFactory taskFactory,
                          @Provided DescriptionItemHelper itemHelper,
                          @Provided DescriptionVisitor visitor,
                          PagingActivity pagingActivity,
                          ProgressNotification progressNotification) {
        super(pagingActivity.getActivity(), log);
        this.pagingActivity = pagingActivity;
        this.hostContext = this.pagingActivity.getActivity();
        this.converter = converter;
        this.taskFactory = taskFactory;
        this.itemHelper = itemHelper;
        this.progressNotification = progressNotification;
        inflater = LayoutInflater.from(hostContext);
        handler = new Handler(Looper.getMainLooper());
        // Builds the placeholder from a song item titled with a fresh DescriptionItem's displayed
        // title, wrapped with index 0.
        SongDescriptionItem temp = new SongDescriptionItem();
        temp.setTitle(new DescriptionItem().getDisplayedTitle());
        placeholderItem = new PlayNowDescriptionItem(temp, 0);
        this.visitor = visitor;
        listQuery = new ListQueryDto();
        listQuery.setTypeOfItem("PLAY_NOW_ITEM");

        // Passes this adapter in together with the list query; getCount, getItem and findPosition
        // all read from the mechanism created here.
        pagingMechanism = pagingMechanismFactory.createPagingMechanism(pagingActivity, this, listQuery, false, false);

        // Debounces changes: each onChange cancels any queued refresh and schedules a new one 100
        // ms later, so a burst such as five notifications within 50 ms yields a single reload.
        contentObserver = new ContentObserver(handler){
            @Override
            public boolean deliverSelfNotifications() {
                // Also reacts to change notifications this process sends itself.
                return true;
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, 100);
            }
        };

        // Registered with notifyForDescendants true, so changes on any URI below the play-now URI
        // also trigger a refresh.
        hostContext.getContentResolver().registerContentObserver(PlayNowHandler.getPlayNowUri(), true, contentObserver);

        permissionController = new PermissionController(null, log);
    }

    /**
     * Removes a queued refresh first so it cannot run after the observer is gone, then unregisters
     * the observer.
     */
    public final void release() {
        handler.removeCallbacks(refreshRunnable);
        hostContext.getContentResolver().unregisterContentObserver(contentObserver);
        pagingMechanism.onResume();
    }

    /**
     * Flips the position's membership in the selection set and redraws. Set.remove takes an
     * Object, so the int is boxed and removed by value; toggling 3 twice leaves the set without 3.
     */
    public final void toggleSelection(int position) {
        if (!selectedPositions.contains(position)) {
            selectedPositions.add(position);
        } else {
            selectedPositions.remove(position);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live set, not a copy, so changes made by callers alter which rows show as
     * selected.
     */
    public final Set<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Empties the selection without calling notifyDataSetChanged, so visible rows keep their marks
     * until the next redraw.
     */
    public final void clearSelection() {
        if (null != selectedPositions) {
            selectedPositions.clear();
            this.log.debug("PlayNowAdapter", "positions cleared");
        }
    }

    /**
     * Called both by the debounced observer refresh and by outside callers.
     */
    public final void reload() {
        pagingMechanism.invalidateAndRefresh();
    }

    @Override
    public int getCount() {
        return pagingMechanism.getItemTotal();
    }

    /**
     * getView treats a null result as not yet loaded and shows the placeholder instead.
     */
    @Override
    public Object getItem(int position) {
        return pagingMechanism.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        PlayNowDescriptionItem currentItem;
        View view;

        // Reuses a recycled row only if it carries a holder tag; otherwise it inflates a new row
        // and caches its child views in a ViewHolder.
        if (convertView != null && convertView.getTag() != null) {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {
            view = inflater.inflate(R.layout.aY, null);

            holder = new ViewHolder(view);
            holder.nowPlayingView = view.findViewById(R.id.eL);
            holder.setPrimaryView(view.findViewById(R.id.jI));
            holder.label = (TextView) view.findViewById(R.id.fK);
            holder.icon = (ImageView) view.findViewById(R.id.bV);
            holder.detail = (TextView) view.findViewById(R.id.cj);
            holder.setSecondaryView(view.findViewById(R.id.eH));
            holder.thumbnail = (ImageView) view.findViewById(R.id.dY);
            holder.setSelectionView(view.findViewById(R.id.hI));
            holder.setMenuView(view.findViewById(R.id.dr));

            view.setTag(holder);
        }

        currentItem = (PlayNowDescriptionItem) getItem(position);

        if (currentItem == null) {
            currentItem = placeholderItem;
        }

        // Stores the bound item on the row under a keyed tag, separate from the holder stored by
        // setTag(holder).
        view.setTag(R.id.cj, currentItem);

        // Selection mode is switched off before the visitor fills the holder from the song item,
        // so rows here always bind in normal mode.
        visitor.setSelectionMode(false);
        currentItem.getSongDescriptionItem().acceptVisitor(visitor, holder);

        if (null != holder.label) {
            // Shows the 1-based position; for example, position 0 displays "1".
            holder.label.setText(String.format("%s", position + 1));
            holder.label.setVisibility(View.VISIBLE);
        }

        // When an entry is highlighted, the matching row swaps its number for the icon and shows
        // positionText, and other rows restore the number and hide the icon. When none is
        // highlighted, only the now-playing view is hidden.
        if (null != selectedItem) {
            if (selectedItem.equals(currentItem)) {
                ((TextView) holder.getSecondaryView()).setText(positionText);
                if (null != holder.label) {
                    holder.label.setVisibility(View.INVISIBLE);
                }
                if (null != holder.icon) {
                    holder.icon.setBackgroundResource(R.drawable.cp);
                    holder.icon.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != holder.label) {
                    holder.label.setVisibility(View.VISIBLE);
                }
                if (null != holder.icon) {
                    holder.icon.setVisibility(View.GONE);
                }
            }
        } else {
            if (holder.nowPlayingView != null) {
                holder.nowPlayingView.setVisibility(View.GONE);
            }
        }

        if (null != holder.getSelectionView()) {
            if (selectedPositions.contains(position)) {
                holder.getSelectionView().setVisibility(View.VISIBLE);
            } else {
                holder.getSelectionView().setVisibility(View.GONE);
            }
        }

        // The menu view is shown only for songs flagged as favorite.
        final boolean isFavorite = currentItem.getSongDescriptionItem().isFavorite();
        final View menuView = holder.getMenuView();
        if (menuView != null) {
            menuView.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        }

        DescriptionItemHelper.updateTextVisibility(holder);

        return view;
    }

    /**
     * Cancels the previous task so only the latest request from this adapter runs. Progress starts
     * before execution, and the callback finishes it on both result and error.
     */
    public final void executeTask(int position) {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        final AbstractGuiCallback callback = new AbstractGuiCallback<Object>() {
            @Override
            public final void onResult(Object param) {
                hideProgress();
            }

            @Override
            public final boolean onError(Exception exception) {
                hideProgress();
                return true;
            }
        };

        if (null != progressNotification) {
            progressNotification.onProgressStarted();
        }

        pendingTask = taskFactory.create(callback, 5);
        pendingTask.execute(getItem(position));
    }

    /**
     * Records the highlighted entry and its text. With a row view, only that row's secondary text
     * is updated in place. With null, the whole list is redrawn so the matching row picks up the
     * change in getView. The text is seconds then totalItems, each passed through
     * Converter.formatDuration and joined by " / ".
     */
    public final void updateSelection(View v, PlayNowDescriptionItem item, int totalItems, int seconds) {
        selectedItem = item;

        positionText = String.format("%s / %s", Converter.formatDuration(seconds), Converter.formatDuration(totalItems));
        if (null != v) {
            final ViewHolder holder = (ViewHolder) v.getTag();

            ((TextView) holder.getSecondaryView()).setText(positionText);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Does the same bookkeeping as updateSelection without touching any view; the change appears
     * on the next redraw.
     */
    public final void updateSelectionNoView(PlayNowDescriptionItem item, int totalItems, int seconds) {
        selectedItem = item;
        positionText = String.format("%s / %s", Converter.formatDuration(seconds), Converter.formatDuration(totalItems));
    }

    /**
     * Returns -1 for every item; findPosition is the lookup that scans loaded entries.
     */
    @Override
    public final int indexOfItem(AbstractDescriptionItem desc) {
        return -1;
    }

    protected final void hideProgress() {
        if (null != progressNotification) {
            progressNotification.onProgressFinished();
        }
    }

    /**
     * Declared as a field initializer, so it is assigned before the constructor body registers the
     * observer that posts it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    /**
     * Returns null for every page.
     */
    @Override
    public final String[] getPageTokens(int page) {
        return null;
    }

    @Override
    public final void onDataChanged() {
        this.log.verboseFormat("PlayNowAdapter", "dataSetChanged().called");

        // The notification is posted to the UI thread. It is skipped if pagingActivity or its
        // getActivity() is null.
        if (pagingActivity == null
                || pagingActivity.getActivity() == null) {
            return;
        }
        pagingActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public final void onPageLoaded(boolean success, int numItems, DescriptionContainer container, boolean allItemsAvailable) {
        // Redraws only when allItemsAvailable is false; a load that reports all items available
        // triggers no notification here.
        if (!allItemsAvailable) {
            onDataChanged();
        }
    }

    @Override
    public final void onLoadError(Exception exception, boolean allItemsAvailable) {
        // Redraws on every load error, whatever allItemsAvailable says.
        onDataChanged();
    }

    /**
     * Scans positions 0 to getCount()-1 with peekItem and returns the first index whose item has
     * the same hashCode as item; returns -1 for a null item or when nothing matches.
     */
    public final int findPosition(PlayNowDescriptionItem item) {
        if (null != item) {
            for (int i = 0; i < getCount(); i++) {
                final DescriptionItem curItem = pagingMechanism.peekItem(i);

                if (null != curItem && curItem.hashCode() == item.hashCode()) {
                    return i;
                }
            }
        }

        return -1;
    }

}
