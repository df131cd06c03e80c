/*
 * Watches the fragment's list adapter and, after each data change, switches between the content
 * view and the empty view, and may set the ShareActivity title.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v7.widget.RecyclerView;

import com.bridato.syncdrive.android.ui.gui.activities.ShareActivity;

class CursorDataViewFragment$2 extends RecyclerView.AdapterDataObserver {
    final /* synthetic */ CursorDataViewFragment fragment;

    CursorDataViewFragment$2(CursorDataViewFragment this$0) {
        this.fragment = this$0;
    }

    public void onChanged() {
        super.onChanged();
        // The content path is taken when no adapter is attached or the adapter holds items, and
        // runOnUiThreadSafely is skipped while the adapter is loading more. Only an attached
        // adapter with zero items reaches the empty view.
        if (this.fragment.descriptionItemAdapter == null || this.fragment.getAdapterCount() != 0) {
            this.fragment.removeOverlay();
            if (this.fragment.descriptionItemAdapter == null || !this.fragment.descriptionItemAdapter.isLoadingMore()) {
                this.fragment.runOnUiThreadSafely();
            }
        } else {
            this.fragment.hasLargeItem(this.fragment.descriptionItemAdapter.hasLargeItems());
            this.fragment.showEmptyView();
        }
        // The title is set only while the ShareActivity has none, so once a title is shown, later
        // changes leave it alone. A null or empty title from getShareTitle is ignored.
        if ((this.fragment.getActivity() instanceof ShareActivity) && !((ShareActivity) this.fragment.getActivity()).hasActionBarTitle() && this.fragment.descriptionItemAdapter != null && this.fragment.descriptionItemAdapter.isShareContent()) {
            String title = CursorDataViewFragment.getShareTitle(this.fragment);
            if (title != null && !title.isEmpty()) {
                ((ShareActivity) this.fragment.getActivity()).setActionBarTitle(title);
            }
        }
    }
}
