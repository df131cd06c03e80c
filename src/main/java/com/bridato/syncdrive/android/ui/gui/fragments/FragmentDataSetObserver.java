package com.bridato.syncdrive.android.ui.gui.fragments;

/**
 * A screen told by its data fragment that the list's data changed (DataViewFragment).
 */
public interface FragmentDataSetObserver {

    void onDataSetChanged();
}
