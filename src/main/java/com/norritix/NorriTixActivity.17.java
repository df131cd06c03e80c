package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import com.norritix.core.Helper;
import com.norritix.core.StreamMedia;
import com.norritix.views.MusicSongsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.music.NowPlayingView;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.wifi.WifiAPI;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Observer;

/**
 * This is the main screen. It switches among ViewIndex views and hosts search, the now-playing
 * bar, full-screen mode and the vault storage meter.
 */
public class NorriTixActivity extends Activity implements Observer {	

	public static String thePin = null;

	
	private final static int REQUEST_SLIDE_SHOW = 2;

	private static final int DIALOG_LOGOUT = 10027;
	private final static int DIALOG_SDCARD_NOTIFICATION = 10029;
	private static final int DIALOG_WIFI_NODE_PIN = 10034;

	private static ContentItem.ContentType activeContentType = ContentItem.ContentType.Music;
	private static StreamMedia mediaStreamer = null;

	private boolean exitOnDestroy = false;

	private boolean exitOnDestroyShouldKillSmartBackup = false;
	private static boolean configHideLeftBar = false;
	private static boolean configUseNowPlayingBar = true;
	
	private ViewIndex showedView = ViewIndex.UNDEFINED;
	/**
	 * UNDEFINED means there is nothing to return to when search closes.
	 */
	private ViewIndex backView = showedView;
	private View mRootLayout;

	private NodeBase currentNode;
	private MusicSongsView musicSongsView;
	private NowPlayingView nowPlayingBar;
	private RightBarItem nowPlayingItem;
	private VideosFullsizeView videosFullsizeView;
	
	/**
	 * Values for showedView, the view now displayed, and backView, the view search returns to.
	 */
	public enum ViewIndex
	{
		UNDEFINED,
		MUSIC_PLAYLISTS_VIEW,
		MUSIC_SONGS_VIEW,
		MUSIC_ALBUMS_VIEW,
		MUSIC_ARTISTS_VIEW,
		MUSIC_GENRES_VIEW, 
		PICTURES_FLOW_VIEW, 
		PICTURES_THUMBS_VIEW, 
		PICTURES_TIMELINE_VIEW, 
		PICTURES_FOLDER_VIEW,
		PICTURES_FULLSIZE_VIEW,
		VIDEOS_THUMBS_VIEW,
		VIDEOS_DETAILS_VIEW,
		VIDEOS_FULLSIZE_VIEW,
		VIDEOS_PLAYLISTS_VIEW,
		DOCUMENTS_LIST_VIEW,
		MUSIC_NOW_PLAYING,
		SHOP_WEB_VIEW, 
		SEARCH_RESULT_VIEW
	}
	

	private SearchResultView searchResultView;
	private void doSearch(String query) {
		// Empty queries are ignored, so the shown view does not change.
		if (query.length() != 0) {
			
			// Stop videos if playing
			videosFullsizeView.stop();
			
			// backView is captured only when first entering search, so repeated searches still
			// return to the original view.
			if (showedView != NorriTixActivity.ViewIndex.SEARCH_RESULT_VIEW) {
				backView = showedView;
				showView(NorriTixActivity.ViewIndex.SEARCH_RESULT_VIEW);
			}
			searchResultView.search(activeContentType, 
					getMediaList(activeContentType), query);
		}
	}	
	

