/*
 * Serves both as the screen and as the PagingActivity of its DataViewFragment: the fragment reads
 * extras, collection name, content type and query objects back through this activity, and it
 * reports loading and data changes, which here drive the progress dialog and the title. Every
 * getter reads the intent again through getListExtras, so a search and a plain list answer alike.
 * The fragment's first load runs either at once or later from setUpViews, depending on whether
 * authentication is still pending.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

/**
 * A list of files of one kind (songs of an album, documents, ...) in a data fragment built from
 * the intent's extras. The title comes from updateActionBarTitle, which the lists of one kind
 * override; a search result takes its title from the search's app data, and the title is made
 * again whenever the list's data change.
 */
public class AllFilesActivity extends AbstractLauncherActivity implements Constants, PagingActivity {

    /**
     * Set only when the layout has the list container; otherwise it stays null, which setUpViews,
     * refreshViews and getQueryDto all allow for.
     */
    protected AbstractDataFragment<DescriptionItem> dataFragment;

    protected String adapterType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have ended the screen inside its own onCreate; in that case
        // nothing is built.
        if (getExited()) {
            return;
        }
        setContentView(R.layout.list_activity);
        final Bundle extras = getListExtras();
        // Kept for getContentType; on a search it comes from the app data bundle, not from the
        // intent's extras.
        adapterType = extras.getString("adapter_type");
        updateTitle();
        // Pickers get no drawer; -1 means no drawer item is selected.
        if (!getIntent().getBooleanExtra("is_picker_for_get_content", false)
                && !getIntent().getBooleanExtra("is_picker", false)) {
            enableNavigationDrawer(-1);
        }
        if (findViewById(R.id.list_fragment_container) != null) {
            // A copy, so the auto-init flag stays out of the intent's own extras bundle.
            final Bundle args = new Bundle(extras);
            // While waiting for auth the list loads from setUpViews instead.
            args.putBoolean("auto_init_data_on_create", !mWaitForAuth);
            final DataViewFragment fragment = new DataViewFragment();
            fragment.setPagingActivity(this);
            fragment.setArguments(args);
            fragment.setMenuVisibility(true);
            dataFragment = fragment;
            // The commit runs later, but dataFragment is set at once, so the callbacks below can
            // reach the fragment before it is attached.
            getSupportFragmentManager().beginTransaction().replace(R.id.list_fragment_container, fragment).commit();
            mUIInitialised = true;
        }
    }

    /**
     * A search brings its list's extras as the search's app data.
     */
    private Bundle getListExtras() {
        final Intent intent = getIntent();
        Bundle extras = Intent.ACTION_SEARCH.equals(intent.getAction())
                ? intent.getBundleExtra(SearchManager.APP_DATA) : intent.getExtras();
        // No extras, or a search without app data, both give an empty Bundle, so callers never
        // check for null.
        return extras == null ? new Bundle() : extras;
    }

    private void updateTitle() {
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            handleSearchIntent();
        } else {
            final Bundle extras = getListExtras();
            // A playlist name wins; a genre list passes its name in the same slot.
            String playlistName = extras.getString("playlist_name");
            if (playlistName == null) {
                playlistName = extras.getString("genre_name");
            }
            // In this class only collectionName reaches the title; the other arguments are for
            // subclasses that override updateActionBarTitle.
            updateActionBarTitle(extras.getString("collection_name"), playlistName,
                    extras.getString("repository"), false);
        }
    }

    /**
     * A search result is titled by the collection it searched.
     */
    public void handleSearchIntent() {
        final Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
        // With no app data the title stays as it was.
        if (appData != null) {
            updateActionBarTitle(appData.getString("collection_name"), appData.getString("playlist_name"),
                    appData.getString("repository"), false);
        }
    }

    protected void updateActionBarTitle(String collectionName, String playlistName, String repository,
            boolean isMultiSelectModeON) {
        // Falls back to the extras' "name", then to an empty title: collection_name "Jazz" gives
        // "Jazz"; no collection_name with name "Docs" gives "Docs".
        setActionBarTitle(collectionName != null ? collectionName : getListExtras().getString("name", ""));
    }

    /**
     * The list's data changed: the title (which may count the items) is made again.
     */
    public void onDataSetChanged() {
        updateTitle();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public QueryDto getQueryDto(String key) {
        // Null before the fragment is built or without a list container; instanceof is false for
        // null.
        return dataFragment instanceof DataViewFragment ? ((DataViewFragment) dataFragment).getQueryDto(key) : null;
    }

    @Override
    public Bundle getExtras() {
        return getListExtras();
    }

    @Override
    public String getCollectionName() {
        return getListExtras().getString("collection_name");
    }

    @Override
    public String getContentType() {
        return adapterType;
    }

    @Override
    public String getFileName() {
        return getCollectionName();
    }

    @Override
    public boolean isActive() {
        return !isFinishing();
    }

    @Override
    public boolean isFadeInEnabled() {
        return true;
    }

    @Override
    public boolean canSwapThumbnails() {
        return false;
    }

    @Override
    public void showLoading(boolean show) {
        if (show) {
            // The dialog is created only on first need and reused after.
            createProgressDialogIfNeeded(true);
            displayProgressDialog();
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    public void hideLoading() {
        dismissProgressDialog();
    }

    @Override
    public void onDataLoaded(boolean loaded) {
        // A failed load leaves the progress dialog up until hideLoading or showLoading(false).
        if (loaded) {
            dismissProgressDialog();
        }
    }

    @Override
    public void onDataSetChanged(boolean dispatched) {
        // The dispatched flag is ignored; every change rebuilds the title.
        onDataSetChanged();
    }

    @Override
    public void onContentChanged(boolean showContent) {
        if (showContent) {
            dismissProgressDialog();
        }
    }

    @Override
    public void refresh() {
        refreshViews();
    }

    /**
     * An item opens out of the selection mode.
     */
    @Override
    public void prepareItemOpen() {
        destroyActionMode();
    }

    @Override
    protected void setUpViews(AuthResponseStage stage, boolean configLoaded) {
        if (dataFragment == null) {
            return;
        }
        // With the views built and authentication fully passed, the existing data are refreshed
        // each time; otherwise, once the configuration has loaded, the list reloads if required,
        // only once per screen, since mOfflineModeRefreshed stays set.
        if (mUIInitialised && AuthResponseStage.ALL_PASS == stage) {
            dataFragment.refreshFragment(AbstractDataFragment.FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (configLoaded && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            dataFragment.refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    @Override
    protected void refreshViews() {
        if (dataFragment != null) {
            // Unlike setUpViews this has no once-only guard; each call may reload.
            dataFragment.refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }
}
