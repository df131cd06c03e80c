package com.bridato.syncdrive.android.ui.adapters;

/**
 * A paging mechanism in the shared page budget of DynamicListsPagingMechanism: it reports how many
 * pages it holds and gives pages up when another list needs room.
 */
public interface OnDescriptionContainerListener {

    /**
     * Evicts pages of this list and returns how many were removed.
     */
    int trimContainers();

    int getContainerCount();
}
