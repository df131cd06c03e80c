/*
 * Turns an incoming search request into a launch of the screen that shows results for the
 * requested content type. onCreate finishes the activity at once, then calls buildSearchIntent,
 * which rejects queries under three characters with a warning screen and otherwise maps the
 * search_query_type string in the APP_DATA bundle to a numeric view mode, and that mode to a
 * target activity and adapter_type. The built intent either goes to the class named in
 * return_search_query_to_activity or is started for a result with request code 2.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import com.bridato.syncdrive.android.model.Constants;
import com.bridato.syncdrive.android.ui.R;
import com.bridato.syncdrive.android.ui.gui.dialogs.factory.WarningActivity;

import javax.inject.Inject;

public class SearchActivity extends AbstractActivity implements Constants{

	/**
	 * Injected by the dependency framework; used only on the path without a return target, to
	 * toggle the soft keyboard.
	 */
	@Inject
	InputMethodManager mInputMethodManager;

	/**
	 * Returns the result-screen intent, or null when the query is too short or no
	 * search_query_type is given. The APP_DATA bundle from the incoming intent is updated and
	 * passed on as APP_DATA of the new intent, so its other keys are carried along.
	 */
	private Intent buildSearchIntent (){
		mLog.d("gui.activities.SearchActivity","prepareSearchResultsIntent()");
		Intent resultIntent = null;
        Intent searchIntent = getIntent();
        Bundle appBundle = searchIntent.getBundleExtra(SearchManager.APP_DATA);
		String query = searchIntent.getStringExtra(SearchManager.QUERY);
    	// Expects a non-null query extra; for example "ab" (length 2) shows the warning screen and
    	// leaves the result null, while "abc" passes.
    	if (3 > query.length()) {
    		Bundle bundle = new Bundle();
    		bundle.putInt("TITLE", R.string.nd);
    		// The minimum of 3 is formatted into the message, so it must match the check above.
    		String minimumCharString = getString(R.string.nc, 3);
    		bundle.putString("HEAD_FULL", minimumCharString);
    		Intent intentWarning = new Intent(SearchActivity.this, WarningActivity.class);
    		intentWarning.putExtras(bundle);
    		startActivity(intentWarning);
    	}else{
    		// The lowercased query is what is sent as QUERY and as collection_name for the album,
    		// artist and genre modes.
    		query = query.toLowerCase();
    		Intent intent = new Intent();
    		String type = searchIntent.getBundleExtra(SearchManager.APP_DATA).getString("search_query_type");
			// An unrecognized type keeps -1, which matches no case below, so no target class or
			// adapter_type is set.
			int adapterViewMode = -1;
			if (type != null) {
				switch (type) {
					case "ALL":
						adapterViewMode = 10;
						break;
					case "RECENT":
						adapterViewMode = 9;
						break;
					case "COLLECTIONS":
						adapterViewMode = 18;
						break;
					case "MOVIES_WITH_SPECIFIC_COLLECTION":
						adapterViewMode = 19;
						break;
					case "PLAYLISTS":
						adapterViewMode = 20;
						break;
					case "GALLERY_ALBUMS":
						adapterViewMode = 16;
						break;
					case "PICTURES_WITH_SPECIFIC_TIMELINE":
						adapterViewMode = 21;
						break;
					case "GALLERY_WITH_SPECIFIC_TIMELINE":
						adapterViewMode = 22;
						break;
					case "SONG":
						adapterViewMode = 0;
						break;
					case "DOCUMENT":
						adapterViewMode = 8;
						break;
					case "PICTURE":
						adapterViewMode = 5;
						break;
					case "GALLERY":
						adapterViewMode = 6;
						break;
					case "MOVIE":
						adapterViewMode = 7;
						break;
					case "PICTURES_WITH_SPECIFIC_ALBUM":
						adapterViewMode = 15;
						break;
					case "GALLERY_WITH_SPECIFIC_ALBUM":
						adapterViewMode = 17;
						break;
					case "PICTURE_ALBUMS":
						adapterViewMode = 14;
						break;
					case "SONG_WITH_SPECIFIC_PLAYLIST":
						adapterViewMode = 4;
						break;
					case "ALBUMS":
						adapterViewMode = 11;
						break;
					case "ARTISTS":
						adapterViewMode = 12;
						break;
					case "GENRES":
						adapterViewMode = 13;
						break;
					case "SONG_WITH_SPECIFIC_ALBUM":
						adapterViewMode = 1;
						break;
					case "SONG_WITH_SPECIFIC_ARTIST":
						adapterViewMode = 2;
						break;
					case "SONG_WITH_SPECIFIC_GENRE":
						adapterViewMode = 3;
						break;
				}
				// view mode values follow the query type mapping above
				switch (adapterViewMode) {
					// Several modes share one target: 18, 19 and 7 all open the grid with MOVIE,
					// and 21 and 22 set only the grid class.
					case 10:
						intent.setClass(SearchActivity.this, ListActivity.class);
						appBundle.putString("adapter_type", "ALL");
						break;
					case 9:
						intent.setClass(SearchActivity.this, ListActivity.class);
						appBundle.putString("adapter_type", "RECENT");
						break;
					case 18:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "MOVIE");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 19:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "MOVIE");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 20:
						intent.setClass(SearchActivity.this, SongsActivity.class);
						appBundle.putString("adapter_type", "SONG");
						appBundle.putString("collection_name", null);
						break;
					case 21:
						intent.setClass(SearchActivity.this, GridActivity.class);
						break;
					case 22:
						intent.setClass(SearchActivity.this, GridActivity.class);
						break;
					case 4:
					case 0:
					case 1:
					case 2:
					case 3:
						// Song modes 0 to 4 pass the query exactly as typed as collection_name,
						// not the lowercased copy.
						intent.setClass(SearchActivity.this, SongsActivity.class);
						appBundle.putString("adapter_type", "SONG");
						appBundle.putString("collection_name", searchIntent.getStringExtra(SearchManager.QUERY));
						break;
					case 8:
						intent.setClass(SearchActivity.this, ListActivity.class);
						appBundle.putString("adapter_type", "DOCUMENT");
						break;
					case 5:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "PICTURE");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 6:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "GALLERY");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 7:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "MOVIE");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 15:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("name", getString(R.string.mD));
						appBundle.putString("adapter_type", "PICTURE");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 17:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("name", getString(R.string.mD));
						appBundle.putString("adapter_type", "GALLERY");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 16:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "GALLERY");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					case 14:
						intent.setClass(SearchActivity.this, GridActivity.class);
						appBundle.putString("adapter_type", "PICTURE");
						intent.putExtra("is_action_bar_without_spinner", true);
						break;
					// Album, artist and genre browsing modes open the songs screen filtered by the
					// query.
					case 11:
						intent.setClass(SearchActivity.this, SongsActivity.class);
						appBundle.putString("adapter_type", "SONG_WITH_SPECIFIC_ALBUM");
						appBundle.putString("collection_name", query);
						break;
					case 12:
						intent.setClass(SearchActivity.this, SongsActivity.class);
						appBundle.putString("adapter_type", "SONG_WITH_SPECIFIC_ARTIST");
						appBundle.putString("collection_name", query);
						break;
					case 13:
						intent.setClass(SearchActivity.this, SongsActivity.class);
						appBundle.putString("adapter_type", "SONG_WITH_SPECIFIC_GENRE");
						appBundle.putString("collection_name", query);
						appBundle.putString("genre_name", query);
						break;
				}
				// Runs after the mode switch, so the raw query is always the final value of name.
				appBundle.putString("name", searchIntent.getStringExtra(SearchManager.QUERY));
				intent.setAction(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.APP_DATA, appBundle);
				intent.putExtra(SearchManager.QUERY, query);
				// A missing first_search flag reads as false, so SINGLE_TOP is set unless the
				// caller marks this as the first search; an existing top instance then receives
				// the intent instead of a new one being created.
				if(!searchIntent.getBundleExtra(SearchManager.APP_DATA).getBoolean("first_search")){
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				// Every built result intent carries refresh=true.
				intent.putExtra("refresh", true);
				resultIntent = intent ;
    		}
    	}
		return resultIntent;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// finish() only schedules the end of this activity, so the rest of onCreate still runs and
		// starts the next screen.
		finish();
		// Without an APP_DATA bundle nothing is launched at all.
		if (getIntent().getBundleExtra(SearchManager.APP_DATA) != null) {
			if (getIntent().getBundleExtra(SearchManager.APP_DATA).getString("return_search_query_to_activity") != null) {
				Intent resultIntent = buildSearchIntent();
				if (resultIntent != null) {
					try {
						String clazzStr = getIntent().getBundleExtra(SearchManager.APP_DATA).getString("return_search_query_to_activity");
						//pass this activity to do the query
						Intent myIntent = new Intent(SearchActivity.this, Class.forName(clazzStr));
						// putExtras copies extras but not the action, so the search action is set
						// separately.
						myIntent.putExtras(resultIntent);
						myIntent.setAction(resultIntent.getAction());
						startActivity(myIntent);
					} catch (Exception e) {
						// A class name that cannot be loaded ends here and nothing is started.
						e.printStackTrace();
					}
				}
			} else {
				// Toggles the keyboard before opening the results screen on the path without a
				// return target.
				mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				Intent resultIntent = buildSearchIntent();
				if (resultIntent != null) {
					// Request code 2 identifies this result to the caller's onActivityResult.
					startActivityForResult(resultIntent, 2);
				}
			}
		}
	}
}
