package com.bridato.syncdrive.android.ui.gui.widget.carousel;

import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.ui.R;

/**
 * Wraps a CarouselAdapter for ViewPager. Above loopThreshold items it exposes extra wrap pages,
 * and toRealPosition maps each page back to an item.
 */
class CarouselViewPagerAdapter extends PagerAdapter {

    private CarouselAdapter carouselAdapter;

    /**
     * Change and invalidation are handled the same way. Together with getItemPosition returning
     * POSITION_NONE, every page is rebuilt.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    };

    public final CarouselAdapter getCarouselAdapter() {
        return carouselAdapter;
    }

    public final void setCarouselAdapter(CarouselAdapter carouselAdapter) {
        // Detaches from the old adapter first, so its later changes no longer reach this pager.
        if (this.carouselAdapter != null) {
            this.carouselAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.carouselAdapter = carouselAdapter;
        if (this.carouselAdapter != null) {
            this.carouselAdapter.registerDataSetObserver(dataSetObserver);
        }
    }

    protected final int toRealPosition(final int position) {
        final int carouselAdapterCount = carouselAdapter == null ? 0 : carouselAdapter.getCount();
        if (CarouselView.loopThreshold < carouselAdapterCount) {
            // Example with 5 items: pages 0 to 11 map to 4,0,1,2,3,4,0,1,2,3,4,0. Page 0 is the
            // wrap copy of the last item.
            return (position + carouselAdapterCount - 1) % carouselAdapterCount;
        } else {
            return position;
        }
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        final int carouselAdapterCount = carouselAdapter == null ? 0 : carouselAdapter.getCount();
        int totalCount = carouselAdapterCount;
        // With loopThreshold items or fewer, pages map one to one. A null adapter gives 0 pages.
        if (CarouselView.loopThreshold < carouselAdapterCount) {
            // For example, 5 items give 12 pages.
            totalCount = (carouselAdapterCount * 2) /* before+after */ + 2 /*x-1,x+1*/;
        }
        return totalCount;
    }

    /**
     * Create the page for the given position. The adapter is responsible for
     * adding the view to the container given here, although it only must ensure
     * this is done by the time it returns from finishUpdate(ViewGroup).
     * 
     * @param container
     *            The containing View in which the page will be shown.
     * @param position
     *            The page position to be instantiated.
     * @return Returns an Object representing the new page. This does not need
     *         to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        // getView must return a view without a parent, because addView throws otherwise. With
        // looping, two live pages can request the same item.
        final View view = carouselAdapter.getView(toRealPosition(position));
        container.addView(view);
        final CarouselPageDescriptor carouselPageDescriptor = new CarouselPageDescriptor(carouselAdapter.getCount(),
                view);
        // The tag links the view to its descriptor for isViewFromObject.
        view.setTag(R.id.al, carouselPageDescriptor);
        return carouselPageDescriptor;
    }

    /**
     * Remove a page for the given position. The adapter is responsible for
     * removing the view from its container, although it only must ensure this
     * is done by the time it returns from finishUpdate(ViewGroup).
     * 
     * @param container
     *            The containing View from which the page will be removed.
     * @param position
     *            The page position to be removed.
     * @param object
     *            The same object that was returned by instantiateItem(ViewGroup, int)
     *            .
     */
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView(((CarouselPageDescriptor) object).getView());
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by instantiateItem(ViewGroup, int). This method is required
     * for a PagerAdapter to function properly.
     * 
     * @param view
     *            Page View to check for association with object
     * @param object
     *            Object to check for association with view
     * @return true if view is associated with the key object object
     */
    @Override
    public boolean isViewFromObject(final View view, final Object object) {
        return object == view.getTag(R.id.al);
    }

    @Override
    public int getItemPosition(Object object) {
        // Tells the pager that no page keeps its position, so notifyDataSetChanged destroys and
        // recreates all pages.
        return POSITION_NONE;
    }

}
