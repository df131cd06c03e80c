/*
 * Shows a list of items in a DataViewFragment placed in the list container, with the kind of list
 * set by the "adapter_type" extra. onCreate reads the name and adapter type from the intent extras
 * or, for a search intent, from its SearchManager.APP_DATA bundle, sets the title and drawer, and
 * builds the fragment from the extras; replaceFragment later swaps in a new fragment for new
 * extras. Refreshes come from onResume, setUpViews after authentication, and refreshViews, while
 * mWaitForAuth holds back loading until refreshFragment clears it. The "is_picker_for_get_content"
 * extra disables the drawer, empties the action tag and makes every application state valid.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.bridato.syncdrive.android.model.gui.description.dto.query.QueryDto;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.adapters.paging.PagingActivity;
import com.bridato.syncdrive.android.ui.application.SyncDrive;
import com.bridato.syncdrive.android.ui.gui.fragments.AbstractDataFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;

import javax.inject.Inject;

public class ListActivity extends AbstractLauncherActivity implements
        Constants, PagingActivity {

    @Inject
    SearchManager mSearchManager;

    /**
     * Null until onCreate finds the list container or replaceFragment runs, so each use below
     * checks it first.
     */
    protected AbstractDataFragment<DescriptionItem> dataFragment;

    /**
     * Taken from the intent in onCreate and overwritten by replaceFragment; it drives the drawer
     * choice, the analytics label, the action tag and the fragment's "adapter_type" argument.
     */
    protected String adapterType;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has already marked the activity as exited, no layout or fragment is
        // set up and adapterType stays null.
        if(!getExited()){
            setContentView(R.layout.list_activity);
            String name;
            Intent intent = getIntent();
            // For a search intent the values come from the APP_DATA bundle that onSearchRequested
            // built from the previous extras; otherwise they come from the plain extras.
            if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
                name = intent.getBundleExtra(SearchManager.APP_DATA).getString("name");
                adapterType = intent.getBundleExtra(SearchManager.APP_DATA).getString("adapter_type");
            } else {
                name = intent.getExtras().getString("name");
                adapterType = intent.getExtras().getString("adapter_type");
            }
            setActionBarTitle(((SyncDrive) getApplication()).getLocalizedName(name));

            // "ALL" and "REPOSITORY" both mark the all-files drawer entry; the folder-selection
            // case shows an up arrow and a picker title instead of a drawer; any other type gets
            // the drawer with -1.
            switch (adapterType) {
            case "ALL":
                enableNavigationDrawer(R.string.nav_all_files);
                break;
            case "DOCUMENT":
                enableNavigationDrawer(R.string.nav_documents);
                break;
            case "FILE_WITH_SPECIFIC_FOLDER_SELECTED":
                ActionBar ab = getSupportActionBar();
                if (hasActionBar()) {
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setLogo(R.drawable.action_bar_logo);
                    ab.setTitle(String.format(getString(R.string.picker_title_format), getString(R.string.picker_title_target)));
                }
                break;
            case "REPOSITORY":
                enableNavigationDrawer(R.string.nav_all_files);
                break;
            default:
                enableNavigationDrawer(-1);
                break;
            }

            // mUIInitialised becomes true only once the fragment is committed, which setUpViews
            // uses to choose between refreshing the existing list and the offline reload.
            if (findViewById(R.id.list_fragment_container) != null) {
                dataFragment = createDataFragment(intent.getExtras());
                getSupportFragmentManager().beginTransaction().replace(R.id.list_fragment_container, dataFragment).commit();
                mUIInitialised = true;
            }
        }
    }

    /**
     * For a get-content picker the drawer is never enabled, whichever case in onCreate asked for
     * it.
     */
    @Override
    protected void enableNavigationDrawer(int actionTitleResId) {

        Intent intent = getIntent();
        boolean isPickerForGetContent = intent.getBooleanExtra("is_picker_for_get_content", false);
        if (!isPickerForGetContent) {
            super.enableNavigationDrawer(actionTitleResId);
        }
    }

    /**
     * Builds the fragment arguments from the given extras: fixed values for view mode and header,
     * auto-initialisation only when not waiting for authentication, optional strings copied only
     * when non-empty, and the menu resource only when non-zero. Example: extras with "field" = ""
     * and "options_menu_res_id" = 0 give arguments with neither key.
     */
    private AbstractDataFragment<DescriptionItem> createDataFragment(final Bundle values) {
        final Bundle fragmentArgs = new Bundle();
        fragmentArgs.putString("adapter_type", adapterType);
        fragmentArgs.putBoolean("auto_init_data_on_create", !mWaitForAuth);
        fragmentArgs.putString("item_type", values.getString("item_type"));
        fragmentArgs.putByte("fragment_item_type", values.getByte("fragment_item_type", (byte) 0));
        fragmentArgs.putByte("adapter_view_mode", (byte) 0);
        fragmentArgs.putBoolean("show_header_view", false);
        fragmentArgs.putString("query", values.getString("query"));
        String collectionName = values.getString("collection_name");
        if (!TextUtils.isEmpty(collectionName)) {
            fragmentArgs.putString("collection_name", collectionName);
        }
        String sortField = values.getString("field");
        if (!TextUtils.isEmpty(sortField)) {
            fragmentArgs.putString("field", sortField);
        }
        String sortDirection = values.getString("direction");
        if (!TextUtils.isEmpty(sortDirection)) {
            fragmentArgs.putString("direction", sortDirection);
        }
        String myfiles_path = values.getString("myfiles_path");
        if (!TextUtils.isEmpty(myfiles_path)) {
            fragmentArgs.putString("myfiles_path", myfiles_path);
        }
        String repository = values.getString("repository");
        if (!TextUtils.isEmpty(repository)) {
            fragmentArgs.putString("repository", repository);
        }

        int optionsMenuResId = values.getInt("options_menu_res_id", 0);
        if (0 != optionsMenuResId) {
            fragmentArgs.putInt("options_menu_res_id", optionsMenuResId);
        }

        // Every fragment gets the same three data-change keys; the three picker flags default to
        // false when absent.
        fragmentArgs.putStringArray("data_change_type_key", new String[]{ "data_change_type_delete_timestamp", "data_change_type_favorite_timestamp", "data_change_type_upload_timestamp"});
        boolean isPicker = values.getBoolean("is_picker", false);
        fragmentArgs.putBoolean("is_picker", isPicker);
        boolean isSharePicker = values.getBoolean("is_picker_for_sharing", false);
        fragmentArgs.putBoolean("is_picker_for_sharing", isSharePicker);
        boolean isPickerForGetContent = values.getBoolean("is_picker_for_get_content", false);
        fragmentArgs.putBoolean("is_picker_for_get_content", isPickerForGetContent);

        AbstractDataFragment<DescriptionItem> dataAdapterFragment = new DataViewFragment();
        // The fragment gets this activity as its paging activity, whose callbacks below mostly do
        // nothing.
        dataAdapterFragment.setPagingActivity(this);
        dataAdapterFragment.setArguments(fragmentArgs);
        dataAdapterFragment.setMenuVisibility(true);

        return dataAdapterFragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsSessionStart();
        if("ALL".equals(adapterType) || "REPOSITORY".equals(adapterType))
            analytics.trackException("All Files");
        // While waiting for authentication the list is not reloaded and a progress dialog is shown
        // instead; setUpViews later triggers the refresh.
        if (dataFragment != null && !mWaitForAuth) {
            dataFragment.refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
        if (mWaitForAuth) {
            displayProgressDialog();
        }
        // Rebuilds the options menu each time the screen returns to the foreground.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onPause() {
        super.onPause();
        analyticsSessionStop();
    }

    @Override
    public boolean onSearchRequested() {

        boolean searchResult = false;

        // Search starts only with a fragment present and the search menu item shown; otherwise
        // false is returned and nothing changes.
        if (dataFragment != null) {
            if (isShowSearchMenuItem()) {
                mBaseActivityUtils.setSearchActive(true);
                Bundle appData;
                Intent i = getIntent();
                // A search started from a search result copies its APP_DATA with "first_search"
                // false; a first search copies the current extras, or starts empty, with
                // "first_search" true, so name and adapter type stay available to onCreate of the
                // search intent.
                if (Intent.ACTION_SEARCH.equals(i.getAction())) {
                    appData = new Bundle(i.getBundleExtra(SearchManager.APP_DATA));
                    appData.putBoolean("first_search", false);
                } else {
                    if(getIntent().getExtras() != null) {
                        appData = new Bundle(getIntent().getExtras());
                    }
                    else {
                        appData = new Bundle();
                    }
                    appData.putBoolean("first_search", true);
                }
                // The fragment's item type and this class's name travel with the search; the
                // cancel listener clears the search-active flag set above.
                appData.putString("search_query_type", dataFragment.getItemType());
                appData.putString("return_search_query_to_activity", getClass().getName());

                mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {
                    @Override
                    public void onCancel() {
                        mBaseActivityUtils.setSearchActive(false);
                    }
                });
                startSearch(null, false, appData, false);
                searchResult = true;
            }
        }
        return searchResult;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 is handled only for result 10, which is passed to the fragment and also set as
        // this activity's result; requests 4 and 5 go to the fragment with any result.
        if (2 == requestCode) {
            switch (resultCode) {
            case 10:
                if (dataFragment != null) {
                    dataFragment.onActivityResult(2, resultCode, data);
                }
                setResult(10);
                break;
            default:
                break;
            }
        } else if ((4 == requestCode || 5 == requestCode)) {
            if (dataFragment != null) {
                dataFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * PagingActivity callbacks: these do nothing or return null, except getActivity, which returns
     * this activity, and canShowSearch, which always returns true.
     */
    public final void onDataLoaded() {
    }

    public final String getSearchQueryType() {
        return null;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final QueryDto getQueryDto(final String query) {
        return null;
    }

    public final void onListUpdated() {
    }

    public final boolean canShowSearch() {
        return true;
    }

    public final String getSearchTitle() {
        return null;
    }

    public final void setSearchEnabled(boolean enabled) {
    }

    /**
     * Clears mWaitForAuth only when a fragment exists, so without one the activity keeps waiting.
     */
    private void refreshFragment(AbstractDataFragment.FragmentRefreshRequest refreshRequest) {
        if (dataFragment != null) {
            dataFragment.refreshFragment(refreshRequest);
            mWaitForAuth = false;
        }
    }

    @Override
    protected void setUpViews(Constants.AuthResponseStage auth, boolean offlineModifMode) {
        // Once the UI is built and authentication fully passed, the existing list is refreshed;
        // otherwise, in offline mode, a single reload runs, guarded by mOfflineModeRefreshed so
        // repeated calls do not reload again.
        if (mUIInitialised && Constants.AuthResponseStage.ALL_PASS == auth) {
            refreshFragment(AbstractDataFragment.FragmentRefreshRequest.REFRESH_EXISTING);
        } else if (offlineModifMode && !mOfflineModeRefreshed) {
            mOfflineModeRefreshed = true;
            refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
        }
    }

    /**
     * Returns "" for a get-content picker, the files or documents action for a non-search list of
     * those types, and the superclass tag otherwise. Example: adapterType "REPOSITORY" without a
     * search action gives getFilesActionName().
     */
    @Override
    public String getActionTag() {
        Intent intent = getIntent();
        boolean isPickerForGetContent = intent.getBooleanExtra("is_picker_for_get_content", false);
        if (isPickerForGetContent) {
            return "";
        }
        if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            return super.getActionTag();
        } else if ("REPOSITORY".equals(adapterType) ||
                "ALL".equals(adapterType)) {
            return mIntentActivityManager.getFilesActionName();
        } else if ("DOCUMENT".equals(adapterType)) {
            return mIntentActivityManager.getDocumentsActionName();
        } else {
            return super.getActionTag();
        }
    }

    @Override
    public void replaceFragment(Bundle values) {
        // adapterType and the intent extras are updated first, so getActionTag below and later
        // lifecycle calls see the new content.
        adapterType = values.getString("adapter_type");
        getIntent().replaceExtras(values);
        dataFragment = createDataFragment(values);
        String name = values.getString("name");
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        // Removes one trailing slash, so "Photos/" becomes "Photos"; a null or empty name gives an
        // empty string to look up.
        if (name.endsWith("/"))
            name = name.substring(0, name.length()-1);
        setActionBarTitle(((SyncDrive) getApplication()).getLocalizedName(name));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit);
        fragmentTransaction.replace(R.id.list_fragment_container, dataFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
        // State is stored under the action tag only when a handler exists and the tag is
        // non-empty, so get-content pickers never store it.
        if (mActivityStateHandler != null && getActionTag() != null && !getActionTag().isEmpty()) {
            mActivityStateHandler.storeState(getActionTag(), getIntent().getExtras());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the release of the back key is offered to the fragment; if the fragment handles it
        // the event stops here, otherwise, and for all other keys, normal dispatch runs.
        if (event != null && event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK && dataFragment != null) {
            if (dataFragment.handleBackPress()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void refreshViews() {
        // Uses RELOAD_IF_REQUIRED, the same request onResume sends.
        refreshFragment(AbstractDataFragment.FragmentRefreshRequest.RELOAD_IF_REQUIRED);
    }

    @Override
    protected boolean isApplicationStateValidForActivity(ApplicationState appState) {
        boolean isApplicationStateValid;
        Intent intent = getIntent();
        boolean isPickerForGetContent = intent.getBooleanExtra("is_picker_for_get_content", false);
        // A get-content picker counts as valid in every application state and sets
        // mResetAppStateToRunning; other launches defer to the superclass check.
        if (isPickerForGetContent) {
            isApplicationStateValid = true;
            mResetAppStateToRunning = true;
        } else {
            isApplicationStateValid = super.isApplicationStateValidForActivity(appState);
        }
        return isApplicationStateValid;
    }
}
