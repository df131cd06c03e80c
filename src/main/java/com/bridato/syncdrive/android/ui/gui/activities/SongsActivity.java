/*
 * Shows a song list as an AllFilesActivity and adapts its action bar and menu to the adapterType
 * string. The title comes from the collection or playlist name, a fixed string chosen by type, or
 * a count of the loaded items. Menu handling shows or hides items by type and retitles the "add
 * collection" entry. Picking that entry starts an AddCollectionToPlayNowTask, which is kept in
 * addCollectionTask so it can be cancelled before a new one starts and when the activity is
 * destroyed. Analytics sessions start on resume and stop on pause.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.content.Intent;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.bridato.syncdrive.android.model.gui.description.dto.query.ListQueryDto;
import com.bridato.syncdrive.android.model.gui.fragments.QueryLogicHelper;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTask;
import com.bridato.syncdrive.android.ui.datalayer.gui.endpoints.tasks.AddCollectionToPlayNowTaskFactory;
import com.bridato.syncdrive.android.ui.gui.fragments.DataViewFragment;
import com.bridato.syncdrive.android.ui.gui.fragments.FragmentDataSetObserver;
import com.bridato.syncdrive.android.ui.util.FragmentMenuHelper;

import javax.inject.Inject;

public class SongsActivity extends AllFilesActivity implements
        FragmentDataSetObserver{

	@Inject
	FragmentMenuHelper mFragmentMenuHelper;

	@Inject
	AddCollectionToPlayNowTaskFactory mAddCollectionToPlayNowTaskFactory;

	/**
	 * Holds the last started task, or null; a new task never starts until the previous one is
	 * cancelled.
	 */
	protected AddCollectionToPlayNowTask addCollectionTask;

	/**
	 * A non-null collectionName selects the title by adapterType, except for search intents, which
	 * show collectionName as it is. A null collectionName gives a title with an item count.
	 */
	@Override
	protected final void updateActionBarTitle(String collectionName, String playlistName, String repository, boolean isMultiSelectModeON) {
        if (collectionName != null) {
           if (!"android.intent.action.SEARCH".equals(getIntent().getAction())) {
                if ("SONG_WITH_SPECIFIC_ALBUM".equals(adapterType)) {
                    setActionBarTitle(getString(R.string.pR));
                } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(adapterType)) {
                    setActionBarTitle(getString(R.string.pS));
                } else if ("SONG_WITH_SPECIFIC_GENRE".equals(adapterType)) {
                    // For the genre and playlist types the name arrives in playlistName. A null or
                    // empty value falls back to a fixed string.
                    if (TextUtils.isEmpty(playlistName)) {
                        setActionBarTitle(getString(R.string.pT));
                    } else {
                        setActionBarTitle(playlistName);// playlist name is a genre name in this case.
                    }
                } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(adapterType)) {
                    if (TextUtils.isEmpty(playlistName)) {
                        setActionBarTitle(getString(R.string.pU));
                    } else {
                        setActionBarTitle(playlistName);
                    }
                } else {
                    setActionBarTitle(collectionName);
                }
           } else {
               setActionBarTitle(collectionName);
           }
        } else {
            // The count stays 0 when dataFragment is null or is not a DataViewFragment. With 12
            // items the title is the string followed by " (12)".
            int albumCount = 0;
            if (dataFragment instanceof DataViewFragment) {
                albumCount = ((DataViewFragment) dataFragment).getAdapterCount();
            }
            String objectCounter = " (" + albumCount + ")";
            setActionBarTitle(getString(R.string.mB) + objectCounter);
        }
        // The elevation is set on every path once the title has been chosen.
        if (hasActionBar()) {
            getSupportActionBar().setElevation(10);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final String action = getIntent().getAction();
        // Favorites types and search results get no inflated menu, but returning true still lets
        // the menu be shown.
        if (!QueryLogicHelper.isGalleryOrSongFavorites(adapterType) && !"android.intent.action.SEARCH".equals(action)) {
            getSupportMenuInflater().inflate(R.menu.ar, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The playlists item is made visible first, so the PLAYLISTS check below can still hide
        // it; moving that check above would let this line undo it.
        MenuItem playlistsMenuItem = menu.findItem(R.id.gk);
        if (playlistsMenuItem != null) {
            playlistsMenuItem.setVisible(true);
        }

        // This item is hidden for every adapter type.
        mFragmentMenuHelper.hideMenuItem(menu, R.id.ht);

        if ("ALBUMS".equals(adapterType)) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.hE);
        }
        if ("PLAYLISTS".equals(adapterType)) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.gk);
        }
        if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(adapterType)) {
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bM);
            mFragmentMenuHelper.hideMenuItem(menu, R.id.bw);
        }

        // The item to retitle is gg, or bE when gg is not in this menu. Other adapter types keep
        // their existing title.
        MenuItem menuItem = menu.findItem(R.id.gg);
        if(null == menuItem) {
            menuItem = menu.findItem(R.id.bE);
        }
        if(null != menuItem) {
            if ("SONG_WITH_SPECIFIC_ALBUM".equals(adapterType)) {
                menuItem.setTitle(R.string.at);
            } else if ("SONG_WITH_SPECIFIC_ARTIST".equals(adapterType)) {
                menuItem.setTitle(R.string.aL);
            } else if ("SONG_WITH_SPECIFIC_GENRE".equals(adapterType)) {
                menuItem.setTitle(R.string.gF);
            } else if ("SONG_WITH_SPECIFIC_PLAYLIST".equals(adapterType)) {
                menuItem.setTitle(R.string.kD);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    	boolean result = true;
        // The playlists item opens PlayNowActivity and returns true without calling super. Every
        // other item goes through super.onOptionsItemSelected.
        if (menuItem.getItemId() == R.id.gk) {
            startActivity(new Intent(this, PlayNowActivity.class));
        } else {
            if (menuItem.getItemId() == R.id.gg && dataFragment instanceof DataViewFragment) {
            	DataViewFragment dataviewFragment = (DataViewFragment) dataFragment;
            	// Cancelling first stops a still-running earlier task before its reference is
            	// overwritten.
            	cancelAddCollectionTask();
            	// The task is built from the fragment's current query and started straight away.
            	addCollectionTask = mAddCollectionToPlayNowTaskFactory.createTask(this, (ListQueryDto)dataviewFragment.getQueryDto((String) null), false);
            	addCollectionTask.start();
            }
        	result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, before it is forwarded to the fragment.
        super.onActivityResult(requestCode, resultCode, data);
        // The songs picked for the playlist (request 9) go to its list as request 8, as GridActivity passes them.
        if (RESULT_OK == resultCode && 9 == requestCode && dataFragment != null) {
            // When the result is cancelled or no fragment exists, the selection is not forwarded.
            dataFragment.onActivityResult(8, resultCode, data);
        }
    }

    /**
     * Runs only for SEARCH intents and reads the names from the "app_data" bundle, which must be
     * present. A missing collection_name leads to the count title.
     */
    @Override
    public final void handleSearchIntent() {
        final Intent intent = getIntent();
        if ("android.intent.action.SEARCH".equals(getIntent().getAction())) {
            final String collectionName = intent.getBundleExtra("app_data").getString("collection_name");
            final String repository = intent.getBundleExtra("app_data").getString("repository");
            updateActionBarTitle(collectionName, intent.getBundleExtra("app_data").getString("playlist_name"), repository, false);
        }
    }

    /**
     * Safe to call repeatedly: clearing the field makes a second call do nothing.
     */
    private void cancelAddCollectionTask() {
        if(addCollectionTask != null) {
        	addCollectionTask.cancel();
        	addCollectionTask = null;
        }
    }

	@Override
	protected void onDestroy() {
		// The task is cancelled before teardown so it does not keep running against a destroyed
		// activity.
		cancelAddCollectionTask();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
			super.onPause();
			// Stopping the session after super.onPause, and starting it after super.onResume, ties
			// each analytics session to the time the activity is in the foreground.
			analyticsSessionStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		analyticsSessionStart();
	}
}
