package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager.MulticastLock;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import com.norritix.core.Helper;
import com.norritix.core.NotificationHelper;
import com.norritix.core.SmartBackupAgent;
import com.norritix.views.DocumentsListView;
import com.norritix.views.MusicAlbumsView;
import com.norritix.views.MusicArtistsView;
import com.norritix.views.MusicGenresView;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.MusicSongsView;
import com.norritix.views.PicturesFlowView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosDetailsView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.VideosThumbsView;
import com.norritix.views.pictures.FullsizeImageState;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.MediaProxy;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.providers.ThumbnailCacheHelper;
import com.jalrorio.providers.WifiNode;
import com.jalrorio.wifi.WifiListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

/**
 * Main activity that registers with NodeFactory as an observer and exposes itself through the
 * static singletone, which onDestroy clears on a normal destroy.
 */
public class NorriTixActivity extends Activity implements Observer {

	/**
	 * Stored in the saved state with putSerializable, which writes enums by name, so renaming a
	 * constant breaks restoring states saved under the old name.
	 */
	public enum ViewIndex {
		UNDEFINED, MUSIC_PLAYLISTS_VIEW, // media views
		MUSIC_SONGS_VIEW, MUSIC_ALBUMS_VIEW, MUSIC_ARTISTS_VIEW, MUSIC_GENRES_VIEW, PICTURES_FLOW_VIEW, PICTURES_THUMBS_VIEW, PICTURES_TIMELINE_VIEW, PICTURES_FOLDER_VIEW, PICTURES_FULLSIZE_VIEW, VIDEOS_THUMBS_VIEW, VIDEOS_DETAILS_VIEW, VIDEOS_FULLSIZE_VIEW, VIDEOS_PLAYLISTS_VIEW, DOCUMENTS_LIST_VIEW, MUSIC_NOW_PLAYING, SHOP_WEB_VIEW, SEARCH_RESULT_VIEW,
	};

	private static ContentList musicList;

	public static NorriTixActivity singletone;

	private static WifiListener wifiListener = null;

	private static ContentType activeContentType = ContentType.Music;

	private static String syncObject = "sync"; // for singletone synchronization

	/**
	 * -2 means the fullsize photo view was not shown, -1 means a saved index was already used, and
	 * a value of 0 or more is an index still waiting to be loaded. It is static, so it outlives
	 * the activity across recreation.
	 */
	private static int fullSizePicIndex = -2; // index of the just created
												// fullsize photo view

	private static MulticastLock multicastLock = null; // network multicast lock

	private static boolean configRequireFlash = false; // should we check for
														// flash support

	public static boolean isResumed = false;

	private Button addNewBtn;

	private Button changeNodeButton;

	private NodeBase currentNode;

	private DocumentsListView documentsListView;

	private Vector<Button> leftBarBtns;

	private MusicAlbumsView musicAlbumsView;

	private MusicArtistsView musicArtistsView;

	private MusicGenresView musicGenresView;

	private MusicPlaylistsView musicPlaylistsView;

	private MusicSongsView musicSongsView;

	private PicturesFlowView picturesFlowView;

	private PicturesFolderView picturesFolderView;

	private PicturesThumbsView picturesThumbsView;

	private SearchResultView searchResultView;

	private WebView vaultWebView;

	private VideosDetailsView videosDetailsView;

	private VideosFullsizeView videosFullsizeView;

	private VideosThumbsView videosThumbsView;

	private boolean bStartedProxy = false;

	private boolean exitOnDestroy = false; // use it to fully exit the
											// application

	private boolean exitOnDestroyShouldKillSmartBackup = false;

	private ViewIndex showedView = ViewIndex.UNDEFINED;

	private List<NodeFactory.NodeType> initialNodes = new ArrayList<NodeFactory.NodeType>(); // initial
																								// nodes

	private int leftTabSelected = -1;

	private boolean mIsFullscreen = false;

	private ThumbnailCacheHelper thumbnailCacheHelper = null;

	private boolean showLoadingMedia = true;
	private boolean loadingMediaIsShown = false;

	private Dialog createMobileDataNotEnabledDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Backup - Mobile Data Setting");

		String msg = "Backup is set to work only when a wifi connection is available. You are currently not connected to wifi. Would you like to enable backup over your mobile data connection?"
				+ " Note that this will apply to all subsequent backups unless you change the setting again on the Start Backup screen in the future.";
		alert.setMessage(msg);