	/*
	 * Search for action bar
	 */
	private void actionBarSearch(Menu menu) {
		
		MenuItem actionSearchItem = menu.findItem(R.id.menu_search);
		
		if (actionSearchItem == null)
		{
			Log.e("Jalrorio", "No search menu item");
		}
		else {
			
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			SearchView searchView = (SearchView) actionSearchItem.getActionView();
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			
			// Set icons on search view
			try {
			    // Private SearchView fields are read by reflection; if a field is absent, the
			    // exception is logged and the default icons stay.
			    Field searchField = SearchView.class.getDeclaredField("mSearchButton");
			    searchField.setAccessible(true);
			    ImageView searchButton = (ImageView) searchField.get(searchView);
			    searchButton.setImageResource(R.drawable.icon_search);
			    
			    // Change SearchView plate (before 4.0)
			    if (!Helper.isAndroid40()) {
					searchField = SearchView.class.getDeclaredField("mSearchPlate");
				    searchField.setAccessible(true);
				    LinearLayout searchPlate = (LinearLayout) searchField.get(searchView);
				   	// Children 0 and 2 are taken as the magnifier and close icons, which depends
				   	// on the platform's plate layout.
				   	ImageView searchPlateMagIcon = (ImageView) searchPlate.getChildAt(0);
				   	searchPlateMagIcon.setImageResource(R.drawable.icon_search);
				   	ImageView searchPlateCloseIcon = (ImageView) searchPlate.getChildAt(2);
				   	searchPlateCloseIcon.setImageResource(R.drawable.icon_clear_search);
				   	
				   	// Set background of entire searchPlate
				   	searchPlate.setBackgroundResource(R.drawable.textfield_search_selected_holo_dark);
			    
			    }


			} catch (NoSuchFieldException e) {
			    Log.e("SearchView", e.getMessage(), e);
			} catch (IllegalAccessException e) {
			    Log.e("SearchView", e.getMessage(), e);
			}

			searchView.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					SearchView sView = (SearchView)v;
					String query = sView.getQuery().toString();
					doSearch(query);
				}
			});
		
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
			{
				@Override
				public boolean onQueryTextChange(String newText) 
				{
					// The search runs on every keystroke; doSearch ignores empty text, so clearing
					// the box keeps the current view.
					doSearch(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) 
				{
					doSearch(query);
					return true;
				}
			});
		
			//onClose back to previous view
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() 
				{
					// Returning false lets SearchView also run its default close handling.
					if(backView != ViewIndex.UNDEFINED && backView != showedView) 
					{
						showView(backView);
					}
					return false;
				}
			});
		}
	}
	
	/*
	 * Create menu depending upon what view is displayed
	 */
	@Override	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This runs before every menu display, so old items are cleared before the menu for the
		// current view is loaded.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		
		switch(showedView)
		{
		case PICTURES_FULLSIZE_VIEW:
		case PICTURES_THUMBS_VIEW:
		case PICTURES_TIMELINE_VIEW:
		case PICTURES_FLOW_VIEW:
		case PICTURES_FOLDER_VIEW:
			loadMenu(inflater, menu, R.menu.pictures_options_menu);
			break;
			
		case VIDEOS_FULLSIZE_VIEW:
		case MUSIC_NOW_PLAYING:
			loadMenu(inflater, menu, R.menu.video_fullsize_options_menu);
			break;
			
		default:
			loadMenu(inflater, menu, R.menu.default_context_menu);
			break;
		}
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any exception in a handler is printed and the item is reported as not handled.
		try 
		{

			ArrayList<ContentItem> items = null;
			// Cases ending in break fall through to return false; only cases that return true
			// report the item as consumed.
			switch(item.getItemId())
			{
		
			case R.id.menu_search:
				if (!usesActionBar()) 
				{
					showDialog(10009);
				}
				
				break;
				
			case R.id.menu_transfer_queue:
				Intent intent = new Intent(getApplicationContext(), TransferQueueActivity.class);
				startActivity(intent);
				return true;
				
			case R.id.menu_backup:
				PrepareBackupList();

				break;
				
			case R.id.wifi_config:
				showWifiConfigurationActivity();
				break;
				
			case R.id.sn_config:
				showSocialNetworkDialog();
				break;
				
			case R.id.menu_setup:
				runSetupWizard();
				break;
				
			case R.id.menu_logout:
				showDialog(DIALOG_LOGOUT, new Bundle());
				break;
				
			case R.id.menu_refresh:
				refreshCurrentNodeAndMedia();
				return true;
				
			case R.id.menu_help:
				showHelp();
				return true;
				
			case R.id.menu_settings:
				boolean useActionBar = isAndroid30();
				Intent settingsIntent; 
				if (useActionBar) 
				{
					settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
				}
				else
				{
					settingsIntent = new Intent(getApplicationContext(), SettingsActivityPreHoneycomb.class);
				}
				startActivity(settingsIntent);
				break;
			
			case R.id.menu_exit:
				tryToExit();
				return true;
			case R.id.menu_play:
				switch(showedView)
				{
				case VIDEOS_FULLSIZE_VIEW:
					// Playback starts only when a video is selected, that is, when the index is
					// zero or more.
					if (videosFullsizeView.getCurrentVideo() >= 0) 
					{
						videosFullsizeView.startPlay();
					}

					break;
				case MUSIC_SONGS_VIEW:
					items = new ArrayList<ContentItem>();
					long[] checkedItems = musicSongsView.getSongsListView().getCheckItemIds();
					for (long l : checkedItems) {
						// Checked item ids are used directly as adapter positions.
						ContentItem contentItem = (ContentItem) musicSongsView.getSongsListView().getAdapter().getItem((int)l);
						items.add(contentItem);
					}
					SimplePlaylist playlist = new SimplePlaylist();
					// More than one checked song plays just those; exactly one or none plays the
					// whole node list, always from index 0.
					if ( items != null && items.size() > 0)
					{
						if ( items.size() > 1) {
							playlist.setSongs(items);
						}
						else if (items.size() == 1) {
							playlist.setSongs(currentNode.getMusicList().getList());
						}
					} else {
						playlist.setSongs(currentNode.getMusicList().getList());
						if (playlist.count() > 0) {
						}
					}
					
					toggleNowPlayingBar(true);
					PlaybackService.singletone.play(playlist, 0);
					break;
					
				}

				break;

			case R.id.menu_slideshow:
				switch(showedView)
				{
				case PICTURES_FULLSIZE_VIEW:
					items = getPicturesFullsizeView().getItems();
					break;
				case PICTURES_THUMBS_VIEW:
					items = currentNode.getPhotoList().getList();
					break;
				case PICTURES_FLOW_VIEW:
					items = currentNode.getPhotoList().getList();
					break;
				case PICTURES_FOLDER_VIEW:
					items = new ArrayList<ContentItem>();
					for (ContentItem item2 : currentNode.getPhotoList().getList()) {
						if (item2.getSelected()) {
							items.add(item2);
						}
					}
					// The folder view shows only the selected photos, or all photos when none are
					// selected.
					if (items.size() <= 0) {
						items = currentNode.getPhotoList().getList();
					}
					break;
				}
				// Views without a slideshow source leave items null, so nothing opens, but the
				// item still counts as handled.
				if(items != null)
				{
					openSlideShow(items, null);
	
				}
				
				return true;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void forceExit()
	{
		forceExit(true);
	}
	
	public void forceExit(boolean killSmartBackup)
	{
		// The flags are set before finish() so they are in place when the activity is destroyed.
		exitOnDestroyShouldKillSmartBackup = killSmartBackup;
		exitOnDestroy = true;
		finish();
	}
	
	
	private void tryToExit() 
	{
		// The app exits without asking only when no transfer or delete is running; a running
		// transfer's message takes precedence over the delete message.
		if (!Helper.isTransferRunning() && !Helper.isDeleteRunning()) 
		{
			// Exiting from the menu passes false, so smart backup is not killed.
			forceExit(false);
		}
		else
		{
			String message = getString(R.string.message_exit_delete_running);
			if (Helper.isTransferRunning())
			{
				message = getString(R.string.message_exit_transfer_running);
			}
		
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(message);
			alert.setPositiveButton(R.string.yes, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					
					forceExit(false);
				}
			});

			alert.setNegativeButton(R.string.no, 
					new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			alert.show();		
		}
	}

	
	public void openSlideShow(ArrayList<ContentItem> items, ContentItem item)
	{
		Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
		// Paths are sent only for a non-empty list, and the slide delay is fixed at 3000 ms.
		// currentNode must be set for the node extras.
		if(items != null && items.size() != 0)
		{
			ArrayList<String> itemsPaths = new ArrayList<String>();
			for (ContentItem ci : items) {
				itemsPaths.add(ci.getUri());
				
			}
			intent.putExtra("items", itemsPaths);
		}
		intent.putExtra("delay", 3000);
		
		if(item != null)
		{
			intent.putExtra("path", item.getUri());
		}
		intent.putExtra("node", NodeFactory.getNodeType(currentNode));
		intent.putExtra("nodeId", currentNode.getNodeId());
		startActivityForResult(intent, REQUEST_SLIDE_SHOW);
	}

	
	public void setFullSizeImages(ArrayList<ContentItem> items)
	{
		getPicturesFullsizeView().updateAdapter(items);
	}
	
	public ArrayList<ContentItem> getFullSizeImages()
	{
		return getPicturesFullsizeView().getItems();
	}

	
	public void showHelp()
	{
		try 
		{
			Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
			startActivity(intent);
		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	public void checkNowPlayingBarTimer()
	{
		long now = System.currentTimeMillis();
		// The bar closes 10 seconds after its last bump
		long delay = nowPlayingBar.getLastBump() + 10000L - now;
		// If the bar was bumped again since this check was scheduled, the check re-arms for the
		// time left instead of closing. For example, a last bump at 3000 ms and now at 8000 ms
		// gives a 5000 ms delay.
		if (delay > 0) {
			getHandler().postDelayed(new Runnable(){
				public void run()
				{
					checkNowPlayingBarTimer();
				}
			}, delay);
		} else {
			toggleNowPlayingBar(false);
		}
	}
	
	Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			nowPlayingBar.getView().setVisibility(View.GONE);
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
    };
	
    public void toggleNowPlayingBar(boolean open) {
		// When the bar is configured off, opening only checks the right-bar toggle, and closing
		// does nothing.
		if (!configUseNowPlayingBar) {
			if (open) {
				nowPlayingItem.tbtn.setChecked(true);
			}
		} else
		if (nowPlayingBar != null) {
			
			TranslateAnimation anim;
			int speed = 200;
			if (open) {
				anim = new TranslateAnimation(nowPlayingBar.getView().getRight(), 0, 0, 0);
				nowPlayingBar.getView().setVisibility(View.VISIBLE);
				nowPlayingBar.setPlaybackListeners();
				// Opening uses 1 ms so the bar appears at once; closing keeps the 200 ms slide.
				speed = 1;
				nowPlayingBar.bumpTimer();
				checkNowPlayingBarTimer();
			} else {
				anim = new TranslateAnimation(0, nowPlayingBar.getView().getLeft(), 0, 0);
				// The view is set GONE only in collapseListener, once the slide ends, so the bar
				// stays visible while it animates out.
				anim.setAnimationListener(collapseListener);
				// The bar's playback listeners are dropped while it is hidden; they are set again
				// on open.
				PlaybackService.singletone.getPlayback().removeListeners();

				setOnChangePlayableListener();
			}
			anim.setDuration(speed);
			anim.setInterpolator(new AccelerateInterpolator(1.0f));
			nowPlayingBar.getView().startAnimation(anim);
		}
    }

    public StreamMedia getMediaStreamer() {
    	return mediaStreamer;
    }
    
	private boolean mIsFullscreen = false;
	public boolean isFullScreen()
	{
		return mIsFullscreen;
	}
	
	public void updateVaultStorageMeter()
	{
		if ( (currentNode.getNodeType() == NodeFactory.NodeType.Vault) && currentNode.isLoggedIn())
		{
			showStorageMeter();
		}
		else 
		{
			hideStorageMeter();
		}
	}
	
	public void notifyVaultStorageUpdated(long lUsed, long lCapacity, String sUser)
	{
		setStorageMeter(lUsed, lCapacity, sUser);
	}
	
	public void setStorageMeter(long lUsed,  long lCapacity, String sUser)
	{
		View storageMeter = findViewById(R.id.OnlineStorageMeterLayout); 
		// The lCapacity > 0 test keeps the percentage below from dividing by zero; with no
		// capacity the meter is left as it was.
		if (storageMeter != null && lCapacity > 0)
		{
			storageMeter.setVisibility(View.VISIBLE);
			ProgressBar progBar = (ProgressBar) storageMeter.findViewById(R.id.ProgressBarStorageMeter);
			TextView capacityUsage = (TextView)storageMeter.findViewById(R.id.StorageCapacityTextView);
			TextView vaultUser = (TextView)storageMeter.findViewById(R.id.UserLogin);
			vaultUser.setText(sUser);
			String outOfStringFormat = getString(R.string.storage_capacity_out_of);
			String outOfString = String.format(outOfStringFormat, Helper.getStringFromBytes(getApplicationContext(), lUsed), Helper.getStringFromBytes(getApplicationContext(), lCapacity));
			capacityUsage.setText(outOfString);

			// Calculate according to used and capacity of server.
			int progAmount = (int)((lUsed * 100)/lCapacity);
			// Progress is a whole percent, truncated by integer division: 250 used of 1000 gives
			// 25, and 999 of 1000 gives 99.
			progBar.setProgress(progAmount);
		}
	}
	
	public void showStorageMeter()
	{
		View storageMeter = findViewById(R.id.OnlineStorageMeterLayout); 
		// Storage data is fetched only when the meter is not yet visible. The NodeVault cast
		// relies on the caller having checked the node type.
		if (storageMeter != null && storageMeter.getVisibility() != View.VISIBLE)
		{
			NodeVault.Storage storageData = ((NodeVault)currentNode).getStorageData();
			notifyVaultStorageUpdated(storageData.lUsed, storageData.lCapacity, ((NodeVault)currentNode).getCurrentUser());
		}
	}

	public void hideStorageMeter()
	{
		View storageMeter = findViewById(R.id.OnlineStorageMeterLayout); 
		if(storageMeter != null)
		{
			storageMeter.setVisibility(View.GONE);
		}
	}

    public void setFullScreen(boolean fullScreen)
    {
    	mIsFullscreen = fullScreen;
    	int visibility = mIsFullscreen ? View.GONE : View.VISIBLE;
		
    	// Toggle Parts of interface
		View nodeSelector = findViewById(R.id.TabsRelativeLayout);
		View contentTypeSelector = findViewById(R.id.TopSubTabsRelativeLayout);
		View rightSelector = findViewById(R.id.RightSubTabsRelativeLayout);

		View progressSlider = videosFullsizeView.getView().findViewById(R.id.RelativeLayout02);
		View playbackControls = videosFullsizeView.getView().findViewById(R.id.RelativeLayout03);
        // The left bar is left alone when configured hidden.
        if (!configHideLeftBar && nodeSelector != null) {
    		nodeSelector.setVisibility(visibility);
        }
		if (contentTypeSelector != null) {
			// With an action bar, the content-type tabs stay hidden whatever the full-screen
			// state.
			if (usesActionBar()) {
				contentTypeSelector.setVisibility(View.GONE);
			} else {
				contentTypeSelector.setVisibility(visibility);
			}
		}
		if (rightSelector != null) {
			rightSelector.setVisibility(visibility);
		}
		
		
		if ( progressSlider != null)
		{
			progressSlider.setVisibility(visibility);
		}
		if (playbackControls != null) {
			playbackControls.setVisibility(visibility);
		}
    	// Toggle system-bar
		if (mIsFullscreen) {
            // In full screen the root padding is removed; leaving full screen restores
            // mInitialPadding.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mRootLayout != null) {
        		mRootLayout.setPadding(0, 0, 0, 0);
            }
        } else {
        		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        		mRootLayout.setPadding(mInitialPadding[0], mInitialPadding[1], mInitialPadding[2], mInitialPadding[3]);
         }
        
    }
	
    private int[] mInitialPadding = new int[] {0, 0, 0, 0};
    
    public void toggleFullScreen()
    {
        setFullScreen(!isFullScreen());
    }
    
	
	private boolean showLoadingMedia = true;
	private boolean loadingMediaIsShown = false;

	public void toggleLoadingDialog(boolean show)
	{
		if (showLoadingMedia) 
		{
			if (show) 
			{
				showDialog(10019);
				if (!loadingMediaIsShown) loadingMediaIsShown = true;
			} 
			else
			{
				// loadingMediaIsShown makes dismiss act only after a show; an
				// IllegalArgumentException from dismissDialog is ignored.
				if(loadingMediaIsShown) 
				{
					try { dismissDialog(10019); }
					catch (IllegalArgumentException e) { }
					loadingMediaIsShown = false;
				}
			}
		}		
	}
	
	public static boolean isSDCardPresent()
	{
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public void showSDCardNotification()
	{
		showDialog(DIALOG_SDCARD_NOTIFICATION);
	}
	
	public void showWifiPinDialog()
	{
		// The PIN dialog is shown only when a PIN has been set.
		if (thePin != null) {
			showDialog(DIALOG_WIFI_NODE_PIN);
		}
	}
	
	static boolean showCannotConnect = true;
	
	public void cannotConnect(WifiAPI wifiAPI){

		// The static flag lets only one connection-problem dialog show at a time across instances;
		// it is reset only when OK is pressed.
		if(showCannotConnect)
		{
			showCannotConnect = false;
	
			// The node is removed before the dialog is shown.
			removeWifiNode(wifiAPI);

			String pcname = wifiAPI.getPCName();
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
			alert.setTitle(getString(R.string.wifi_connection_problem_dialog_title));
			
			String textFormat = getString(R.string.wifi_connection_problem_dialog_text_format);
			String text = String.format(textFormat, pcname);
			
			alert.setMessage(text);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				setbusy(false);
				showCannotConnect = true;
			}});
			
			AlertDialog dlg = alert.create();
			dlg.show();
		}
	}
}
