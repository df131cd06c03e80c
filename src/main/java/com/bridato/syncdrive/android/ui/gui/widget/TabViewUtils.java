package com.bridato.syncdrive.android.ui.gui.widget;

import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bridato.syncdrive.android.ui.util.FontUtil;

import javax.inject.Inject;

/**
 * Stateless helper. The injectable constructor exists only so it can be provided by injection.
 */
public class TabViewUtils {

    @Inject
    public TabViewUtils() {
        // Nothing
    }

    /**
     * Iterate through the pages of the adapter, load the custom view
     * that is passed in as a layout resource, set the title of
     * the tab and have the TabLayout add the tab view.
     *
     * @param layoutInflater
     * @param fontUtil
     * @param tabLayout
     * @param pagerAdapter
     * @param tabLayoutView
     * @param typefaceName
     */
    public static void populateTabs(final LayoutInflater layoutInflater,
            final FontUtil fontUtil,
            final TabLayout tabLayout,
            final PagerAdapter pagerAdapter,
            final int tabLayoutView,
            final String typefaceName) {

        // One tab per adapter page, added in page order after any tabs already present.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            // Inflate the custom tab view
            View view = layoutInflater.inflate(tabLayoutView, null);
            // Get the reference to the text view
            TextView titleView = (TextView) view.findViewById(
                    android.R.id.title
            );
            // A layout without android.R.id.title throws, and tabs for earlier pages stay added.
            if (null != titleView) {
                // A null typeface name keeps the font given by the layout.
                if (null != typefaceName) {
                    final Typeface typeface = fontUtil.loadTypeface(typefaceName);
                    titleView.setTypeface(typeface);
                }
                // Set the title as per the wanted title set in the adapter.
                titleView.setText(pagerAdapter.getPageTitle(i));
                // Add the custom view to the tabLayout
                final TabLayout.Tab tab = tabLayout.newTab().setCustomView(view);
                tabLayout.addTab(tab);
            } else {
                // The layout must contain a title text view
                throw new IllegalArgumentException("layout does not have a title");
            }
        }
    }
}
