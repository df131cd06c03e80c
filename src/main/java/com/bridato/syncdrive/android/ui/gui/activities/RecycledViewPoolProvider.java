package com.bridato.syncdrive.android.ui.gui.activities;

import android.support.v7.widget.RecyclerView;

/**
 * RecyclerViews given the same RecycledViewPool share their recycled views.
 */
public interface RecycledViewPoolProvider {

    /**
     * @return a RecycledViewPool to accommodate this activities RecyclerView
     */
    RecyclerView.RecycledViewPool getRecycledViewPool();
}
