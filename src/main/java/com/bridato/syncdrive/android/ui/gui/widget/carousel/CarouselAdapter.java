package com.bridato.syncdrive.android.ui.gui.widget.carousel;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;

/**
 * Source of carousel items. After changing its data a subclass calls notifyDataSetChanged so that
 * any registered pager adapter rebuilds its pages.
 */
public abstract class CarouselAdapter {
    private DataSetObservable observable = new DataSetObservable();

    /**
     * Registers a DataSetObserver to listen for changes to the data set.
     * 
     * @param observer
     *            the observer to register
     */
    public final void registerDataSetObserver(final DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    /**
     * Unregisters a DataSetObserver which was previously registered with
     * registerDataSetObserver.
     * 
     * @param observer
     *            the observer to unregister
     * @see #registerDataSetObserver
     */
    public final void unregisterDataSetObserver(final DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    /**
     * The number of items in the carousel.
     * 
     * @return the total number of items in this adapter.
     */
    public abstract int getCount();

    /**
     * Get the View associated to the item at specified position.
     * 
     * @param position
     *            the item position whose view will be returned
     * @return the view of item at specified position
     */
    public abstract View getView(final int position);

    /**
     * Notifies every registered observer. CarouselViewPagerAdapter forwards this to the pager,
     * which then recreates all pages.
     */
    public final void notifyDataSetChanged() {
        observable.notifyChanged();
    }
}
