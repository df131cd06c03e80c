/*
 * Keeps one list view's items as a set of page containers, each covering a 1-based start/end
 * range, and maps 0-based adapter positions onto them. Subclasses build and run the queries;
 * results come back through addContainer, which replaces, purges or appends containers. Lookups go
 * through getItem (which may trigger refreshes), peekItem and findContainer.
 * mDescriptionContainers is kept sorted for lookups, while mKeyStack holds the same containers in
 * most-recently-used order. Two timed monitors throttle list refreshes and page prefetches, and a
 * progress dialog, selection set and error warnings are run against the current host activity.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.ModelException;
import com.bridato.syncdrive.android.model.adapters.paging.PagingAdapter;
import com.bridato.syncdrive.android.model.datalayer.gui.callback.AbstractListGuiCallback;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.EndPoint;
import com.bridato.syncdrive.android.model.datalayer.gui.endpoints.SavedStoryEndPoint;
import com.bridato.syncdrive.android.model.gui.description.dto.AbstractDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.DocumentDescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.nativeintegration.OfflineModeManager;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState;
import com.bridato.syncdrive.android.ui.gui.activities.AllFilesActivity;
import com.bridato.syncdrive.android.ui.gui.activities.BaseActivityUtils;
import com.bridato.syncdrive.android.ui.gui.activities.GridActivity;
import com.bridato.syncdrive.android.ui.gui.activities.ListActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.DialogFactory;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.util.PagingUtil;
import com.minonia.android.util.Log;
import com.minonia.mockable.android.widget.ToastFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Specific class for LisItemContainers loading, deals with paging and loading in internal container holding different
 * lists in parallel.
 */

public abstract class AbstractListPagingMechanism<T extends AbstractDescriptionItem> implements Constants {
    protected final Log log;
    protected final OfflineModeManager offlineModeManager;
    private final ToastFactory toastFactory;
    private final WarningFactory warningFactory;
    protected final BaseActivityUtils activityUtils;
    private final ActivityRuntimeState runtimeState;

    public enum PositionType {
        /**
         * This is the left edge of a page
         */
        LEFT_EDGE,
        /**
         * This is the right edge of a page
         */
        RIGHT_EDGE,
        /**
         * This is neither the left nor the right edge of a page
         */
        OTHER
    }

    protected ListQueryDto mQuery;
    protected PagingAdapter<T> mAdapter;
    protected PagingActivity mPagingActivity;
    protected int mTotalItems;
    protected boolean mRefreshing;
    /**
     * Holds the same containers as mDescriptionContainers but is never sorted: new containers are
     * appended and getItem moves an accessed container to the end, so the order records use.
     * removeContainer logs a warning if the two lists differ.
     */
    protected final ArrayList<DescriptionContainer<T>> mKeyStack = new ArrayList<DescriptionContainer<T>>();
    /**
     * Sorted after every append in addContainer; findContainer and getItem scan it in this order
     * and take the first match.
     */
    protected final ArrayList<DescriptionContainer<T>> mDescriptionContainers = new ArrayList<DescriptionContainer<T>>();
    /**
     * Divisor in every page computation (getPageStart, getItem, prefetchPages and others), so it
     * must be set to a nonzero value before any of them run.
     */
    protected int mPageSize;

    /**
     * Marks a list refresh in flight for at most 500 ms; while it runs, getItem and refreshIfStale
     * do not start another refresh.
     */
    protected final ProcessingMonitor listMonitor;
    /**
     * Marks a prefetch in flight for at most 220 ms; prefetchPages does nothing and returns null
     * while it runs.
     */
    protected final ProcessingMonitor fetchMonitor;

    protected final DialogFactory mDialogFactory;
    protected Dialog mDialog;
    /**
     * Cached container of the last lookup, checked first by findContainer and getItem;
     * updateContainer retargets it and removeContainer clears it.
     */
    protected DescriptionContainer<T> mCurrentContainer;

    protected EndPoint<T> primaryEndPoint;
    protected EndPoint<T> secondaryEndPoint;
    protected SavedStoryEndPoint<T> savedStoryEndPoint;
    protected int mCurrentPageNumber;

    protected final boolean showProgress;

    protected final boolean useEmptyCheck;

    protected AbstractListPagingMechanism(Log log, OfflineModeManager offlineModeManager, ToastFactory toastFactory,
            WarningFactory warningFactory, BaseActivityUtils activityUtils, ActivityRuntimeState runtimeState,
            DialogFactory dialogFactory, boolean showProgress, boolean useEmptyCheck) {
        this.log = log;
        this.offlineModeManager = offlineModeManager;
        this.toastFactory = toastFactory;
        this.warningFactory = warningFactory;
        this.activityUtils = activityUtils;
        this.runtimeState = runtimeState;

        // The timeouts expire the monitors on their own, so a busy flag can never block refreshes
        // or prefetches for longer than these intervals.
        listMonitor = new ProcessingMonitor(500L);
        fetchMonitor = new ProcessingMonitor(220L);

        mDialogFactory = dialogFactory;
        this.showProgress = showProgress;

        this.useEmptyCheck = useEmptyCheck;
    }

    protected final Activity getActivity() {
        // Returns null when no host is attached, which callers such as getString and showToast
        // treat as nothing to do.
        return mPagingActivity != null ? mPagingActivity.getActivity() : null;
    }

