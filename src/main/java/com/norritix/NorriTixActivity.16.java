package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import com.norritix.core.Helper;
import com.norritix.core.NotificationHelper;
import com.norritix.views.MusicCoverFlowView;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ArtistAlbumList;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GenreList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

public class NorriTixActivity extends Activity implements Observer
{
	/**
	 * Static, so the loaded lists are shared by all instances and survive the activity being
	 * recreated.
	 */
	private static ContentList documentsList;
	private static ContentList musicList;
	private static ContentList photoList;
	/**
	 * Public and static; the pin dialog reads it when it is built.
	 */
	public static String thePin;
	private static ContentList videoList;
	private static String wifiusername = "";
	private NodeBase currentNode;
	private Vector<Button> leftBarBtns;

	SimplePlaylist simplePlaylist;
	private ListOfPlaylists musicPlaylists = null;
	private ListOfPlaylists videoPlaylists = null;
	
	public static enum doConnectTypes{connectAccept, connectDeny, connectDenyAll}
	private List<NodeFactory.NodeType> initialNodes = new ArrayList<NodeFactory.NodeType>();
	
	public enum ViewIndex {UNDEFINED, MUSIC_PLAYLISTS_VIEW, MUSIC_SONGS_VIEW, MUSIC_ALBUMS_VIEW, MUSIC_ARTISTS_VIEW, MUSIC_GENRES_VIEW, PICTURES_FLOW_VIEW, PICTURES_THUMBS_VIEW, PICTURES_TIMELINE_VIEW, PICTURES_FOLDER_VIEW, PICTURES_FULLSIZE_VIEW, VIDEOS_THUMBS_VIEW, VIDEOS_DETAILS_VIEW, VIDEOS_FULLSIZE_VIEW, VIDEOS_PLAYLISTS_VIEW, DOCUMENTS_LIST_VIEW, MUSIC_NOW_PLAYING, SHOP_WEB_VIEW, SEARCH_RESULT_VIEW};
	public enum CommonViewType {Shop}
	private ViewIndex showedView = ViewIndex.UNDEFINED;
	private static ArtistAlbumList listOfAlbums = null;
	private static ArtistAlbumList listOfArtists = null;
	private static GenreList listOfGenres = null;

	private static boolean configShowExtraWifiPrompt = false;
	private static boolean configRequireFlash = false;
	
	/**
	 * Static, so these wifi prompt flags hold for the whole process, not one activity instance.
	 */
	private static boolean userSaidNoToWifiNotification =  false;
	private static boolean showingWifiNotificationDialog = false;
	private static boolean wifiNotificationDialogWasShown = false;

	// is the app resumed or not
	public static boolean isResumed = false;
	
	/**
	 * Fixed at five slots; code that loops over it expects every slot filled.
	 */
	private RightBarItem[] rightBarItems = new RightBarItem[5];
	
	Handler mHandler = new Handler();

	private boolean loadingMediaIsShown = false;
	
