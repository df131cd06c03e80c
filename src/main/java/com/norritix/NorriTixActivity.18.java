package com.norritix;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.norritix.views.ActionModeCustomView;
import com.norritix.views.DefaultView;
import com.norritix.views.DocumentsListView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesFullsizeView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.PicturesTimelineView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.VideosPlaylistsView;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.LoginInfo;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.Playlist;
import com.jalrorio.providers.SongItem;
import com.jalrorio.providers.VideoItem;
import com.jalrorio.providers.WifiNode;
import com.jalrorio.wifi.NetInfo;
import com.jalrorio.wifi.WebServer;
import com.jalrorio.wifi.WifiAPI;
import com.jalrorio.wifi.WifiAPIString;
import com.jalrorio.wifi.WifiListener;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observer;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

public class NorriTixActivity extends Activity implements Observer {
	private static ContentItem.ContentType activeContentType = ContentItem.ContentType.Music;
	
	public static NorriTixActivity singletone;
	private NodeBase currentNode;
	private ActionModeCustomView actionModeCustomView;
	public static String thePin;

	public class GuiAction {
		public boolean doGuiAction() { return false; }
	}

	// Wifi pairing menu system
	public static WifiAPIString connectionAttempt = null;
	public static Date dontAllowConnections = null;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
	 */
	public static long dontAllowConnectionsTime = (30 * 60 * 1000);
	
