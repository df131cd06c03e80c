/*
 * Feeds a ViewPager with What's New panels loaded once from WhatsNewResource when the adapter is
 * built. Each page is a new WhatsNewView built for its panel, added to the container and removed
 * again on destroy. The page count and page titles both come from the loaded panels.
 */
package com.bridato.syncdrive.android.ui.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.store.preferences.PreferencesEndPoint;
import com.bridato.syncdrive.android.ui.gui.views.WhatsNewView;
import com.bridato.syncdrive.android.ui.gui.widget.whatsnew.WhatsNewResource;
import com.minonia.android.util.Log;

/**
 * Adapter for the ViewPager that displays What's New screen.
 *
 */
public class WhatsNewAdapter extends PagerAdapter {

    private Context context;
    private WhatsNewResource resource;

    public WhatsNewAdapter(Context context, ApiConfigManager apiConfigManager, PreferencesEndPoint preferencesEndPoint, Log log) {
        this.context = context;
        resource = new WhatsNewResource(context.getResources(), apiConfigManager, preferencesEndPoint, log);
        // Panels load here, before the ViewPager can ask for the count or any page.
        resource.loadPanels();
    }

    @Override
    public int getCount() {
        return resource.getPanelCount();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A new view is built on every call; none are cached or reused.
        WhatsNewView view = new WhatsNewView(context, resource.getPanel(position));

        // A freshly built view has no parent, so it is added to the container.
        if (view.getParent() == null) {
            container.addView(view);
        }

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    public final String getItemTitle(int position) {
        return resource.getPanel(position).getTitle();
    }

}
