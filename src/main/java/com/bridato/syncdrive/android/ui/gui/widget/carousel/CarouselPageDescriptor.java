/*
 * Pairs a page's view with the carousel item count at the time the page was made; the pager
 * adapter returns it as the page key.
 */
package com.bridato.syncdrive.android.ui.gui.widget.carousel;

import android.view.View;

class CarouselPageDescriptor {

    private final int carouselAdapterCount;

    private final View view;

    public CarouselPageDescriptor(final int carouselAdapterCount, final View view) {
        this.carouselAdapterCount = carouselAdapterCount;
        this.view = view;
    }

    public final View getView() {
        return view;
    }

}