	/**
	 * Returns the new node's CID on a successful accept, otherwise null. Reads the pending request
	 * from connectionAttempt, so that field must be set first.
	 */
	public static String wifiDoConnection(doConnectTypes connect) {
		String returnCID = null;
		if (connect == doConnectTypes.connectAccept) {
			
			WifiNode node = null;
			String sIP = null;
			try {
				NodeFactory.lockWifi(singletone.getApplicationContext());
				String friendlyName = getFriendlyName();
				sIP = connectionAttempt.getString("ip");
				node = (WifiNode) NodeFactory.createNode(NodeFactory.NodeType.Wifi,sIP,singletone,singletone);
				node.setAPI(connectionAttempt.toString(), webServer.getPort(),
						new NetInfo(singletone.getApplicationContext()), thePin, friendlyName);
				returnCID = node.getCID();	// the node is activated by the caller
				// mWifiNodes is keyed by CID, not by the PC id.
				mWifiNodes.put(returnCID, node);
			} catch (Exception e) {
				Log.d("wifiDoConnection exception",e.toString());
				e.printStackTrace();
				// On failure the partly built node is removed from NodeFactory by IP and busy is
				// released, so a later request can retry.
				if(node != null) {
					Log.d("Jalrorio","wifiDoConnection exception, removing node " + node.getID());
					NodeFactory.removeNode(NodeFactory.NodeType.Wifi, sIP);
				} else {
					Log.d("Jalrorio","wifiDoConnection exception, node null");
				}
				if(webServer == null) {
					Log.d("wifiDoConnection exception", "webServer null");
				}
				setbusy(false);
			}
		} else if (connect == doConnectTypes.connectDeny || connect == doConnectTypes.connectDenyAll) {
			try {
				// A denied PC is saved with password "NO", so wifiPCRequestConnection refuses it
				// until it is enabled again.
				savePCLoginData(connectionAttempt.getString("id"), "WIFI:"+connectionAttempt.getString("pc"), "NO");
				if(connect == doConnectTypes.connectDenyAll) {
					dontAllowConnections = new Date();
					// connectDenyAll blocks new connections until now plus
					// dontAllowConnectionsTime. For example, a deny-all at 12:00 sets the block to
					// end at 12:30.
					dontAllowConnections.setTime(dontAllowConnections.getTime() + dontAllowConnectionsTime);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setbusy(false);
		}
		return returnCID;
	}
	public enum doConnectTypes {
		connectAccept,
		connectDeny,
		connectDenyAll	// refuse further connections for dontAllowConnectionsTime
	}
	public static HashMap<String, WifiNode> mWifiNodes = new HashMap<String, WifiNode>();
	public static HashMap<String, String> mVisibleMachines = new HashMap<String, String>();
	static String deviceName = null;
	/**
	 * get the name of the machine/OS
	 */
	public static String getDeviceName() {
		// Returns null while singletone is null. Nothing is cached in that case, so a later call
		// tries again.
		if(deviceName == null) {
			synchronized(getSyncObject()) {
				if(singletone != null) {
					NodeBase theGallery = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0", singletone.getApplicationContext(), singletone);
					deviceName = theGallery.getNodeNameString();
				}
			} 
		}
		return deviceName;
	}
	/**
	 * Get the friendly name as provided by the user
	 */
	public static String getFriendlyName() {
		String theName = getDeviceName();
		synchronized(getSyncObject()) {
			if(singletone != null) {
				LoginDatabase db = new LoginDatabase(singletone.getApplicationContext());
				// The "((self))" entry stores the user's chosen name in its user field. Without
				// that entry, the device name is used.
				LoginInfo info = db.getCredentials("((self))");
				if(info != null) {
					theName = info.getUser();
				}
			}
		} 
		return theName;
	}
	/**
	 * Set the friendly name
	 * @param theName friendly name
	 */
	public static void setFriendlyName(String theName) {
		synchronized(getSyncObject()) {
			if(singletone != null) {
				LoginDatabase db = new LoginDatabase(singletone.getApplicationContext());
				LoginInfo info = new LoginInfo();
				info.setNode("((self))");
				info.setEncryptedUser(theName);
				info.setEncryptedPassword("OK");	// unused for the self entry
				db.saveCredentials(info);
			}
		} 
		
	}
	/**
	 * Create or update a user/password entry for a PC
	 * @param id PC id
	 * @param user the user/password are simply text descriptions of the ID
	 * @param pwd
	 */
	public static void savePCLoginData(String id, String user, String pwd) {
		synchronized(getSyncObject()) {
			if(singletone != null) {
				LoginDatabase db = new LoginDatabase(singletone.getApplicationContext());
				LoginInfo info = new LoginInfo();
				info.setNode(id);
				info.setEncryptedUser(user);
				info.setEncryptedPassword(pwd);
				db.saveCredentials(info);
			}
		} 
	}
	public boolean machineVisible(String id) {
		return mVisibleMachines.containsKey(id);
	}
	/**
	 * Linear search comparing getID(), because the map keys are CIDs and cannot be used for this
	 * lookup.
	 */
	public WifiNode nodeExists(String id) {
		WifiNode retval = null;
		Iterator<WifiNode> iter = mWifiNodes.values().iterator();
		while(iter.hasNext()) {
			WifiNode node = iter.next();
			if(node.getID().equals(id)) {
				retval = node;
				break;
			}
		}
		return retval;
	}
	
	private static boolean wifiNotificationDialogWasShown = false;
	private static synchronized void setbusy(boolean isbusy) {
		connectBusy = isbusy;
	}
	private synchronized boolean isBusy() { return connectBusy; }
	public static boolean connectBusy = false;
	private static String wifiusername = "";
	public void wifiPCRequestConnection(String thePCInfo) {
		// Only one connection attempt runs at a time. A request that arrives while busy is dropped
		// without any response.
		if(!isBusy()) {
			setbusy(true);	// only one connection
			LoginDatabase db = new LoginDatabase(getApplicationContext());
			
			String theUser;
			String machineid;
			WifiAPIString apistring;
			try {
				apistring = new WifiAPIString(new JSONObject(thePCInfo));
				wifiusername = theUser = apistring.getString("user");
				machineid = apistring.getString("id");
				// The machine is recorded as visible before any approval check, so denied PCs also
				// appear here.
				mVisibleMachines.put(machineid, thePCInfo);
			} catch (Exception e1) {
				e1.printStackTrace();
				setbusy(false);
				return;
			}
			boolean allowThisConnection = true;
			LoginInfo info = db.getCredentials(machineid);
			if(info != null) {
				// PC id known, update the stored user name
				String aka = info.getUser();
				// Stored user names carry a "WIFI:" prefix, so the comparison must include it.
				if(!aka.equals("WIFI:"+theUser)) {
					info.setEncryptedUser("WIFI:"+theUser);
					db.saveCredentials(info);
				}
			}
			// A PC seen for the first time is stored as denied ("NO") and not connected now. It
			// connects only after the user picks an option from the notification.
			if(info == null) {
				savePCLoginData(machineid, "WIFI:"+theUser, "NO");
				info = db.getCredentials(machineid);
				allowThisConnection = false;	// no immediate connection, connection happens when user chooses an option
				notifyNewWifiConnection();
				
			} else {
				if(info.getPassword().equals("NO")) {
					if(configShowExtraWifiPrompt && !wifiNotificationDialogWasShown) {
						notifyNewWifiConnection();
					}
				}
			}
			
			// "NO" means the PC is denied, whether it was just stored or set earlier by
			// enablePC(false).
			if(info != null && info.getPassword().equals("NO")) {
				allowThisConnection = false;
			}
			WifiNode node = nodeExists(machineid);
			// Stop here if the PC is unknown, denied, or already has a living node, so no
			// duplicate node is created for the same machine. Busy is released so the next request
			// can be handled.
			if(info == null || !allowThisConnection || (node != null && node.isLiving())) {
				setbusy(false);	// permit additional connections
				return;
			}
			
			
			try {
				// reuse the node's PIN or create a new one
				thePin = null;
				if(node != null) {
					thePin = node.getPIN();
				} 
				if(thePin == null) {
					Random rnd = new SecureRandom();
					DecimalFormat myfmt = new DecimalFormat("0000");

					// nextInt(10000) gives 0..9999, and the "0000" pattern zero-pads it, so the
					// PIN is always four digits. For example, 42 becomes "0042".
					thePin = myfmt.format(rnd.nextInt(10000));
				}
				connectionAttempt = apistring;
				// A stored password of "OK" means the PC is already approved, so it connects at
				// once with no PIN. Any other value, such as "xx" from enablePC, goes through the
				// GUI accept path with the PIN.
				if(info.getPassword().equals("OK")) {
					thePin = null;	// already approved, no PIN needed
					String cid = wifiDoConnection(doConnectTypes.connectAccept);
					node = mWifiNodes.get(cid);
					node.activateNode(true);
					
					setbusy(false);
				} else {
					// This branch leaves the busy flag set. The accept path in wifiDoConnection
					// clears it only on failure, and removeWifiNode also clears it.
					callSerially(new GuiAction() {
						@Override
						public boolean doGuiAction() {
							wifiDoConnection(doConnectTypes.connectAccept);
							return true;
						}
					});
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				setbusy(false);
			}
			
		}
	}
	/**
	 * Clears busy first, so a stalled attempt cannot block later requests. The map entry is
	 * removed by CID even when NodeFactory no longer knows the node.
	 */
	public void removeWifiNode(WifiAPI wifiAPI) {
		setbusy(false);
		String cid = wifiAPI.getCID();
		WifiNode node = NodeFactory.getWifiNode(cid);
		if(node != null) {
			SongItem item = PlaybackService.singletone.getPlayback().getCurrentSong();
			if (item != null) {
				// If the current song comes from this node, playback stops and an empty playlist
				// replaces the current one, so nothing plays from the lost source.
				if (item.getNode() == node) {
					PlaybackService.singletone.stop();
					PlaybackService.singletone.getPlayback().setCurrentPlaylist(new SimplePlaylist());
				}
			}
			
			if (showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW) {
				int vidInd = videosFullsizeView.getCurrentVideo();
				VideoItem video = getVideoItem(vidInd);
				if (video != null) {
					if (video.getNode() == node) {
						node.sendGUINotification(
						    new NodeMessage(NodeMessage.NodeMessageType.NodeDisconnected, node, true));
					}
				}
			}
			node.stopTimer();
		}
		removeNode(NodeFactory.NodeType.Wifi,wifiAPI.getPCip());
		mWifiNodes.remove(cid);
	}
	
	/**
	 * set enable for a specific PC
	 * @param id PC may be enabled/disabled, a disabled PC cannot connect, 
	 * @param enable true to enable
	 * @return returns true only if PC was a new enablement
	 */
	public boolean enablePC(String id, boolean enable) {
		LoginDatabase db = new LoginDatabase(getApplicationContext());
		LoginInfo info = db.getCredentials(id);
		boolean enabledNew = false;
		if(info != null) {
			String currentPassword = info.getPassword();
			if(enable && currentPassword.equals("OK")) {
				// already enabled
			} else {
				if(enable) {
					// placeholder for when a password is required.
					info.setEncryptedPassword("xx");
					enabledNew = true;
				} else {
					info.setEncryptedPassword("NO");
				}
				db.saveCredentials(info);
			} 
			// Disabling also drops a live connection: the PC is shunned, the node deactivated,
			// then removed.
			if(!enable) {
				// disconnect the PC if it is connected
				WifiNode node = nodeExists(id);
				if(node != null) {
					String cid = node.getCID();
					webServer.shunPC(cid, "Device disconnecting");
					node.activateNode(false);
					removeWifiNode(node.getAPI());
				}
			}
		}
		return enabledNew;
	}
	
	private static WifiListener wifiListener = null;
	private static WebServer webServer = null;
	
	/**
	 * Any running listener is stopped before a new one starts, so at most one listener is active.
	 */
	public void startWifiListener() {
		if (configEnableWifi == true) {
			if (wifiListener != null) {
				wifiListener.stopListener();
				wifiListener = null;
			}
			wifiListener = new WifiListener();
			wifiListener.execute(48999);
		}
	}
	
	private static boolean configShowExtraWifiPrompt = false;
	private static boolean configEnableWifi = true;
	private Handler mWifiHandler = null;
	public Handler getWifiHandler() { return mWifiHandler; }
	
	public void getActionModeCallback(final ViewIndex vi, final int menuId, final String titleId) {
		final ViewIndex viewIndex = vi;
		startActionMode(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
				
				actionMode.setTitle(titleId);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(menuId, menu);
			
				switch (viewIndex) {
				case MUSIC_SONGS_VIEW:
				case MUSIC_ALBUMS_VIEW:
				case MUSIC_ARTISTS_VIEW:
				case MUSIC_GENRES_VIEW:
				case MUSIC_PLAYLISTS_VIEW:
					deleteSongActions(menu);
					break;
	
				case VIDEOS_FULLSIZE_VIEW:
				case VIDEOS_THUMBS_VIEW:
				case VIDEOS_DETAILS_VIEW:
				case VIDEOS_PLAYLISTS_VIEW:
					deleteVideoItems(menu);
					break;
				case PICTURES_THUMBS_VIEW:
					deletePhotoActions(menu);
					break;
				// Rename is never offered here. When the album menu group is used, delete and
				// album are removed as well.
				case PICTURES_TIMELINE_VIEW:
					menu.removeItem(R.id.menu_rename);
					if (menuId == R.menu.pictures_album_action_bar_menu_group) {
						menu.removeItem(R.id.menu_delete);
						menu.removeItem(R.id.menu_album);
					}
					deletePhotoActions(menu);
					break;
				case PICTURES_FLOW_VIEW:
				case PICTURES_FULLSIZE_VIEW:
				case PICTURES_FOLDER_VIEW:
	
					if (menuId == R.menu.pictures_album_action_bar_menu_group)
						menu.removeItem(R.id.menu_album);
					deletePhotoActions(menu);
					break;
				case DOCUMENTS_LIST_VIEW:
					deleteDocsActions(menu);
					break;
				case SEARCH_RESULT_VIEW:
					deleteSongActions(menu);
					deleteVideoItems(menu);
					deletePhotoActions(menu);
					deleteDocsActions(menu);
					break;
				default:
				} // switch
	
				// At most the first four remaining items are forced onto the action bar with their
				// text.
				for (int i = 0; i < 4 && i < menu.size(); i++)
					menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	
				if (actionModeCustomView != null) {
					actionMode.setCustomView(actionModeCustomView.getView());
				}
	
				setActionMode(actionMode);
				return true;
			}
	
			private void setActionMode(ActionMode actionMode) {
				DefaultView view = views.get(viewIndex);
				view.setActionMode(actionMode);
			}
	
			// Returning false tells the framework the menu was not changed.
			@Override
			public boolean onPrepareActionMode(ActionMode actionMode,
					Menu menu) {
				return false;
			}
	
			@Override
			public boolean onActionItemClicked(ActionMode actionMode,
					MenuItem menuItem) {
				DefaultView view = views.get(viewIndex);
				view.menuItemCommandHandler(menuItem);
	
				return true;
			}
	
			@Override
			public void onDestroyActionMode(ActionMode actionMode) {
				DefaultView view = views.get(viewIndex);
				view.actionModeClose();
			}
		});
	}
	public enum ViewIndex {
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
	
	private ViewIndex showedView = ViewIndex.UNDEFINED;
	private HashMap<ViewIndex,DefaultView> views = new HashMap<ViewIndex,DefaultView>();


	
	private DocumentsListView documentsListView;
	private PicturesFolderView picturesFolderView;
	private PicturesFullsizeView picturesFullsizeView;
	private PicturesThumbsView picturesThumbsView;
	private PicturesTimelineView picturesTimelineView;
	private SearchResultView searchResultView;
	private VideosFullsizeView videosFullsizeView;
	private VideosPlaylistsView videosPlaylistsView;
	
	public SearchResultView getSearchResultView() {
		return searchResultView;
	}
	
	void runSetupWizard() {
		Intent intent = new Intent(getApplicationContext(),SetupWizardActivity.class);
		startActivityForResult(intent, 11003);
	}

	public PicturesTimelineView getPicturesTimelineView() {
		return picturesTimelineView;
	}
	public void setPicturesTimelineView(
			PicturesTimelineView picturesTimelineView) {
		this.picturesTimelineView = picturesTimelineView;
	}








	private static ContentList musicList;
	private static ContentList videoList;
	private static ContentList documentsList;
	private static ContentList photoList;
	private static ListOfPlaylists photoAlbums = null;
	private static boolean onlySelectedItems = false;
	
	/**
	 * With the selection filter on, this returns a new list of only the selected items, built on
	 * every call. The items themselves are shared with musicList. Returns null if musicList is
	 * null.
	 */
	public ContentList getMusicList() {
		ContentList list;
		if (onlySelectedItems && musicList != null) {
			list = new ContentList(singletone.getCurrentNode());
			for(ContentItem ci: musicList.getList()) {
				if (ci.getSelected())
					list.add(ci);
			}
		} else
			list = musicList;
		
		return list;
	}
	
	public static ContentList getVideoList() {
		ContentList list;
		if (onlySelectedItems && videoList != null) {
			list = new ContentList(singletone.getCurrentNode());
			for(ContentItem ci: videoList.getList()) {
				if (ci.getSelected())
					list.add(ci);
			}
		} else
			list = videoList;
		
		return list;
	}
	
	public static ContentList getDocumentsList() {
		ContentList list;
		if (onlySelectedItems && documentsList != null) {
			list = new ContentList(singletone.getCurrentNode());
			for(ContentItem ci: documentsList.getList()) {
				if (ci.getSelected())
					list.add(ci);
			}
		} else
			list = documentsList;
		
		return list;
	}

	public static ContentList getPhotoList() {
		ContentList list;
		if (onlySelectedItems && photoList != null) {
			list = new ContentList(singletone.getCurrentNode());
			for(ContentItem ci: photoList.getList()) {
				if (ci.getSelected())
					list.add(ci);
			}
		} else
			list = photoList;
		
		return list;
	}

	/**
	 * Clearing photoAlbums makes the next getPhotoAlbums call fetch and clone them again.
	 */
	private static void clearPhotoLists() {
		photoList = null;
		photoAlbums = null;
	}
	
	public void setVideosPlaylistsView(VideosPlaylistsView videosPlaylistsView) {
		this.videosPlaylistsView = videosPlaylistsView;
	}
	
	public VideosPlaylistsView getVideosPlaylistsView() { return videosPlaylistsView; }
	public PicturesThumbsView getPicturesThumbnailView() { return picturesThumbsView; }
	public PicturesFullsizeView getPicturesFullsizeView() { return picturesFullsizeView; }
	
	public void setPicturesFullsizeView(
			PicturesFullsizeView picturesFullsizeView) {
		this.picturesFullsizeView = picturesFullsizeView;
	}
	
	public PicturesFolderView getPicturesFolderView() { return picturesFolderView; }
	public ViewIndex getShowedView() {
		return showedView;
	}

	/**
	 * Toggles the selection filter and rebuilds the adapters for the active content type only.
	 */
	public void showSelected() {
		onlySelectedItems = !onlySelectedItems;
		switch (activeContentType) {
		case Music:
			updateMusicAdapters();
			break;
		case Photo:
			updatePhotoAdapters();
			break;
		case Video:
			updateVideoAdapters();
			break;
		case Document:
			documentsListView.updateAdapter(getDocumentsList().getList());
			break;
		default:
		}
	}

	/**
	 * Clears selection flags on the full list for the active type, not on a filtered copy. Any
	 * other content type leaves the list empty.
	 */
	public void deselectAll() {
		ArrayList<ContentItem> list = new ArrayList<ContentItem>();
		switch (activeContentType) {
		case Music:
			list = musicList.getList();
			break;
		case Photo:
			list = photoList.getList();
			break;
		case Video:
			list = videoList.getList();
			break;
		case Document:
			list = documentsList.getList();
			break;
		default:
		}
		for (ContentItem ci : list) {
			ci.clearSelected();
		}
		this.getCurrentView().updateItems();
	}

	private ListOfPlaylists musicPlaylists = null;
	/**
	 * Returns null until musicList is loaded. The node's playlists are cloned once and cached. The
	 * filtered result omits playlists that have no selected items.
	 */
	public ListOfPlaylists getMusicPlaylists() {
		if (musicList == null)
			return null;
		
		if (musicPlaylists == null) {
			ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Music);
			if (list != null)
				musicPlaylists = list.clone();
		}
		
		ListOfPlaylists playlists;
		if (onlySelectedItems && musicPlaylists != null) {
			playlists = new ListOfPlaylists(currentNode, ContentItem.ContentType.Music);
			for (Playlist pl: musicPlaylists.getList()) {
				Playlist selectedList = new Playlist(pl.getName(), pl.getNode(), pl.GetType());
				for(ContentItem ci: pl.getList()) {
					if (ci.getSelected())
						selectedList.getList().add(ci);
				}
				
				if (selectedList.count() > 0)
					playlists.getList().add(selectedList);
			}
		} else
			playlists = musicPlaylists;
		
		return playlists;
	}

	public ListOfPlaylists getPhotoAlbums() {
		if (photoList == null)
			return null;
		
		if (photoAlbums == null) {
			ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Photo);
			if (list != null)
				photoAlbums = list.clone();
		}
		
		ListOfPlaylists playlists;
		if (onlySelectedItems && photoAlbums != null) {
			playlists = new ListOfPlaylists(currentNode, ContentItem.ContentType.Photo);
			for (Playlist pl: photoAlbums.getList()) {
				Playlist selectedList = new Playlist(pl.getName(), pl.getNode(), pl.GetType());
				for(ContentItem ci: pl.getList()) {
					if (ci.getSelected())
						selectedList.getList().add(ci);
				}
				
				if (selectedList.count() > 0)
					playlists.getList().add(selectedList);
			}
		} else
			playlists = photoAlbums;
		
		return playlists;
	}
}