	private Dialog createHandsetNotSupportedDialog() {
		AlertDialog dialog = null;

		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(getString(R.string.message_handset_not_supported));
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// Both cancel and OK end the app; there is no way to continue on this handset.
					forceExit();
				}
			});

			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					forceExit();
				}
			});

			dialog = builder.create();
		} catch (Exception e){
			Log.e("createNoSDCardDialog",e.toString());
			e.printStackTrace();
		}

		return dialog;
	}
	
	private void notifyNewWifiConnection(){
		// create the notification
		if(!NotificationHelper.showingWifiNotification()) {
			NotificationHelper.createWifiNotification(getApplicationContext());
		}
		// show notification dialog immediately if needed
		if(configShowExtraWifiPrompt && isResumed && !showingWifiNotificationDialog && !userSaidNoToWifiNotification) {
			showingWifiNotificationDialog = true;
			wifiNotificationDialogWasShown = true;
			showDialog(10035);
		}
	}
	
	public static void showWaitForWifiConnectionMessage(Context context) {
		Toast toast = Toast.makeText(context, context.getString(R.string.message_wait_for_wifi_connect), Toast.LENGTH_LONG);
		toast.show();
	}
	
	private void showWifiConfigurationActivity(){
		Intent intent = new Intent(getApplicationContext(), WifiConfigurationActivity.class);
		startActivity(intent);
	}
	
	private Dialog createWifiNotificationDialog(){
		AlertDialog dialog = null;
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			String title = getString(R.string.wifi_notification_dialog_title);
			
			alert.setTitle(title);
			String body;
			body = getString(R.string.wifi_notification_dialog_text);
			alert.setMessage(body);
			
			alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The dialog is removed before the configuration activity starts, so it is
					// rebuilt if shown later.
					removeDialog(10035);
					showingWifiNotificationDialog = false;
					showWifiConfigurationActivity();
				}
			});
			
			alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					userSaidNoToWifiNotification = true;
					showingWifiNotificationDialog = false;
					removeDialog(10035);
				}
			});
			dialog = alert.create();
			// Not cancelable, so the dialog can only close through a button, and the buttons are
			// what clear showingWifiNotificationDialog; a back press would leave it stuck true.
			dialog.setCancelable(false);
		} catch (Exception e){
			Log.e("createWifiNotificationDialog",e.toString());
			e.printStackTrace();
			// A failed build still clears the busy state, so the UI is not left blocked.
			setbusy(false);
		}

		return dialog;
	}
	
	private Dialog createWifiConnectionDialog(){
		AlertDialog dialog = null;

		try{
			Log.d("Wifi","createWifiConnectionDialog");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			// The user must pick one of the three buttons, so a connect decision is always sent.
			alert.setCancelable(false);

			alert.setTitle(getString(R.string.wifi_connection_title));
			// The resource text holds a format placeholder filled with the requesting user name.
			String allowToConnectString = String.format(getResources().getString(R.string.wifi_connection_text), wifiusername);
			alert.setMessage(allowToConnectString);

			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.wifi_connection, null);
			alert.setView(view);
			
			final EditText machineNameField = (EditText) view.findViewById(R.id.machinename);

			String friendlyName = getFriendlyName();
			machineNameField.setText(friendlyName);
			
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.d("Wifi","createWifiConnectionDialog YES");
					// Every choice stores the edited machine name before the connect decision is
					// sent.
					setFriendlyName(machineNameField.getText().toString());
					wifiDoConnection(doConnectTypes.connectAccept);
					removeDialog(10033);
		        }
		    });
			
			alert.setNeutralButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setFriendlyName(machineNameField.getText().toString());
					wifiDoConnection(doConnectTypes.connectDeny);
					removeDialog(10033);
		        }
		    });

			alert.setNegativeButton("No for all", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					setFriendlyName(machineNameField.getText().toString());
					wifiDoConnection(doConnectTypes.connectDenyAll);
					removeDialog(10033);
				}
			});
			
			dialog = alert.create();
		}catch (Exception e){
			Log.e("createWifiConnectionDialog",e.toString());
			e.printStackTrace();
		}
		return dialog;
	}
	
	private Dialog createWifiPinDialog(){
		AlertDialog dialog = null;
		try{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			String titleFormat = getString(R.string.wifi_pin_dialog_title);
			// The PIN is read when the dialog is built; the dialog is removed on close, so a new
			// PIN shows next time.
			String title = String.format(titleFormat, thePin);

			alert.setTitle(title);

			String bodyFormat = getString(R.string.wifi_pin_dialog_body);
			String body = String.format(bodyFormat, wifiusername);
			alert.setMessage(body);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// OK only clears the busy state and makes no connect call; cancel sends a
					// deny.
					setbusy(false);
					removeDialog(10034);
				}
			});

			alert.setNegativeButton(R.string.wifi_pin_dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					wifiDoConnection(doConnectTypes.connectDeny);
					removeDialog(10034);
				}
			});
			dialog = alert.create();
			// Not cancelable, so the connection is always either kept or denied through a button.
			dialog.setCancelable(false);
		} catch (Exception e){
			Log.e("createWifiPinDialog",e.toString());
			e.printStackTrace();
			setbusy(false);
		}

		return dialog;
	}
	
	/**
	 * Dialog ids are dispatched here; 10003 and 10039 share one builder, which is passed the id.
	 * By default a created dialog gets a dismiss listener that calls removeDialog, so the next
	 * showDialog builds it again with fresh arguments instead of reusing the cached instance.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		boolean useDefaultDismissListener = true;
		final int dlgId = id;

		switch (id) {
		case 10001:
			dlg = createDirectLoginDialog();
			break;
		case 10002:
			dlg = createLoginProgressDialog();
			break;
		case 10003:
		case 10039:
			dlg = createNodeListDialog(id);
			break;
		case 10004:
			dlg = createPlaylistItemContextMenu(args);
			break;
		case 10005:
			dlg = createPlaylistChildItemContextMenu(args);
			break;
		case 10006:
			dlg = createTransferNodeSelectionMenu(args);
			break;
		case 10007:
			dlg = createPlaylistSelectionMenu(args);
			break;
		case 10008:
			dlg = createNewPlaylistDialog(args);
			break;
		case 10009:
			dlg = createSearchDialog();
			break;
		case 10010:
			dlg = createVideoFullSizeMenu(args);
			break;
		case 10011:
			dlg = createVideoMenu(args);
			break;
		case 10012:
			dlg = createPictureFullSizeMenu(args);
			break;
		case 10013:
			dlg = createPictureMenu(args);
			break;
		case 10014:
			dlg = createPictureFlowMenu(args);
			break;
		case 10015:
			dlg = createPictureFolderChildMenu(args);
			break;
		case 10016:
			dlg = createPictureFolderGroupMenu(args);
			break;
		case 10017:
			dlg = createPictureTimelineMenu(args);
			break;
		case 10018:
			dlg = createSongContextMenu(args);
			break;
		case 10019:
			dlg = createMediaLoadingDialog();
			break;
		case 10020:
			dlg = createCoverFlowSongContextMenu(args);
			break;
		case 10021:
			dlg = createMusicCoverFlowGroupMenu(args);
			break;
		case 10022:
			dlg = createRenameItemDialog(args);
			break;
		case 10023:
			dlg = createRenameAlbumDialog(args);
			break;
		case 10024:
			dlg = createDocumentContextMenu(args);
			break;
		case 10025:
			dlg = createConfirmDeletionDialog(args);
			break;
		case 10026:
			dlg = createPictureFullScreenDialog(args);
			break;
		case 10027:
			dlg = createLogoutDialog(args);
			break;
		case 10028:
			dlg = createVaultLoginFailureDialog();					
			break;
		case 10029:
			dlg = createNoSDCardDialog();					
			break;
		case 10031:
			// createAlertDialog sets its own dismiss listener for the flash check; setting the
			// default one would replace it, so this id skips it.
			useDefaultDismissListener = false;
			dlg = createAlertDialog(args);
			break;
		case 10032:
			dlg = createShareDialog(args);
			break;
		case 10033:
			dlg = createWifiConnectionDialog();
			break;
		case 10034:
			dlg = createWifiPinDialog();
			break;
		case 10035:
			dlg = createWifiNotificationDialog();
			break;
		case 10036:
			dlg = createHandsetNotSupportedDialog();
			break;
		case 10037:
			dlg = createBackupDialog();
			break;
		case 10040:
			dlg = createMobileDataNotEnabledDialog();
			break;
		case 10041:
			dlg = createLoadingPlaylistsProgressDialog();
			break;
		default:
			break;
		}
		// fall back to the default implementation when no dialog was created
		if(null == dlg) {
			dlg = super.onCreateDialog(id);
		} else if(useDefaultDismissListener) {
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					removeDialog(dlgId);
				}
			});
		}
		return dlg;
	}
	
	/**
	 * Runs every time a managed dialog is shown, not only on creation.
	 */
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case 10019:
			loadingMediaIsShown = true;
			break;
		case 10039:
			NotificationHelper.removeWifiNotification(getApplicationContext());
			// Assumes dialog 10039 holds ListView01 backed by a NewNodesListAdapter; any other
			// layout makes this cast fail.
			ListView lv = (ListView) dialog.findViewById(R.id.ListView01);
			NewNodesListAdapter adp = (NewNodesListAdapter) lv.getAdapter();
			adp.refreshNodeList();
			break;
		default:
			break;
		}
		super.onPrepareDialog(id, dialog, args);
	}

	private void clearLists(){
		if(null != musicList) {
			clearMusicLists();
		}
		if(null != photoList) {
			clearPhotoLists();
		}
		if(null != videoList) {
			// Video playlists are tied to the video list and are dropped with it.
			videoList = null;
			videoPlaylists = null;
		}
		if(null != documentsList) {
			documentsList = null;
		}
	}
	
	/**
	 * Album, artist and genre lists are derived from the music content and must not outlive it.
	 */
	private void clearMusicLists() {
		musicList = null;
		simplePlaylist = null; 
		musicPlaylists = null;
		listOfAlbums = null;
		listOfArtists = null;
		listOfGenres = null;
	}
	
	private Dialog createAlertDialog(Bundle args) {
		// args must be non-null; a missing title or message key yields null.
		AlertDialog alertDlg = new AlertDialog.Builder(this).setTitle(args.getString("title")).
		      setMessage(args.getString("message")).
		      setPositiveButton(getString(android.R.string.ok), null).create();
		
		DialogInterface.OnDismissListener dismissLis = new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dlg) {
				// Only when flash is required and absent: open the market search, then end the
				// app.
				if(configRequireFlash && !Helper.isFlashAvailable(getApplicationContext())) {
					//show market
					Uri uri = Uri.parse("market://search?q=pname:com.adobe.flashplayer");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					forceExit();
				}
			}
		};
		alertDlg.setOnDismissListener(dismissLis);
		return alertDlg;
	}
	
	/**
	 * If the current node supports the category of the shown view, nothing changes. Views not
	 * listed here (full size pictures, now playing, shop, search) always fall through to the
	 * switch. Requires currentNode to be non-null once a view is shown.
	 */
	private void switchViewForCurrentNode() {
		if(showedView != ViewIndex.UNDEFINED) {

			if (showedView == ViewIndex.MUSIC_SONGS_VIEW || showedView == ViewIndex.MUSIC_PLAYLISTS_VIEW
					|| showedView == ViewIndex.MUSIC_ALBUMS_VIEW || showedView == ViewIndex.MUSIC_ARTISTS_VIEW
					|| showedView == ViewIndex.MUSIC_GENRES_VIEW) {

				if (currentNode.supportsMusic()) {
					//stay on music view
					return;
				}
			} else if(showedView == ViewIndex.PICTURES_THUMBS_VIEW || showedView == ViewIndex.PICTURES_FLOW_VIEW
					|| (showedView == ViewIndex.PICTURES_TIMELINE_VIEW || showedView == ViewIndex.PICTURES_FOLDER_VIEW)) {
				if (currentNode.supportsPhotos()) {
					//stay on pictures view
					return;
				}
			} else if(showedView == ViewIndex.VIDEOS_THUMBS_VIEW
					|| showedView == ViewIndex.VIDEOS_DETAILS_VIEW
					|| showedView == ViewIndex.VIDEOS_PLAYLISTS_VIEW
					|| showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW) {
				if (currentNode.supportsVideos()) {
					//stay on videos view
					return;
				}
			} else if(showedView == ViewIndex.DOCUMENTS_LIST_VIEW) {
				if (currentNode.supportsDocuments()) {
					//stay on documents view
					return;
				}
			}
		} else {
			// no view shown yet, nothing to switch
			return;
		}
		
		// Fallback order is music, then photos, then videos; documents are never chosen here, and
		// a node with none of the three keeps the current view.
		if (currentNode.supportsMusic()) {
			setActiveContentType(ContentItem.ContentType.Music);

		} else if (currentNode.supportsPhotos()) {
			setActiveContentType(ContentItem.ContentType.Photo);
		} else if (currentNode.supportsVideos()) {
			setActiveContentType(ContentItem.ContentType.Video);
		}
	}

	private void changeNode(NodeFactory.NodeType nodeType) {
		// Non-wifi nodes are always created with id "0"; sId is used only for Wifi.
		changeNode(nodeType, "0");
	}
	
	private void changeNode(NodeFactory.NodeType nodeType, String sId) {
		try {
			// when switching to another node type clear the full size pictures view
			if (currentNode != null && NodeFactory.getNodeType(currentNode) != nodeType) {
				getPicturesFullsizeView().clear();
				if(currentNode.playsInBrowser() && showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW){
					resetWebView();
				}
			}
			switch (nodeType) {				
			case Gallery:
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0", getApplicationContext(), this);
				break;			
			case Vault:				
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Vault, "0", getApplicationContext(), this);				
				break;
			case Picasa:				
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Picasa, "0", getApplicationContext(), this);				
				break;				
			case Facebook:				
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Facebook, "0", getApplicationContext(), this);				
				break;				
			case Flickr:				
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Flickr, "0", getApplicationContext(), this);				
				break;
			case YouTube:
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.YouTube, "0", getApplicationContext(), this);				
				break;
			case Photobucket:
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Photobucket, "0", getApplicationContext(), this);				
				break;
			case Wifi:
				currentNode = NodeFactory.createNode(NodeFactory.NodeType.Wifi, sId, getApplicationContext(), this);	
				break;
			// Node types not listed leave currentNode unchanged, so the label and icon below show
			// the previous node again.
			default:
				break;
			}
			// update node name
			TextView nodeNameTextView = (TextView) findViewById(R.id.SelectedNodeLabelTextView);
			if (null != nodeNameTextView) {
				nodeNameTextView.setText(currentNode.getNodeNameString());
			}
			
			ImageView nodeIconImageView = (ImageView) findViewById(R.id.ImageViewSelectedNodeIcon);
			if(null != nodeIconImageView) {
				nodeIconImageView.setImageResource(NodeFactory.getNodeIcon(NodeFactory.getNodeType(currentNode), getApplicationContext()));
			}
			
			initActionBar();
			
			updateVaultStorageMeter();
		} catch (IllegalArgumentException e) {
			Log.e("NodeFactory", getString(R.string.message_node_not_supported));
		}
	}


	private void showCommonView(CommonViewType commonViewType) {
		
		switch(commonViewType) {
		case Shop:
			// The shop view has no node; later code that uses currentNode must not run while it is
			// shown.
			currentNode = null;
			setActiveContentType(ContentItem.ContentType.Undefined);
			
			// Needs all five rightBarItems filled in; an empty slot throws here.
			for(int i=0; i < rightBarItems.length; i++){
				rightBarItems[i].tbtn.setVisibility(View.INVISIBLE);
			}
			showView(ViewIndex.SHOP_WEB_VIEW);
			break;
		default:
			break;
		}
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	public ArrayList<ContextMenuItem> getAddedNodes() {
		ArrayList<ContextMenuItem> ret = new ArrayList<ContextMenuItem>();
		
		// items after the initial nodes were added by the user
		if (leftBarBtns.size() <= initialNodes.size() + 1) {
			return ret; // no user nodes
		}

		for (int i = initialNodes.size() + 1; i < leftBarBtns.size(); i++) {
			// Buttons whose tag is not a NodeType are skipped.
			if (leftBarBtns.get(i).getTag() instanceof NodeFactory.NodeType) {
				NodeFactory.NodeType nodeType = (NodeFactory.NodeType) leftBarBtns.get(i).getTag();
				ContextMenuItem cmi = new ContextMenuItem(nodeType, getApplicationContext());
				ret.add(cmi);
			}
		}
		return ret;
	}

	void removeSongOptionsMenu(MusicCoverFlowView musicCoverFlowView, Menu menu){
		// if no items were selected remove play and transfer to options
		if (musicCoverFlowView.getSongsListView().getCheckItemIds().length == 0) {
			menu.removeItem(R.id.menu_play);
			menu.removeItem(R.id.menu_transfer_to);
		}
	}
	
	void prepareMusicCoverFlowOptionsMenu(MusicCoverFlowView musicCoverFlowView, MenuInflater inflater, Menu menu){
		inflater.inflate(R.menu.music_options_menu, menu);
		removeSongOptionsMenu(musicCoverFlowView, menu);
	}
	
	// inflate the menu, dropping logout when no node is logged in
	void loadMenu(MenuInflater menuInflater, Menu menu, int menuId){
		menuInflater.inflate(menuId, menu);
		if (getLoggedInNodesCount() == 0) {
			menu.removeItem(R.id.menu_logout);
		}
		
		// Search shows in the action bar when there is one; otherwise it is dropped from the menu.
		if(null != menu.findItem(R.id.menu_search)) {
			if(usesActionBar()) {
				actionBarSearch(menu);
			} else {
				menu.removeItem(R.id.menu_search);
			}
		}

	}
}
