/*
 * Drives the fragment's search view. Submitting a query hides the keyboard, logs an analytics step
 * and clears focus. Each text change turns the stories search filter on or off and refreshes the
 * list.
 */
package com.bridato.syncdrive.android.ui.gui.fragments;

import android.support.v7.widget.SearchView;
import android.view.Menu;

import com.bridato.syncdrive.android.model.stories.converter.StoryToDescriptionItemConverter;
import com.minonia.mockable.android.text.TextUtils;

import java.util.HashMap;

class CursorDataViewFragment$5 implements SearchView.OnQueryTextListener {
    final /* synthetic */ Menu menu;
    final /* synthetic */ CursorDataViewFragment fragment;

    CursorDataViewFragment$5(CursorDataViewFragment this$0, Menu menu) {
        this.fragment = this$0;
        this.menu = menu;
    }

    public boolean onQueryTextSubmit(String query) {
        // Keyboard hiding is skipped when no InputMethodManager was set, but the analytics event
        // and the focus clearing still run.
        if (this.fragment.mInputMethodManager != null) {
            this.fragment.mInputMethodManager.hideSoftInputFromWindow(this.fragment.searchView.getWindowToken(), 0);
        }
        HashMap<String, String> attributes = new HashMap();
        attributes.put("Step", "Clicked Search Item");
        this.fragment.mClientAnalytics.trackEvent("Stories Search Flow Step", attributes);
        this.fragment.searchView.clearFocus();
        // Returning true tells SearchView the submit was handled, so it does not perform its
        // default action.
        return true;
    }

    public boolean onQueryTextChange(String newText) {
        TextUtils textUtils = this.fragment.mTextUtils;
        // Null or empty text turns stories search off, clears the smart album id and the search
        // filter value, shows the menu items again and refreshes. For example, deleting the last
        // character of "may" lands here.
        if (TextUtils.isEmpty(newText)) {
            this.fragment.query.setIsStoriesSearch(false);
            this.fragment.mStoryToDescriptionItemConverter.setSmartAlbumId(null);
            this.fragment.mStoryToDescriptionItemConverter.unsetValue(StoryToDescriptionItemConverter.SEARCH_FILTER);
            CursorDataViewFragment.setMenuItemVisible(this.menu, true);
            this.fragment.descriptionItemAdapter.refreshList();
        } else {
            // Any non-empty text, such as "may", is applied as the month filter and the smart
            // album id, hides the menu items and refreshes the list. In this branch the stories
            // search flag is set only after refreshList.
            this.fragment.applyMonthFilter(newText);
            this.fragment.mStoryToDescriptionItemConverter.setSmartAlbumId(newText);
            CursorDataViewFragment.setMenuItemVisible(this.menu, false);
            this.fragment.descriptionItemAdapter.refreshList();
            this.fragment.query.setIsStoriesSearch(true);
        }
        return true;
    }
}
