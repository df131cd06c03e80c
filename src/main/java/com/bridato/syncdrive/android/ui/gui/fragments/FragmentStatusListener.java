package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * Implemented by the pager activities that host data fragments; a fragment reports its action
 * mode (the data fragments at the moments they start and end their selection) and paging state to
 * the host and asks it whether its page is the one shown.
 */
public interface FragmentStatusListener {

    boolean isCurrentFragment(int fragmentPosition);

    void onActionModeChanged(boolean actionModeActive);

    void setPagingActive(boolean pagingActive);
}
