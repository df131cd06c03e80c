/*
 * Switches the fragment in and out of search mode as the search action view expands and collapses.
 * Expanding marks the adapter as searching, puts the host activity into selection mode and logs
 * two search-flow analytics steps. Collapsing clears the search flag, resets the story converter's
 * smart-album id and index, reloads the adapter and leaves selection mode.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v4.view.MenuItemCompat;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.bridato.syncdrive.android.ui.gui.activities.GridListViewPager;

import java.util.HashMap;
import java.util.Map;

class CursorDataViewFragment$6 implements MenuItemCompat.OnActionExpandListener {
    final CursorDataViewFragment this$0;

    CursorDataViewFragment$6(CursorDataViewFragment this$0) {
        this.this$0 = this$0;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        this.this$0.descriptionItemAdapter.setSearchActive(false);
        this.this$0.mStoryToDescriptionItemConverter.setSmartAlbumId(null);
        // The smart-album id and index are cleared before reloadData so the reload no longer
        // applies the search filters.
        this.this$0.mStoryToDescriptionItemConverter.setIndex(StoryToDescriptionItemConverter.unsetValue);
        this.this$0.descriptionItemAdapter.reloadData();
        ((GridListViewPager) this.this$0.getActivity()).exitSelectionMode();
        // Returning true lets the action view collapse; the expand handler also returns true so it
        // can expand.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        this.this$0.descriptionItemAdapter.setSearchActive(true);
        ((GridListViewPager) this.this$0.getActivity()).enterSelectionMode();
        Map<String, String> stringStringHashMap = new HashMap();
        stringStringHashMap.put("Step", "Clicked Search Button");
        this.this$0.mClientAnalytics.trackEventWithParams("Stories Search Flow Step", stringStringHashMap);
        stringStringHashMap = new HashMap();
        stringStringHashMap.put("Step", "Entered Search Text");
        this.this$0.mClientAnalytics.trackEventWithParams("Stories Search Flow Step", stringStringHashMap);
        return true;
    }
}
