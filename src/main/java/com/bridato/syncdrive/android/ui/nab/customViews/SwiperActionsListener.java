package com.bridato.syncdrive.android.ui.nab.customViews;

/**
 * What SwiperControl tells its screen: the swiper was dismissed, its last page's done was pressed,
 * a page was brought into view.
 */
public interface SwiperActionsListener {

    void onDismiss();

    void onDone();

    void onPageSelected(int position);
}
