package com.bridato.syncdrive.android.ui.gui.widget;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is on screen: it hears the pager's page changes
 * (TabsPageViewIndicator selects the tab of the page).
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
}
