/*
 * Carries the print shop launch settings from a screen to PrintServiceUtil. Builder collects them
 * through chainable setters, several of which are aliases writing the same field. build hands the
 * builder to the constructor, which copies each value and derives two of them: the entry point
 * falls back to the source, and the page name and parameter are joined into one open parameter.
 * The items list is kept by reference, so changing that list after build shows in the built
 * object.
 */
package com.bridato.syncdrive.android.ui.printshop;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

/**
 * What a screen hands to PrintServiceUtil when it opens the print shop: the screen, the query and
 * the items to print, where the user came from (reported to analytics) and the page to open.
 */
public final class PrintServiceInfo {

    /**
     * Each field is final and set only in the constructor from the builder's values.
     */
    private final Activity activity;
    private final Fragment fragment;
    private final ListQueryDto listQueryDto;
    private final List<DescriptionItem> selectedItems;
    private final String entryPoint;
    private final String source;
    private final String openParam;
    private final boolean itemsShared;
    private final int itemCount;

    /**
     * Package-private, so outside this package instances come only from Builder.build.
     */
    PrintServiceInfo(Builder builder) {
        activity = builder.activity;
        fragment = builder.fragment;
        listQueryDto = builder.listQueryDto;
        selectedItems = builder.selectedItems;
        // the source stands for the entry point where the screen names no other
        entryPoint = builder.entryPoint != null ? builder.entryPoint : builder.source;
        source = builder.source;
        // Worked cases: pageName "cart" with param "id=3" gives "cart?id=3". A param alone gives
        // "id=3", a page name alone gives "cart", and neither gives null.
        openParam = builder.param == null ? builder.pageName
                : (builder.pageName == null ? builder.param : builder.pageName + "?" + builder.param);
        itemsShared = builder.itemsShared;
        itemCount = builder.itemCount;
    }

    public Activity getActivity() {
        return activity;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public ListQueryDto getListQueryDto() {
        return listQueryDto;
    }

    /**
     * Returns the same list the builder was given, not a copy.
     */
    public List<DescriptionItem> getSelectedItems() {
        return selectedItems;
    }

    /** The screen the print shop was opened from, as analytics reports it. */
    public String getEntryPoint() {
        return entryPoint;
    }

    public String getSource() {
        return source;
    }

    /** The page the print shop opens at (with its parameter), or null for its start page. */
    public String getOpenParam() {
        return openParam;
    }

    public boolean isItemsShared() {
        return itemsShared;
    }

    /** The number of items in the cart, or 0. */
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Fields start at null, false and 0 until a setter runs. Each setter returns this for
     * chaining, and when aliases write one field the last call wins.
     */
    public static final class Builder {
        Activity activity;
        Fragment fragment;
        ListQueryDto listQueryDto;
        List<DescriptionItem> selectedItems;
        String entryPoint;
        String source;
        String pageName;
        String param;
        boolean itemsShared;
        int itemCount;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * Same as setActivity.
         */
        public Builder setContext(Activity activity) {
            return setActivity(activity);
        }

        public Builder setFragment(Fragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder setQuery(ListQueryDto query) {
            this.listQueryDto = query;
            return this;
        }

        /**
         * setQueryDto and setListQuery both forward to setQuery and write the same field.
         */
        public Builder setQueryDto(ListQueryDto query) {
            return setQuery(query);
        }

        public Builder setListQuery(ListQueryDto query) {
            return setQuery(query);
        }

        /**
         * The cast lets a list of a DescriptionItem subtype be stored as List<DescriptionItem>
         * without copying it.
         */
        @SuppressWarnings("unchecked")
        public Builder setItems(List<? extends DescriptionItem> items) {
            this.selectedItems = (List<DescriptionItem>) items;
            return this;
        }

        /**
         * setLaunchSource, setAnalyticsType and setTitle all forward here, so whichever of the
         * four runs last decides the entry point.
         */
        public Builder setScreenName(String screenName) {
            this.entryPoint = screenName;
            return this;
        }

        public Builder setLaunchSource(String launchSource) {
            return setScreenName(launchSource);
        }

        public Builder setAnalyticsType(String analyticsType) {
            return setScreenName(analyticsType);
        }

        public Builder setTitle(String title) {
            return setScreenName(title);
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        /**
         * Not stored on the built object as is: the constructor joins it with param into
         * openParam.
         */
        public Builder setPageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public Builder setParam(String param) {
            this.param = param;
            return this;
        }

        public Builder setFromSharing(boolean itemsShared) {
            this.itemsShared = itemsShared;
            return this;
        }

        public Builder setItemCount(int itemCount) {
            this.itemCount = itemCount;
            return this;
        }

        /**
         * Same as setItemCount.
         */
        public Builder setCartCount(int cartCount) {
            return setItemCount(cartCount);
        }

        /**
         * Each call makes a new object from the builder's current values, so one builder can build
         * several.
         */
        public PrintServiceInfo build() {
            return new PrintServiceInfo(this);
        }
    }
}