		alert.setPositiveButton("Enable Backup Using Mobile Data", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// The setting is saved before PrepareBackupList runs so the backup list is built
				// with mobile data allowed.
				setMobileDataEnabledForUserBackup(NorriTixActivity.this.getApplicationContext(), true);

				// removeDialog drops the cached dialog so the next showDialog(10040) builds it
				// fresh.
				removeDialog(10040);
				PrepareBackupList();
			}

		});

		alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				removeDialog(10040);
			}
		});

		Dialog dialog = alert.create();
		return dialog;
	}

	public static boolean isMobileDataEnabledForUserBackup(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. Backup over mobile data stays off until the user enables
		// it.
		SharedPreferences prefs = context.getSharedPreferences("UserBackup", 0);
		boolean result = prefs.getBoolean("UseMobileData", false);

		return result;
	}

	public static void setMobileDataEnabledForUserBackup(Context context, boolean enabled) {
		SharedPreferences prefs = context.getSharedPreferences("UserBackup", 0);
		Editor editor = prefs.edit();

		editor.putBoolean("UseMobileData", enabled);
		// commit writes synchronously, so the setting is stored before the caller continues.
		editor.commit();
	}

	boolean bBackupMusic = false, bBackupPhoto = false, bBackupVideo = false, bBackupDocs = false;

	void StartMediaBackup() {
		NodeVault nodeVault = (NodeVault)NodeFactory.getNode(NodeFactory.NodeType.Vault);
		// Backup is queued only when a Vault node exists. The gallery backup is reset before the
		// four media flags are queued.
		if (nodeVault != null) {
			GalleryNode gallery = (GalleryNode)NodeFactory.getNode(NodeType.Gallery);
			gallery.resetBackup();

			gallery.addToBackupQueue(bBackupMusic, bBackupPhoto, bBackupVideo, bBackupDocs);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean processed = false;

		switch (keyCode) {
		// BACK never reaches super.onKeyDown and is reported as not handled.
		case KeyEvent.KEYCODE_BACK:
			break;

		case KeyEvent.KEYCODE_SEARCH:
			// After showing the dialog, SEARCH is still passed on to super.onKeyDown.
			showDialog(10009);
			// falls through to the default handling

		default:
			processed = super.onKeyDown(keyCode, event);
		}
		return processed;
	}

	boolean inSystemOnStart = false;

	public boolean isInSystemOnStart() {
		return inSystemOnStart;
	}

	@Override
	public void onStart() {
		super.onStart();

		Log.d("Jalrorio", "onStart");

		if (exitOnDestroy) {
			return;
		}

		if (!isSDCardPresent()) {
			showDialog(10029, null);
		} else {
			// The flash dialog is shown only when configRequireFlash is set and flash is not
			// available.
			if (!Helper.isFlashAvailable(getApplicationContext()) && configRequireFlash) {
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.message_flash_required_title));
				args.putString("message", getString(R.string.message_flash_required_text));
				showDialog(10031, args);
			}

			// Only set when the SD card is present. onResume clears it, so it is true only between
			// onStart and onResume.
			inSystemOnStart = true;
		}
	}

	@Override
	public void onNewIntent(final Intent newIntent) {
		// onResume reads getIntent(), so the newest intent must replace the old one before it
		// runs.
		setIntent(newIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("Jalrorio", "onPause");
		isResumed = false;
	}

	@Override
	protected void onResume() {
		// Cleared before super.onResume so isInSystemOnStart is already false during resume.
		inSystemOnStart = false;
		super.onResume();

		Log.d("Jalrorio", "onResume");

		if (exitOnDestroy) {
			return;
		}
		if (!isSDCardPresent()) {
			showDialog(10029, null);
		} else {
			isResumed = true;
			// Only INVISIBLE buttons are restored; a GONE button stays hidden.
			if (addNewBtn != null && addNewBtn.getVisibility() == View.INVISIBLE) {
				addNewBtn.setVisibility(View.VISIBLE);
			}
			if (changeNodeButton != null && changeNodeButton.getVisibility() == View.INVISIBLE) {
				changeNodeButton.setVisibility(View.VISIBLE);
			}
			startWifiListener();

			if (fullSizePicIndex >= 0) {
				if (showedView == ViewIndex.PICTURES_FULLSIZE_VIEW) {
					getPicturesFullsizeView().getFullsizeImageView().loadImage(fullSizePicIndex);
				}
				// Set to -1 even when the fullsize view is not showing, so a stale index is never
				// loaded later.
				fullSizePicIndex = -1;
			}

			Intent startIntent = getIntent();

			// 0 matches none of the instruction codes below, so an intent without the extra runs
			// none of them.
			int activityInstruction = 0;
			if (startIntent.hasExtra("com.norritix.ActivityInstruction")) {
				activityInstruction = startIntent.getIntExtra("com.norritix.ActivityInstruction", 0);
			}
			if (PlaybackService.singletone != null) {
				setOnChangePlayableListener();
				notifyMusicItems();

				if (activityInstruction == 509) {
					// The now-playing bar is opened only when something is playing.
					if (PlaybackService.singletone.getPlayback().isPlaying()) {
						toggleNowPlayingBar(true);
					}
				}
			}

			if (activityInstruction == 102) {
				showDialog(10039);
			}

			if (activityInstruction == 375) {
				showDialog(10037);
			}

			if (activityInstruction == 374) {
				String friendlyName = startIntent.getStringExtra("WifiFriendlyName");

				setFriendlyName(friendlyName);

				ArrayList<String> nodesToEnable = startIntent.getStringArrayListExtra("WifiEnable");
				ArrayList<String> nodesToDisable = startIntent.getStringArrayListExtra("WifiDisable");

				boolean enabledNew = false;

				for (String nodeId : nodesToEnable) {
					// The |= does not short-circuit, so enablePC runs for every id. The wait
					// message is shown if any call enabled a node.
					enabledNew |= enablePC(nodeId, true);
				}

				for (String nodeId : nodesToDisable) {
					enablePC(nodeId, false);
				}

				// Removed so a later resume does not apply the same node changes again.
				startIntent.removeExtra("WifiEnable");
				startIntent.removeExtra("WifiDisable");

				if (enabledNew) {
					showWaitForWifiConnectionMessage(getApplicationContext());
				}
			}

			if (activityInstruction == 376) {
				configureSocialNetworksFromIntent(startIntent);
			}

			if (startIntent.getIntExtra("showNode", -1) != -1) {
				Log.d("Jalrorio", "onResume, going to show node");
				showNode(startIntent);
				// Removed so the node is shown once per intent.
				startIntent.removeExtra("showNode");
			}

			// Removed after all instructions have run, so a later onResume with the same intent
			// does not repeat them.
			startIntent.removeExtra("com.norritix.ActivityInstruction");

			if (usesActionBar()) {
				setActionBarTabSelection();
			}

			final String action = startIntent.getAction();

			// check for the beaming stuff
			if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
				Parcelable[] rawMsgs = startIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				if (rawMsgs != null) {
					NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
					for (int i = 0; i < rawMsgs.length; i++) {
						msgs[i] = (NdefMessage)rawMsgs[i];
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("Jalrorio", "onStop");
		if (!exitOnDestroy) {
			if (PlaybackService.singletone != null && PlaybackService.singletone.getPlayback() != null) {
				// Removes the playback listeners while the activity is stopped and is not exiting.
				PlaybackService.singletone.getPlayback().removeListeners();
			}

			if (loadingMediaIsShown) {
				removeDialog(10019);
				// Cleared together with the dialog so onStop removes it only once.
				loadingMediaIsShown = false;
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("Jalrorio", "onDestroy 1");
		// Exit path: stops services, proxy, wifi and notifications, then ends the process. Nothing
		// after System.exit runs, so the final log line is skipped.
		if (exitOnDestroy) {
			Log.d("Jalrorio", "onDestroy 2");
			if (PlaybackService.singletone != null) {
				PlaybackService.singletone.stop();
			}
			stopService(new Intent(getApplicationContext(), PlaybackService.class));

			// SmartBackupAgent is stopped only when asked. Otherwise it is restarted when
			// isAndroid30 returns false.
			if (exitOnDestroyShouldKillSmartBackup) {
				stopService(new Intent(getApplicationContext(), SmartBackupAgent.class));
			} else if (!isAndroid30()) {
				Log.d("Jalrorio", "after exit, trying to restart smart backup");
				startService(new Intent(getApplicationContext(), SmartBackupAgent.class));
			}

			if (bStartedProxy == true) {
				MediaProxy.stopProxy();
			}

			if (wifiListener != null) {
				wifiListener.stopListener();
				wifiListener = null;
			}
			ArrayList<NodeBase> nodes = NodeFactory.getNodesArray();

			if (nodes != null) {
				WifiNode wifi;
				for (NodeBase node : nodes) {
					if (node.getNodeType() == NodeType.Wifi) {
						wifi = (WifiNode)node;
						// Every Wifi node gets DeadMessage before the process ends.
						wifi.DeadMessage();
					}
				}
			}
			NotificationHelper.removeWifiNotification(getApplicationContext());
			NotificationHelper.removeAllTransferNotifications(getApplicationContext());
			if (NotificationHelper.showMinimalSmartBackupNotification(getApplicationContext())) {
				NotificationHelper.removeSmartBackupNotification(getApplicationContext());
			}

			if (multicastLock != null) {
				// Released before System.exit, since the process ends right after.
				multicastLock.release();
			}

			System.exit(0);
		} else {
			Log.d("Jalrorio", "onDestroy 3");
			NodeFactory.removeObserver(this);

			Log.d("Jalrorio", "onDestroy 4");
			if (thumbnailCacheHelper != null) {
				Log.d("Jalrorio", "onDestroy 5");
				try {
					thumbnailCacheHelper.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			Log.d("Jalrorio", "onDestroy 6");
			// Cleared before the views are reset so no loading dialog is requested during
			// teardown.
			showLoadingMedia = false;
			resetViews();
			Log.d("Jalrorio", "onDestroy 7");
			clearLists();
			Log.d("Jalrorio", "onDestroy 8");
			// Cleared under the same lock used elsewhere for singletone, so readers holding the
			// lock see either the live activity or null.
			synchronized (syncObject) {
				singletone = null;
			}
		}

		Log.d("Jalrorio", "onDestroy 9");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// save fullsize state
		removeDialog(10001);
		// Keeps the loaded fullsize images across a configuration change; onRestoreInstanceState
		// takes them back through getLastNonConfigurationInstance.
		return getPicturesFullsizeView().getFullsizeImageView().getImages();
	}

	private void resetViews() {
		// reset data in views
		musicSongsView.resetData();
		musicAlbumsView.resetData();
		musicArtistsView.resetData();
		musicGenresView.resetData();
		musicPlaylistsView.resetData();
		picturesThumbsView.resetData();
		picturesFlowView.resetData();
		getPicturesFullsizeView().resetData();
		picturesFolderView.resetData();
		getPicturesTimelineView().resetData();
		videosThumbsView.resetData();
		videosDetailsView.resetData();
		videosFullsizeView.resetData();
		getVideosPlaylistsView().resetData();
		documentsListView.resetData();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		int leftInd = leftTabSelected;
		// -2 is also the default that onRestoreInstanceState uses for a missing key.
		int picInd = -2;// this means, that pic view was not shown
		int vidInd = -2;// this means, that vid view was not shown
		boolean isVidPlaying = false;
		switch (showedView) {
		case PICTURES_FULLSIZE_VIEW:
			picInd = getPhotoList().find(getLastSelelectedItem(ContentType.Photo));
			break;
		case VIDEOS_FULLSIZE_VIEW:
			vidInd = videosFullsizeView.getCurrentVideo();
			break;
		case SEARCH_RESULT_VIEW:
			savedInstanceState.putString("SearchString", searchResultView.getSearchString());
			savedInstanceState.putSerializable("SearchType", searchResultView.getContentType());

			break;
		}
		if (currentNode != null) {// video player tuning
			if (!getPicturesFullsizeView().getFullsizeImageView().isFullsizeLoaded()) {
				getPicturesFullsizeView().clear();
			}

			if (currentNode.playsInBrowser()) {
				if (showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW) {
					resetWebView();
				}
			}
		}

		savedInstanceState.putBoolean("fullScreen", mIsFullscreen);
		savedInstanceState.putInt("leftInd", leftInd);
		savedInstanceState.putInt("picInd", picInd);
		// Also kept in the static field so onResume can load it if restore has not already done
		// so.
		fullSizePicIndex = picInd;
		savedInstanceState.putInt("vidInd", vidInd);
		savedInstanceState.putSerializable("viewInd", showedView);
		savedInstanceState.putSerializable("activeContentType", activeContentType);
		savedInstanceState.putBoolean("isVidPlaying", isVidPlaying);

		savedInstanceState.putInt("firstVisibleThumb", picturesThumbsView.getFirstVisiblePosition());
		savedInstanceState.putInt("firstVisibleFlow", picturesFlowView.getFirstVisiblePosition());
		int additionalNodeIndex = initialNodes.size() + 1;

		// Restore reads additional_node keys from the same start index and stops at the first
		// missing one, so keys must stay contiguous: a button whose tag is not a String leaves a
		// gap and every later node is lost on restore. With three initial nodes the keys run
		// additional_node4, additional_node5 and so on.
		if (leftBarBtns.size() > additionalNodeIndex) {
			for (int i = additionalNodeIndex; i < leftBarBtns.size(); i++) {
				try {
					Object tag = leftBarBtns.get(i).getTag();
					if (tag instanceof String)
						savedInstanceState.putSerializable("additional_node" + i, (String)tag);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		savedInstanceState.putSerializable("cur_node_type", NodeFactory.getNodeType(currentNode));
		savedInstanceState.putSerializable("cur_node_id", currentNode.getNodeId());

		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		ContentType contentType = (ContentType)savedInstanceState.getSerializable("activeContentType");
		ViewIndex newView = (ViewIndex)savedInstanceState.getSerializable("viewInd");

		int topInd = savedInstanceState.getInt("topInd", -2);
		int leftInd = savedInstanceState.getInt("leftInd", -2);
		int picInd = savedInstanceState.getInt("picInd", -2);
		int vidInd = savedInstanceState.getInt("vidInd", -2);
		int additionalNodeIndex = initialNodes.size() + 1;
		int i = additionalNodeIndex;
		// Reads consecutive additional_node keys until one is missing; see onSaveInstanceState for
		// why the index starts at initialNodes.size() + 1.
		for (;; i++) {
			String key = "additional_node" + i;
			if (savedInstanceState.containsKey(key)) {
				String sTag = (String)savedInstanceState.getSerializable(key);
				NodeType nodeType = NodeFactory.GetTypeFromHash(sTag);
				String sNodeId = NodeFactory.GetIdFromHash(sTag);
				addNode(nodeType, sNodeId);
			} else {
				break;
			}
		}

		setActiveContentType(contentType);
		setLeftBarBtnChecked(leftInd);
		setRightBarBtnChecked(newView);
		if (picInd != -2) {
			updatePhotoList();
			if (getLastNonConfigurationInstance() != null) {
				// This cast relies on onRetainNonConfigurationInstance returning the fullsize
				// view's images as a FullsizeImageState.
				FullsizeImageState fiState = (FullsizeImageState)getLastNonConfigurationInstance();
				if (fiState.isFullsizeLoaded()) {
					getPicturesFullsizeView().getFullsizeImageView().setImages(fiState);
					System.gc();
				} else {
					getPicturesFullsizeView().getFullsizeImageView().loadImage(picInd);
				}
			} else {
				getPicturesFullsizeView().getFullsizeImageView().loadImage(picInd);
			}
			// Marks the pending index as used so onResume does not load the same image again.
			fullSizePicIndex = -1;
		}

		// Cleared first so showView starts from UNDEFINED rather than any view index set by the
		// calls above.
		showedView = ViewIndex.UNDEFINED;
		showView(newView);
		picturesThumbsView.setFirstVisiblePosition(savedInstanceState.getInt("firstVisibleThumb", -1));
		picturesFlowView.setFirstVisiblePosition(savedInstanceState.getInt("firstVisibleFlow", 0));
		if (topInd == 0 && musicList == null) {
			musicList = currentNode.getClonedList(ContentType.Music);
			updateMusicItems(false);
		}

		// Switches on the view showView actually set, not on the saved index.
		switch (showedView) {
		case SEARCH_RESULT_VIEW:
			if (savedInstanceState.containsKey("SearchString") && savedInstanceState.containsKey("SearchType")) {
				String searchString = savedInstanceState.getString("SearchString");
				ContentType contentType1 = (ContentType)savedInstanceState.getSerializable("SearchType");

				// The list comes from the active content type, while the search itself uses the
				// saved search type.
				searchResultView.search(contentType1, getMediaList(contentType), searchString);
			}
			break;

		case MUSIC_NOW_PLAYING:
			PlaybackService.singletone.getPlayback().requestOnChangePlayableSource();
			break;

		case PICTURES_THUMBS_VIEW:
			updatePhotoList();
			break;

		case VIDEOS_THUMBS_VIEW:
			updateVideoList();
			break;

		case VIDEOS_DETAILS_VIEW:
			updateVideoList();
			break;

		case VIDEOS_PLAYLISTS_VIEW:
			updateVideoList();
			break;

		case DOCUMENTS_LIST_VIEW:
			updateDocumentsList();
			break;
		}

		// A video was in fullsize: nodes that play in the browser reload the web player, the
		// others repeat the last video action.
		if (vidInd != -2) {
			updateVideoList();
			videosFullsizeView.setCurrentVideo(vidInd);
			if (currentNode.playsInBrowser()) {

				vaultWebView.setVisibility(View.VISIBLE);
				resetWebView();

				showWebPlayer(vidInd);

			} else {
				videosFullsizeView.doLastAction();
			}
		}

		reSelectContentItem();
		setTabsEnabled();
	}
}