    protected final void setPagingActivity(final PagingActivity pagingActivity) {
        // The dialog is rebuilt on the UI thread because Android dialogs must be created there;
        // the runnable checks mPagingActivity again since the host may be cleared before it runs.
        mPagingActivity = pagingActivity;
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mPagingActivity != null) {
                        // The old dialog is dismissed first, so a previous host's dialog is not
                        // left on screen.
                        mDialogFactory.dismissDialog(getActivity(), mDialog);
                        mDialog = null;
                        if (getPagingActivity() instanceof AbstractDataFragment) {
                            // A fragment host gets a plain progress dialog whose cancel listener
                            // is created with reloadOnCancel true. Any other host gets a dialog
                            // that ignores outside touches and whose listener may finish the
                            // activity.
                            mDialog = mDialogFactory.createPlainProgressDialog(activity, false, null,
                                    new OnCancelListenerImpl(true, AbstractListPagingMechanism.this));
                        } else {
                            mDialog = mDialogFactory.createProgressDialog(activity, false, null,
                                    new OnCancelListenerImpl(false, AbstractListPagingMechanism.this));
                            mDialog.setCanceledOnTouchOutside(false);
                        }
                    }
                }
            });
        }
    }

    protected final PagingActivity getPagingActivity() {
        return mPagingActivity;
    }

    /**
     * Called by the gui callbacks before they touch the host; the host is read again here.
     */
    public void ensureActivity() {
        getActivity();
    }

    protected final String getString(int resId, Object... arg) {
        Activity activity = getActivity();

        // Returns an empty string rather than null when no host is attached, so formatted messages
        // still build.
        return activity == null ? "" : activity.getString(resId, arg);
    }

    public final void showToast(String toast) {
        if (getActivity() != null) {
            // The whole text carries a centre alignment span, so multi-line toasts are centred.
            Spannable centeredText = new SpannableString(toast);
            centeredText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, centeredText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toastFactory.makeText(centeredText, Toast.LENGTH_LONG).show();
        }
    }

    public final String getTitleString() {
        // Stays null when PagingUtil reports resource 0 for the current query.
        String title = null;
        int titleResource = PagingUtil.getTitleResource(mQuery);

        if (titleResource != 0) {
            title = getString(titleResource);
        }

        return title;
    }

    public final String getEmptyMessage() {
        // Can end up null: a non-browsable query whose resource matches none of the mapped cases
        // below yields no message.
        String message = null;
        int resourceId = PagingUtil.getDescriptionResource(mQuery);

        // A subtitle resource is used as the message as it is.
        if (PagingUtil.isSubtitleResource(resourceId)) {
            message = getString(resourceId);
        } else if (!PagingUtil.isBrowsableType(mQuery)) {
            int firstResourceId = -1;
            int secondResourceId = -1;

            // For non-browsable queries, some resources map to a main string plus two extra
            // strings that fill a three-argument template. Others map to one string for a
            // one-argument template.
            if (resourceId == R.string.sF) {
                resourceId = R.string.sD;
                firstResourceId = R.string.sa;
                secondResourceId = R.string.sD;
            } else if (resourceId == R.string.sT) {
                resourceId = R.string.sR;
                firstResourceId = R.string.sH;
                secondResourceId = R.string.sR;
            } else if (resourceId == R.string.sw) {
                resourceId = R.string.sp;
                firstResourceId = R.string.sH;
                secondResourceId = R.string.sp;
            } else if (resourceId == R.string.st) {
                resourceId = R.string.sa;
            } else if (resourceId == R.string.su) {
                resourceId = R.string.sd;
            } else if (resourceId == R.string.sv) {
                resourceId = R.string.so;
            } else if (resourceId == R.string.sJ) {
                resourceId = R.string.sI;
                firstResourceId = R.string.sJ;
                secondResourceId = R.string.sI;
            }

            // Both extra resources must have been set; the mapped cases always set them as a pair.
            if ((-1 != firstResourceId) && (-1 != secondResourceId)) {
                message = getString(R.string.rD, getString(resourceId), getString(firstResourceId),
                        getString(secondResourceId));
            } else if (resourceId == R.string.sd) {
                message = getString(R.string.eZ, getString(resourceId));
            } else if (resourceId == R.string.sa || resourceId == R.string.so) {
                message = getString(R.string.rE, getString(resourceId));
            }
        } else {
            // Browsable queries use one fixed message for one resource and a one-argument template
            // for any other.
            if (resourceId == R.string.gg) {
                message = getString(R.string.rH);
            } else {
                message = getString(R.string.rF, getString(resourceId));
            }
        }

        return message;
    }

    protected final void showError(Exception e) {
        Activity activity = getActivity();

        if (activity != null) {
            // The two storage error codes each open their own warning screen and return early, so
            // the generic connectivity warning is not shown as well.
            if (e instanceof ModelException) {
                if ("err_no_tmp_space_on_device".equals(((ModelException) e).getCode())) {
                    activity.startActivity(warningFactory.getWarningIntent(activity,
                            "err_no_tmp_space_on_device"));
                    return;
                } else if ("err_no_space_on_device".equals(((ModelException) e).getCode())) {
                    Intent noSpaceWarning = warningFactory.getWarningIntent(activity,
                            "err_no_space_on_device");
                    // The no-space warning is single-top and carries BACK_TO_MAIN=true in its
                    // extras, unlike the temporary-space warning.
                    noSpaceWarning.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Bundle params = new Bundle();
                    params.putBoolean("BACK_TO_MAIN", true);
                    noSpaceWarning.putExtras(params);
                    activity.startActivity(noSpaceWarning);
                    return;
                }
            }

            // Any other exception, including other ModelException codes, shows the generic warning
            // only when runtimeState allows it. Otherwise the error produces no UI.
            if (runtimeState.isConnectivityWarningAllowed()) {
                Bundle params = new Bundle();
                params.putInt("TITLE", R.string.aR);
                params.putInt("HEAD", R.string.rW);
                params.putBoolean("SEND_TO_LOCALYTICS", true);
                Intent warning = new Intent(activity, WarningActivity.class);
                // NEW_TASK is set first, then CLEAR_TOP and SINGLE_TOP are added, so an existing
                // warning screen is reused rather than stacked.
                warning.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                warning.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                warning.putExtras(params);
                activity.startActivity(warning);
            }
        }
    }

    protected static boolean isShareNotFound(Exception e) {
        return e instanceof ModelException && "err_share_not_found".equals(((ModelException) e).getCode());
    }

    public void invalidateAndRefresh() {
        // Every cached container is flagged for reload instead of being removed, so they still
        // cover their ranges until fresh results replace them.
        for (DescriptionContainer<T> container : mDescriptionContainers) {
            container.setNeedToReload(true);
        }
        // Clearing the cached container makes the next lookup scan the list instead of taking the
        // fast path.
        mCurrentContainer = null;
        // Start location 1 is the first page's 1-based start.
        refreshList(1, null, null);
    }

    /**
     * This will return if the list is refreshing. 
     */
    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * This sets the refresh flag manually.
     */
    public final void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
    }

    public final void refreshFrom(int startLocation) {
        refreshList(startLocation, null, null);
    }

    public final void refreshList(int startLocation, String nextLink, String prevLink) {
        log.verboseFormat("AbstractListPagingMechanism", "refreshList, startItem: %d", startLocation);
        // Started before the query is built, so getItem will not queue another refresh during the
        // next 500 ms.
        listMonitor.start();

        // A progress dialog is only considered when no refresh is marked, a host is attached and
        // progress display is on. Either way it appears only when no containers are cached yet.
        if (!mRefreshing && mPagingActivity != null && showProgress) {
            if (useEmptyCheck) {
                if (!mDescriptionContainers.isEmpty()) {
                    // we have a cache to display, so do not show a dialog
                } else {
                    mDialogFactory.showDialog(getActivity(), mDialog);
                }
            }
            else if (!offlineModeManager.isLoginRequired() && mDescriptionContainers.isEmpty()) {
                mDialogFactory.showDialog(getActivity(), mDialog);
            }
        }

        // cancel all pending
        getGuiCallback().cancel();

        ListQueryDto query = createQuery(startLocation, mPageSize, nextLink, prevLink);
        // A null query from the subclass counts as noise and is only logged; the list monitor
        // still stays busy until its timeout.
        if (query != null) {
            executeQuery(query);
        } else {
            log.verboseFormat("AbstractListPagingMechanism", "noise, ignored, startItem: %d, nextLink: %s, prevLink: %s",
                    startLocation, nextLink, prevLink);
        }
    }

    /**
     * Checks out the validity of containers, updates the current container and replaces the old container in the
     * internal container lists.
     * 
     * @param index index of the current container being checked
     * @param containerToRemove container that is invalid
     * @param newContainer new container to replace it with
     * @return always false
     */

    private boolean updateContainer(int index, DescriptionContainer<T> containerToRemove,
            DescriptionContainer<T> newContainer) {
        // A placeholder container never replaces real data, so everything here is skipped when the
        // new container is a NullDescriptionContainer.
        if (!newContainer.isNull()) {
            int indexInKeyStack = mKeyStack.indexOf(containerToRemove);
            // The key stack is in access order, so its index can differ from the sorted index.
            // That only produces a log line; the replacement uses each list's own index.
            if (indexInKeyStack != index) {
                log.verboseFormat("AbstractListPagingMechanism",
                        "order changed, get the new one, index: %d, indexInKeyStack: %d", index, indexInKeyStack);
            }

            // Selection flags are copied onto the new items before the new container becomes
            // visible through the lists.
            updateSelectedFlags(newContainer);

            if (-1 != indexInKeyStack) {
                // Both lists are replaced in place, so their sizes stay the same and the sorted
                // order is kept because the start item is unchanged.
                mKeyStack.set(indexInKeyStack, newContainer);
                mDescriptionContainers.set(index, newContainer);
            } else {
                log.warn("AbstractListPagingMechanism", "error, data is out of sync!");
            }

            // The replaced container is no longer in the lists, but its reload flag is cleared in
            // case something still holds it.
            if (containerToRemove.needsToReload()) {
                containerToRemove.setNeedToReload(false);
            }

            // Matching on start item keeps the fast path in findContainer and getItem pointing at
            // the fresh container.
            if ((mCurrentContainer != null) && (containerToRemove.getStartItem() == mCurrentContainer.getStartItem())) {
                mCurrentContainer = newContainer;
            }
        }
        // Returns false in every case; addContainer passes the value on.
        return false;
    }

    /**
     * Makes sure that all items selected in the adapter have their selected flag set, even if the items have been
     * updated.
     * 
     * @param newContainer the updated container
     */
    private void updateSelectedFlags(final DescriptionContainer<T> newContainer) {
        int updated = 0;
        // Tokens are gathered from a snapshot of the selection, and matching is done by content
        // token rather than object identity. Replacement items that report the same token are
        // marked selected; empty tokens never match.
        final List<String> itemTokens = new ArrayList<String>();
        for (T item : getSelectedItems()) {
            itemTokens.add(item.getContentToken());
        }
        if (itemTokens != null && !itemTokens.isEmpty()) {
            for (T item : newContainer.getResultList()) {
                final String itemToken = item.getContentToken();
                if (!TextUtils.isEmpty(itemToken) && itemTokens.contains(itemToken)) {
                    item.setSelected(true);
                    updated++;
                }
            }
        }
        log.verboseFormat("AbstractListPagingMechanism", "updateSelectedFlags set %d items as selected", updated);
    }

    private void purgeInvalidContainers(DescriptionContainer<T> containerToRemove, DescriptionContainer<T> newContainer) {
        // Removes any other container with the same start whose end does not pass the new
        // container's end, but only if it is flagged for reload or is a placeholder. Example:
        // after a real 1..21 arrives, a reload-flagged 1..11 is dropped.
        for (int i = 0; i < mDescriptionContainers.size(); ++i) {
            DescriptionContainer<T> descriptionContainer = mDescriptionContainers.get(i);
            if ((descriptionContainer != containerToRemove)
                    && (descriptionContainer.getStartItem() == newContainer.getStartItem())
                    && (descriptionContainer.getEndItem() <= newContainer.getEndItem())) {
                if (descriptionContainer.needsToReload() || descriptionContainer.isNull()) {
                    removeContainer(descriptionContainer);
                    log.verboseFormat("AbstractListPagingMechanism", "purge invalid container: index: %d", i);
                    // Removal shifts later elements left, so the index steps back to look at the
                    // element that moved into slot i.
                    --i;
                }
            }
        }
    }

    protected final void removeContainer(DescriptionContainer<T> containerToRemove) {
        // Removes from both lists by equality. A miss in either one is only logged, and removal
        // from the other list still happens.
        boolean removedStack = mKeyStack.remove(containerToRemove);
        boolean removedContainer = mDescriptionContainers.remove(containerToRemove);

        if (!removedStack || !removedContainer) {
            log.warn("AbstractListPagingMechanism", "removeContainer, oops, data out of sync, "
                    + "containerToRemove: %s, removedStack: %s, removedContainer: %s", containerToRemove, removedStack,
                    removedContainer);
        }

        // Clears the cached current container by identity, so lookups cannot return a removed
        // container.
        if (mCurrentContainer == containerToRemove) {
            mCurrentContainer = null;
        }
    }

    /**
     * Synchronized against concurrent result deliveries. It always returns false: updateContainer
     * returns false and every other exit returns false directly.
     */
    protected final synchronized boolean addContainer(DescriptionContainer<T> newDescriptionContainer) {
        log.verboseFormat("AbstractListPagingMechanism", "mDescriptionContainers.size: %d", mDescriptionContainers
                .size());
        for (int i = 0; i < mDescriptionContainers.size(); ++i) {
            DescriptionContainer<T> descriptionContainer = mDescriptionContainers.get(i);
            // An exact range match is always replaced, and then stale overlapping containers are
            // purged.
            if ((descriptionContainer.getStartItem() == newDescriptionContainer.getStartItem())
                    && (descriptionContainer.getEndItem() == newDescriptionContainer.getEndItem())) {
                boolean withError = updateContainer(i, descriptionContainer, newDescriptionContainer);
                purgeInvalidContainers(descriptionContainer, newDescriptionContainer);
                return withError;
            } else if (descriptionContainer.getStartItem() == newDescriptionContainer.getStartItem()) {
                // the new container ends before the existing one
                if (newDescriptionContainer.getEndItem() < descriptionContainer.getEndItem()) {
                    // remove container, it will not be reused this way.
                    if (descriptionContainer.needsToReload()) {
                        updateContainer(i, descriptionContainer, newDescriptionContainer);
                        purgeInvalidContainers(descriptionContainer, newDescriptionContainer);
                        return false;
                    }
                } else if (newDescriptionContainer.getEndItem() > descriptionContainer.getEndItem()) {
                    // A longer result with the same start replaces the existing one only if it is
                    // real. A longer placeholder falls through and is appended.
                    if (!newDescriptionContainer.isNull()) {
                        // some new items are uploading, so will need to refresh later
                        log.verboseFormat("AbstractListPagingMechanism", "new items are uploading, not null");
                        updateContainer(i, descriptionContainer, newDescriptionContainer);
                        purgeInvalidContainers(descriptionContainer, newDescriptionContainer);
                        return false;
                    } else {
                        log.verboseFormat("AbstractListPagingMechanism",
                                "new items are uploading, this is the NullDescriptionContainer");
                    }
                }
            }
        }

        // Reached only when nothing was replaced; the subclass hook runs before the container
        // enters either list.
        onContainerUpdated(newDescriptionContainer);

        mKeyStack.add(newDescriptionContainer);
        mDescriptionContainers.add(newDescriptionContainer);

        // Placeholders have no items to mark, so selection sync is skipped for them.
        if (!newDescriptionContainer.isNull()) {
            updateSelectedFlags(newDescriptionContainer);
        }

        // for documents, do not repeat the section index when a page continues the previous section
        if ((mQuery.getTypeOfItem().equalsIgnoreCase("DOCUMENT") || mQuery.getTypeOfItem()
                .equalsIgnoreCase("DOCUMENT_FAVORITES"))
                && (newDescriptionContainer.getStartItem() > 0) && (mCurrentContainer != null)) {
            // Uses getItem, which can move the current container, change mCurrentPageNumber and
            // start a refresh. The second lookup reads position start minus one, which is the new
            // container's first item.
            DescriptionItem pre = (DescriptionItem) getItem(mCurrentContainer.getEndItem() - 1);
            DescriptionItem next = (DescriptionItem) getItem(newDescriptionContainer.getStartItem() - 1);

            if ((pre != null) && (next != null)) {
                // Only two document items with equal section titles (ignoring case) cause the
                // following item's section index to be blanked. Any other pair is left as it is.
                if (!(pre instanceof DocumentDescriptionItem) || !(next instanceof DocumentDescriptionItem)) {
                    // do nothing
                } else if (((DocumentDescriptionItem) pre).getSectionTile()
                        .equalsIgnoreCase(((DocumentDescriptionItem) next).getSectionTile())) {
                    ((DocumentDescriptionItem) next).setSectionIndex("");
                }
            }
        }

        // Sorting uses DescriptionContainer's own ordering; mKeyStack is left in access order.
        Collections.sort(mDescriptionContainers);

        return false;
    }

    private boolean isPageCached(int pageNumber) {
        DescriptionContainer<T> container = getContainerByPage(pageNumber);
        // A page counts as cached only if a real container covers its first position and is not
        // flagged for reload.
        return (container != null) && !container.needsToReload();
    }

    protected final DescriptionContainer<T> getContainerByPage(int pageNumber) {
        // Converts a 0-based page number to the page's first 0-based position. Example: page 2
        // with pages of 20 is position 40.
        int startIndexForPage = pageNumber * mPageSize;
        return findContainer(startIndexForPage);
    }

    /**
     * Finds the container for a position
     * 
     * @param itemPosition the item being looked for
     * @return the container holding the item
     */
    protected final DescriptionContainer<T> findContainer(int itemPosition) {
        // Fast path through the last-used container, then the first real container in sorted order
        // that covers the position. Placeholders are never returned, and no state changes.
        if ((mCurrentContainer != null) && !mCurrentContainer.isNull()
                && isInContainerRange(itemPosition, mCurrentContainer)) {
            return mCurrentContainer;
        }

        for (DescriptionContainer<T> container : mDescriptionContainers) {
            if (isInContainerRange(itemPosition, container)) {
                if (!container.isNull()) {
                    return container;
                }
            }
        }

        return null;
    }

    public final int getTotalItems() {
        return mTotalItems;
    }

    public final int getCurrentPageNumber() {
        return mCurrentPageNumber;
    }

    public final int getPageSize() {
        return mPageSize;
    }

    public final int getItemTotal() {
        return mTotalItems;
    }

    private final AtomicInteger previousTotal = new AtomicInteger(0);

    public final int getPreviousTotal() {
        return previousTotal.get();
    }

    protected final void setTotalItems(int val) {
        boolean changed = false;

        // Recording the old total and writing the new one under one lock keeps getPreviousTotal in
        // step with mTotalItems. Example: 40 to 60 sets the previous total to 40 and notifies the
        // adapter; 60 to 60 only updates the previous total.
        synchronized (previousTotal) {
            previousTotal.set(mTotalItems);
            changed = mTotalItems != val;
            mTotalItems = val;
        }

        // The adapter is notified outside the lock and only when the value really changed.
        if (changed) {
            mAdapter.onDataChanged();
        }
    }

    protected final boolean isInContainerRange(int itemPosition, DescriptionContainer<T> container) {
        // Container start and end are 1-based while positions are 0-based, hence the minus one.
        // Example: pages of 20, start 21, end 41 covers positions 20 to 39.
        int startRange = container.getStartItem() - 1;
        int endRange = container.getEndItem() - 1;
        boolean result = true;

        // A container whose start equals its end still matches the single position at its start.
        if ((startRange != endRange) || (itemPosition != startRange)) {
            // A container whose span is not exactly one page is measured by its result list
            // instead. Example: start 81 with 15 results covers positions 80 to 94.
            if (((endRange - startRange) != mPageSize) && (container.getResultList() != null)) {
                endRange = startRange + container.getResultList().size();
            }

            if ((itemPosition < startRange) || (itemPosition >= endRange)) {
                result = false;
            }
        }

        return result;
    }

    protected abstract ListQueryDto createQuery(int startLocation, int pageSize, String nextLink, String prevLink);

    protected abstract void executeQuery(ListQueryDto query);

    protected abstract void executeQueryAt(ListQueryDto query, int location);

    protected abstract void onContainerUpdated(DescriptionContainer<T> container);

    /**
     * This method cancel all pending queries/requests
     */
    protected abstract void cancelPendingQueries();

    /**
     * Fetches full pages stepping away from the given item position. The sign of prefetchAfter gives the direction and
     * its magnitude the number of pages; prefetchBefore gives the step offset of the first page. This function will
     * return null if one of the queries could not be created or if it is already fetching pages (since the last
     * request has not completed yet).
     * 
     * @param itemPosition The item position to fetch the pages around
     * @param prefetchBefore the step offset of the first page to fetch
     * @param prefetchAfter the number of pages to fetch, negative to fetch backwards
     * @return the array of start positions of the fetched pages, or null
     */
    public final int[] prefetchPages(int itemPosition, int prefetchBefore, int prefetchAfter) {
        // Stays null only when a prefetch is already in flight or a query cannot be built.
        int[] positions = null;

        if (!fetchMonitor.isProcessing()) {
            fetchMonitor.start();
            // cancel all pending
            getGuiCallback().cancel();

            int direction = 0;
            // The array has one slot per requested page, so prefetchAfter 0 returns an empty array
            // and fetches nothing.
            int prefetchTotal = Math.abs(prefetchAfter);
            positions = new int[prefetchTotal];

            if (prefetchAfter != 0) {
                // Integer division of a value by its own absolute value gives +1 or -1.
                direction = prefetchAfter / prefetchTotal;
            }

            int offset = Math.abs(prefetchBefore);
            int pageNumber = itemPosition / mPageSize;
            int startPosition = itemPosition;

            for (int i = offset; i < prefetchTotal + offset; ++i) {
                // Both position and page number move by a step that grows each round, not by one
                // page per round. Example: position 40, pages of 20, prefetchBefore 1,
                // prefetchAfter 2 gives positions 60 and 100, pages 3 and 5.
                startPosition += (direction * i) * mPageSize;
                // The position is recorded even when the page is then skipped as cached or out of
                // range.
                positions[i - offset] = startPosition;
                pageNumber += (direction * i);

                // Position 0 and anything at or past mTotalItems are never fetched.
                if ((startPosition > 0) && (startPosition < mTotalItems)) {
                    if (!isPageCached(pageNumber)) {
                        ListQueryDto query = createQuery(startPosition, mPageSize, null, null);

                        if (query == null) {
                            log.verboseFormat("AbstractListPagingMechanism",
                                    "noise, tryToFetchLists, pageNumber: %d, startPosition: %d, currentPageNumber: %d",
                                    pageNumber, startPosition, mCurrentPageNumber);
                            // noise
                            return null;
                        }

                        log.verboseFormat("AbstractListPagingMechanism",
                                "tryToFetchLists, pageNumber: %d, startPosition: %d, currentPageNumber: %d", pageNumber,
                                startPosition, mCurrentPageNumber);

                        // Prefetch queries are marked as cancellable. Each one is first tied to
                        // the requesting position through executeQueryAt and then run through
                        // executeQuery.
                        query.setAllowedCancelQuery(true);
                        executeQueryAt(query, itemPosition);
                        executeQuery(query);
                    } else {
                        log.verboseFormat("AbstractListPagingMechanism", "tryToFetchLists, page already cached: %d",
                                pageNumber);
                    }
                } else {
                    log.verboseFormat("AbstractListPagingMechanism",
                            "tryToFetchLists, boundary exccced, startPosition: %d, totalNumber: %d", startPosition,
                            mTotalItems);
                }
            }
        }

        return positions;
    }

    public final int getPageStart(int itemPosition) {
        // Returns the 1-based start of the page holding a 0-based position. Example: position 45
        // with pages of 20 gives 41.
        return (itemPosition / mPageSize) * mPageSize + 1;
    }

    public final int computeStartPosition(int itemPosition, int pageOffset) {
        int currentPageStartIndex = itemPosition / mPageSize;
        int startPositionForFetch;

        // The target page is clamped: below page 0 it returns 1. At or beyond total/pageSize it
        // returns total/pageSize + 1, for example 5 for 95 items in pages of 20.
        if ((currentPageStartIndex + pageOffset < 0) || (currentPageStartIndex + pageOffset >= mTotalItems / mPageSize)) {
            if (currentPageStartIndex + pageOffset < 0) {
                startPositionForFetch = 1;
            } else {
                startPositionForFetch = mTotalItems / mPageSize + 1;
            }
        } else {
            // Otherwise it returns the target page's 1-based start. Example: position 45, offset
            // 1, pages of 20 gives 61.
            startPositionForFetch = ((currentPageStartIndex + pageOffset) * mPageSize) + 1;
        }

        return startPositionForFetch;
    }

    protected abstract boolean needsRefresh(int pageStart);

    public final int findNearestUncachedPage(int itemPosition, boolean forwardDirection, int pageRadius) {
        int defaultPageRadius = 5;
        // Looks at most four pages away (offsets 1 to 4) and returns the offset of the first
        // uncached page, or -1. Example: position 30, pages of 20, 100 items: forward checks pages
        // 2 to 4, then page 5 reaches the limit and gives -1.
        int currentPage = itemPosition / mPageSize;
        int maximumPage = mTotalItems / mPageSize;

        if (forwardDirection) {
            for (int index = 1; index < defaultPageRadius; ++index) {
                // The limit is total/pageSize, so a trailing partial page is never reported going
                // forward.
                if (currentPage + index >= maximumPage) {
                    return -1;
                }

                if (!isPageCached(currentPage + index)) {
                    return index;
                }
            }
        } else {
            for (int index = 1; index < defaultPageRadius; ++index) {
                if (currentPage - index < 0) {
                    return -1;
                }

                if (!isPageCached(currentPage - index)) {
                    return index;
                }
            }
        }

        return -1;
    }

    private DescriptionContainer<T> refreshIfStale(DescriptionContainer<T> container) {
        // Nothing is refreshed while a list refresh is in flight. In every case the container
        // comes back unchanged, so callers still get the stale data until new results arrive.
        if (!listMonitor.isProcessing() && (container != null)) {
            if (container.needsToReload() || container.isNull()) {
                refreshList(container.getStartItem(), null, null);
            }
        }

        return container;
    }

    public final T getItem(int itemPosition) {
        DescriptionContainer<T> container = null;
        int pageNumber = itemPosition / mPageSize;
        // A request landing on page 0 leaves the stored page number unchanged when it is more than
        // one page away. Example: stored page 3 and position 5 keeps 3; stored page 1 and position
        // 5 becomes 0.
        mCurrentPageNumber = ((pageNumber <= 0) && (1 < (Math.abs(mCurrentPageNumber - pageNumber)))) ? mCurrentPageNumber
                : pageNumber;

        if ((mCurrentContainer == null) || mCurrentContainer.isNull()
                || !isInContainerRange(itemPosition, mCurrentContainer)) {
            for (DescriptionContainer<T> item : mDescriptionContainers) {
                if (isInContainerRange(itemPosition, item)) {
                    // During a refresh even a placeholder becomes current, so later calls stop at
                    // it and wait instead of scanning again.
                    if (!item.isNull() || listMonitor.isProcessing()) {
                        // Moving the container to the end of mKeyStack records it as most recently
                        // used.
                        mKeyStack.remove(item);
                        mKeyStack.add(item);

                        mCurrentContainer = item;
                        mCurrentContainer.updateLastAccessTimeStamp(System.currentTimeMillis());

                        container = refreshIfStale(mCurrentContainer);
                    }
                    // a null container holds no data yet, so stop at the first container in range
                    break;
                }
            }

            // No covering container and no refresh in flight: the page's 1-based start is
            // computed, and the subclass decides whether to query it. The query title is cleared
            // first.
            if ((container == null) && !listMonitor.isProcessing()) {
                int startPosition = (((itemPosition / mPageSize) * mPageSize) + 1);

                if (needsRefresh(startPosition)) {
                    mQuery.setTitle(null);
                    refreshList(startPosition, null, null);
                }
            }
        } else {
            // refresh current one ?
            container = refreshIfStale(mCurrentContainer);
        }

        // only return result if not a null result container
        // wait for the real container response
        if ((container != null) && !container.isNull()) {
            List<T> containerItems = container.getResultList();
            // The result index is relative to the container start. Example: position 45 in a
            // container starting at 41 is index 5; negative values are clamped to 0.
            int containerIndex = itemPosition - (container.getStartItem() - 1);

            if (containerIndex < 0) {
                containerIndex = 0;
            }

            // An index past the loaded results returns null instead of throwing.
            if (containerIndex < containerItems.size()) {
                return containerItems.get(containerIndex);
            }
        }

        return null;
    }

    public final T peekItem(int itemPosition) {
        // Same index arithmetic as getItem but through findContainer, so it never moves the
        // current container or starts a refresh.
        DescriptionContainer<T> container = findContainer(itemPosition);

        if ((container != null) && !container.isNull()) {
            List<T> containerItems = container.getResultList();
            int containerIndex = itemPosition - (container.getStartItem() - 1);

            if (containerIndex < 0) {
                containerIndex = 0;
            }

            if (containerIndex < containerItems.size()) {
                return containerItems.get(containerIndex);
            }
        }

        return null;
    }

    public abstract void onResume();

    public abstract void onPause();

    protected abstract void onDialogCancelled();

    public void clearSelectionAndRefresh() {
        getActivity();
    }

    public abstract AbstractListGuiCallback<DescriptionContainer<T>> getGuiCallback();

    /**
     * The items currently selected.
     */
    protected final Vector<T> mSelectedList = new Vector<T>();

    /**
     * Synchronized with clearSelection. The list holds each item at most once by equality, and the
     * item's own flag is set whatever its previous membership.
     */
    public final synchronized void setItemSelected(final T item, boolean isSelected) {
        log.verboseFormat("AbstractListPagingMechanism", "setSelectedItem.called, mSelectedList.size: %d",
                mSelectedList.size());
        boolean containsItem = mSelectedList.contains(item);

        if (isSelected) {
            if (!containsItem) {
                mSelectedList.add(item);
            }
        } else {
            if (containsItem) {
                mSelectedList.remove(item);
            }
        }

        item.setSelected(isSelected);
    }

    public final synchronized void clearSelection() {
        log.verboseFormat("AbstractListPagingMechanism", "clearSelectedItem.called");

        // Flags are cleared on each held item before the list is emptied, so items the adapter
        // still shows drop their selection mark.
        for (T item : mSelectedList) {
            item.setSelected(false);
        }

        mSelectedList.clear();
    }

    public final boolean syncItemSelection(T item) {
        boolean isSelected = false;

        if (item != null) {
            // Uses equality against the selection list to rewrite the item's flag, so items
            // recreated by a refresh show the right state.
            if (mSelectedList.contains(item)) {
                isSelected = true;
                item.setSelected(true);
            } else {
                item.setSelected(false);
            }
        }

        return isSelected;
    }

    public final List<T> getSelectedItems() {
        // Returns a copy, so callers can iterate or change it without touching mSelectedList.
        return new ArrayList<T>(mSelectedList);
    }

    public final int getItemPosition(T item) {
        int itemPosition = -1;

        // Returns the first result other than -1 from a real container in sorted order, or -1 when
        // none knows the item.
        for (DescriptionContainer<T> container : mDescriptionContainers) {
            if (!container.isNull()) {
                itemPosition = container.getItemPosition(item);
                if (-1 != itemPosition) {
                    break;
                }
            }
        }

        return itemPosition;
    }

    /**
     * 
     * Return the previous and next links
     * 
     * @param itemPosition current index
     * @return array of the previous and next links
     */
    public String[] getPageLinks(int itemPosition) {
        // The base version returns null, so callers must handle a null result.
        return null;
    }

    /**
     * A busy flag with automatic expiry: isProcessing clears the flag once more than timeoutMs has
     * passed since start, and stop clears it at once.
     */
    protected static class ProcessingMonitor {
        private boolean running;
        private long startTime;
        private long timeoutMs;

        public ProcessingMonitor(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public final void start() {
            running = true;
            startTime = System.currentTimeMillis();
        }

        public final void stop() {
            running = false;
        }

        public final boolean isProcessing() {
            if (running) {
                if ((System.currentTimeMillis() - startTime) > timeoutMs) {
                    running = false;
                }
            }

            return running;
        }
    }

    protected class NullDescriptionContainer extends DescriptionContainer<T> {
        /**
         * Required for Serializable
         */
        private static final long serialVersionUID = 100L;

        /**
         * Placeholder covering start to start plus size, clipped to mTotalItems once a nonzero
         * total is known. Example: start 81, size 20, total 95 gives end 95.
         */
        public NullDescriptionContainer(int startIndex, int size) {
            setStartItem(startIndex);
            int endItemIndex = startIndex + size;

            if ((mTotalItems != 0) && (endItemIndex > mTotalItems)) {
                endItemIndex = mTotalItems;
            }

            setEndItem(endItemIndex);
        }

        @Override
        public boolean isNull() {
            return true;
        }
    }

    /**
     * Set whether or not the list view is selectable.
     * 
     * @param value
     */
    public final void setSelectable(boolean value) {
        selectable = value;
    }

    protected boolean selectable;

    /**
     * Returns the position type for a given item position.
     * 
     * @param itemPosition the item whose position is being specified
     * @return left edge if this is the first element of a page, right edge if this is the second to last element of a
     *         page; other otherwise
     */
    public final PositionType getPositionType(int itemPosition) {
        int pageStart = getPageStart(itemPosition);

        // LEFT_EDGE is the first position of a page and RIGHT_EDGE is where position + 2 -
        // pageSize equals the page start. Example with pages of 20: position 0 is LEFT_EDGE and
        // position 19 is RIGHT_EDGE.
        if (pageStart == itemPosition + 1) {
            return PositionType.LEFT_EDGE;
        } else if (itemPosition + 2 - mPageSize == pageStart) {
            return PositionType.RIGHT_EDGE;
        } else {
            return PositionType.OTHER;
        }
    }

    /**
     * Refreshes and returns the start of the page for the item given
     * 
     * @param item the item being looked for
     * @return the page start for the item, and -1 if either the item is not present or a container is null at the given
     *         position
     */
    public final int getPageStartForItem(T item) {
        // Subtracts one from getItemPosition's result, so a result of 0 or -1 returns -1 without
        // refreshing anything.
        int questionItem = getItemPosition(item) - 1;
        if (questionItem >= 0) {
            return refreshPageFor(questionItem);
        } else {
            return -1;
        }
    }

    /**
     * Sets this list to refresh the page shown by the given physical item position
     * 
     * @param physicalItemPosition the physical item position of the adapter
     * @return the start location of the refreshed page
     */
    public int refreshPageFor(int physicalItemPosition) {
        // The refreshed page is the one containing the position, so any position inside it
        // refreshes the same page.
        int itemStartLocation = getPageStart(physicalItemPosition);

        refreshList(itemStartLocation, null, null);

        return itemStartLocation;
    }

    public abstract boolean hasMorePages();

    /**
     * Checks whether the last item has been found
     */
    public abstract boolean isEndReached();

    /**
     * Retrieves all items currently held by containers in the paging mechanism
     * 
     * @return a list of all items currently held
     */
    final List<T> getAllItems() {
        List<T> result = new ArrayList<T>();

        // Concatenates each container's result list in sorted container order.
        for (DescriptionContainer<T> container : mDescriptionContainers) {
            result.addAll(container.getResultList());
        }

        return result;
    }

    /**
     * Holds the mechanism through a weak reference, so the dialog's listener does not keep it from
     * being garbage collected. A cleared reference makes cancel do nothing.
     */
    protected static class OnCancelListenerImpl implements DialogInterface.OnCancelListener {
        private boolean reloadOnCancel;
        private WeakReference<AbstractListPagingMechanism<?>> mechanismRef;

        public OnCancelListenerImpl(boolean reloadOnCancel, AbstractListPagingMechanism<?> mechanism) {
            this.reloadOnCancel = reloadOnCancel;
            mechanismRef = new WeakReference<AbstractListPagingMechanism<?>>(mechanism);
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            AbstractListPagingMechanism<?> mechanism = mechanismRef.get();
            if (mechanism != null) {
                if (reloadOnCancel) {
                    mechanism.onDialogCancelled();
                } else {
                    mechanism.onDialogCancelled();
                    // Only the non-reloading listener can close the host, and only for the three
                    // full-screen list activities when no items have been loaded.
                    if ((mechanism.getPagingActivity() instanceof ListActivity)
                            || (mechanism.getPagingActivity() instanceof GridActivity)
                            || (mechanism.getPagingActivity() instanceof AllFilesActivity)) {
                        if (mechanism.getTotalItems() == 0) {
                            mechanism.getPagingActivity().getActivity().finish();
                        }
                    }
                }
            }
        }
    }    
}
