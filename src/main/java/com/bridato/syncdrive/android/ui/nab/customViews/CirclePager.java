package com.bridato.syncdrive.android.ui.nab.customViews;

import android.support.v4.view.ViewPager;

/**
 * An indicator bound to a ViewPager that shows the pages and the current one, and hands the
 * pager's page changes on to one listener.
 */
public interface CirclePager extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager pager);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
