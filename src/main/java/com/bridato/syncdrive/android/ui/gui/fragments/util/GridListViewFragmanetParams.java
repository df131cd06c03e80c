/*
 * Holds one page descriptor: title, adapter type, item type, view mode, menu resource id and
 * visibility, all fixed once built. It also holds a refresh result that callers update through its
 * setter. Adapter type, view mode and menu id have package-private getters, so only code in this
 * package reads them.
 */
package com.bridato.syncdrive.android.ui.gui.fragments.util;

import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;

public class GridListViewFragmanetParams {

    private String title;
    private String adapterType;
    private byte fragmentItemType;
    /**
     * The default 1 is always replaced by the constructor argument.
     */
    private byte adapterViewMode = 1;
    private int menuResId;
    private boolean visible;
    /**
     * The only mutable field; it stays NOT_INITIALISED until setRefreshResult is called.
     */
    private AbstractDataFragment.FragmentRefreshResult refreshResult = AbstractDataFragment.FragmentRefreshResult.NOT_INITIALISED;

    /**
     * Package-private, so outside this package instances come from
     * GridListFragmentBuilder.createParams.
     */
    GridListViewFragmanetParams(final String title, final String adapterType,
                                       final byte fragmentItemType, byte adapterViewMode, final int menuResId,
                                       boolean visible) {
        this.title = title;
        this.adapterType = adapterType;
        this.fragmentItemType = fragmentItemType;
        this.adapterViewMode = adapterViewMode;
        this.menuResId = menuResId;
        this.visible = visible;
    }
    public final String getTitle() {
        return title;
    }

    final String getAdapterType() {
        return adapterType;
    }

    public final byte getFragmentItemType() {
        return fragmentItemType;
    }

    final byte getAdapterViewMode() {
        return adapterViewMode;
    }

    public final AbstractDataFragment.FragmentRefreshResult getRefreshResult() {
        return refreshResult;
    }
    public final void setRefreshResult(AbstractDataFragment.FragmentRefreshResult refreshResult) {
        this.refreshResult = refreshResult;
    }

    public final boolean isVisible() {
        return visible;
    }

    final int getMenuResId() {
        return menuResId;
    }
}
