package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * Implemented by the pager activities that host data fragments; a fragment reports its action
 * mode and selection state to the host and asks it whether its page is the one shown.
 */
public interface FragmentStatusListener {

    boolean isCurrentFragment(int fragmentPosition);

    boolean isFragmentVisible(int fragmentPosition);

    void onActionModeChanged(boolean actionModeActive);

    void setPagingActive(boolean pagingActive);

    void setSelectionEnabled(boolean selectionEnabled);
}
