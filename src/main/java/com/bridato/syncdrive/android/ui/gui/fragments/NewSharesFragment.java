/*
 * Shows a card listing up to 20 unviewed shares, newest first by version creation time, and hides
 * the fragment's root view when there are none or the list fails. onCreate builds the query,
 * onCreateView inflates the card, and showLocationReminderIfNeeded creates the slides adapter and
 * connects it to the card. If that method runs before the view exists, it sets a flag and
 * onCreateView finishes the setup. List callbacks drive showBanner, which shows the card with a
 * count text or hides it. They also store the count in the share state and ask a BaseActivity host
 * to refresh its drawer counts when the stored value changes.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.conn.dto.SortInfoDto;
import com.bridato.syncdrive.android.model.gui.description.dto.ShareDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapter;
import com.bridato.syncdrive.android.ui.adapters.SlidesViewAdapterFactory;
import com.bridato.syncdrive.android.ui.description.visitor.util.IntentBuilder;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivity;
import com.bridato.syncdrive.android.ui.gui.activities.RootActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;
import com.bridato.syncdrive.android.ui.gui.widget.SnapshotView;

import javax.inject.Inject;

public class NewSharesFragment extends CursorDataViewFragment<ShareDescriptionItem> implements SlidesViewAdapter
        .SlidesViewAdapterListener, SnapshotView.OnSlidesItemClickListener {

    private final String logTag = "WaitingForWifiFragment";
    @Inject
    IntentBuilder mIntentBuilder;
    @Inject
    SlidesViewAdapterFactory mSlidesViewAdapterFactory;
    SnapshotView snapshotView;
    /**
     * Shared by removeLocationReminder and by showBanner for counts of zero or less; it hides the
     * whole fragment view rather than a child.
     */
    private Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            mLog.debug(logTag, "createHideRunnable:GONE");
            setMosaicLayoutManager(View.GONE);
        }
    };
    private boolean pendingSetup;
    private SlidesViewAdapter<ShareDescriptionItem> slidesAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view starts hidden and becomes visible only when showBanner gets a positive count.
        setMosaicLayoutManager(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout attributes on the layout's root element are
        // not applied.
        snapshotView = (SnapshotView) inflater.inflate(R.layout.ch, null);
        snapshotView.setIconResIds(new int[] { R.drawable.cQ });
        snapshotView.setId(R.id.eB);
        snapshotView.setHeaderImageResource(R.drawable.dm);
        snapshotView.setIconResource(R.drawable.cQ);
        snapshotView.setTitle("");
        snapshotView.setSnapshotClickListener(new SnapshotView.OnSnapshotViewClickListener() {

            @Override
            public final void onSnapshotClick(final SnapshotView snapshotView, final String category) {
                // Checked because the click can arrive while the fragment is detached; it then
                // does nothing.
                final Activity activity = NewSharesFragment.this.getActivity();
                if (activity != null) {
                    final Bundle args = new Bundle();
                    args.putString("adapter_type", "SHARE");
                    args.putInt("page_index", 0);
                    final Intent intent = new Intent(activity, GridListViewPager.class);
                    intent.putExtras(args);
                    activity.startActivity(intent);
                }
            }
        });
        // Completes a setup that was requested before this view existed.
        if (pendingSetup) {
            showLocationReminderIfNeeded();
        }
        return snapshotView;
    }

    /**
     * The first call creates the slides adapter from the query and builds a description files
     * visitor around it. Later calls only reattach the existing adapter to the recycler view in
     * the current card, for example after the view has been recreated. It needs the injected
     * factories and the query from onCreate.
     */
    final void showLocationReminderIfNeeded() {
        if (snapshotView == null) {
            pendingSetup = true;
        } else {
            RecyclerView mosaicRecyclerView = (RecyclerView) snapshotView.findViewById(R.id.iD);
            if (slidesAdapter == null) {
                slidesAdapter = mSlidesViewAdapterFactory.create(this, this,
                        mosaicRecyclerView, query, false);
                descriptionFilesVisitor = mDescriptionFilesVisitorFactory.createVisitor(this, -1,
                        slidesAdapter, mIntentBuilder);
            } else {
                slidesAdapter.attach(this, mosaicRecyclerView);
            }
            snapshotView.setSlidesItemClickListener(this);
            slidesAdapter.setMaxItems(20);
            snapshotView.setAdapter(slidesAdapter, slidesAdapter.getListType());
            pendingSetup = false;
        }
    }

    protected final void setMosaicLayoutManager(int visibility) {
        // Does nothing before onCreateView or after the view is destroyed.
        if (getView() != null) {
            getView().setVisibility(visibility);
        }
    }

    public final String getTitleText() {
        return null;
    }

    /**
     * A positive count shows the banner, but zero or less does not hide it. The adapter refresh is
     * skipped, with an error logged, when setup has not happened yet.
     */
    final void refreshCount(int newShareCount) {
        if (newShareCount > 0) {
            showBanner(newShareCount);
        }
        if (slidesAdapter != null) {
            slidesAdapter.refresh();
        } else {
            mLog.error(logTag, "adapter not initialized");
        }
    }

    public final void refreshView() {}

    @Override
    public final void clearSelection() {}

    @Override
    public final String getSubtitleText() {
        return null;
    }

    @Override
    public final QueryDto getQueryDto(String query) {
        return this.query;
    }

    public final boolean isQueryReady() {
        return true;
    }

    public final void onItemsAvailable(boolean hasItems) {}

    @Override
    public final void onListError(String error) {
        // An error is handled as zero new shares: the view is hidden, 0 is stored, and the drawer
        // is refreshed if the stored value changed.
        updateNewSharesCount(0);
    }

    @Override
    public final void onListEmpty(String id) {
        mLog.debug(logTag, "onNoOnlineContent(%s)", id);
        // An empty list only hides the view; unlike onListError, it stores no count.
        removeLocationReminder();
    }

    final void removeLocationReminder() {
        Activity activity = getActivity();
        if (activity != null) {
            // runOnUiThread runs the hide at once when already on the UI thread, and posts it
            // otherwise.
            activity.runOnUiThread(hideRunnable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The query asks for items of type SHARE_UNVIEWED in descending versionCreated order, runs
        // quietly, and allows one concurrent query.
        SortInfoDto sortInfo = new SortInfoDto();
        sortInfo.setField("versionCreated");
        sortInfo.setSortType("desc");
        this.query = new ListQueryDto();
        this.query = new ListQueryDto();
        this.query.setSorting(sortInfo);
        this.query.setMaxAllowedConcurrentQueries(1);
        this.query.setTypeOfItem("SHARE_UNVIEWED");
        this.query.setQuietQuery(true);
    }

    @Override
    protected final void onShareViewed() {
        // Uses the adapter's current item count as the banner count, so it relies on the adapter
        // already existing.
        showBanner(slidesAdapter.getItemCount());
    }

    @Override
    protected final PagingAdapter<ShareDescriptionItem> getPagingAdapter() {
        return slidesAdapter;
    }

    /**
     * A null intent or a missing or empty filter_uid does nothing. Otherwise the adapter's loaded
     * items are scanned in order, and only the first item with that content token is marked
     * viewed.
     */
    final void selectItemFromIntent(final Intent intent) {
        final String filterUid = intent == null ? null : intent.getStringExtra("filter_uid");
        if (!TextUtils.isEmpty(filterUid)) {
            final int numItems = slidesAdapter.getItemCount();
            for (int runs = 0; runs < numItems; runs++) {
                final ShareDescriptionItem item = slidesAdapter.getItem(runs);
                if (item != null && filterUid.equals(item.getContentToken())) {
                    markShareViewed(item, true);
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemLoaded(final Object item, final String contentToken, final int position) {
        // The position reported for the loaded item is used as the new share count.
        updateNewSharesCount(position);
    }

    private void updateNewSharesCount(int itemCount) {
        // The banner is updated on every call, whether or not the stored count changes.
        showBanner(itemCount);
        // The drawer's counts are refreshed only when the stored count changed and the activity
        // has the drawer (BaseActivity; it skips the refresh while the drawer is not added).
        if (saveNewSharesCount(itemCount)) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BaseActivity) {
                ((BaseActivity) activity).refreshNavigationAdapterCount();
            }
        }
    }

    private boolean saveNewSharesCount(int itemCount) {
        boolean countSaved = false;
        // The read, compare and write happen under the share state manager's lock, so two
        // concurrent updates cannot both read the same old value.
        synchronized (mShareStateManager.getLock()) {
            Bundle lastShare = mShareStateManager.readShareInfo();
            // A missing bundle or key counts as -1, so the first save always writes, even a count
            // of 0.
            int preCount = lastShare != null
                    && lastShare.containsKey("new_shares_count") ? lastShare.getInt("new_shares_count", -1) : -1;
            // Writes only on change; for example, stored 3 and new 3 returns false, while new 5
            // stores 5 and returns true.
            if (preCount != itemCount) {
                countSaved = true;
                if (lastShare == null) {
                    lastShare = new Bundle();
                } else {
                    // The new count is written into a copy, not into the bundle returned by
                    // readShareInfo.
                    lastShare = new Bundle(lastShare);
                }
                lastShare.putInt("new_shares_count", itemCount);
                mShareStateManager.saveShareInfo(lastShare);
            }
        }
        return countSaved;
    }

    private void showBanner(final int newShareCount) {
        final Activity activity = getActivity();
        if (activity != null) {
            if (newShareCount > 0) {
                // A count of exactly 1 uses the fixed text jt; larger counts are formatted into
                // js.
                final String text = 1 == newShareCount
                        ? getString(R.string.jt) : getString(R.string.js, newShareCount);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLog.debug(logTag, "createHideRunnable:VISIBLE");
                        setMosaicLayoutManager(View.VISIBLE);
                        // snapshotView must exist when this runs, since it receives the banner
                        // text and image.
                        snapshotView.updateWithLastBackupContent(text, R.drawable.dm, true, true);
                    }
                });
            } else {
                activity.runOnUiThread(hideRunnable);
            }
        }
    }

    @Override
    public final void onSlidesItemClick(String contentToken, View v, int position, long id) {
        final ShareDescriptionItem item = slidesAdapter.getItem(position);
        if (item != null) {
            // With a single resource group, that group's sample opens directly; with several,
            // ShareActivity opens filtered to this share's content token; with none, the click
            // does nothing.
            if (1 == item.getResourceSummaryGroupCount()) {
                openShareResource(item, item.getResourceSummaryGroups().get(0).getSample(), position);
            } else if (1 < item.getResourceSummaryGroupCount()) {
                Activity activity = getActivity();
                if (activity != null) {
                    final Bundle arguments = new Bundle();
                    arguments.putString("name", getString(R.string.jp));
                    arguments.putString("adapter_type", "SHRE_WITH_ME");
                    arguments.putByte("adapter_view_mode", (byte) 0);
                    arguments.putBoolean("auto_init_data_on_create", true);
                    arguments.putStringArray("data_change_type_key", new String[] { "data_change_type_share_timestamp" });
                    arguments.putString("filter_uid", item.getContentToken());
                    Intent intent = new Intent(activity, ShareActivity.class);
                    intent.putExtras(arguments);
                    // The result returns to the activity's onActivityResult with this request
                    // code, not to this fragment.
                    activity.startActivityForResult(intent, 24405);
                }
            }
        }
    }
}
