package com.norritix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import com.norritix.core.StreamMedia;
import com.norritix.views.ActionModeCustomView;
import com.norritix.views.DefaultView;
import com.norritix.views.DocumentsListView;
import com.norritix.views.MusicAlbumsView;
import com.norritix.views.MusicArtistsView;
import com.norritix.views.MusicGenresView;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.MusicSongsView;
import com.norritix.views.PicturesFlowView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesFullsizeView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.PicturesTimelineView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosDetailsView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.VideosPlaylistsView;
import com.norritix.views.VideosThumbsView;
import com.norritix.views.music.NowPlayingView;
import com.norritix.views.music.SimplePlaylist;
import com.norritix.views.pictures.FullsizeImageView;
import com.jalrorio.providers.ArtistAlbumList;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GalleryScanCamera;
import com.jalrorio.providers.GenreList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.TempFileCache;
import com.jalrorio.providers.ThumbnailCacheHelper;
import com.jalrorio.providers.WifiNode;
import com.jalrorio.wifi.WebServer;
import com.jalrorio.wifi.WifiAPIString;
import com.jalrorio.wifi.WifiListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.Vector;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import com.norritix.views.MusicCoverFlowView;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.Playlist;
import android.widget.ListAdapter;
import com.norritix.core.NotificationHelper;
import com.norritix.views.VideoListView;
import com.jalrorio.providers.GalleryNode;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;
import android.view.DragEvent;
import android.view.Window;
import android.view.animation.Animation;
import com.norritix.core.Helper;
import com.norritix.core.OnEvent;
import com.norritix.core.SmartBackupAgent;
import com.jalrorio.providers.NodeFacebook;
import com.jalrorio.providers.NodeFlickr;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.wifi.NetInfo;
import java.io.InputStream;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager.MulticastLock;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.view.KeyEvent;
import com.norritix.views.pictures.FullsizeImageState;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.MediaProxy;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.PhotoItem;
import android.view.Gravity;
import android.widget.TextView;
import com.jalrorio.providers.NodeMessage;
import java.security.InvalidParameterException;
import java.util.Observable;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import com.norritix.core.OnChangePlayableSource;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import android.net.Uri;
import android.os.Build;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import com.norritix.core.FullscreenImageView;
import com.norritix.core.VaultWebViewClient;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.LoginInfo;
import com.jalrorio.providers.VideoItem;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import com.jalrorio.providers.DocumentItem;
import com.jalrorio.providers.SongItem;
import com.norritix.core.ContextMenuAdapter;
import com.norritix.core.NewNodeItem;
import com.norritix.views.documents.OpenDocument;
import java.util.Properties;
import android.view.Menu;
import android.content.pm.ActivityInfo;
import android.text.InputFilter;
import android.text.Spanned;
import android.content.DialogInterface.OnCancelListener;
import android.view.MenuInflater;
import android.app.SearchManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.SearchView;
import com.jalrorio.wifi.WifiAPI;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;
import android.app.FragmentTransaction;
import android.os.Message;
import com.jalrorio.providers.BackupEntity;
import com.jalrorio.providers.CustomAsyncTask;
import com.jalrorio.providers.DBBackupQueue;
import com.jalrorio.providers.NodeMessage.NodeMessageType;
import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NorriTixActivity extends Activity implements Observer
{

	/**
	 * UNDEFINED is the state before any view is shown; showedView starts there.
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

	public enum CommonViewType
	{
		Shop
	}
	
	public static final String ACTIVITY_INSTRUCTION = "com.norritix.ActivityInstruction";
	public static final int ACTIVITY_MAIN = 11000;
	public static final int ACTIVITY_NODE_SELECTION = 11001;
	public static final int ACTIVITY_CROP = 11002;
	public static final int ACTIVITY_SETUP_WIZARD = 11003;
	public static final int ACTIVITY_FULLSCREEN_IMAGE = 11004;
	public static final int PICK_CONTACT = 30001;
	public static final int WEB_LOGIN_REQUEST = 20001;
	public static final int SLIDESHOW_INDEX = 2;

	/**
	 * Dialog ids must stay distinct from each other, since one id selects one dialog. They occupy
	 * 10001 to 10041, apart from the activity request codes at 11000 and up, 20001 and 30001.
	 */
	public static final int DIALOG_DIRECT_LOGIN = 10001;
	public static final int DIALOG_LOGIN_PROGRESS = 10002;
	public static final int DIALOG_NODE_LIST = 10003;
	public static final int DIALOG_PLAYLIST_ITEM_CONTEXT_MENU = 10004;
	public static final int DIALOG_PLAYLIST_CHILD_ITEM_CONTEXT_MENU = 10005;
	public static final int DIALOG_TRANSFER_NODE_MENU = 10006;
	public static final int DIALOG_PLAYLIST_SELECTION_MENU = 10007;
	public static final int DIALOG_NEW_PLAYLIST = 10008;
	public static final int DIALOG_SEARCH = 10009;
	public static final int DIALOG_VIDEO_FULLSIZE_MENU = 10010;
	public static final int DIALOG_VIDEO_MENU = 10011;
	public static final int DIALOG_PICTURE_FULLSIZE_MENU = 10012;
	public static final int DIALOG_PICTURE_MENU = 10013;
	public static final int DIALOG_PICTURE_FLOW_MENU = 10014;
	public static final int DIALOG_PICTURE_FOLDER_CHILD_MENU = 10015;
	public static final int DIALOG_PICTURE_FOLDER_GROUP_MENU = 10016;
	public static final int DIALOG_PICTURE_TIMELINE_MENU = 10017;
	public static final int DIALOG_SONG_MENU = 10018;
	public static final int DIALOG_MEDIA_LOADING_PROGRESS = 10019;
	public static final int DIALOG_COVERFLOW_SONG_MENU = 10020;
	public static final int DIALOG_MUSIC_COVERFLOW_GROUP_MENU = 10021;
	public static final int DIALOG_RENAME_ITEM = 10022;
	public static final int DIALOG_RENAME_ALBUM = 10023;
	public static final int DIALOG_DOCUMENT_MENU = 10024;
	public static final int DIALOG_CONFIRM_DELETION = 10025;
	public static final int DIALOG_PICTURE_FULLSCREEN = 10026;
	public static final int DIALOG_LOGOUT = 10027;
	public static final int DIALOG_VAULT_FAILURE = 10028;
	public static final int DIALOG_NO_SDCARD = 10029;
	public static final int DIALOG_VIDEO_FULLSCREEN = 10030;
	public static final int DIALOG_ERROR = 10031;
	public static final int DIALOG_SHARE = 10032;
	public static final int DIALOG_WIFI_CONNECTION = 10033;
	public static final int DIALOG_WIFI_PIN_DIALOG = 10034;
	public static final int DIALOG_WIFI_NOTIFICATION = 10035;
	public static final int DIALOG_HANDSET_NOT_SUPPORTED = 10036;
	public static final int DIALOG_BACKUP = 10037;
	public static final int DIALOG_WIFI_NODE_LIST = 10039;
	public static final int DIALOG_MOBILE_DATA_NOT_ENABLED = 10040;
	public static final int DIALOG_LOADING_PLAYLISTS_PROGRESS = 10041;

	/**
	 * Instruction values are not sequential; each must stay distinct, and 0 means no instruction.
	 */
	public static final int ACTIVITY_INSTRUCTION_NONE = 0;
	public static final int ACTIVITY_INSTRUCTION_SHOW_BACKUP_DIALOG = 375;
	public static final int ACTIVITY_INSTRUCTION_UPDATE_WIFI_NODES = 374;
	public static final int ACTIVITY_INSTRUCTION_CONFIGURE_SOCIAL_NETWORKS = 376;
	public static final int ACTIVITY_INSTRUCTION_LOGIN_TO_VAULT = 377;
	public static final int ACTIVITY_INSTRUCTION_SHOW_WIFI_DIALOG = 102;
	public static final int ACTIVITY_INSTRUCTION_SHOW_NOW_PLAYING = 509;
	
	/**
	 * Static fields outlive a single activity instance and are shared with any recreated
	 * NorriTixActivity. They are not reset when a new instance is constructed.
	 */
	private static ContentList musicList;
	private static ContentList videoList;
	private static ContentList photoList;
	private static ContentList documentsList;

	private static ListOfPlaylists photoAlbums = null;
	
	private static ArtistAlbumList listOfAlbums = null;
	private static ArtistAlbumList listOfArtists = null;
	private static GenreList listOfGenres = null;
	
	private static boolean onlySelectedItems = false;
	
	private static WifiListener wifiListener = null;
	private static WebServer webServer = null;

	private static GalleryScanCamera gs = null;
	
	// content type of the currently selected tab
	private static ContentItem.ContentType activeContentType = ContentItem.ContentType.Music;

	//general sync object
	private static String syncObject = "sync";

	private static StreamMedia mediaStreamer = null;
	
	public static SharedPreferences preferences;
	public static NorriTixActivity singletone;
	public static String thePin;
	
	private static int fullSizePicIndex = -2;
	
	private static WifiManager.MulticastLock multicastLock = null;
	
	/**
	 * Static, so one flag is shared by every button using mTopButtonCheckListener.
	 */
	private static boolean calledCheckChangedRecursively = false;

	private static boolean configShowExtraWifiPrompt = false;
	private static boolean configIsHandset = false;					// true for handset
	private static boolean configWifiUnlockMulticast = false;
	private static boolean configEnableWifi = true;
	private static boolean configHideLeftBar = false;
	private static boolean configDisableHandset = true;				//this disables all handset screens
	private static boolean configUseActionBarIfAvailable = true;		//use action bar where available, and where this is enabled
	private static boolean configUseNowPlayingBar = true;			//use now playing bar for when music is playing
	private static boolean configRequireFlash = false;
	private static boolean configDragAndDrop = false;				// enable this for drag and drop
	private static boolean configShowSelected = false;
	private static boolean configCacheExternal = false;
	
	private static boolean userSaidNoToWifiNotification = false;
	private static boolean showingWifiNotificationDialog = false;
	private static boolean wifiNotificationDialogWasShown = false;
	
	public static boolean isResumed = false;

	public static WifiAPIString connectionAttempt = null;

	public static Date dontAllowConnections = null;

	/**
	 * 30 * 60 * 1000 = 1,800,000 ms.
	 */
	public static long dontAllowConnectionsTime = 30 * 60 * 1000;	// 30 minutes
	static boolean showCannotConnect = true;

	public static HashMap<String, WifiNode> mWifiNodes = new HashMap<String, WifiNode>();
	public static HashMap<String, String> mVisibleMachines = new HashMap<String, String> ();
	static String deviceName = null;

	public static boolean connectBusy = false;

	private static String wifiusername = "";

	private ActionModeCustomView actionModeCustomView;

	private Button addNewBtn;

	private Button changeNodeButton;

	// Current node the user is using
	private NodeBase currentNode;

	private DocumentsListView documentsListView;

	ActionBar.Tab documentsTab;

	private ToggleButton documentsTabBtn;

	public SharedPreferences.Editor editor;
	private FullsizeImageView ivToNotify;
	
	private LayoutInflater layoutInflater;
	private Vector<Button> leftBarBtns;
	private View.OnDragListener mOnItemDropListener;
	private View mRootLayout;
	private MusicAlbumsView musicAlbumsView;
	private MusicArtistsView musicArtistsView;
	private MusicGenresView musicGenresView;

	private NowPlayingView musicNowPlayingView;
	private MusicPlaylistsView musicPlaylistsView;
	private MusicSongsView musicSongsView;
	private ToggleButton musicTabBtn;
	private NowPlayingView nowPlayingBar;
	private RightBarItem nowPlayingItem;
	private PicturesFlowView picturesFlowView;
	private PicturesFolderView picturesFolderView;
	private PicturesFullsizeView picturesFullsizeView;
	ActionBar.Tab picturesTab;
	private ToggleButton picturesTabBtn;
	private PicturesThumbsView picturesThumbsView;
	private PicturesTimelineView picturesTimelineView;

    private Button searchBtn;

	private SearchResultView searchResultView;

	SimplePlaylist simplePlaylist;
    
	ActionBar.Tab songsTab;
	
	public TempFileCache tempFileCache;
	private WebView vaultWebView;
	private VideosDetailsView videosDetailsView;

	private VideosFullsizeView videosFullsizeView;

	private VideosPlaylistsView videosPlaylistsView;

	ActionBar.Tab videosTab;

	private ToggleButton videosTabBtn;

	private VideosThumbsView videosThumbsView;

	private RelativeLayout viewRelativeLayout;

	private Button wifiBtn;

	private ListOfPlaylists musicPlaylists = null;
	
	private ListOfPlaylists videoPlaylists = null;
	private ArrayList<ContentItem> simpleVideoPlaylist = null;

	private boolean bStartedProxy=false; //did we start a proxy server for this activity

	private boolean exitOnDestroy=false; //do we need to kill the activity onDestroy
	private boolean exitOnDestroyShouldKillSmartBackup=false; //should we kill smartbackup before exiting...

	//each content type has mapping between viewIndexes & string names/icons
	HashMap<ContentItem.ContentType, String[]> mViewIndexes = new HashMap<ContentItem.ContentType, String[]>();

	// the currently shown view
	private ViewIndex showedView = ViewIndex.UNDEFINED;

	/**
	 * Field initializers run in order, so backView starts as UNDEFINED.
	 */
	private ViewIndex backView = showedView;

	// views by their index
	private HashMap<ViewIndex, DefaultView> views = new HashMap<ViewIndex, DefaultView>();

	private List<NodeFactory.NodeType> initialNodes = new ArrayList<NodeFactory.NodeType>();
	
	//translated values (string / icon)
	private String[] musicStrs = null;
	private String[] musicIcons = null;
	private String[] picturesStrs = null;
	private String[] picturesIcons = null;
	private String[] videosStrs = null;
	private String[] videosIcons = null;
	private String[] documentsStrs = null;
	private String[] documentsIcons = null;

	/**
	 * Fixed at five right-bar items.
	 */
	private RightBarItem[] rightBarItems = new RightBarItem[5];
		
	private int leftTabSelected = -1;

	Handler mHandler = new Handler();

	private boolean mIsFullscreen = false;
	private int[] mInitialPadding = new int[4];

	private boolean doNotLogin = false;
	private ThumbnailCacheHelper thumbnailCacheHelper = null;
	private boolean showLoadingMedia = true;
	private boolean loadingMediaIsShown = false;

	private static final String BUNDLE_CURRENT_NODE = "cur_node_type";
	private static final String BUNDLE_CURRENT_NODE_ID = "cur_node_id";
	static final String friendlyKey = "((self))";

	public class GuiAction
	{
		/**
		 * The base action reports false. The listeners below override it and return true once they
		 * have acted.
		 */
		public boolean doGuiAction()
		{
			return false;
		}
	}

	boolean inOnCreate = false;

	boolean bBackupMusic = false;
	boolean bBackupPhoto = false;
	boolean bBackupVideo = false;
	boolean bBackupDocs = false;

	boolean inSystemOnStart = false;

	// which node i am trying to login to.
	NodeBase nodeBeingLoggedIn = null;

	Runnable runAfterLogin = null;

	boolean disableCheckedListener = false;

	boolean startedDirectLogin = false;
		
	/**
	 * The top content-type buttons act as a radio group in which exactly one button stays checked,
	 * the one matching activeContentType. Checking another button updates the button states at
	 * once and switches content later in a GUI action.
	 */
	CompoundButton.OnCheckedChangeListener mTopButtonCheckListener = new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) // top buttons behave as radio buttons
			{
				// Both flags stop re-entry: setChecked and setTabsState change button states, and
				// that fires this listener again for the same or other buttons.
				if ( disableCheckedListener || calledCheckChangedRecursively )
				{
					return;
				}
				
				final Object tag = buttonView.getTag();

				// Buttons tagged with anything but a ContentType are ignored, so this listener can
				// sit on a mixed set of buttons.
				if ( !(tag instanceof ContentItem.ContentType) )
				{
					//we don't care of things that aren't content types
					return;
				}
				
				final ContentItem.ContentType type = (ContentItem.ContentType)tag;

				// A button is unchecked only when another one is checked. A direct uncheck of the
				// active type's button is undone at once, while unchecking an inactive button is
				// left as is.
				if ( !isChecked )
				{
					// the active button must stay checked; always one button should be checked.
					if ( tag == activeContentType ) setChecked( buttonView, true );
				}
				else
				{
					//setTabsState might cause a recall of the listener
					calledCheckChangedRecursively = true;
					// The flag is static, so this guard covers every button that shares this
					// listener, not just buttonView.
					setTabsState( type );
					//and then we should reset to false to allow additional actions to be triggered
					calledCheckChangedRecursively = false;

					// Do the view change async so there's not a delay in displaying the tab as selected.
					callSerially( new GuiAction()
					{
						@Override
						public boolean doGuiAction()
						{
							if ( isChecked )
							{
								// The web view is reset only when leaving the fullsize video view
								// for a non-video type on a node that plays in the browser.
								// Choosing Video again keeps it.
								if ( type != ContentItem.ContentType.Video
									&& currentNode.playsInBrowser()
									&& showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW )
								{
									resetWebView();
								}

								// Returns true only for the four handled types; any other
								// ContentType falls through to false.
								switch (type)
								{
									case Music:
										setActiveContentType( ContentItem.ContentType.Music );

										return true;

									case Photo:
										setActiveContentType( ContentItem.ContentType.Photo );

										return true;

									case Video:
										setActiveContentType( ContentItem.ContentType.Video );

										return true;

									case Document:
										setActiveContentType( ContentItem.ContentType.Document );

										return true;
								}
							}

							return false;
						}
					} );
				}
			}
		};

	View.OnClickListener leftButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			Integer ind = getLeftBarIndex( v.getTag() );

			// The work below runs only when setLeftBarBtnChecked reports true; otherwise the click
			// does nothing.
			if ( setLeftBarBtnChecked( ind ) )
			{
				callSerially( new GuiAction()
				{
					@Override
					public boolean doGuiAction()
					{
						//we should go out of all inner actions
						if ( getCurrentView() != null )
						{
							//multiple select is cancelled when a left bar item is pressed
							getCurrentView().cancelMultipleSelect();
							onlySelectedItems = false;
							if ( usesActionBar() )
							{
								if ( getCurrentView().getActionMode() != null )
								{
									getCurrentView().getActionMode().finish();
								}
							}
						}

						// Reset before the loginToNode calls below.
						doNotLogin = false;

						// Lists and the fullsize picture view are cleared on every handled
						// left-bar click, whatever tag the button carries.
						clearLists();
						getPicturesFullsizeView().clear();
						
						// button tagged with a node type
						if ( v.getTag() instanceof NodeFactory.NodeType )
						{
							// Views are reset before the node changes and login starts.
							resetViews();

							NodeFactory.NodeType nodeType = (NodeFactory.NodeType)v.getTag();

							changeNode( nodeType );
							loginToNode( false );
						}
						
						// button tagged with a node hash (type and id)
						if ( v.getTag() instanceof String )
						{
							resetViews();

							String sTag = (String)v.getTag();
							NodeFactory.NodeType nodeType = NodeFactory.GetTypeFromHash( sTag );
							String sId = NodeFactory.GetIdFromHash( sTag );
							
							changeNode( nodeType, sId );
							loginToNode( false );
						}
						else if ( v.getTag() instanceof CommonViewType )
						{
							CommonViewType commonViewType = (CommonViewType)v.getTag();
							showCommonView( commonViewType );
						}

						setTabsEnabled();

						// Any page loading in the vault web view is stopped on every handled
						// left-bar click.
						vaultWebView.stopLoading();

						return true;
					}
				} );
			}
		}
	};
    
    /**
     * Handles the song context menu. The ListView tag carries a Bundle with "ContentType" and,
     * optionally, "items" (ContentItem list) and "view" (ViewIndex). A click with no Bundle or no
     * "ContentType" does nothing except remove the dialog.
     */
    DialogInterface.OnClickListener songClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	
	    	try {
	    	
		    	if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					ListView listView = alert.getListView();
					
					if (listView != null) {
						// This check cannot see the element type. If an entry is not a
						// ContextMenuItem, the assignment from getItem throws ClassCastException,
						// and the catch below swallows it.
						if (listView.getAdapter() instanceof ArrayAdapter<?>) {
							@SuppressWarnings("unchecked")
							ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
							if (adapter != null) {
								ContextMenuItem item = adapter.getItem(which);
								if (item != null) {
									if (listView.getTag() instanceof Bundle) {
										Bundle b = (Bundle) listView.getTag();
										if (b != null && b.containsKey("ContentType")) {
											ArrayList<ContentItem> contentItems = null;
											if (b.containsKey("items")) {
												contentItems = (ArrayList<ContentItem>) b.getSerializable("items");
											}
											
											// With no "view" key, a select or deselect action
											// applies to the songs view.
											ViewIndex viewIndex = ViewIndex.MUSIC_SONGS_VIEW;
											if (b.containsKey("view")) {
												viewIndex = (ViewIndex) b.getSerializable("view");
											}
											
											// Actions are keyed by the menu item's drawable id, so
											// two entries sharing an icon would trigger the same
											// action.
											switch (item.getResource()) {
											case R.drawable.icon_menu_play:
												if (contentItems != null) {
													SimplePlaylist playlist = new SimplePlaylist();
													playlist.setSongs(contentItems);
													toggleNowPlayingBar(true);
													PlaybackService.singletone.play(playlist, 0);
												}
												break;
											case R.drawable.icon_menu_add:
												// The same Bundle is modified and handed on to the
												// next dialog, so every key read here stays visible
												// there too.
												b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
												b.putSerializable("destinationNodeId", currentNode.getNodeId());
												b.putString("title", getString(R.string.label_add_to_playlist));
												showDialog(10007, b);
												break;
											case R.drawable.icon_menu_select_multiple:
												// Only the two listed views react. For any other
												// ViewIndex, select-multiple silently does nothing.
												switch (viewIndex) {
												case SEARCH_RESULT_VIEW:
													searchResultView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
													break;
												case MUSIC_SONGS_VIEW:
													musicSongsView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
													break;
												}
												
												break;
											case R.drawable.icon_menu_deselect:
												switch (viewIndex) {
												case SEARCH_RESULT_VIEW:
													searchResultView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
													searchResultView.deselectAll();
													searchResultView.updateItems();
													break;
												case MUSIC_SONGS_VIEW:
													musicSongsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
													// Selection flags are cleared on the items first,
													// then the view is refreshed, then its own selection
													// state is reset.
													for (ContentItem contentItem : contentItems) {
														contentItem.clearSelected();
													}
													musicSongsView.updateItems();
													musicSongsView.deselectAll();
													break;
												}
												
												break;
											case R.drawable.icon_menu_delete:
												showDialog(10025, b);
												break;
											case R.drawable.icon_menu_transfer_to:
												// The transfer dialog opens only when at least one
												// item was chosen.
												if (contentItems.size() > 0) {
													b.putString("title", getString(R.string.label_transfer_to));
													b.putInt("transfer", 1);
													showDialog(10006, b);
												}
												break;
											case R.drawable.icon_menu_share_as_email:
												// The share dialog reads this flag: true means
												// e-mail, false means MMS.
												b.putBoolean("shareAsEmail", true);
												showShareDialog(b);
												break;
											case R.drawable.icon_menu_share_as_mms:
												b.putBoolean("shareAsEmail", false);
												showShareDialog(b);
												break;
											default:
												Toast.makeText(getApplicationContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
												break;
											};
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs whether or not the action threw, because the catch above swallows exceptions.
			// removeDialog makes the next showDialog with this id build a new dialog instead of
			// reusing the cached one.
			removeDialog(10018);
	    }
    };
    
    DialogInterface.OnClickListener documentClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	try {
	    		
		    	if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					ListView listView = alert.getListView();
					
					if (listView != null) {
						if (listView.getAdapter() instanceof ArrayAdapter<?>) {
							@SuppressWarnings("unchecked")
							ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
							if (adapter != null) {
								ContextMenuItem item = adapter.getItem(which);
								if (item != null) {
									if (listView.getTag() instanceof Bundle) {
										Bundle b = (Bundle) listView.getTag();
										if (b != null && b.containsKey("ContentType")) {
											ArrayList<ContentItem> items = null;
											if (b.containsKey("items")) {
												items = (ArrayList<ContentItem>) b.getSerializable("items");
											}
											
											// With no "view" key, actions apply to the documents
											// list.
											ViewIndex viewIndex = ViewIndex.DOCUMENTS_LIST_VIEW;
											if (b.containsKey("view")) {
												viewIndex = (ViewIndex) b.getSerializable("view");
											}
											
											switch (item.getResource()) {
											case R.drawable.icon_menu_full_screen:
												// Only the first selected document is opened.
												if (items.size() > 0) {
													openDocument(items.get(0));
												}
												break;
											case R.drawable.icon_menu_select_multiple:
												switch (viewIndex) {
												case SEARCH_RESULT_VIEW:
													searchResultView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
													break;
												case DOCUMENTS_LIST_VIEW:
													documentsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
													break;
												}
												
												break;
											case R.drawable.icon_menu_deselect:
												// Unlike the songs handler, the item flags are
												// cleared after the switch, so they are cleared for
												// every view, including ones not listed.
												switch (viewIndex) {
												case SEARCH_RESULT_VIEW:
													searchResultView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
													break;
												case DOCUMENTS_LIST_VIEW:
													documentsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
													break;
												}
												for (ContentItem contentItem : items) {
													contentItem.clearSelected();
												}
												
												updateDocumentsItems();
												
												break;
											case R.drawable.icon_menu_delete:
												showDialog(10025, b);
												break;
											case R.drawable.icon_menu_transfer_to:
												if (items.size() > 0) {
													b.putString("title", getString(R.string.label_transfer_to));
													b.putInt("transfer", 1);
													showDialog(10006, b);
												}
												break;
											case R.drawable.icon_menu_share_as_email:
												b.putBoolean("shareAsEmail", true);
												showShareDialog(b);
												break;
											case R.drawable.icon_menu_share_as_mms:
												b.putBoolean("shareAsEmail", false);
												showShareDialog(b);
												break;
											default:
												Toast.makeText(getApplicationContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
												break;
											};
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			removeDialog(10024);
	    }
    };
    
    /**
     * In this handler the "items" key holds Integer positions, not ContentItems. getMediaItems
     * resolves them into ContentItems for the given content type.
     */
    DialogInterface.OnClickListener songCoverFlowClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	try {
	    		
		    	if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					ListView listView = alert.getListView();
					
					if (listView != null) {
						if (listView.getAdapter() instanceof ArrayAdapter<?>) {
							@SuppressWarnings("unchecked")
							ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
							if (adapter != null) {
								ContextMenuItem item = adapter.getItem(which);
								if (item != null) {
									if (listView.getTag() instanceof Bundle) {
										Bundle b = (Bundle) listView.getTag();
										if (b != null && b.containsKey("ContentType")) {
											ContentItem.ContentType contentType = (ContentItem.ContentType) b.getSerializable("ContentType");
											
											
											ArrayList<Integer> indexes = null;
											if (b.containsKey("items")) {
												indexes = (ArrayList<Integer>) b.getSerializable("items");
											}
											
											MusicCoverFlowView view = getMusicCoverFlowView(b);
											
											ArrayList<ContentItem> items = getMediaItems(indexes, contentType);
											
											switch (item.getResource()) {
											case R.drawable.icon_menu_play:
												if (indexes != null) {
													SimplePlaylist playlist = new SimplePlaylist();
													int i = 0;
													
													// When more than one song resolves, only those songs
													// play, from the start. Otherwise the whole music
													// list plays, starting at the first index. For
													// example, indexes [5] plays the full list from
													// position 5. Indexes [2, 7] resolving to two items
													// plays a two-song playlist from position 0.
													if (items != null && items.size() > 1) {
														playlist.setSongs(items);
													}
													else {
														i = indexes.get(0);
														playlist.setSongs(getMusicList().getList());
													}
													
													PlaybackService.singletone.play(playlist, i);
													toggleNowPlayingBar(true);
												}
												break;
											case R.drawable.icon_menu_add:
												b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
												b.putSerializable("destinationNodeId", currentNode.getNodeId());
												b.putString("title", getString(R.string.label_add_to_playlist));
												showDialog(10007, b);
												break;
											case R.drawable.icon_menu_select_multiple:
												view.getSongsListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
												break;
											case R.drawable.icon_menu_deselect:
												view.getSongsListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
												for (ContentItem contentItem : items) {
													contentItem.clearSelected();
												}
												view.deselectAll();
												
												view.updateItems();
												break;
											case R.drawable.icon_menu_delete:
												showDialog(10025, b);
												break;
											case R.drawable.icon_menu_transfer_to:
												// The check uses the raw index list, not the
												// resolved items.
												if (indexes.size() > 0) {
													b.putString("title", getString(R.string.label_transfer_to));
													b.putInt("transfer", 1);
													showDialog(10006, b);
												}
												
												break;
											default:
												Toast.makeText(getApplicationContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
												break;
											};
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Both ids are removed whichever one was shown.
			removeDialog(10020);
			removeDialog(10021);
	    }
    };
    
    /**
     * Handles the menu for items inside a playlist. The play, select and refresh actions branch on
     * "ContentType", Music or Video. Other types fall through those branches without effect.
     */
    DialogInterface.OnClickListener playlistChildItemClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	    	
	    	try {
	    		
		    	if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					ListView listView = alert.getListView();
					
					if (listView != null) {
						if (listView.getAdapter() instanceof ArrayAdapter<?>) {
							@SuppressWarnings("unchecked")
							ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
							if (adapter != null) {
								ContextMenuItem item = adapter.getItem(which);
								if (item != null) {
									if (listView.getTag() instanceof Bundle) {
										Bundle b = (Bundle) listView.getTag();
										if (b != null && b.containsKey("ContentType")) {
											ContentItem.ContentType contentType = (ContentItem.ContentType) b.getSerializable("ContentType");
											
											
											ArrayList<ContentItem> items = null;
											if (b.containsKey("items")) {
												items = (ArrayList<ContentItem>) b.getSerializable("items");
											}
											
											switch (item.getResource()) {
											case R.drawable.icon_menu_play:
												if (items != null) {
													if (contentType == ContentItem.ContentType.Music) {
														// Music plays from the first song. Video opens
														// full-size instead and does not show the
														// now-playing bar.
														playSongList(items, 0);
														toggleNowPlayingBar(true);
													}
													else if (contentType == ContentItem.ContentType.Video) {
														showVideoFullsize(items, null);
													}
												}
												break;
											case R.drawable.icon_menu_add:
												b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
												b.putSerializable("destinationNodeId", currentNode.getNodeId());
												b.putString("title", getString(R.string.label_add_to_playlist));
												showDialog(10007, b);
												break;
											case R.drawable.icon_menu_select_multiple:
												if (contentType == ContentItem.ContentType.Music) {
													musicPlaylistsView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
												}
												else if (contentType == ContentItem.ContentType.Video) {
													getVideosPlaylistsView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
												}
												
												break;
											case R.drawable.icon_menu_deselect:
												if (contentType == ContentItem.ContentType.Music) {
													musicPlaylistsView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
												}
												else if (contentType == ContentItem.ContentType.Video) {
													getVideosPlaylistsView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
												}
												// The deselect action clears flags in every playlist
												// of this content type, not only in the items from
												// the bundle.
												ListOfPlaylists dstListOfPlaylists = getMediaPlaylists(contentType);
												if (dstListOfPlaylists != null) {
													for (Playlist playlist : dstListOfPlaylists.getList()) {
														for (ContentItem contentItem : playlist.getList()) {
															contentItem.clearSelected();
														}
													}
													
													if (contentType == ContentItem.ContentType.Music) {
														musicPlaylistsView.updateItems();
													}
													else if (contentType == ContentItem.ContentType.Video) {
														getVideosPlaylistsView().updateItems();
													}
												}
												
												break;
											case R.drawable.icon_menu_remove:
												// "item" holds a Playlist whose name is used to find
												// the matching playlist on the current node. The
												// removal is applied to that node playlist, not to
												// the deserialized copy.
												if (b.containsKey("item")) {
													Playlist playlist = (Playlist) b.getSerializable("item");
													// This variable was declared in the deselect case.
													// Cases of one switch share a scope, so it is
													// assigned here before use.
													dstListOfPlaylists = currentNode.getMediaPlaylists(contentType);
													if (dstListOfPlaylists != null) {
														Playlist nodePlaylist = dstListOfPlaylists.find(playlist.getName());
														nodePlaylist.removeFromNodeAndList(items);
														if (contentType == ContentItem.ContentType.Music) {
															musicPlaylistsView.updateItems();
														}
														else if (contentType == ContentItem.ContentType.Video) {
															getVideosPlaylistsView().updateItems();
														}
													}
												}
												
												break;
											case R.drawable.icon_menu_delete:
												showDialog(10025, b);
												break;
											case R.drawable.icon_menu_transfer_to:
												if (items.size() > 0) {
													b.putString("title", getString(R.string.label_transfer_to));
													b.putInt("transfer", 1);
													showDialog(10006, b);
												}
												
												break;
											case R.drawable.icon_menu_share_as_email:
												b.putBoolean("shareAsEmail", true);
												showShareDialog(b);
												break;
											case R.drawable.icon_menu_share_as_mms:
												b.putBoolean("shareAsEmail", false);
												showShareDialog(b);
												break;
											default:
												Toast.makeText(getApplicationContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
												break;
											};
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			removeDialog(10005);
	    }
    };
    
    /**
     * Resolves the node chosen in the transfer dialog and starts the transfer with the Bundle that
     * opened the dialog.
     */
    DialogInterface.OnClickListener transferNodeSelectionClickListener = new DialogInterface.OnClickListener() {
	    @SuppressWarnings("unchecked")
		public void onClick(DialogInterface dialog, int which) {
	    	
	    	try {
	    		
	    		Bundle bundle = null;
	    		NodeBase destinationNode;
	    		ContextMenuItem menuItem = null;
	    		
		    	if (dialog instanceof AlertDialog) {
					AlertDialog alert = (AlertDialog) dialog;
					// Both the tag and the adapter entry are cast without checks. A mismatch
					// throws, and the catch below handles it.
					bundle = (Bundle) alert.getListView().getTag();
					menuItem = ((ContextMenuItem)alert.getListView().getAdapter().getItem(which));
				}
				
				// Returning here inside the try also skips the removeDialog call at the end.
				if (bundle == null) return;
				
				// A menu entry carries a node type and id, and a new node is built from them.
				// Without a menu entry, the node is taken from the Bundle's "nodes" list at the
				// clicked position.
				if (menuItem != null) {
					NodeFactory.NodeType nodeType = menuItem.getType();
					String sNodeId = menuItem.getId();
					
					destinationNode = NodeFactory.createNode(nodeType, sNodeId, getApplicationContext(), NorriTixActivity.this);
				}
				else {
					ArrayList<NodeBase> nodes = (ArrayList<NodeBase>) bundle.getSerializable("nodes");
					destinationNode = nodes.get(which);
				}
				
				transferToNode(bundle, destinationNode, true);
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			removeDialog(10006);
	    }
    };

    /**********************************************************************/
    /*************************** Dialog listeners *************************/
    /**********************************************************************/

    DialogInterface.OnClickListener playlistSelectionClickListener = new DialogInterface.OnClickListener()
    {
        // Handles a row chosen in the playlist selection list. The list's tag Bundle carries the
        // content type, the selected items, the destination node and the flags for any extra rows
        // listed ahead of the playlists.
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                // Clicks from any other dialog type are ignored, but the dialog is still removed
                // below.
                if (dialog instanceof AlertDialog)
                {
                     AlertDialog alert = (AlertDialog)dialog;
                     Bundle bundle = (Bundle)(alert.getListView().getTag());
                     if (bundle != null)
                     {
                    	 boolean bCreateNew = false;
                    	 if (bundle.containsKey("playlists"))
                    	 {
	                    	 // When "playlists" is present, row 0 is the create-new entry rather
	                    	 // than an existing playlist.
	                    	 if (which == 0)
	                     	{
	                    		 bCreateNew = true;
	                     	}
                    	 }

                    	 if (bundle.containsKey("items"))
                    	 {
	                         // The destination is rebuilt from its type and id because the Bundle
	                         // holds only serializable values, not the node object.
	                         NodeFactory.NodeType nodeType = (NodeFactory.NodeType)bundle.getSerializable("destinationNode");
	                         String sNodeId = (String)bundle.getSerializable("destinationNodeId");
	                         NodeBase destinationNode = NodeFactory.createNode(nodeType, sNodeId, getApplicationContext(), NorriTixActivity.this);
		                     if (destinationNode != null)
		                     {
		                    	 if (bundle.containsKey("ContentType"))
		                    	 {
		                    		 Playlist playlist = null;
			                    	 ListOfPlaylists dstListOfPlaylists;
			                    	 ContentItem.ContentType contentType = (ContentItem.ContentType)bundle.getSerializable("ContentType");
		                    		 @SuppressWarnings("unchecked")
									ArrayList<ContentItem> itemList = (ArrayList<ContentItem>)bundle.getSerializable("items");
		                    		 if (!bCreateNew)
		                    		 {
			                    		 // Each optional row above the playlists shifts the
			                    		 // positions by one. With both "DefaultAlbum" and
			                    		 // "NewPlaylist" set, tapping row 3 selects playlist index
			                    		 // 1, and tapping row 0 or 1 gives a negative index.
			                    		 boolean hadDefault = bundle.getBoolean("DefaultAlbum", false);
			                    		 if (hadDefault)
			                    		 {
			                    			 which--;
			                    		 }
			                    		 boolean hasNewPlaylist = bundle.getBoolean("NewPlaylist", false);
			                    		 if (hasNewPlaylist)
			                    		 {
			                    			 which--;
			                    		 }
			                        	 dstListOfPlaylists = destinationNode.getMediaPlaylists(contentType, true);
			                        	 if (dstListOfPlaylists != null)
			                        	 {
													// Out-of-range positions leave playlist null. A null
													// playlist means no local add, and a plain save with
													// no playlist when transferring.
													if (which >= 0 && which < dstListOfPlaylists.count())
													{
														playlist = dstListOfPlaylists.getList().get(which);
													}
			                        	 }
				                         // Nothing is added or saved when the current node has no
				                         // list for this content type.
				                         ContentList srcContentList = currentNode.getMediaList(contentType);
				                         if (srcContentList != null)
				                         {
				                        	 // getInt returns 0 for a missing key, so an absent
				                        	 // "transfer" is treated as a local add to a playlist.
				                        	 int transfer = bundle.getInt("transfer");
					                    	 if (transfer == 0 && playlist != null)
					                    	 {
					                    		 // A local add changes playlists shown on the music,
					                    		 // pictures and video screens, so all of them are
					                    		 // refreshed. The current selection is then cleared.
					                    		 playlist.addtoNodeAndList(itemList);
					                        	 // update Music UI
					                    		 musicPlaylistsView.updateItems();
					                        	 // update Pictures UI
					                    		 picturesFolderView.updateItems();
					                        	 // update Videos UI
					                    		 getVideosPlaylistsView().updateItems();
					                    		 // Reset UI
					                    		 picturesThumbsView.updateSingleItem();
					                    		 videosThumbsView.deleteItem();
					                    		 picturesFolderView.updateSingleItem();
					                    		 ContentList vList = getMediaList(contentType);
					                    		 for (ContentItem item : vList.getList())
					                    		 {
					                    			 item.clearSelected();
					                    		 }
					                    	 }
					                    	 else
					                     	{
						                    	 // Covers transfers and the case where no playlist
						                    	 // was found. The node's transfer callback reports
						                    	 // the outcome.
						                    	 destinationNode.save(contentType, itemList, playlist, destinationNode.createTransferCallback());
					                     	}
				                         }
		                    		 }
		                    		 else
		                    		 {
					                     ListView listView = alert.getListView();
					                     if (listView != null)
					                     {
					                    	 if (listView.getAdapter() instanceof ArrayAdapter<?>)
					                    	 {
					                        	 @SuppressWarnings("unchecked")
												 ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>)listView.getAdapter();
					                        	 if (adapter != null)
					                        	 {
														// In this branch "which" is not shifted, because it
														// indexes the adapter rows directly.
														ContextMenuItem item = adapter.getItem(which);
														if (item != null)
														{
															switch (item.getResource())
															{
															case R.drawable.icon_menu_new_album:
															case R.drawable.icon_menu_new_playlist:
																// The same bundle is forwarded, so the next dialog
																// keeps the items and destination.
																showDialog(10008, bundle);
																break;
															case R.drawable.icon_menu_no_playlist:
																// Saving with a null playlist stores the items
																// without adding them to any playlist.
																destinationNode.save(contentType, itemList, null, destinationNode.createTransferCallback());
																break;
															default:
																break;
															}
														}
					                        	 }
					                    	 }
					                    }
		                    		 }
		                    	 }
		                    }
                    	 }
                     }
                }
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
            // Always reached, even after an exception, so the next showDialog builds a fresh
            // dialog with a fresh tag instead of reusing this one.
            removeDialog(10007);
        }
    };
    

    /**
     * Handles the context menu for one playlist entry. The tag Bundle gives the content type and,
     * under "item", the playlist's index.
     */
    DialogInterface.OnClickListener playlistItemClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                if (dialog instanceof AlertDialog)
                {
                	AlertDialog alert = (AlertDialog)dialog;
                 ListView listView = alert.getListView();
                 if (listView != null)
                 {
                	 if (listView.getAdapter() instanceof ArrayAdapter<?>)
                	 {
                    	 @SuppressWarnings("unchecked")
                    	 ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>)listView.getAdapter();
                    	 if (adapter != null)
                    	 {
	                         ContextMenuItem item = adapter.getItem(which);
	                         if (item != null)
	                         {
	                        	 Bundle b = null;
		                         if (listView.getTag() instanceof Bundle)
		                         {
		                        	 b = (Bundle)listView.getTag();
		                        	 if (b != null)
		                        	 {
		                        		 if (b.containsKey("ContentType"))
		                        		 {
		                        			 ContentItem.ContentType contentType = (ContentItem.ContentType)b.getSerializable("ContentType");
		                        			 // -1 marks "no playlist index". The play, collapse
		                        			 // and browse actions skip it.
		                        			 int index = -1;
		                    	        	 if (b.containsKey("item"))
		                    	        	 {
		                    	        		 index = b.getInt("item");
		                    	        	 }
		     	                        	 ListOfPlaylists listOfPlaylists = getMediaPlaylists(contentType);
		     	                        	 Playlist playlist = null;
		     	                        	 if (listOfPlaylists!= null)
		     	                        	 {
		     	                        		 playlist = listOfPlaylists.getList().get(index);
		     	                        	 }
		                    	        		 // Explicit "items" in the bundle take precedence.
		                    	        		 // Otherwise the whole current media list for the
		                    	        		 // content type is used.
		                    	        		 ArrayList<ContentItem> items = null;
		            	        				if (b.containsKey("items"))
		                                 		{
		                                 			@SuppressWarnings("unchecked")
		            	        					ArrayList<ContentItem> list = (ArrayList<ContentItem>)b.getSerializable("items");
		            	        					items = list;
		                                 		}
		            	        				else
		            	        				{
		            	        					ContentList cl = getMediaList(contentType);
		            	        					if (cl != null)
		            	        					{
		            	        						ArrayList<ContentItem> list = cl.getList();
		            	        						items = list;
		            	        					}
		            	        				}
		         							switch (item.getResource())
		     								{
		         							case R.drawable.icon_menu_play: 
		         							{
		            	        				if (index >= 0)
		                                 		{
		                                 			if (contentType == ContentItem.ContentType.Music)
		                                 			{                       							
		                                 				if (playlist != null)
		                                 				{
		                                 					SimplePlaylist sp = new SimplePlaylist();
		                                 					sp.setSongs(playlist.getList());
		                                 					// Playback starts only for a non-empty playlist,
		                                 					// always from its first song.
		                                 					if (sp.count() > 0)
		                                 					{
		                                 						// The now-playing bar is shown before playback
		                                 						// starts.
		                                 						toggleNowPlayingBar(true);
		                                 						PlaybackService.singletone.play(sp, 0);
		                                 					}
		                       							}
		                                 			}
		                                 			else if (contentType == ContentItem.ContentType.Video)
		                                 			{
		                                 				showVideoFullsize(items, null);
		                        				    	}
		                                		}
		         								break;
		         							}
		         							case R.drawable.icon_menu_new_playlist:
		                                 		// These keys have the following dialog create a
		                                 		// playlist on the current node without transferring
		                                 		// anything into it.
		                                 		b.putInt("transfer", 0);
		                                 		b.putInt("createOnly", 1);
		                                 		b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
		                                 		b.putSerializable("destinationNodeId", currentNode.getNodeId());
		                                 		showDialog(10008, b);
		                                 		break;
		         							case R.drawable.icon_menu_rename:
		                                 		showDialog(10023, b);
		                                 		break;
		         							case R.drawable.icon_menu_delete:
		                    	        			// Marks the deletion as applying to an album or
		                    	        			// playlist rather than to single items.
		                    	        			b.putBoolean("album", true);
		                             			showDialog(10025, b);
		         								break;
		         							case R.drawable.icon_menu_collapse:
		                								if (index >= 0)
		                								{
		                        							musicPlaylistsView.setExpanded(index, false);
		                								}
		         								break;
		         							case R.drawable.icon_menu_browse: 
		         								if (index >= 0)
		         								{
		         									musicPlaylistsView.setExpanded(index, true);
		         								}
		         								break;
		         							case R.drawable.icon_menu_transfer_to:
		         								if (listOfPlaylists != null)
		    	                        		{
		         									if (playlist != null)
		         									{
		            	        						// Overwrites the playlist index stored under "item"
		            	        						// before the transfer dialog reuses this bundle.
		            	        						b.putInt("item", 0);
		            	                             	// Transfer
		                                        		b.putInt("transfer", 1);
		                                        		showDialog(10006, b);
		         									}
		    	                        		}
		         								break;
		         							default:      
		         								// Any menu resource not listed above only reports
		         								// that the action is not implemented.
		         								Toast.makeText(getApplicationContext(), "Action is not implemented", Toast.LENGTH_LONG).show();																			
		         								break;
		     								}
		                        		 }
		                        	 }
	                         	}
	                         }
	                    }
	                 }
	            }
            }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            removeDialog(10004);
        }
    };

    /**
     * Handles choosing a node to log out of. The node comes from the chosen menu item's type and
     * id or, without a menu item, from the "nodes" list in the tag bundle at the clicked position.
     */
    DialogInterface.OnClickListener logoutSelectionClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
            	ContextMenuItem menuItem = null;
            	Bundle bundle = null;
                if (dialog instanceof AlertDialog)
                {
	                 AlertDialog alert = (AlertDialog)dialog;
	                 ListAdapter adapter;
	                 bundle = (Bundle)(alert.getListView().getTag());
	                 adapter = alert.getListView().getAdapter();
	                 menuItem = (ContextMenuItem)adapter.getItem(which);
                }
                final NodeBase node;
                // Without a tag bundle nothing happens, even if a menu item was found.
                if (bundle != null)
                {
 					if (menuItem != null)
 					{
                        NodeFactory.NodeType nodeType = menuItem.getType();
                        String sNodeId = menuItem.getId();
                        node = NodeFactory.createNode(nodeType, sNodeId, getApplicationContext(), NorriTixActivity.this); 					
 					}
 					else
 					{
		          		@SuppressWarnings("unchecked")	         	         
		          		ArrayList<NodeBase> nodes = (ArrayList<NodeBase>)bundle.getSerializable("nodes");
		          		// The "nodes" list must be in the same order as the dialog rows.
		          		node = nodes.get(which); 				                   		
 					}
		        if (node != null)
		        {
		        	if (node.isLoggedIn())
		            {
		        		// check if backup on Gallery is running
		        		if (node.getNodeType() == NodeFactory.NodeType.Vault)
		        		{
		        			GalleryNode gn = (GalleryNode)NodeFactory.getNode(NodeFactory.NodeType.Gallery);
		    				if (gn.getBackupState() == GalleryNode.BackupState.Pending || gn.getBackupState() == GalleryNode.BackupState.Running || gn.getBackupState() == GalleryNode.BackupState.Paused)
		    				{
		    					Toast.makeText(getApplicationContext(), getString(R.string.message_backup_is_running), Toast.LENGTH_LONG).show();
		    					// The return skips the removeDialog at the end of this method, so
		    					// the dialog is removed here.
		    					removeDialog(10027); 
		    					return;
		    				}                		
		        		}
		           		// Check if transfer or delete is running
		           		if (node.isTransferRunning() == true)
		           		{
		           			Toast.makeText(getApplicationContext(), getString(R.string.message_transfer_is_running), Toast.LENGTH_LONG).show();
		           		}
		           		else if (node.isDeleteRunning() == true)
		        		{
		        			Toast.makeText(getApplicationContext(), getString(R.string.message_delete_is_running), Toast.LENGTH_LONG).show();
		        		}
		           		else
		           		{
			            	// For a vault, the smart backup notification is cleared after logout.
			            	// A new login to the same node is then handed to callSerially instead
			            	// of being made here.
			            	node.logout();
					         if (node.getNodeType() == NodeFactory.NodeType.Vault)
							 {
					        	 NotificationHelper.removeSmartBackupNotification(getApplicationContext());
							 }
				        	 final NodeBase base = node;
							 GuiAction guiAction = new GuiAction()
							 {
								@Override
								public boolean doGuiAction() 
								{
									loginToNode(base, true, null);
									return true;
								}
							 };
							 callSerially(guiAction);
		           		}
		           	}
		        }
                }
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
            removeDialog(10027);
        }
    };
       
    /**
     * Handles the menu of the full-size video screen. There are no type checks, so a wrong cast or
     * a missing tag ends in the catch. Unlisted resources do nothing.
     */
    DialogInterface.OnClickListener videoFullSizeItemClickListener = new DialogInterface.OnClickListener()
    {
        @SuppressWarnings("unchecked")
		public void onClick(DialogInterface dialog, int which)
        {
            try
            {
            	AlertDialog dlg = (AlertDialog)dialog;
                Bundle args = (Bundle)(dlg.getListView().getTag());
            	ListView listView = dlg.getListView();
                ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>)listView.getAdapter();
                ContextMenuItem item = adapter.getItem(which);
                switch (item.getResource())
                {
                    case R.drawable.icon_menu_transfer_to:
                    	args.putString("title", getString(R.string.label_transfer_to));
    					// A "transfer" value of 1 marks the next dialog as a transfer rather than
    					// a local playlist add.
    					args.putInt("transfer", 1);
    					showDialog(10006, args);
    					break;
                    case R.drawable.icon_menu_share_as_email:
                    {
    					// The same share dialog serves both channels: true selects email, false
    					// selects MMS.
    					args.putBoolean("shareAsEmail", true);
    					showShareDialog(args);
    					break;
                    }
                    case R.drawable.icon_menu_share_as_mms:
                    {
    					args.putBoolean("shareAsEmail", false);
    					showShareDialog(args);
    					break;
                    }
                    case R.drawable.icon_menu_full_screen:
                    {
                        showVideoFullscreen(videosFullsizeView.getRL());
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
            	ex.printStackTrace();
            }
            // Runs on every path, including after an exception.
            removeDialog(10010);
        }
    };
    
	@SuppressWarnings("unchecked")
	DialogInterface.OnClickListener videoItemClickListener = new DialogInterface.OnClickListener()
    {
        // Handles the context menu for video items. The tag Bundle may carry a list under "items",
        // a single item under "item", and the originating screen under "view".
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                if (dialog instanceof AlertDialog)
                {
                	AlertDialog alert = (AlertDialog)dialog;
                    ListView listView = alert.getListView();
                    if (listView != null)
                    {
                   	 if (listView.getAdapter() instanceof ArrayAdapter<?>)
                   	 {
                   		 ListAdapter adapter = listView.getAdapter();
                   		 if (adapter != null)
                   		 {
	                         ContextMenuItem item = (ContextMenuItem)adapter.getItem(which);
	                         if (item != null)
	                         {
	                        	 Bundle b = null;
		                         if (listView.getTag() instanceof Bundle)
		                         {
		                        	 b = (Bundle)listView.getTag();
		                        	 if (b != null)
		                        	 {
		                        		 if (b.containsKey("ContentType"))
		                        		 {
		        	        				ArrayList<ContentItem> items = null;
		                        			if (b.containsKey("items"))
		                             		{
		        	        					items = (ArrayList<ContentItem>)b.getSerializable("items");
		                             		}
		                        			ContentItem contentItem = null;
		        	        				if (b.containsKey("item"))
		                                 	{
		        	        					contentItem = (ContentItem)b.getSerializable("item");
		                                 	}
		        	        				// Only the three video list screens map to a view. Any
		        	        				// other or missing "view" leaves both view and vlv
		        	        				// null, so the selection actions do nothing.
		        	        				ViewIndex index = ViewIndex.UNDEFINED;
		        	        				DefaultView view = null;
		                        			VideoListView vlv = null;
		        	        				if (b.containsKey("view"))
		        	        				{
		        	        					index = (ViewIndex)b.getSerializable("view");
		        	        					switch (index)
		        	        					{
		        	        					case VIDEOS_THUMBS_VIEW:
		        	        						view = videosThumbsView;
		        	        						vlv = (VideoListView)view;
		        	        						break;
		        	        					case VIDEOS_DETAILS_VIEW:
		        	        						view = videosDetailsView;
		        	        						vlv = (VideoListView)view;
		        	        						break;
		        	        					case VIDEOS_PLAYLISTS_VIEW:
		        	        						view = getVideosPlaylistsView();
		        	        						vlv = (VideoListView)view;
		        	        						break;
	        	        						default:
	        	        							break;
		        	        					}
		        	        				}		        	        				
		        	                        switch (item.getResource())
		        							{
	        	                        	// A list takes precedence over the single item when
	        	                        	// both are present.
	        	                        	case R.drawable.icon_menu_play:
	        	                        	{
	        	                                if (items != null)
	        	                             	{
	        	                            	 	showVideoFullsize(items, null);
	        	                             	}
	        	                                else
	        	                                {
	        	                               	 	showVideoFullsize(null, contentItem);                               	 
	        	                                }
	    								        break;
	        	                        	}
		        	                        case R.drawable.icon_menu_pause: 
		        	                        	// Pause acts only while the full-size player is
		        	                        	// playing.
		        	                        	if (videosFullsizeView.isPlaying())
		        	                        	{
		        	                        		videosFullsizeView.pause();
		        	                        	}
		        								break;
		        	                        case R.drawable.icon_menu_add:
	        	                        		// Offered only when the current node supports video
	        	                        		// playlists. The current node becomes the
	        	                        		// destination under the keys the playlist selection
	        	                        		// listener reads back.
	        	                        		if (currentNode.supportsVideoPlaylists())
	        	                        		{
					    							b.putString("title", getString(R.string.label_add_to_playlist));
					    							b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
					    							b.putSerializable("destinationNodeId", currentNode.getNodeId());
					                            	showDialog(10007, b);
	        	                        		}
	    									    break;
		        	                        case R.drawable.icon_menu_rename:
		        	                        	b.putString("title", getString(R.string.label_rename));
							            		showDialog(10022, b);
		        	                        	break;        
		        	        				case R.drawable.icon_menu_share_as_email:
		        	        				{
		        	    					  b.putBoolean("shareAsEmail", true);
		        	    					  showShareDialog(b);
		        	        					break;
		        	        				}
		        	        				case R.drawable.icon_menu_share_as_mms:
		        	        				{
		        	    					  b.putBoolean("shareAsEmail", false);
		        	    					  showShareDialog(b);
		        	        					break;
		        	        				}
		        	        				case R.drawable.icon_menu_select_multiple:
			        	        				if (vlv != null)
			        	        				{
			        	        					vlv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			        	        				}	
			        	        				else if (view != null)
			        	        				{
			        	        					SearchResultView rv = (SearchResultView)view;
			        	        					rv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			        	        				}	
		                                 		break;                                		
		                                 	// Clears the selection, returns the list to single
		                                 	// choice and redraws it.
		                                 	case R.drawable.icon_menu_deselect:		
				        	        				if (vlv != null)
				        	        				{
				        	        					vlv.deselectAll();
				        	        					vlv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				        	        					vlv.updateItems();
				        	        				}	
				        	        				else if (view != null)
				        	        				{
				        	        					SearchResultView rv = (SearchResultView)view;
				        	        					rv.deselectAll();
				        	        					rv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				        	        					rv.updateItems();
				        	        				}	
		                                 		break;
			        	                 	case R.drawable.icon_menu_delete:
			        	                		showDialog(10025, b);
			        	                		break;
			        	                 	case R.drawable.icon_menu_transfer_to:
			        	                		// Transfer is offered only with a non-empty item
			        	                		// list.
			        	                		if (items != null && items.size() > 0)
			        	                		{
				        	                    	b.putString("title", getString(R.string.label_transfer_to));
				                                 	b.putInt("transfer", 1);
				                                 	showDialog(10006, b);
			        	                		}
			        	                		break;
		        								default:
		        						        	Toast.makeText(getApplicationContext(), "Action is not implemented", Toast.LENGTH_LONG).show();																			
		        		            				break;        		
		        							}		                         
		                        		 }      				
		                        	 }
	                         	}                            
	                         }
	                    }
	                 }
	            }
            }
            }
            catch (Exception e)
            {
            	e.printStackTrace();
            }
            // Runs on every path, including after an exception.
            removeDialog(10011);
        }
    };

    DialogInterface.OnClickListener pictureItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                // A missing tag leaves args null, so containsKey throws; the catch below only
                // prints the trace, and the dialog is still removed.
                final Bundle args = (Bundle) dlg.getListView().getTag();
                // Without a "ContentType" key the tap does nothing, but the dialog is still
                // dismissed.
                if (args.containsKey("ContentType")) {
                    boolean isMultiple = args.getBoolean("multiple");
                    int ind;
                    // This listener reads the position from "index", while the other listeners
                    // read it from "item". getInt yields 0 if the key is absent.
                    ind = args.getInt("index");
                    ArrayList<ContentItem> items = null;
                    // items stays null when the key is absent. Only the multiple-selection
                    // slideshow uses it, and that branch needs at least ind + 1 entries; otherwise
                    // the exception is caught and no slideshow opens.
                    if (args.containsKey("items"))
                        items = (ArrayList<ContentItem>) args.getSerializable("items");

                    final ListView listView = dlg.getListView();
                    final ListAdapter adapter = listView.getAdapter();
                    ContextMenuItem item = (ContextMenuItem) adapter.getItem(which);

                    // Stays UNDEFINED when no "view" key is present. Select and deselect then
                    // match no case and change nothing.
                    ViewIndex viewIndex = ViewIndex.UNDEFINED;
                    if (args.containsKey("view")) {
                        viewIndex = (ViewIndex) args.getSerializable("view");
                    }

                    // getBoolean yields false when "multiple" is missing, so the single-item menu
                    // is the default.
                    if (isMultiple) {
                        switch (item.getResource()) {
                            case R.drawable.icon_menu_album:
                                // These keys are written into the shared args Bundle, so dialog
                                // 10007 receives them together with the original keys. currentNode
                                // must be set before the menu is shown.
                                args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                                args.putSerializable("destinationNodeId", currentNode.getNodeId());
                                args.putString("title", item.getName());
                                showDialog(10007, args);
                                break;
                            case R.drawable.icon_menu_delete:
                                showDialog(10025, args);
                                break;
                            case R.drawable.icon_menu_deselect:
                                // Search and timeline views are forced back to single choice
                                // before clearing. The thumbs view only has a toggle, so this
                                // assumes it is currently in multiple mode; otherwise the toggle
                                // turns multiple mode on.
                                switch (viewIndex) {
                                    case SEARCH_RESULT_VIEW:
                                        searchResultView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                        searchResultView.deselectAll();
                                        break;
                                    case PICTURES_THUMBS_VIEW:
                                        picturesThumbsView.toggleChoiceMode();
                                        picturesThumbsView.deselectAll();
                                        break;
                                    case PICTURES_TIMELINE_VIEW:
                                        getPicturesTimelineView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                        getPicturesTimelineView().deselectAll();
                                        break;
                                }
                                break;
                            case R.drawable.icon_menu_share_as_email:
                                // Email and MMS share the same dialog, and only this flag tells
                                // them apart.
                                args.putBoolean("shareAsEmail", true);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_share_as_mms:
                                args.putBoolean("shareAsEmail", false);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_slideshow:
                                ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>) args.getSerializable("slideshow");
                                // In multiple mode the slideshow starts at the tapped item; the
                                // other slideshow calls pass null or a single item.
                                openSlideShow(slideshowitems, items.get(ind));
                                break;
                            case R.drawable.icon_menu_transfer_to:
                                args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                                // Both this listener and the others set "transfer" to 1 before
                                // showing dialog 10006.
                                args.putInt("transfer", 1);
                                showDialog(10006, args);
                                break;
                        }
                    } else {
                        switch (item.getResource()) {
                            case R.drawable.icon_menu_album:
                                args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                                args.putSerializable("destinationNodeId", currentNode.getNodeId());
                                args.putString("title", item.getName());
                                showDialog(10007, args);
                                break;
                            case R.drawable.icon_menu_delete:
                                showDialog(10025, args);
                                break;
                            case R.drawable.icon_menu_select_multiple:
                                switch (viewIndex) {
                                    case SEARCH_RESULT_VIEW:
                                        searchResultView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                        break;
                                    case PICTURES_THUMBS_VIEW:
                                        picturesThumbsView.toggleChoiceMode();
                                        break;
                                    case PICTURES_TIMELINE_VIEW:
                                        getPicturesTimelineView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                                        break;
                                }
                                break;
                            case R.drawable.icon_menu_share_as_email:
                                args.putBoolean("shareAsEmail", true);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_share_as_mms:
                                args.putBoolean("shareAsEmail", false);
                                showShareDialog(args);
                                break;
                            case R.drawable.icon_menu_slideshow:
                                ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>) args.getSerializable("slideshow");
                                openSlideShow(slideshowitems, null);
                                break;
                            case R.drawable.icon_menu_transfer_to:
                                args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                                args.putInt("transfer", 1);
                                showDialog(10006, args);
                                break;
                            case R.drawable.icon_menu_view:
                                // Passes the raw list position. The folder child listener instead
                                // maps its position through an index list first.
                                showPicFullsize(ind);
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs whether or not the action succeeded, so the managed dialog is discarded and
            // showDialog builds it again next time with a fresh adapter and tag, not the stale
            // ones.
            removeDialog(10013);
        }
    };
    /**
     * Menu for the full-size picture screen; closes dialog 10012.
     */
    DialogInterface.OnClickListener pictureFullSizeItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final int ind = args.getInt("item");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    // Fetched before the switch, so every action runs getPhotoItem. If that
                    // throws, no action runs.
                    final ContentItem ci = getPhotoItem(ind);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_crop:
                            // Request code 11002 identifies the crop result when it comes back to
                            // this activity.
                            getPicturesFullsizeView().openCropActivity(singletone, 11002, ci);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_full_screen:
                            // Full screen gets an empty Bundle, not the menu arguments.
                            showDialog(10026, new Bundle());
                            break;
                        case R.drawable.icon_menu_rotate_left:
                            getPicturesFullsizeView().getFullsizeImageView().rotateLeft();
                            break;
                        case R.drawable.icon_menu_rotate_right:
                            getPicturesFullsizeView().getFullsizeImageView().rotateRight();
                            break;
                        case R.drawable.icon_menu_share_as_email:
                            args.putBoolean("shareAsEmail", true);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_share_as_mms:
                            args.putBoolean("shareAsEmail", false);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
                            items.add(ci);
                            // A one-item slideshow that starts on that same item.
                            openSlideShow(items, ci);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeDialog(10012);
        }
    };
    /**
     * Menu for the picture flow screen; closes dialog 10014.
     */
    DialogInterface.OnClickListener pictureFlowItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final int ind = args.getInt("item");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_album:
                            args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                            args.putSerializable("destinationNodeId", currentNode.getNodeId());
                            args.putString("title", item.getName());
                            showDialog(10007, args);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_share_as_email:
                            args.putBoolean("shareAsEmail", true);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_share_as_mms:
                            args.putBoolean("shareAsEmail", false);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> items = new ArrayList<ContentItem>();
                            items.add(getPhotoItem(ind));
                            // A one-item slideshow with no explicit start item.
                            openSlideShow(items, null);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                        case R.drawable.icon_menu_view:
                            showPicFullsize(ind);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeDialog(10014);
        }
    };
    /**
     * Menu for one child in the picture folder view; shares dialog id 10015 with the
     * multiple-selection menu.
     */
    DialogInterface.OnClickListener pictureFolderChildItemClickListenerSingle = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final int ind = args.getInt("item");
                    ContentItem.ContentType contentType = (ContentItem.ContentType) args.getSerializable("ContentType");
                    // Here "items" holds Integer positions into the picture list, not ContentItems
                    // as in the multiple listener. Only the view action reads it.
                    final ArrayList<Integer> items = (ArrayList<Integer>) args.getSerializable("items");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_album:
                            args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                            args.putSerializable("destinationNodeId", currentNode.getNodeId());
                            args.putString("title", item.getName());
                            showDialog(10007, args);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_deselect:
                            picturesFolderView.toggleChoiceMode();
                            picturesFolderView.deselectAll();
                            break;
                        case R.drawable.icon_menu_new_album:
                            showDialog(10008, args);
                            break;
                        case R.drawable.icon_menu_remove:
                            Playlist album = (Playlist) args.getSerializable("group");
                            // Photos come from getPhotoList(). Every other content type uses the
                            // static videoList, which is shared by all instances of this class.
                            ContentList list = contentType == ContentItem.ContentType.Photo ? getPhotoList() : videoList;
                            album.removeFromNodeAndList(list.getList());
                            // Refreshes the current view so the removed entries disappear from the
                            // screen.
                            getCurrentView().updateItems();
                            break;
                        case R.drawable.icon_menu_select_multiple:
                            picturesFolderView.toggleChoiceMode();
                            break;
                        case R.drawable.icon_menu_share_as_email:
                            args.putBoolean("shareAsEmail", true);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_share_as_mms:
                            args.putBoolean("shareAsEmail", false);
                            showShareDialog(args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>) args.getSerializable("slideshow");
                            openSlideShow(slideshowitems, null);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                        case R.drawable.icon_menu_view:
                            // ind selects an entry of items, and that entry is the position shown.
                            // For example, items [4, 9, 12] with ind 1 opens position 9.
                            showPicFullsize(items.get(ind).intValue());
                            break;

                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeDialog(10015);
        }
    };
    /**
     * Menu for a multiple selection in the folder view. It offers no view, share or remove
     * actions.
     */
    DialogInterface.OnClickListener pictureFolderChildItemClickListenerMultiple = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args.containsKey("ContentType")) {
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    // Holds ContentItems here, and they are passed directly to the slideshow.
                    final ArrayList<ContentItem> items = (ArrayList<ContentItem>) args.getSerializable("items");
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_album:
                            args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                            args.putSerializable("destinationNodeId", currentNode.getNodeId());
                            args.putString("title", item.getName());
                            showDialog(10007, args);
                            break;
                        case R.drawable.icon_menu_delete:
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_deselect:
                            picturesFolderView.toggleChoiceMode();
                            picturesFolderView.deselectAll();
                            break;
                        case R.drawable.icon_menu_new_album:
                            showDialog(10008, args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            openSlideShow(items, null);
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeDialog(10015);
        }
    };

    /**
     * Menu for a folder group (album) header; closes dialog 10016. Unlike the other listeners,
     * this one checks args for null.
     */
    DialogInterface.OnClickListener pictureFolderGroupItemClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                final AlertDialog dlg = (AlertDialog) dialog;
                final Bundle args = (Bundle) dlg.getListView().getTag();
                if (args != null && args.containsKey("ContentType")) {
                    final ContentItem.ContentType contentType = (ContentItem.ContentType) args.getSerializable("ContentType");
                    final int ind = args.getInt("item");
                    final ListView listView = dlg.getListView();
                    final ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
                    final ContextMenuItem item = adapter.getItem(which);
                    switch (item.getResource()) {
                        case R.drawable.icon_menu_browse:
                            // ind is the group position in the folder view.
                            picturesFolderView.openGroup(ind);
                            break;
                        case R.drawable.icon_menu_collapse:
                            picturesFolderView.closeGroup(ind);
                            break;
                        case R.drawable.icon_menu_delete:
                            // Marks the delete request as applying to a whole album rather than to
                            // single pictures.
                            args.putBoolean("album", true);
                            showDialog(10025, args);
                            break;
                        case R.drawable.icon_menu_rename:
                            showDialog(10023, args);
                            break;
                        case R.drawable.icon_menu_slideshow:
                            ArrayList<ContentItem> items = picturesFolderView.getChilds(ind);
                            // An empty group opens no slideshow.
                            if (items.size() > 0) {
                                openSlideShow(items, null);
                            }
                            break;
                        case R.drawable.icon_menu_transfer_to:
                            // Assumes the group position ind is also the playlist's index in the
                            // current node's playlists for this content type.
                            ListOfPlaylists srcListOfPlaylists = currentNode.getMediaPlaylists(contentType);
                            Playlist playlist = (srcListOfPlaylists != null) ? srcListOfPlaylists.getList().get(ind) : null;
                            // A missing or empty playlist ends the action without showing the
                            // transfer dialog.
                            if (playlist == null || playlist.count() == 0) break;
                            ContentList allItems = getMediaList(contentType);
                            if (allItems == null) break;
                            ArrayList<Integer> indexes = new ArrayList<Integer>();
                            for (ContentItem contentItem : playlist.getList()) {
                                // find returns a negative value for items absent from the full
                                // media list, and those are skipped. For example, a 3-item
                                // playlist with 1 missing item yields 2 indexes.
                                int itemIndex = allItems.find(contentItem);
                                if (itemIndex >= 0) indexes.add(Integer.valueOf(itemIndex));
                            }
                            // Replaces the group arguments with list positions so the transfer
                            // dialog gets the same shape as a picture selection. If every lookup
                            // misses, "items" is empty and "item" keeps the group position read
                            // above.
                            args.putIntegerArrayList("items", indexes);
                            if (indexes.size() > 0) args.putInt("item", 0);
                            args.putString("title", NorriTixActivity.this.getString(R.string.label_transfer_to));
                            args.putInt("transfer", 1);
                            showDialog(10006, args);
                            break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            removeDialog(10016);
        }
    };
	
	public void callSerially(GuiAction guiAction)
	{
		// Actions go through the single shared GuiActionTask queue, so they run in the order they
		// were enqueued.
		GuiActionTask actionTask = GuiActionTask.getInstance();
		actionTask.enqueue(guiAction);
	}
	
    /**
     * The list view's tag carries the argument Bundle, with the selected items under "items". The
     * clicked row's drawable resource picks the action.
     */
    DialogInterface.OnClickListener pictureTimelineItemClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            try
            {
                AlertDialog dlg = (AlertDialog)dialog;
                Bundle args = (Bundle)dlg.getListView().getTag();
                ListView listView = dlg.getListView();
                @SuppressWarnings("unchecked")
				ArrayAdapter<ContextMenuItem> adapter = (ArrayAdapter<ContextMenuItem>)listView.getAdapter();
                ContextMenuItem item = adapter.getItem(which);
                @SuppressWarnings("unchecked")
				ArrayList<ContentItem> items = (ArrayList<ContentItem>) args.getSerializable("items");

                switch (item.getResource())
                {
                case R.drawable.icon_menu_album:
                {
                    // The album dialog targets the node currently shown.
                    args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
                    args.putSerializable("destinationNodeId", currentNode.getNodeId());
                    args.putString("title", item.getName());
                    showDialog(10007, args);
                }
                break;

                case R.drawable.icon_menu_transfer_to:
                {
                	args.putString("title", getString(R.string.label_transfer_to));
                	args.putInt("transfer", 1);
                	showDialog(10006, args);
                }
	            break;

                case R.drawable.icon_menu_slideshow:
                	openSlideShow(items, null);
                break;
                }
            } 
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            // Dialog 10017 is removed even when the action threw, so it is rebuilt on its next
            // showing.
            removeDialog(10017);
        }
    };

	Animation.AnimationListener collapseListener = new Animation.AnimationListener() 
	{
		public void onAnimationStart(Animation animation) {}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationEnd(Animation animation) 
		{
			// The bar is hidden only when the collapse animation ends, so the animation stays
			// visible while it runs.
			nowPlayingBar.getView().setVisibility(View.GONE);
		}
	};

	public static Object getSyncObject() 
	{
		return syncObject;
	}
	
	private void resetWebView()
	{
		try
		{
        	// The raw stub is loaded as UTF-8 HTML. On any failure the view falls back to a blank
        	// page.
        	InputStream is = this.getResources().openRawResource(R.raw.webstub);
            int size = is.available();
            byte[] buf = new byte[size];
			is.read(buf);
			String html = new String(buf);
            vaultWebView.loadData(html, "text/html", "UTF-8");
		}
		catch(Exception e)
		{
            vaultWebView.loadUrl("about:blank");
			Log.e("resetWebView", e.toString());
			e.printStackTrace();
		}
	}

	public static boolean isAndroid30()
	{
		return Helper.isAndroid30();
	}
	
	public void reinitializeCurrentNode()
	{
		// Only Facebook and Flickr nodes are rebuilt, with id "0". Any other current node is left
		// as it is.
		if (this.currentNode instanceof NodeFacebook)
		{
			currentNode = NodeFactory.createNode(NodeFactory.NodeType.Facebook, "0", this.getApplicationContext(), this);
		}
		else if (currentNode instanceof NodeFlickr)
		{
			currentNode = NodeFactory.createNode(NodeFactory.NodeType.Flickr, "0", this.getApplicationContext(), this);
		}
	}
    /** Called when the activity is first created. */
	@SuppressLint({ "NewApi", "NewApi" })
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		// Lifting every thread-policy check lets disk and network calls run on the main thread
		// without raising StrictMode violations. This is set before anything else in onCreate.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		// This stays true until the end of the full start-up path. The no-SD-card,
		// disabled-handset and low-memory branches return without clearing it.
		inOnCreate = true;
        super.onCreate(savedInstanceState);
        Log.d("MediaHub","onCreate 1");
        if(!isSDCardPresent())
        {
            showDialog(10029, null);
        }
        else
        {
            // The singleton is published under the same lock that getSyncObject hands out, so
            // other threads see this instance consistently.
            synchronized(syncObject)
            {
                singletone = this;
            }

            preferences = getSharedPreferences("norritix", Context.MODE_PRIVATE);
            editor = preferences.edit();            
            
            configEnableWifi             = getBoolean(R.bool.config_enable_wifi);
            configShowExtraWifiPrompt    = getBoolean(R.bool.config_show_extra_wifi_prompt);
            configIsHandset              = getBoolean(R.bool.config_is_handset);
            configWifiUnlockMulticast    = getBoolean(R.bool.config_wifi_unlock_multicast);
            configHideLeftBar            = getBoolean(R.bool.config_hide_left_bar);
            configDisableHandset         = getBoolean(R.bool.config_disable_handset);
            configUseActionBarIfAvailable= getBoolean(R.bool.config_use_action_bar_if_available);
            configUseNowPlayingBar       = getBoolean(R.bool.config_use_now_playing_bar);
            configRequireFlash           = getBoolean(R.bool.config_require_flash);
            configDragAndDrop            = getBoolean(R.bool.config_drag_and_drop);
            configShowSelected           = getBoolean(R.bool.config_show_selected);
            
        	if(configIsHandset && configDisableHandset)
        	{
	        	showDialog(10036, null);
        	}
        	else
        	{
				ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  // Get activity manager
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();  // Create a new empty MemoryInfo object
				activityManager.getMemoryInfo(memoryInfo);  // Fill the memoryInfo object with the current memory information
				// 10 * 1024 * 1024 = 10,485,760 bytes. Below that much available memory, only a
				// dialog is shown and the rest of start-up is skipped.
				int minMemory = 10 * 1024 * 1024;
				
				boolean lowMemory = memoryInfo.availMem < minMemory;
	            if (lowMemory) 
	            {
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setMessage(getString(R.string.message_low_memory));
					alert.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							// Either cancelling or confirming the low-memory dialog closes the
							// activity. singletone is already this instance at this point.
							singletone.finish();
						}
					});
					alert.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							singletone.finish();
						}
					});
					alert.show();
	            }
	            else
	            {
					Helper.GetDisplayMetrics();
					
					// requestWindowFeature must run before setContentView further down, or Android
					// throws.
					if (!usesActionBar())
					{
						requestWindowFeature(Window.FEATURE_NO_TITLE);
					}
			        mViewIndexes.put(ContentItem.ContentType.Music, this.getResources().getStringArray(R.array.music_button_id));
			        mViewIndexes.put(ContentItem.ContentType.Photo, this.getResources().getStringArray(R.array.pictures_button_id));
			        mViewIndexes.put(ContentItem.ContentType.Video, this.getResources().getStringArray(R.array.videos_button_id));
			        mViewIndexes.put(ContentItem.ContentType.Document, this.getResources().getStringArray(R.array.document_button_id));
			        
			        musicStrs = getResources().getStringArray(R.array.music_button_labels);
			        musicIcons = getResources().getStringArray(R.array.music_button_icons);
			        picturesStrs = getResources().getStringArray(R.array.pictures_button_labels);
			        picturesIcons = getResources().getStringArray(R.array.pictures_button_icons);
			        videosStrs = getResources().getStringArray(R.array.videos_button_labels);
			        videosIcons = getResources().getStringArray(R.array.videos_button_icons);
			        documentsStrs = getResources().getStringArray(R.array.documents_button_labels);
			        documentsIcons = getResources().getStringArray(R.array.documents_button_icons);
			        
					getWindow().setFormat(PixelFormat.RGBA_8888);
					setContentView(R.layout.main);
					
					// Padding is stored as left, top, right, bottom. If the layout is missing, all
					// four stay 0.
					mRootLayout = findViewById(R.id.SubRootRelativeLayout);
					if(mRootLayout != null)
					{
						this.mInitialPadding[0] = this.mRootLayout.getPaddingLeft();
						this.mInitialPadding[1] = this.mRootLayout.getPaddingTop();
						this.mInitialPadding[2] = this.mRootLayout.getPaddingRight();
						this.mInitialPadding[3] = this.mRootLayout.getPaddingBottom();
					}
					
					tempFileCache = new TempFileCache();

					// A fresh start opens the Gallery node. A restored start reopens the node
					// saved under "cur_node_type" and "cur_node_id".
					if (savedInstanceState == null)
					{
						changeNode(NodeFactory.NodeType.Gallery);
					}
					else
					{
						changeNode((NodeFactory.NodeType)savedInstanceState.getSerializable("cur_node_type"),
								(String)savedInstanceState.getSerializable("cur_node_id"));
					}
					// A null service singleton means playback is not running yet. The streamer,
					// cache wipe and create callback are set up before startService, so the
					// callback is in place when the service comes up.
					if(PlaybackService.singletone == null)
					{
						mediaStreamer = new StreamMedia();
						tempFileCache.deleteCache();

						showLoadingMedia = true;
						
						PlaybackService.onCreateEvent = new OnEvent()
						{
							@Override
							public void event() 
							{
								if(configUseNowPlayingBar)
								{
									if(nowPlayingBar != null)
										nowPlayingBar.init();
									setOnChangePlayableListener();
								}
								else
								{
									// The music now-playing view is initialised here, from the
									// service callback, and is skipped in the view loop below.
									if(musicNowPlayingView != null)
										musicNowPlayingView.init();
								}
								setOnChangePlayableListener();
							}
						};
						startService(new Intent(getApplicationContext(), PlaybackService.class));
						
						startService(new Intent(getApplicationContext(), SmartBackupAgent.class));
					}
					else
					{
						// The service is already running, so no loading indicator is wanted here.
						// It is switched back on further down after a garbage collection.
						showLoadingMedia = false;
					}
					
					if(mWifiHandler == null)
						mWifiHandler = new WifiHandler();
	
					// webServer is static and survives activity recreation, so the server starts
					// only once per process. The multicast lock is taken before the server starts
					// listening.
					if (webServer == null)
					{
						if(configEnableWifi)
						{
							if(configWifiUnlockMulticast)
							{
								WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
								multicastLock = wifiManager.createMulticastLock("wifilync");
								multicastLock.acquire();
							}
							startWebServer();
						}
					}
					
					declareDevice();
					
					if (gs == null)
					{
						gs = new GalleryScanCamera(this .getApplicationContext());
						gs.scan();
					}
					
		            thumbnailCacheHelper = new ThumbnailCacheHelper(this.getApplicationContext());
		            
		            loadingMediaIsShown = false;
		            
				    // The drop listener exists only when isAndroid30 is true. On other versions
				    // mOnItemDropListener stays null.
				    if(isAndroid30())
					{
						mOnItemDropListener = new View.OnDragListener()
						{
						    @Override
						    public boolean onDrag(View v, DragEvent event)
						    {
						        final int action = event.getAction();

						        switch(action)
						        {
						        case DragEvent.ACTION_DRAG_STARTED:
						            return true;

						        case DragEvent.ACTION_DRAG_LOCATION:
						            return true;

						        case DragEvent.ACTION_DRAG_ENDED:
						            return true;

						        case DragEvent.ACTION_DROP:
						        	Log.d("MediaHub", "DragEvent.ACTION_DROP");
						        	// The target view's tag names the node. A drop onto the node
						        	// already shown does nothing but is still consumed. The drag's
						        	// local state must be the Bundle describing the items.
						        	String sTag = (String)v.getTag();
						        	NodeFactory.NodeType  nodeType = NodeFactory.GetTypeFromHash(sTag);
						            if (nodeType != currentNode.getNodeType())
						            {
						            	NodeBase destinationNode = NodeFactory.createNode(nodeType, null, getApplicationContext(), NorriTixActivity.this);
										Bundle bundle = (Bundle)event.getLocalState();
										transferToNode(bundle, destinationNode, false);
						            }
						            return true;
						        }
						        return false;
						    }
						};
					}
					
			        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
					Log.d("OnCreate","6");
					initLeftBar();
					
					// Nodes are loaded only on a fresh start. A restored start relies on
					// changeNode above.
					if (savedInstanceState == null) 
					{
	                    loadNodes();
					}
					
					initTopBar();
					
					initRightBar();

					initViews();
					
					Button btn = (Button)findViewById(R.id.Backup);
					if(btn != null)
					{
						btn.setOnClickListener(new View.OnClickListener() 
						{
							public void onClick(View v) 
							{
								PrepareBackupList();
							}
						});
					}
					
					if (savedInstanceState != null) 
					{
	                    if (savedInstanceState.containsKey("fullScreen")) 
	                    {
	                        setFullScreen(savedInstanceState.getBoolean("fullScreen"));
	                    }
					}
					
					changeNodeButton = (Button)findViewById(R.id.ChangeNodeButton);
					if(changeNodeButton != null)
					{
						changeNodeButton.setOnClickListener(new View.OnClickListener() 
						{
							public void onClick(View v) 
							{
								Intent i = new Intent(getApplicationContext(), NodeSelectionActivity.class);
								startActivityForResult(i, 11001);
							}
						});
					}
					
					setLeftBarBtnChecked(0);

					// Login runs only on a fresh start, not after recreation.
					if (savedInstanceState == null) 
					{
						loginToNode(false);
					}
					
					// musicNowPlayingView is left out because the playback service callback
					// initialises it.
					for (int i = 0; i < views.size(); i++)
					{
						DefaultView v = (DefaultView)views.values().toArray()[i];
						if(v != null)
						{
							if(v != musicNowPlayingView)
								v.init();
						}
					}
					
					if(!showLoadingMedia)
					{
						showLoadingMedia = true;
						System.gc();
					}
					// Each list is fetched only for media the current node supports. Without a
					// current node, none are fetched.
					if(currentNode != null && currentNode.supportsMusic())
						updateMusicList();
					if(currentNode != null && currentNode.supportsVideos())
						updateVideoList();
					if(currentNode != null && currentNode.supportsPhotos())
						updatePhotoList();
					if(currentNode != null && currentNode.supportsDocuments())
						updateDocumentsList();
					
					// The backup queue always comes from the Gallery node, whichever node is
					// current.
					new LoadBackupQueueTask(NodeFactory.getNode(NodeFactory.NodeType.Gallery)).execute();

					Log.d("MediaHub", "onCreate 2");

					inOnCreate = false;
	            }
			}
        }
    }
	
	private boolean getBoolean(int configResId)
	{
		return getResources().getBoolean(configResId);
	}

	public void startWebServer()
	{
		if(!configEnableWifi)
			return;
		// Any running server is stopped first. The list of visible machines is cleared because it
		// belongs to the old server.
		if(webServer != null)
		{
			webServer.stopWebServer();
			webServer = null;
			mVisibleMachines.clear();
		}

		// try the ports 29080..29089 until the server starts
		for(int i = 0; i < 10; i++)
		{
			int tryport = 29080 + i;
			
			try{
				webServer = WebServer.createInstance(tryport, 
						NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0", getApplicationContext(), this),
						this.mHandler, 
						getApplicationContext());
				break;
			}
			catch(IllegalArgumentException e)
			{
				Log.d("startWebServer","failure");
				e.printStackTrace();
				// Any failure moves on to the next port. If all ten ports fail, webServer stays
				// null.
				continue;
			}
			catch(Exception e)
			{
				Log.d("startWebServer","failure");
				e.printStackTrace();
			}
		}
	}
    private Handler mWifiHandler = null;

    /** Base address of the device pool this device declares its web server to; a test points it at loopback. */
    static String DEVICE_POOL_SERVER = "http://www.devicepool.example/";
    
    private void declareDevice()
    {
        new Thread(new Runnable() 
        {
            public void run() 
            {
                try 
                {
	            	// This runs off the main thread because it makes an HTTP request. If no web
	            	// server exists, this line throws, and the exception is only logged below.
	            	int iPort = NorriTixActivity.webServer.getPort();
	            		
	                String sIpAddress = WebServer.wifiIPAddress;

					Log.d("MediaHub","DeclareDevice ip address: " + sIpAddress + " port " + String.valueOf(iPort));
	
	                String sUrl = String.format(DEVICE_POOL_SERVER + "wifipool/setget.php?iip=%s:%d&os=Android&a=q",  
	                                             sIpAddress, iPort);
					// Announce this device's address with a GET request
					HttpClient httpclient = new DefaultHttpClient();
					HttpResponse response = httpclient.execute(new HttpGet(sUrl));
					Log.d("MediaHub","DeclareDevice responce: " + response.getStatusLine().getReasonPhrase());
	            } 
	            catch (Exception e) 
	            {
	                e.printStackTrace();
	            }            
            }
        }).start();
    }

	private void initNodes()
	{
	    try
	    {
	        // Each entry must match a NodeType constant exactly. An unknown name makes valueOf
	        // throw, which stops the remaining entries.
	        String[] nodeNamse = getResources().getStringArray(R.array.initial_nodes);
	        
	        // The list is cleared first so that calling this again does not add duplicates.
	        initialNodes.clear();
	        
	        for (String string : nodeNamse)
            {
	            NodeFactory.NodeType nodeType = NodeFactory.NodeType.valueOf(string);
	            initialNodes.add(nodeType);
	            
	            addNode(nodeType, "0");
            }
	    }
	    catch (Exception e)
	    {
	        Log.e("initNodes", e.toString());
	        e.printStackTrace();
        }
	}
    
	private void refreshCurrentNodeAndMedia()
	{
		// A refresh happens only once the active media type has fully loaded. Otherwise the call
		// does nothing.
		if(currentNode != null && currentNode.mediaFullyLoaded(activeContentType))
		{
			toggleLoadingDialog(true);

			this.currentNode.clear(activeContentType);
			
			switch (activeContentType) {
			case Music:
				// A null list makes the following update fetch it again from the node.
				musicList = null;
				clearMusicLists();
				updateMusicList();
				break;
			case Photo:
				clearPhotoLists();
				updatePhotoList();
				break;
			case Video:
				videoList = null;
				updateVideoList();
				break;
			case Document:
				documentsList = null;
				updateDocumentsList();
				break;
			default:
				break;
			}
		}
	}
	
    private void PrepareBackupList()
    {
        GalleryNode gallery = (GalleryNode)NodeFactory.getNode(NodeFactory.NodeType.Gallery);
        // While a manual backup runs or has just finished, the progress screen opens instead of
        // starting another backup.
        if (gallery.manualBackupIsRunning() || gallery.manualBackupJustFinished())
        {
            Intent intent = new Intent(getApplicationContext(), BackupProgressActivity.class);
            startActivity(intent);
        }
        else
        {
            NetInfo netInfo = new NetInfo(getApplicationContext());
            NetworkInfo networkInfo = netInfo.getCurrentNetworkInfo();
            
            // With no network, isNetworkConnected handles the message itself and nothing else
            // happens.
            if (isNetworkConnected(R.string.message_backup_needs_network))
    		{
		        // A backup is allowed over Wi-Fi, or over mobile data only if the user enabled
		        // that for backups. Otherwise dialog 10040 is shown.
		        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || 
		            isMobileDataEnabledForUserBackup(getApplicationContext()))
		        {
		            NodeVault nodeVault = (NodeVault) NodeFactory.createNode(NodeFactory.NodeType.Vault, null, getApplicationContext(), this);
		            if (!nodeVault.isLoggedIn())
		            {
		                // A silent login is tried first. The setup wizard opens only when that
		                // fails, and its result returns under request 11003.
		                if (!nodeVault.silentLogin(true))
		                {
		                    // Show login screen
	                        Intent loginIntent = new Intent(getApplicationContext(), SetupWizardActivity.class);
	                        loginIntent.putExtra(SetupWizardActivity.FOR_BACKUP, true);
	                        startActivityForResult(loginIntent, 11003);
		                }
		                else
		                {
		                    showDialog(10002);
		                }
		            }
		            else
		            {
		                // The gallery must be fully loaded before the backup dialog opens.
		                // Otherwise only a toast is shown.
		                if(!gallery.mediaFullyLoaded())
		                {
		            		Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_gallery_not_ready)), Toast.LENGTH_LONG).show();
		                }
		                else
		                {
		                    showDialog(10037);
		                }
		            }
		        }
		        else
		        {
		            showDialog(10040);
		        }
    		}
        }
   }

	private Dialog createBackupDialog() 
	{
		return new BackupSettingsDialog(this, R.style.DialogsTheme);
	}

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

		return alert.create();
	}

	public static boolean isMobileDataEnabledForUserBackup(Context context) {
		// Mode 0 is Context.MODE_PRIVATE. Backup over mobile data stays off until the user enables
		// it.
		SharedPreferences prefs = context.getSharedPreferences("UserBackup", Context.MODE_PRIVATE);
		boolean result = prefs.getBoolean("UseMobileData", false);

		return result;
	}

	public static void setMobileDataEnabledForUserBackup(Context context, boolean enabled) {
		SharedPreferences prefs = context.getSharedPreferences("UserBackup", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();

		editor.putBoolean("UseMobileData", enabled);
		// commit writes synchronously, so the setting is stored before the caller continues.
		editor.commit();
	}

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
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
    	// Cases 2 and 11004 share one handler. With RESULT_OK the result Intent must carry extras,
    	// and "CurrentView" must be the exact name of a ViewIndex constant.
    	switch (requestCode) {
        
    	case 2:
    	case 11004:
    		if(resultCode == RESULT_OK){
    			final Bundle extras = data.getExtras();
    	        // valueOf matches by constant name, so renaming a ViewIndex constant breaks any
    	        // sender that still passes the old name. An unknown name throws
    	        // IllegalArgumentException.
    	        final ViewIndex viewIdx = ViewIndex.valueOf(extras.getString("CurrentView"));
    	        
    	        // extras and viewIdx are final so the deferred GuiAction can capture them.
    	        callSerially(new GuiAction ()  {
    	    		@Override
					public boolean doGuiAction() {
	    	    		setActiveContentType(ContentType.Photo);
	    	    		setRightBarBtnChecked(viewIdx);
	    	            ContentItem item = (ContentItem) extras.get("Image");
	    	            if(item == null){
	    	            	// Without an "Image" extra, the first selected photo is used instead.
	    	            	// item can still be null here.
	    	            	item = getFirstSelelectedItem(ContentType.Photo);
	    	            }
	    	            
	    	    		if (viewIdx == ViewIndex.PICTURES_THUMBS_VIEW && item != null){
	    	    			// Clear every selection first so the returned item ends up the only
	    	    			// selected thumbnail.
	    	    			picturesThumbsView.deselectAll();
	    	    			item.setSelected();
	    	    		}
	    	    		
	    	    		if(viewIdx == ViewIndex.PICTURES_FULLSIZE_VIEW){
	    	    			getPicturesFullsizeView().showView();
	    	        		getPicturesFullsizeView().loadImage(item);
	    	    		}
						return true;
					}
    	        });
    		}
    		break;
    	case 11002:
    		if(resultCode == RESULT_OK) {
    			// Save new image on selected gallery
    			String path = data.getStringExtra("path");
    			ContentItem origItem = getPhotoList().findItem(path);
    			// origIdx is read before the edited copy is inserted. The copy goes right after
    			// the original: an original at index 4 puts the copy at 5.
    			int origIdx = getPhotoList().find(origItem);
    			getPicturesFullsizeView().showView();
    			getPicturesFullsizeView().loadImage(origItem);
    			// Save new file if exists
    			String filename = data.getStringExtra("uri");
    			if(origItem != null && filename != null){
                    GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeType.Gallery, "0", getApplicationContext(), singletone);
    				// The copy starts with id -1 and gets its real id from addToStore below.
    				PhotoItem item = (PhotoItem)ContentItem.createSimilar(origItem, gallery, filename, -1);
    				int id = gallery.addToStore(item);
                    item.setID(id);
    				
                    ContentList cl = gallery.getPhotoList();
                    cl.add(origIdx+1, item);
                    
                    // Sync and refresh only after the list insert, so the views pick up the new
                    // item.
                    singletone.updatePhotoItems ();
                    singletone.getPicturesThumbnailView().updateSingleItem();
                    singletone.getPicturesFolderView().updateSingleItem();
    			}
    		} else {
    			// Otherwise show the original image again
                int itemIndex = data.getIntExtra("originIndex", 0);
    	        ContentItem item = getPhotoList().getList().get(itemIndex);
    			getPicturesFullsizeView().showView();
	    		getPicturesFullsizeView().loadImage(item);
    		}
    		break;
    	case 11003:
    		if(resultCode == RESULT_OK){
    			// Nodes are added, removed and saved before showNode switches to one of them.
    			configureSocialNetworksFromIntent(data);
    			showNode(data);
    		} else {
    			Log.d("Jalrorio", "SetupWizard result failed");
    			navigateToGallery();
    		}
    		break;
    	case 11001:
    		if(resultCode == RESULT_OK){
    			final String nodeName = data.getStringExtra(NodeType.class.getName());
    			callSerially(new GuiAction() {					
					@Override
					public boolean doGuiAction() {
						// An empty or missing hash leaves the current node untouched and reports
						// false.
						if(nodeName != null && nodeName.length() > 0){
	    					NodeType nodeType = NodeFactory.GetTypeFromHash(nodeName);
	    			        String nodeId = NodeFactory.GetIdFromHash(nodeName);
	    			        setLeftBarBtnChecked(getLeftBarIndex(nodeName));
	    			        // Lists and views are cleared before changeNode so no items from the
	    			        // previous node remain.
	    			        clearLists();
	    			        resetViews();
	    			        changeNode(nodeType, nodeId);
	    					loginToNode(false);
	    					setTabsEnabled();
	    			        vaultWebView.stopLoading();
	    			        return true;
	    				}
						return false;
					}
				});
    		}
    		break;
    	case 20001:
    		if (resultCode == RESULT_OK) {
    			String nodeHash = data.getStringExtra(NodeType.class.getName());
    			if(nodeHash != null && nodeHash.length() > 0){
                    NodeType nodeType = NodeFactory.GetTypeFromHash(nodeHash);
                    String nodeId = NodeFactory.GetIdFromHash(nodeHash);
                    // This acts on an already registered node rather than switching to it, so
                    // lists and views stay as they are.
                    NodeBase node = NodeFactory.getNode(nodeType, nodeId);
    				node.postLogin();
    			}
    		}
    		break;
        default:
            break;
    	}
    }
    
    private void showNode(Intent data){
    	if(data != null){
			boolean bBackup = data.getBooleanExtra("showBackup", false);
			Log.d("Jalrorio", "showNode, backup = " + String.valueOf(bBackup));
			if(bBackup) {
                PrepareBackupList();
			} else {
				// "showNode" holds a NodeType ordinal, and -1 means none, which falls back to the
				// gallery. Reordering NodeType changes which node an ordinal selects.
				final int node = data.getIntExtra("showNode", -1);
				if(node == -1){
					navigateToGallery();
				} else {
					final NodeType nodeType = NodeType.values()[node];
					Log.d("Jalrorio", "showNode type = " + nodeType.toString());
					callSerially(new GuiAction() {					
						@Override
						public boolean doGuiAction() {
							setLeftBarBtnChecked(node);
					        clearLists();
					        resetViews();
					        changeNode(nodeType);
							loginToNode(false);
							setTabsEnabled();
					        vaultWebView.stopLoading();
					        return true;
						}
					});
				}
			}
		}
    }
    	
	private void updateMusicList() {
		if (musicList == null) {
			// Show the loading dialog only for the active tab, on a logged-in node that supports
			// this type and has not fetched it yet.
			if (showLoadingMedia && activeContentType == ContentType.Music 
					&&  currentNode.isLoggedIn() 
					&& currentNode.supportsMusic() 
					&& currentNode.isMusicListNull())
				toggleLoadingDialog(true);
			// The static list is filled once and kept until it is nulled. If getClonedList returns
			// null, the adapters are left alone and the next call retries.
			musicList = currentNode.getClonedList(ContentType.Music);
		}
		
		if (musicList != null) {
			updateMusicAdapters();
		}
	}
	
	private void updateMusicAdapters(){
		musicSongsView.updateAdapter(getMusicList().getList());
		musicGenresView.updateAdapter();
		musicArtistsView.updateAdapter();
		musicAlbumsView.updateAdapter();
		musicPlaylistsView.updateAdapter();
		searchResultView.updateItems();
	}
	
	private void configureSocialNetworksFromIntent(Intent data){
		ArrayList<String> activeNodes = data.getStringArrayListExtra("activeNodes");
		ArrayList<String> inactiveNodes = data.getStringArrayListExtra("inactiveNodes");
		if (activeNodes != null) {
			for (String activeNode : activeNodes) {
				// valueOf throws on any name that is not a NodeType constant. Every node here uses
				// id "0".
				NodeType nodeType = NodeType.valueOf(activeNode);
				addNode(nodeType, "0");
			}
		}
		if (inactiveNodes != null) {
			for (String inactiveNode : inactiveNodes) {
				NodeType nodeType = NodeType.valueOf(inactiveNode);
				removeNode(nodeType, "0");
			}
		}
		// Saved once after both loops, even when neither list was supplied.
		saveNodes();
	}
	
	private void updateVideoList() {
		if (videoList == null) {
			if (showLoadingMedia && activeContentType == ContentType.Video 
					&& currentNode.isLoggedIn() 
					&& currentNode.supportsVideos()
					&& currentNode.isVideoListNull())
				toggleLoadingDialog(true);
			videoList = currentNode.getClonedList(ContentType.Video);
		}
		
		if (videoList != null){
			updateVideoAdapters();
		}
	}
	
	private void updateVideoAdapters(){
		videosThumbsView.updateAdapter(getVideoList().getList());
		videosDetailsView.updateAdapter(getVideoList().getList());
		getVideosPlaylistsView().updateAdapter();
		searchResultView.updateItems();
	}
	
	private void updatePhotoList() {	
		// Locking on currentNode keeps the null check and the assignment together for any other
		// code holding the same lock.
		synchronized(currentNode) {
			if (getPhotoList() == null) {
				if (showLoadingMedia && activeContentType == ContentType.Photo 
						&& currentNode.isLoggedIn()
						&& currentNode.supportsPhotos()
						&& currentNode.isPhotoListNull())
					toggleLoadingDialog(true);
				photoList = currentNode.getClonedList(ContentType.Photo);
			}
			
			if (getPhotoList() != null) {
				Log.d("updatePhotoList", "" + getPhotoList().getList().size());
				updatePhotoAdapters();
			}
		}
	}
	
	private void updatePhotoAdapters(){
		picturesThumbsView.updateAdapter();
		getPicturesFullsizeView().updateAdapter(getPhotoList().getList());
		getPicturesTimelineView().updateAdapter(getPhotoList().getList());
        picturesFolderView.updateAdapter();
        searchResultView.updateItems();
	}
	
	private void updateDocumentsList() {	
		if (documentsList == null) {
			if (showLoadingMedia && activeContentType == ContentType.Document 
					&& currentNode.isLoggedIn()
					&& currentNode.supportsDocuments() 
					&& currentNode.isDocumentListNull())
				toggleLoadingDialog(true);
			documentsList = currentNode.getClonedList(ContentType.Document);
		}
		
		if (documentsList != null) {
			documentsListView.updateAdapter(documentsList.getList());
		}
	}
	
	public void updatePhotoItems (){
		// Node data is synced before the views refresh.
		currentNode.syncLists(ContentType.Photo, getPhotoList());
		currentNode.syncPlayLists(ContentType.Photo, photoAlbums);
        picturesFlowView.updateItems();
        picturesThumbsView.updateItems();
        ContentList photoList = getPhotoList();
        // The timeline is skipped while no photo list is loaded.
        if (photoList != null) {
        	getPicturesTimelineView().updateItems(getPhotoList().getList());
        }
        picturesFolderView.updateItems();
        getPicturesFullsizeView().updateItems();
        searchResultView.updateItems();
    }
	
	private void updateVideoItems(boolean onlyNotify){
		currentNode.syncLists(ContentType.Video, videoList);
		currentNode.syncPlayLists(ContentType.Video, videoPlaylists);
        // With onlyNotify true, the views are only notified and the adapters are not rebound.
        if(videoList != null && !onlyNotify){
			updateVideoAdapters();
        }
        videosThumbsView.updateItems();
        videosPlaylistsView.updateItems();
        videosDetailsView.updateItems();
        videosFullsizeView.updateItems();
        videosFullsizeView.reloadPreview();
        searchResultView.updateItems();
    }
	
	public void updateDocumentsItems (){
		currentNode.syncLists(ContentType.Document, documentsList);
		documentsListView.updateItems();
		searchResultView.updateItems();
    }
	
	/**
	 * o[0], if it is a Boolean, says whether to stop playback before the adapters are rebound. Any
	 * other argument is ignored.
	 */
	private void updateMusicItems (boolean onlyNotify, Object...o){
    	currentNode.syncLists(ContentType.Music, musicList);
    	currentNode.syncPlayLists(ContentType.Music, musicPlaylists);
    	// Genres, albums and artists are synced only when the node provides them.
    	if(currentNode.getListOfGenres() != null)
    		currentNode.getListOfGenres().sync(listOfGenres);
    	if(currentNode.getListOfAlbums() != null)
    		currentNode.getListOfAlbums().sync(listOfAlbums);
    	if(currentNode.getListOfArtists() != null)
    		currentNode.getListOfArtists().sync(listOfArtists);
 
        musicPlaylistsView.updateItems();
        musicSongsView.updateItems();
        // While the now-playing bar is in use, the full now-playing view is not refreshed here.
        if(!configUseNowPlayingBar) {
        	musicNowPlayingView.updateItems();
        }
        musicAlbumsView.updateItems();
        musicArtistsView.updateItems();
        musicGenresView.updateItems();
        searchResultView.updateItems();

        boolean stopPlayback = false;
        if (o.length > 0 && o[0] instanceof Boolean) {
        	stopPlayback = (Boolean)o[0];
        }
        if(musicList != null && !onlyNotify){

			if(stopPlayback) {
                // Stop playback before swapping the playlist so the old playlist does not keep
                // playing.
                PlaybackService.singletone.stop();
				PlaybackService.singletone.getPlayback().setCurrentPlaylist(getMusicPlaylist_temp());
			}
			updareMusicAdapters();
        }
    }
	
	/**
	 * Unlike updateMusicAdapters, this one does not refresh the search results. updateMusicItems
	 * refreshes them itself.
	 */
	private void updareMusicAdapters() {
		musicSongsView.updateAdapter(musicList.getList());
		musicAlbumsView.updateAdapter();
		musicArtistsView.updateAdapter();
		musicGenresView.updateAdapter();
		musicPlaylistsView.updateAdapter();
	}
	
	public void notifyMusicItems (){
        musicPlaylistsView.updateItems();
        musicSongsView.updateItems();
        if(!configUseNowPlayingBar) {
        	musicNowPlayingView.updateItems();
        }
        musicAlbumsView.updateItems();
        musicArtistsView.updateItems();
        musicGenresView.updateItems();
    }
	
	private void notifyAdapters() {
		// Only music views are notified, and every other content type is a no-op.
		switch(activeContentType){
		case Music:
			notifyMusicItems();
			break;
		case Photo:
			break;
		default:
			break;
		}
	}

  @Override
  public void update(Observable observable, Object data) {
    // Observer callback for node messages. Handling happens in two passes. The first switch acts
    // for any source node, the second only for messages from currentNode.
    if ((data != null) && (data instanceof NodeMessage)) {
      refreshNodeProgressIndicators();
	    NodeMessage msg = (NodeMessage)data;
      // A list update from any node ends the loading dialog, whether or not that node is current.
      if ((msg.messageType == NodeMessage.NodeMessageType.MusicListUpdated)
          || (msg.messageType == NodeMessage.NodeMessageType.VideoListUpdated)
          || (msg.messageType == NodeMessage.NodeMessageType.PictureListUpdated)) {
        toggleLoadingDialog(false);
      }
	    if (msg.error) {
        Bundle b = new Bundle();
        b.putString("title", msg.errorMsg);
        Toast.makeText(getApplicationContext(), msg.errorMsg, Toast.LENGTH_LONG).show();
      }
      // A message from a node that is no longer current still closes the loading dialog, so it
      // cannot stay open for a node that was switched away from.
      if (msg.sourceNode != currentNode) { // The active node has changed in the meantime
	      toggleLoadingDialog(false);
      }
	    // Cases where we need to act regardless of the currently selected node
      switch (msg.messageType) {
        case DeviceNameUpdated:
          refreshNodeName(msg.sourceNode);
          break;

        case BackupListPrepared:
          // The backup dialog opens only once the list reports it is finished, not on each partial
          // preparation message.
          if(msg.finished == true) {
            showDialog(10037);
          }
          break;

        case LoginDone:
          Log.d("Vault", "processing LoginDone 1");
          startedDirectLogin = false;
          if (msg.sourceNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
            removeDialog(10002);
          }
          Log.d("Vault", "processing LoginDone 3");
          // Lists are rebuilt only when the logged-in node is the one on screen. They are cleared
          // before loading so the views do not keep items from the previous node.
          if (msg.sourceNode == currentNode) {
            clearLists();
            toggleLoadingDialog(true);
            switchViewForCurrentNode();
            // Re-applies the content type that was active before the login, with the second
            // argument true.
            setActiveContentType(activeContentType, true);
            if (currentNode.getNodeType() == NodeFactory.NodeType.Vault) {
              updateVaultStorageMeter();
            }
          }
          Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_login_done)), Toast.LENGTH_LONG).show();
          // The pending action belongs to the node that started the login, which may not be the
          // current node. It is cleared after running, so it fires at most once per login.
          if (msg.sourceNode == nodeBeingLoggedIn) {
            if(runAfterLogin != null) {
              new Thread(runAfterLogin).run();
              runAfterLogin = null;
            }
            nodeBeingLoggedIn = null;
          }
          break;

        case LoginFailed:
          removeDialog(10002);
          // A failed login drops the pending action, so it cannot run on a later successful login.
          if (msg.sourceNode == nodeBeingLoggedIn) {
            nodeBeingLoggedIn = null;
            runAfterLogin = null;
          }
          break;

        case BackupLoginDone:
          removeDialog(10002);
          Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_login_done)), Toast.LENGTH_LONG).show();
          PrepareBackupList();
          break;

        case BackupLoginFailed:
          removeDialog(10002);
          // doNotLogin suppresses the backup login dialog after a failure.
          if(!doNotLogin) {
            showDialog(10028); 
          }
          break;
      }

      // Messages to be handled only for the active node
      if (msg.sourceNode == currentNode) {
        if ((msg.messageType == NodeMessage.NodeMessageType.LoadFailed)) {
          toggleLoadingDialog(false);
        } else {
          switch (msg.messageType) {
          case None:
          case LoginDone:
          case DeviceNameUpdated:
          case BackupLoginDone:
          case BackupLoginFailed:
            break;
          case LoginStarted:
            // Nothing...
            break;
          case LoginFailed:
            removeDialog(10002);
            // With doNotLogin set, a failed login shows nothing and startedDirectLogin keeps its
            // value.
            if(!doNotLogin) {
              // A vault re-prompts only when the login was started directly. Other nodes show a
              // toast and then either ask for login again (direct-login nodes) or fall back to the
              // gallery.
              if (currentNode.getNodeType() == NodeFactory.NodeType.Vault) {
                if (startedDirectLogin) {
                  showDialog(10028);
                }
              } else {
                Toast toast = Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_login_fail)), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
                if (currentNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
                  loginToNode(true);
                } else {
                  navigateToGallery();
                }
              }
              startedDirectLogin = false;
            }
            break;
          case LoadStarted:
            // Nothing...
            break;
          case LoadFailed:
            // Nothing...
            break;
          case LoadDone:
            // Nothing...
            break;
          case MusicListUpdated:
            // The final update replaces the local list with a clone of the node's list. Earlier
            // updates go through updateMusicItems, which gets false only while no list has been
            // taken yet and loading is unfinished.
            if(msg.finalUpdateAfterLoadingNode) {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (musicList == null ? 0 : musicList.getList().size()) + " music before clone time is " + System.currentTimeMillis());    
              musicList = currentNode.getClonedList(ContentType.Music);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (musicList == null ? 0 : musicList.getList().size()) + " music at " + System.currentTimeMillis());
              if (musicList != null) {
                musicSongsView.updateAdapter(musicList.getList());
                searchResultView.updateItems();
              }
            } else {
              if(msg.finished) {
                updateMusicItems(true);
              }
              else {
                if(musicList == null) {
                  updateMusicItems(false);
                } else { 
                  updateMusicItems(true);
                }
              }
            }
            
            break;
          case VideoListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              videoList = currentNode.getClonedList(ContentType.Video);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (videoList == null ? 0 : videoList.getList().size()) + " videos at " + System.currentTimeMillis());
              if (videoList != null) {
                videosThumbsView.updateAdapter(videoList.getList());
                videosDetailsView.updateAdapter(videoList.getList());
                searchResultView.updateItems();
              }
            } else {
              if(msg.finished) {
                updateVideoItems(true);
              }
              else {
                if(videoList == null) {
                  updateVideoItems(false);
                } else { 
                  updateVideoItems(true);
                }
              }
            }
            
            break;
          case PictureListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading  photos before clone time is " + System.currentTimeMillis());
              photoList = currentNode.getClonedList(ContentType.Photo);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (photoList == null ? 0 : photoList.getList().size()) + " photos (after clone) at " + System.currentTimeMillis());              
              if (photoList != null) {
                picturesThumbsView.updateAdapter();
                getPicturesTimelineView().updateAdapter(photoList.getList());
                searchResultView.updateItems();
              }
            } else {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " loaded " + (photoList == null ? 0 : photoList.getList().size()) + " photos at " + System.currentTimeMillis());
              updatePhotoItems();
            }
            
            break;
          case MusicPlayListsUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Music);
              if (list != null) 
                musicPlaylists = list.clone();
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (musicPlaylists == null ? 0 : musicPlaylists.getList().size()) + " musicPlaylists at " + System.currentTimeMillis());  
              musicPlaylistsView.updateAdapter();
            } else {
              syncPlaylists(ContentItem.ContentType.Music);
              if (msg.finished)
                musicPlaylistsView.updateAdapter();
              else {
                // Partial playlist updates only refresh the items when the music playlists view is
                // the one showing. Finished or final updates always rebuild the adapter.
                if ((activeContentType == ContentType.Music) && (showedView == ViewIndex.MUSIC_PLAYLISTS_VIEW))
                  musicPlaylistsView.updateItems();
              }
            }
            
            break;
          case VideoPlayListsUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Video);
              if (list != null)
                videoPlaylists = list.clone();
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (videoPlaylists == null ? 0 : videoPlaylists.getList().size()) + " videoPlaylists at " + System.currentTimeMillis());  
              getVideosPlaylistsView().updateAdapter();
            } else {
              syncPlaylists(ContentItem.ContentType.Video);
              if (msg.finished)
                getVideosPlaylistsView().updateAdapter();
              else {
                if ((activeContentType == ContentType.Video) && (showedView == ViewIndex.VIDEOS_PLAYLISTS_VIEW))
                  getVideosPlaylistsView().updateItems();
              }
            }
            
            break;
          case PhotoAlbumListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading photoAlbums before clone time is " + System.currentTimeMillis());
              ListOfPlaylists list = currentNode.getMediaPlaylists(ContentItem.ContentType.Photo);
              if (list != null)
                photoAlbums = list.clone();
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (photoAlbums == null ? 0 : photoAlbums.getList().size()) + " photoAlbums (after clone) at " + System.currentTimeMillis());
              picturesFolderView.updateAdapter();
            } else {
              syncPlaylists(ContentItem.ContentType.Photo);
              if (msg.finished)
                picturesFolderView.updateAdapter();
              else {
                if ((activeContentType == ContentType.Photo) && (showedView == ViewIndex.PICTURES_FOLDER_VIEW))
                  picturesFolderView.updateItems();
              }
            }
            
            break;
          case AlbumCoversUpdated:
          case MusicAlbumListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ArtistAlbumList nodeAlbumsList = currentNode.getListOfAlbums();
              if (nodeAlbumsList != null)
                listOfAlbums = nodeAlbumsList.clone();
              musicAlbumsView.updateAdapter();
            } else {
              syncListOfAlbums();
              musicAlbumsView.updateAdapter();
            }
            break;
          case ArtistListUpdated:
          case ArtistArtUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              ArtistAlbumList nodeArtistsList = currentNode.getListOfArtists();
              if (nodeArtistsList != null)
                listOfArtists = nodeArtistsList.clone();
              musicArtistsView.updateAdapter();
            } else {
              syncListOfArtists();
              musicArtistsView.updateItems();
            }
            break;
          case GenreListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              GenreList nodeListOfGenres = currentNode.getListOfGenres();
              if (nodeListOfGenres != null)
                listOfGenres = currentNode.getListOfGenres().clone();
              musicGenresView.updateAdapter();
            } else {
              syncListOfGenres();
              musicGenresView.updateItems();
            }
            break;
          case TransferStarted:
            // Nothing...
            break;
          case TransferFailed:
            // Nothing...
            break;
          case TransferDone:
            // Nothing...
            break;
          case DocumentListUpdated:
            if (msg.finalUpdateAfterLoadingNode) {
              documentsList = currentNode.getClonedList(ContentType.Document);
              Log.i("Jalrorio", "Node " + currentNode.getNodeNameString() + " finished loading " + (documentsList == null ? 0 : documentsList.getList().size()) + " documents at " + System.currentTimeMillis());
              if (documentsList != null) {
                documentsListView.updateAdapter(documentsList.getList());
                searchResultView.updateItems();
              }
            } else {
              // A partial document update also closes the loading dialog. Music, video and
              // pictures instead rely on the list-update check at the top.
              toggleLoadingDialog(false);
              updateDocumentsItems();
            }
            
            break;
          case BackupQueueUpdated:
            // Nothing...
            break;
          case BackupProgress:
            // Nothing...
            break;
          case BackupCanelled:
            // Nothing...
            break;
          case UserBackupFinished:
            // Nothing...
            break;
          case SmartBackupFinished:
            // Nothing...
            break;
          case BackupFailed:
            // Nothing...
            break;
          case BackupListPrepared:
            // Nothing...
            break;
          case VaultStorageDataUpdated:
            if (currentNode.getNodeType() == NodeFactory.NodeType.Vault) {
              // The cast is guarded by the node-type check above.
              NodeVault.Storage storageData = ((NodeVault) currentNode).getStorageData();
              notifyVaultStorageUpdated(storageData.lUsed, storageData.lCapacity, ((NodeVault) currentNode).getCurrentUser());
            }
            break;
          case OnlineAuthenticationSuccess:
            break;
          case OnlineAuthenticationFail:
            break;
          case NodeDisconnected:
            break;
          case UserBackupReset:
            break;
          default:
		      // Every message type the nodes can send must appear in this switch. Any type not
		      // listed makes update throw, so add new enum values here, even as empty cases.
		      throw new InvalidParameterException(String.format("Message type %s is not supported!", msg.messageType.toString()));
		  }
        }
      }
    }
  }


	public NodeBase getCurrentNode() {
		return this.currentNode;
	}

  private void refreshNodeName(NodeBase node) {
    if (node != null) {
      NodeFactory.NodeType nodeType = node.getNodeType();
      String nodeId = node.getNodeId();
      int index = -1;
      // Buttons are matched by type and id. A button tagged with a bare NodeType counts as having
      // an empty id, so it only matches a node whose id is empty. A button with any other tag kind
      // is skipped.
      for (int i = 0; i < leftBarBtns.size(); i++) {
        // Every left-bar button is cast to ToggleButton here without a check, so the bar must hold
        // only ToggleButtons when a DeviceNameUpdated message arrives.
        ToggleButton button = (ToggleButton)leftBarBtns.get(i);
        NodeFactory.NodeType type = NodeFactory.NodeType.Gallery;
        String sFoundId;
        if (button.getTag() instanceof NodeFactory.NodeType) {
          type = (NodeFactory.NodeType)button.getTag();
          sFoundId = "";
        }
        else if (button.getTag() instanceof String) {
          type = NodeFactory.GetTypeFromHash((String)button.getTag());
          sFoundId = NodeFactory.GetIdFromHash((String)button.getTag());
        }
        else
          continue;
        if ((type == nodeType) && sFoundId.equals(nodeId)) {
          index = i;
          break;
        }
      }
      // Index stays -1 when no button matched, and then nothing is renamed.
      if((index >=0) && (index< leftBarBtns.size())) {
        ToggleButton nodeButton = (ToggleButton)leftBarBtns.get(index);
        if (nodeButton != null) {
          nodeButton.setText(node.getNodeNameString());
          nodeButton.setTextOff(node.getNodeNameString());
          nodeButton.setTextOn(node.getNodeNameString());
          nodeButton.invalidate();
          TextView nodeNameTextView = (TextView)findViewById(R.id.SelectedNodeLabelTextView);
          if (nodeNameTextView != null) {
            nodeNameTextView.setText(node.getNodeNameString());
            nodeNameTextView.invalidate();
          }
        }
      }
    }
  }

  /**
   * Method: setLeftBarBtnChecked
   * @param ind
   * @return true if left bar button index is different than previous index
   */
  public boolean setLeftBarBtnChecked(int ind) {
    // An index outside the bar, such as -1, unchecks every button but is still stored as the
    // selected tab.
    boolean isTabChanged = false;
    for (int i = 0; i < leftBarBtns.size(); i++) {
      if (leftBarBtns.get(i) instanceof ToggleButton) {
        ToggleButton leftBarButtn = (ToggleButton) leftBarBtns.get(i);
        if (i == ind) {
          leftBarButtn.setChecked(true);
        } else {
          leftBarButtn.setChecked(false);
        }
      }
    }

    if (ind != leftTabSelected) {
      leftTabSelected = ind;
      isTabChanged = true;
    }
    return isTabChanged;
  }
  /**
   * Returns the first button whose tag equals the given one, or -1. Every button must have a
   * non-null tag, because getTag().equals is called on each.
   */
  private int getLeftBarIndex(Object tag) {
    for (int i = 0; i < leftBarBtns.size(); i++) {
      if (leftBarBtns.get(i).getTag().equals(tag))
        return i;
    }
    return -1;
  }

  /**
   * When using NodeType as select key then the first one found will handled.
   */
  private int getLeftBarIndex(NodeFactory.NodeType type, String sId) {
    if(leftBarBtns.size() > initialNodes.size() + 1) {
      for (int i = initialNodes.size() + 1; i < leftBarBtns.size(); i++) {
        View v = leftBarBtns.get(i);
        NodeFactory.NodeType nType;
        String sFoundId;
        if (v.getTag() instanceof NodeFactory.NodeType) {
          nType = (NodeFactory.NodeType)v.getTag();
          sFoundId = "";
        }
        else if (v.getTag() instanceof String) {
          nType = NodeFactory.GetTypeFromHash((String)v.getTag());
          sFoundId = NodeFactory.GetIdFromHash((String)v.getTag());
        }
        else
          continue;
        if (type == nType) {
          if (sFoundId.compareToIgnoreCase(sId) == 0) {
            return i;
          }
        }
      }
    }
    return -1;
  }
  /**
   * Persists the node buttons that follow the initial nodes plus one, keyed by their button index.
   * With three initial nodes, the keys start at "4".
   */
  private void saveNodes() {
	try {
      SharedPreferences p = getSharedPreferences("NodeType" , Context.MODE_PRIVATE);
	  android.content.SharedPreferences.Editor e = p.edit();
	  // Clearing first ensures nodes removed from the bar do not stay in the saved set.
	  e.clear();
	  for(int i = initialNodes.size() + 1; i<leftBarBtns.size(); i++) {
          Object tag = leftBarBtns.get(i).getTag();
	      if (tag instanceof NodeFactory.NodeType) {
	        NodeFactory.NodeType type = (NodeFactory.NodeType)tag;
	        e.putString(String.valueOf(i), type.toString());   
	      } else {
	        // Only buttons tagged with a bare NodeType, or with a hash whose id is "0", are saved
	        // as their type name. Other buttons are left out, so the saved keys can have gaps.
	        if(tag instanceof String && NodeFactory.GetIdFromHash((String)tag).compareTo("0") == 0) {
	            NodeFactory.NodeType type = NodeFactory.GetTypeFromHash((String)tag);
	            e.putString(String.valueOf(i), type.toString());
	        }
	      }
	  }
	  e.commit();
	} catch (Exception e) {
		e.printStackTrace();
	}
  }
	
	//============================== root nodes =======================//
	private void loadNodes()
	{
		try
		{		
			// Only the stored values are used, each read as a NodeType name. The keys are ignored.
			SharedPreferences	recentSources = getSharedPreferences("NodeType", Context.MODE_PRIVATE);
			if(recentSources != null)
			{
				Map<String,?> sources = recentSources.getAll();
				Set<String> set = sources.keySet();
				Iterator<String> it = set.iterator();
				while(it.hasNext())
				{
					String strKey = it.next();
					String strObj = sources.get(strKey).toString();
					
					// Per-entry try, so one stored value that is not a NodeType name is skipped
					// without stopping the rest.
					try
					{
						NodeFactory.NodeType		node = NodeFactory.NodeType.valueOf(strObj);
						
			        	// Only node types that need no id are restored, and all of them get id
			        	// "0".
			        	if(!NodeFactory.MustHaveId(node))
			        		addNode(node,"0");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	//===================== add new root node ===================//
	public void addNode(NodeFactory.NodeType node, String sNodeId)
	{
		try
		{
			// A (type, id) pair is added once; a repeat call returns here without inflating
			// anything.
			if ( getLeftBarIndex( node, sNodeId ) > -1 ) // node already exists
	    	 	return;
				 
		    LinearLayout layout = (LinearLayout) findViewById(R.id.TabsButtonsLinearLayout);
		    RelativeLayout btnLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.node_button, null);
		    // The layout and the button carry the same hash tag, so either view identifies the
		    // node.
		    btnLayout.setTag(NodeFactory.CreateHash(node,sNodeId));
		    ToggleButton b = (ToggleButton)btnLayout.findViewById(R.id.NodeButton);
		    NodeBase nodeObj = NodeFactory.createNode(node, sNodeId, getApplicationContext(),this);
		    b.setTag(NodeFactory.CreateHash(node,sNodeId));
		    	
		    b.setOnClickListener(leftButtonClickListener);
		    if(mOnItemDropListener != null)
		    	b.setOnDragListener(mOnItemDropListener);
		    	
		    // The label is replaced only when the inflated button has text, so an empty-text
		    // layout stays icon-only.
		    String nodeNameText = b.getText().toString();
		    if (nodeNameText.length() > 0)
		    {
		    	b.setText(nodeObj.getNodeNameString());
		    	// A ToggleButton redraws its text from textOn/textOff whenever it toggles, so
		    	// setText alone would be overwritten on the first click.
		    	b.setTextOff	(nodeObj.getNodeNameString());
		    	b.setTextOn		(nodeObj.getNodeNameString());
		    }
		    	
		    Drawable dr = getResources().getDrawable(NodeFactory.getNodeIcon(node, getApplicationContext()));
		    // In landscape the icon sits left of the label, and in portrait it sits above. Any
		    // other orientation gets no icon.
		    switch (getResources().getConfiguration().orientation) 
	    	{
		        case Configuration.ORIENTATION_LANDSCAPE:
		        	b.setCompoundDrawablesWithIntrinsicBounds(dr,null, null,null);
	            break;
		        case Configuration.ORIENTATION_PORTRAIT:
		        	b.setCompoundDrawablesWithIntrinsicBounds(null,dr, null,null);
		        default:
		    }
		    
		    btnLayout.findViewById(R.id.RelativeLayoutPB).setVisibility(View.INVISIBLE);
			    
			// The button is tracked before its layout is shown. If an earlier step throws, neither
			// happens.
			leftBarBtns.add(b);	   
			layout.addView(btnLayout);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
    
	private void showSocialNetworkDialog()
	{
		showDialog(10003);
	}
	private void initLeftBar()
	{	  	    
		addNewBtn = (Button) findViewById(R.id.AddNewTabButton);
	    addNewBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				
				showSocialNetworkDialog();
			}
		});	    
	    
	    wifiBtn = (Button) findViewById(R.id.WiFi);
	    if(wifiBtn != null)
	    {	    	
		    wifiBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {				
					showWifiConfigurationActivity();
				}
			});	    
	    }
	    	    
	    // This must exist before initNodes, because addNode appends to it.
	    leftBarBtns = new Vector<Button>();
	    
	    //Load previously added nodes
	    initNodes();
	    
	    //this is a node that provides content
	    Button btn = (Button) findViewById(R.id.ShopTabButton);
	    // The shop button is tagged with CommonViewType instead of a node hash, and it is added
	    // after all node buttons.
	    btn.setTag(CommonViewType.Shop);
	    leftBarBtns.add(btn);		   	    
	    
	    //initialize onClickListner for left bar nodes	    
	    for (int i=0; i<leftBarBtns.size(); i++)
	    {
	    	leftBarBtns.get(i).setOnClickListener(this.leftButtonClickListener);
	    	if(mOnItemDropListener != null)
	    		leftBarBtns.get(i).setOnDragListener(mOnItemDropListener);	    	
	    }
	}
	

    private void loginToNode (boolean autoLogin)
    {
    	loginToNode(currentNode, autoLogin, null);
    }

    /**
     * Returns false and shows dialog 10031 with a title and message when there is no network.
     */
    public boolean isNetworkConnected (int errorStringID)
    {
    	if(!Helper.isNetworkConnected(getApplicationContext()))
    	{    		
    		Bundle b = new Bundle();
    		b.putString("title", getString(R.string.network_connection_error));
    		b.putString("message", getString(errorStringID));
    		showDialog(10031, b);
    		return false;
    	}
    	
    	return true;
    }
    /**
     * Node and callback are stored before the null check, so a null node clears both.
     */
    private void loginToNode (NodeBase node, boolean doAutoLogin, Runnable _runAfterLogin)
    {
		nodeBeingLoggedIn = node;
		runAfterLogin = _runAfterLogin;
    	if ( node != null )
    	{
			NodeBase.LoginMethod loginMethod = node.getLoginMethod();
			
			// Only noLogin nodes may proceed without a network.
			if(loginMethod != NodeBase.LoginMethod.noLogin && !isNetworkConnected(R.string.message_need_network_connection))
				return;
			
			switch ( loginMethod )
	    	{
	    		case directLogin:
	    			if ( ! node.isLoggedIn() )
	    			{
	    				// When silentLogin() returns true, dialog 10002 is shown and the direct
	    				// login is not started.
	    				if ( node.silentLogin() ){
	    					showDialog( 10002 );
	    					return;
	    				}
	    				directLogin( node, doAutoLogin );
	    			}
	    			else
	    				if ( node == currentNode )
						{
	    					// Passing true forces a refresh even though the content type is
	    					// unchanged.
	    					setActiveContentType(activeContentType, true);
	        				switchViewForCurrentNode();
	    				}
	    			break;
	    	
	    		case webLogin:
	    			if ( ! node.isLoggedIn() )
	    				webLogin( node );
	    			else
	    				if ( node == currentNode )
	    				{						
	    					setActiveContentType(activeContentType, true);
	    					switchViewForCurrentNode();
	    				}
	    			break;
	    			
	    		case ownAsyncLogin:
	    			// The view refreshes only when login() returns true and the node is the
	    			// current one.
	    			if ( node.login() && node == currentNode )
	    			{
						setActiveContentType(activeContentType, true);
	    				switchViewForCurrentNode();
					}
	    			break;
	    			
	    		case noLogin:
	    	    	if ( node == currentNode )
	    	    	{
	    	    		// Cached lists are dropped so that the forced refresh below reloads them
	    	    		// from this node.
	    	    		clearMusicLists();
	    	    		clearPhotoLists();
	    	    		videoList = null;
	    	    		documentsList = null;
	    	    		
	    	    		setActiveContentType(activeContentType, true);
	    	    	}
	    			break;
	    	}
    	}
    }

	private ViewIndex getFirstView(ContentType type)
    {
    	// The first name in the list is the default view. valueOf throws if the name is not a
    	// ViewIndex constant.
    	String[] indexes = this.mViewIndexes.get(type);
    	ViewIndex t = ViewIndex.UNDEFINED;    	
    	
    	if(indexes != null && indexes.length > 0)
    		t = ViewIndex.valueOf(indexes[0]);
    	
    	return t;
    }
    
	/**
	 * Only a Boolean in param[0] counts, as the reset flag; any other argument is ignored. Returns
	 * true only when the type changed or a reset was forced.
	 */
	public boolean setActiveContentType(ContentType type, Object ...param) 
	{
		boolean reset = false;
		if(param.length > 0 && param[0] != null && param[0] instanceof Boolean)
			reset = (Boolean)param[0];
		
		// The type is stored first, because updateTabsState reads activeContentType.
		if(activeContentType != type || reset)
		{
			//Set active type
			activeContentType = type;
			
			//update tabs
			updateTabsState();
			
			switch(type)
			{
			case Music:
			{
				if(musicList == null)
					updateMusicList();			
			}
			break;
			case Photo:
			{
				if(getPhotoList() == null)
					updatePhotoList();
			}
			break;
			case Video:
			{
				if(videoList == null)
					updateVideoList();
			}
			break;
			case Document:
			{
				if(documentsList == null)
					updateDocumentsList();
			}
			break;			
			}
			
			//Update first view for active content type
			showView(getFirstView(activeContentType));
						
			updateVaultStorageMeter();
			
			//Update the right bar button state
    		String[] buttonNames = mViewIndexes.get(activeContentType);
    		ViewIndex newIndex = ViewIndex.UNDEFINED;
    		if(buttonNames != null && buttonNames.length > 0)
    		{
    			// Unlike getFirstView, a bad name here falls back to UNDEFINED instead of
    			// throwing.
    			try{
    				newIndex = ViewIndex.valueOf(buttonNames[0]);				
    			}
    			catch(Exception ex){
    				newIndex = ViewIndex.UNDEFINED;
    			}
    		}
    		
    		setRightBarBtnChecked(newIndex);
    		
			return true;
		}
		
		return false;
	}
	
	/**
	 * Re-shows the view of every checked right-bar button among the first strs.length buttons.
	 */
	public void showPreviouslyCheckedView()
	{
		String[] strs = null;
		
		//check if source contains active type
		switch(activeContentType)
		{
		case Music:	strs = musicStrs;break;
		case Photo: strs = picturesStrs;break;
		case Video: strs = videosStrs;break;
		case Document: strs = documentsStrs;break;
		}
		
		if(strs != null)
		{
			//get previously checked view
			for(int i=0; i<rightBarItems.length; i++)
			{
				if(i < strs.length)
				{	
					if(rightBarItems[i].tbtn.isChecked())
					{
						ViewIndex ind = intToViewIndex( (Integer)rightBarItems[i].tbtn.getTag());
						showView(ind);
					}
					
				}
			}
		}
				
	}

	public void setRightBarButtons(ViewIndex ind)
	{
		String[] strs = null;
		String[] indsIconsDown = null;
		
		//check if source contains active type
		switch(activeContentType)
		{
		case Music:	strs = musicStrs;indsIconsDown = musicIcons;break;
		case Photo: strs = picturesStrs;indsIconsDown = picturesIcons;break;
		case Video: strs = videosStrs; indsIconsDown = videosIcons;break;
		case Document: strs = documentsStrs;  indsIconsDown = documentsIcons;break;
		}
		
		if(strs != null)
		{
			for(int i=0; i<rightBarItems.length; i++)
			{
				if(i < strs.length)
				{	
					// The playlists button is found by comparing its label with the localized
					// title. currentNode must be non-null here.
					if(strs[i].equals(getString(R.string.videos_playlists_btn_title)) &&
							!currentNode.supportsVideoPlaylists())
					{
						rightBarItems[i].tbtn.setVisibility(View.INVISIBLE);
					}
					else
					{
						rightBarItems[i].tbtn.setVisibility(View.VISIBLE);
						
						rightBarItems[i].tbtn.setTextOn(strs[i]);	
						rightBarItems[i].tbtn.setTextOff(strs[i]);						
						
						ViewIndex tag = intToViewIndex( (Integer)rightBarItems[i].tbtn.getTag());
						
						// getIdentifier returns 0 when no drawable has that name, and 0 clears the
						// icon.
						int id = getResources().getIdentifier(indsIconsDown[i], "drawable", getPackageName());
						rightBarItems[i].tbtn.setCompoundDrawablesWithIntrinsicBounds(0, id, 0, 0);
						
						// Only the button whose tag maps to ind ends up checked.
						rightBarItems[i].tbtn.setChecked(ind == tag );
					}
				}
				else
					rightBarItems[i].tbtn.setVisibility(View.INVISIBLE);
			}	
		}		
	}
    
	private void initTopBar()
	{
		musicTabBtn = (ToggleButton) findViewById(R.id.TopBarMusicButton);
        picturesTabBtn = (ToggleButton) findViewById(R.id.TopBarPicturesButton);
        videosTabBtn = (ToggleButton)findViewById(R.id.TopBarVideosButton);
        documentsTabBtn = (ToggleButton) findViewById(R.id.TopBarDocumentsButton);

    	// In action-bar mode the top sub-tab layout is hidden. The toggle buttons may then be
    	// null, so each one is checked below.
    	if(usesActionBar())
    	{    		
    		initActionBar();
    		View view = findViewById(R.id.TopSubTabsRelativeLayout);
    		if(view != null)
    		{
    			view.setVisibility(View.GONE);
    		}
    		
    		Log.d("Jalrorio", "Set Pictures Btn in ActionBar");
    	}
    	
    	if ( musicTabBtn != null )
    	{
    		musicTabBtn.setTag(ContentItem.ContentType.Music);
    		musicTabBtn.setOnCheckedChangeListener(mTopButtonCheckListener);
    	}
    	
        if ( picturesTabBtn != null )
        {
        	picturesTabBtn.setTag(ContentItem.ContentType.Photo);
        	picturesTabBtn.setOnCheckedChangeListener(mTopButtonCheckListener);
        }
        
        if ( videosTabBtn != null )
        {
        	videosTabBtn.setTag(ContentItem.ContentType.Video);
        	videosTabBtn.setOnCheckedChangeListener(mTopButtonCheckListener);
        }
        
        if ( documentsTabBtn != null )
        {
        	documentsTabBtn.setTag(ContentItem.ContentType.Document);
        	documentsTabBtn.setOnCheckedChangeListener(mTopButtonCheckListener);
        }
	}
	
	void setOnChangePlayableListener()
	{
		// The listener is installed only when none is set, so repeated calls keep the first one.
		if(PlaybackService.singletone != null 
				&& PlaybackService.singletone.getPlayback() != null 
				&& PlaybackService.singletone.getPlayback().getOnChangePlayableSource() == null){
			PlaybackService.singletone.getPlayback().setOnChangePlayableSource(new OnChangePlayableSource()
	    	{
				@Override
				public void event(final String song,
						final String artist,
						final String album,
						final String albumArt) 
				{					
					notifyMusicItems();
					
					// Only one of the two views is updated, chosen by configUseNowPlayingBar.
					if(configUseNowPlayingBar)
					{
						if(nowPlayingBar != null){
							nowPlayingBar.onChangePlayableSource(song, artist, album, albumArt);
							nowPlayingBar.getView().invalidate();
						}						
					}
					else
					{
						if(musicNowPlayingView != null)
						{
							musicNowPlayingView.onChangePlayableSource(song, artist, album, albumArt);
														
							musicNowPlayingView.getView().invalidate();
						}		
					}
				}
	    	});			
		}
		
	}
	
	private void initActionBar()
	{
		if (usesActionBar())
		{
			final ActionBar bar = getActionBar();
			try{
				// Tabs are rebuilt on every call. A failure while clearing them is ignored.
				bar.removeAllTabs();
			}
			catch(Exception ex){}
    		
				String[] names = getResources().getStringArray(R.array.tabs_ids);
				// Tab order follows R.array.tabs_ids, and a tab is added only if currentNode
				// supports that type. currentNode must be non-null.
				for (int i = 0; i < names.length; i++) {
					if (names[i].equals("MUSIC_TAB") && currentNode.supportsMusic())
	    			{
	    				songsTab = bar.newTab().setText(getString(R.string.music_btn_title));
	    				songsTab.setIcon(R.drawable.icon_music);
	    				ContentTypeFragment fragment = new MusicFragmentTab();
	    				songsTab.setTabListener(new MyTabsListener(fragment));    				
	    				// Adding with false leaves selection to setActionBarTabSelection, which
	    				// follows activeContentType.
	    				bar.addTab(songsTab,false);
	    			}
					else if (names[i].equals("PICTURES_TAB") && currentNode.supportsPhotos())
	    			{
	    				picturesTab = bar.newTab().setText(getString(R.string.pictures_btn_title));
	    				picturesTab.setIcon(R.drawable.icon_pictures);
	    				ContentTypeFragment fragment = new PicturesFragmentTab();
	    				picturesTab.setTabListener(new MyTabsListener(fragment));
	    				bar.addTab(picturesTab,false);
	    			}
					else if (names[i].equals("VIDEOS_TAB") && currentNode.supportsVideos())
	    			{
	    				videosTab = bar.newTab().setText(getString(R.string.videos_btn_title));
	    				videosTab.setIcon(R.drawable.icon_videos);
	    				ContentTypeFragment fragment = new VideosFragmentTab();
	    				videosTab.setTabListener(new MyTabsListener(fragment));
	    				bar.addTab(videosTab,false);
	    			}
					else if (names[i].equals("DOCUMENTS_TAB") && currentNode.supportsDocuments())
	    			{
	    				documentsTab = bar.newTab().setText(getString(R.string.documents_btn_title));
	    				documentsTab.setIcon(R.drawable.icon_documents);
	    				ContentTypeFragment fragment = new DocumentsFragmentTab();
	    				documentsTab.setTabListener(new MyTabsListener(fragment));
	    				bar.addTab(documentsTab,false);
	    			}
				}
    			
    			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    		
    		setActionBarTabSelection();
		}
	}
	
	public static boolean usesActionBar()
	{
		return isAndroid30() && configUseActionBarIfAvailable;	
	}
	
	private void setActionBarTabSelection()
	{
		try
		{
	    	switch(activeContentType)
	    	{
	    	case Music:
	    		// A tab is null when its type was never added.
	    		if(songsTab!= null) songsTab.select();
	    		break;
	    	case Photo:
	    		if(picturesTab!= null) picturesTab.select();
	    		break;
	    	case Video:
	    		if(videosTab!= null) videosTab.select();
	    		break;
	    	case Document:
	    		if(documentsTab!= null) documentsTab.select();
	    	    break;
	    	}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void setTabsEnabled()
	{
		
		try
		{
			// With no current node every tab is disabled. The try covers buttons that are null in
			// action-bar mode.
			musicTabBtn.setEnabled(currentNode != null && currentNode.supportsMusic());
			picturesTabBtn.setEnabled(currentNode != null && currentNode.supportsPhotos());
			videosTabBtn.setEnabled(currentNode != null && currentNode.supportsVideos());
			documentsTabBtn.setEnabled(currentNode != null && currentNode.supportsDocuments());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void updateTabsState()
	{
		setTabsState(activeContentType);
		
		if (usesActionBar())
		    	setActionBarTabSelection();		
	}
	
	private void setTabsState(ContentType type)
	{
		try
		{
			setChecked( musicTabBtn, type == ContentItem.ContentType.Music);
			setChecked( picturesTabBtn, type == ContentItem.ContentType.Photo);
			setChecked( videosTabBtn, type == ContentItem.ContentType.Video);
			setChecked( documentsTabBtn, type == ContentItem.ContentType.Document);			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * The flag is true only while this call changes the state, so code reading it inside the
	 * check-change callback sees a programmatic change.
	 */
	public void setChecked(CompoundButton button, boolean state)
	{
		disableCheckedListener = true;
		button.setChecked(state);
		disableCheckedListener = false;
	}
	
	public boolean setRightBarBtnChecked(ViewIndex ind)
	{		
		// Leaving the full-size video view of a node that plays in the browser resets the web
		// view. currentNode must be non-null.
		if (currentNode.playsInBrowser() && showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW && 
				ind != ViewIndex.VIDEOS_FULLSIZE_VIEW)
				resetWebView();
		
		setRightBarButtons(ind);
	    
		return true;	    
	}
	
	private void initRightBarItem(int ind, int toggleButtonID)
	{
		rightBarItems[ind] = new RightBarItem();
		rightBarItems[ind].tbtn = (ToggleButton) findViewById(toggleButtonID);
		// The Integer tag is the slot index that intToViewIndex reads back.
		rightBarItems[ind].tbtn.setTag(new Integer(ind));
	}
	
	/**
	 * Maps a slot position to the view named at that position for the active type. For example,
	 * with three names, index 2 gives the third name and index 3 gives UNDEFINED.
	 */
	private ViewIndex intToViewIndex(int index)
	{
		// button index 5 is the "now playing" button
		if(index == 5)
			return ViewIndex.MUSIC_NOW_PLAYING;
		
		String[] viewIndexes = mViewIndexes.get(activeContentType);
		if(viewIndexes != null && viewIndexes.length >= index + 1)
			return ViewIndex.valueOf(viewIndexes[index]);
		
		return ViewIndex.UNDEFINED;
	}

	private void initRightBar() {
		searchBtn = (Button) findViewById(R.id.SearchButton);
		nowPlayingItem = new RightBarItem();
		
		nowPlayingItem.tbtn = (ToggleButton) findViewById(R.id.NowPlayingButton);
		
		initRightBarItem(0, R.id.RightBarButton1);
		initRightBarItem(1, R.id.RightBarButton2);
		initRightBarItem(2, R.id.RightBarButton3);
		initRightBarItem(3, R.id.RightBarButton4);
		initRightBarItem(4, R.id.RightBarButton5);

		for (int i = 0; i < rightBarItems.length; i++) {
			rightBarItems[i].tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// setRightBarBtnChecked changes the other toggle buttons, and each change
					// fires this same listener again. The static flag, set around that call, makes
					// those nested callbacks do nothing, so only the button the user touched
					// drives the view switch.
					if (!calledCheckChangedRecursively) {
						// Each button's tag must be an Integer that intToViewIndex maps to a
						// ViewIndex. A missing tag fails at the unboxing.
						final ViewIndex ind = intToViewIndex((Integer) buttonView.getTag());						
						// Unchecking the button of the view already shown is undone, so one button
						// always stays checked. The re-check fires this listener again with
						// isChecked true, and showView then does nothing because that index is
						// already shown.
						if (!isChecked && ind == showedView) {
							buttonView.setChecked(true);
						} else {
							// Any open action mode of the view being left is finished before
							// switching, so its selection state does not stay open over the next
							// view.
							if (usesActionBar() && getCurrentView() != null) {
								ActionMode actionMode = getCurrentView().getActionMode();
								if (actionMode != null)
								{
									actionMode.finish();
								}
							}
							calledCheckChangedRecursively = true;
							setRightBarBtnChecked(ind);
							calledCheckChangedRecursively = false;
							callSerially(new GuiAction()
							{
								@Override
								public boolean doGuiAction()
								{
									notifyAdapters();
									showView(ind);
								    return true;
								}
							});
						}
					}
				}
			});
		}

		// With the bar, each press flips the bar's visibility, whatever isChecked says. Without
		// it, the first press opens the now playing view and forces the button checked, and
		// unchecking while that view is shown goes back to the previously checked view.
		nowPlayingItem.tbtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (configUseNowPlayingBar) {
					if (nowPlayingBar != null) {
						if (nowPlayingBar.getView().getVisibility() == View.GONE) {
							toggleNowPlayingBar(true);
						} else {
							toggleNowPlayingBar(false);
						}
					}
				} else {
					if (showedView != ViewIndex.MUSIC_NOW_PLAYING) {
						showView(ViewIndex.MUSIC_NOW_PLAYING);
						nowPlayingItem.tbtn.setChecked(true);
					} else if (isChecked == false) {
						showPreviouslyCheckedView();
					}
				}
			}
		});
		
		searchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// search dialog
				showDialog(10009);
			}
		});
	}
	
	/**
	 * Screens drawn by the web view have no DefaultView, so this returns null for the shop and for
	 * videos that play in the browser. When showedView is VIDEOS_FULLSIZE_VIEW, currentNode must
	 * not be null.
	 */
	private DefaultView getCurrentView() {
		return (showedView == ViewIndex.SHOP_WEB_VIEW || (showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW && currentNode.playsInBrowser())) ? null : views.get(showedView);
	} // currently shown view

	public void showView(ViewIndex ind)
	{
		System.out.println(ind);
		// Asking for the view already shown is a no-op. showedView is updated last, so
		// getCurrentView still sees the old view during the switch.
		if (showedView != ind) {
			// The web view sits in the same layout as the other views. It is stopped and hidden on
			// every switch, and shown again only for the shop or for browser-played videos.
			vaultWebView.stopLoading(); vaultWebView.setVisibility(View.GONE);
			for (int i = 0; i < views.size(); i++) {
				DefaultView view = (DefaultView) views.values().toArray()[i];
				if (view != null && view.getView() != null && view.getView().getVisibility() != View.GONE) {
					view.hideView();
				}
			}
			if (ind == ViewIndex.SHOP_WEB_VIEW) {
				vaultWebView.setVisibility(View.VISIBLE);
				vaultWebView.loadUrl("https://store.example/onlineContentStore/index.html");
			} else if (ind == ViewIndex.VIDEOS_FULLSIZE_VIEW && currentNode.playsInBrowser()) {
				vaultWebView.setVisibility(View.VISIBLE);
			} else {
				DefaultView view = views.get(ind);
				if (view != null)
					view.showView();
                else {
                    Log.d("showView","View == NULL: "+ ind.toString());
                }
				if (ind == ViewIndex.SEARCH_RESULT_VIEW) {
					setRightBarBtnChecked(ViewIndex.SEARCH_RESULT_VIEW);
				}
			}
			// When there is no now playing bar, leaving the now playing view unchecks its button.
			if (!configUseNowPlayingBar && ind != ViewIndex.MUSIC_NOW_PLAYING)
				nowPlayingItem.tbtn.setChecked(false);
			this.showedView = ind;
		}
	}
	
	private void initViews() {
		viewRelativeLayout = (RelativeLayout) findViewById(R.id.ViewRelativeLayout);
		musicPlaylistsView = new MusicPlaylistsView(View.inflate(getApplicationContext(), R.layout.music_playlists, null), viewRelativeLayout);
		musicSongsView = new MusicSongsView(View.inflate(getApplicationContext(), R.layout.music_songs, null), viewRelativeLayout);
		musicAlbumsView = new MusicAlbumsView(View.inflate(getApplicationContext(), R.layout.music_albums, null), viewRelativeLayout);
		musicArtistsView = new MusicArtistsView(View.inflate(getApplicationContext(), R.layout.music_artists, null), viewRelativeLayout);
		musicGenresView = new MusicGenresView(View.inflate(getApplicationContext(), R.layout.music_genres, null), viewRelativeLayout);
		picturesFlowView = new PicturesFlowView(layoutInflater.inflate(R.layout.pictures_flow, null), viewRelativeLayout,this);
		picturesThumbsView = new PicturesThumbsView(layoutInflater.inflate(R.layout.pictures_thumbs, null), viewRelativeLayout,this);
		setPicturesTimelineView(new PicturesTimelineView(layoutInflater.inflate(R.layout.pictures_timeline, null), viewRelativeLayout,this));
		picturesFolderView = new PicturesFolderView(layoutInflater.inflate(R.layout.pictures_folder, null), viewRelativeLayout);
		setPicturesFullsizeView(new PicturesFullsizeView(layoutInflater.inflate(R.layout.pictures_fullsize, null), viewRelativeLayout));
		videosThumbsView = new VideosThumbsView(layoutInflater.inflate(R.layout.videos_thumbs, null), viewRelativeLayout,this);
		videosDetailsView = new VideosDetailsView(layoutInflater.inflate(R.layout.videos_details, null), viewRelativeLayout,this);
		videosFullsizeView = new VideosFullsizeView(layoutInflater.inflate(R.layout.videos_fullsize, null), viewRelativeLayout);
		setVideosPlaylistsView(new VideosPlaylistsView(layoutInflater.inflate(R.layout.videos_playlist, null),viewRelativeLayout));
		
		View popoutView = findViewById(R.id.PopoutPlayer);
		// Only one now playing form exists. It is either a full view registered under
		// MUSIC_NOW_PLAYING or a popout bar, which stays null when the layout has no PopoutPlayer.
		if (!configUseNowPlayingBar) {
			musicNowPlayingView = new NowPlayingView(layoutInflater.inflate(R.layout.music_nowplaying, null), viewRelativeLayout);
			popoutView.setVisibility(View.GONE);
		} else {
			if (popoutView != null) {
				nowPlayingBar = new NowPlayingView(popoutView, null);
				nowPlayingBar.getView().setVisibility(View.GONE);
			}
		}
		documentsListView = new DocumentsListView(layoutInflater.inflate(R.layout.documents_list, null), viewRelativeLayout, this);
		searchResultView = new SearchResultView(layoutInflater.inflate(R.layout.search_result, null), viewRelativeLayout);
		if (configShowSelected && usesActionBar()) {
			actionModeCustomView = new ActionModeCustomView(layoutInflater.inflate(R.layout.action_mode_view, null), null);
		}

		vaultWebView = new WebView(this);
		vaultWebView.setWebViewClient(new VaultWebViewClient());

		// The web view fills the whole view area and starts hidden. It must exist before showView
		// is first called, because showView uses it without a null check.
		viewRelativeLayout.addView(vaultWebView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		vaultWebView.setVisibility(View.GONE);

		WebSettings webSettings = vaultWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setPluginsEnabled(true);
		
		resetWebView();
		
		views.put(ViewIndex.MUSIC_PLAYLISTS_VIEW, musicPlaylistsView);
		views.put(ViewIndex.MUSIC_SONGS_VIEW, musicSongsView);
		views.put(ViewIndex.MUSIC_ALBUMS_VIEW, musicAlbumsView);
		views.put(ViewIndex.MUSIC_ARTISTS_VIEW, musicArtistsView);
		views.put(ViewIndex.MUSIC_GENRES_VIEW, musicGenresView);
		views.put(ViewIndex.PICTURES_FLOW_VIEW, picturesFlowView);
		views.put(ViewIndex.PICTURES_THUMBS_VIEW, picturesThumbsView);
		views.put(ViewIndex.PICTURES_TIMELINE_VIEW, getPicturesTimelineView());
		views.put(ViewIndex.PICTURES_FOLDER_VIEW, picturesFolderView);
		views.put(ViewIndex.PICTURES_FULLSIZE_VIEW, getPicturesFullsizeView());
		views.put(ViewIndex.VIDEOS_THUMBS_VIEW, videosThumbsView);
		views.put(ViewIndex.VIDEOS_DETAILS_VIEW, videosDetailsView);
		views.put(ViewIndex.VIDEOS_FULLSIZE_VIEW, videosFullsizeView);
		views.put(ViewIndex.VIDEOS_PLAYLISTS_VIEW, getVideosPlaylistsView());
		views.put(ViewIndex.DOCUMENTS_LIST_VIEW, documentsListView);
		// MUSIC_NOW_PLAYING is in the map only when the bar is off. Otherwise showView for that
		// index just logs a null view.
		if (!configUseNowPlayingBar)
			views.put(ViewIndex.MUSIC_NOW_PLAYING, musicNowPlayingView);
		views.put(ViewIndex.SEARCH_RESULT_VIEW, searchResultView);

	}
	
	/**
	 * ind must be a valid index into the photo list.
	 */
	public void showPicFullsize(int ind)
	{
		PhotoItem pi = (PhotoItem) getPhotoList().getList().get(ind);
		showPicFullsize(pi);
	}
	
	public void showPicFullsize(PhotoItem pi) {
		try {
			System.out.println("showPicFullsize(" + pi.getTitle() + ")");
			setActiveContentType(ContentItem.ContentType.Photo);
			setRightBarBtnChecked(ViewIndex.PICTURES_FULLSIZE_VIEW);
			getPicturesFullsizeView().loadImage(pi);
			showView(ViewIndex.PICTURES_FULLSIZE_VIEW);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showPicFullscreen(Drawable image) {
		try {
			final Dialog dialog = new Dialog(this,R.style.DialogsTheme);
			dialog.setContentView(R.layout.picture_fullscreen);
			FullscreenImageView iv = (FullscreenImageView) dialog.findViewById(R.id.ImageView01);
			iv.setImage(image);
			// Tapping the image closes the dialog.
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showVideoFullsize(ArrayList<ContentItem> items, ContentItem item)
	{
		if (currentNode.playsInBrowser()) {
			String sUri;
			if (item == null) {
				sUri = items.get(0).getStreamingUri();
			} else {
				sUri = item.getStreamingUri();
			}
			// A browser-played video with an empty stream URI only shows a wait message and does
			// not change the view. When item is null, items must not be empty.
			if (sUri.length() == 0) {
				Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_wait_for_video)), Toast.LENGTH_LONG).show();
				return;
			}
		}
		setActiveContentType(ContentItem.ContentType.Video);
		setRightBarBtnChecked(ViewIndex.VIDEOS_FULLSIZE_VIEW);
		showView(ViewIndex.VIDEOS_FULLSIZE_VIEW);
		simpleVideoPlaylist = items;
		int itemIdx = 0;
		if (item != null) {
			// The index is always looked up in the node's video list, even when items is given.
			itemIdx = getVideoList().find(item);
		}
		if (currentNode.playsInBrowser()) {
			// Playback service audio is stopped and the bar hidden before a browser video starts.
			if (PlaybackService.singletone != null) {
				PlaybackService.singletone.stop();
			}
			this.toggleNowPlayingBar(false);
			showWebPlayer(itemIdx);
		} else {
			videosFullsizeView.play(itemIdx);
		}
	}
	
	public void showWebPlayer(int ind) {
		try {
			if (simpleVideoPlaylist == null) { 
				vaultWebView.loadUrl(getVideoList().getList().get(ind).getStreamingUri());
			} else {
				vaultWebView.loadUrl(simpleVideoPlaylist.get(ind).getStreamingUri());
			}
			videosFullsizeView.setCurrentVideo(ind);
			vaultWebView.setWebChromeClient(new MyWebChromeClient());
			// The JavaScript bridge is registered only when both the device and the target SDK are
			// 17 or higher.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				vaultWebView.addJavascriptInterface(new MyJavaScriptInterface(), "demo");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	final class MyJavaScriptInterface {
		public void clickOnAndroid() {
			mHandler.post(new Runnable() {
				public void run() {
				}
			});
		}

	}

	final class MyWebChromeClient extends WebChromeClient {
		// Confirms JavaScript alerts without showing them
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			result.confirm();
			return true;
		}
	}
	
	/**
	 * mediaController must not already have a parent. Otherwise addView throws, and the exception
	 * is only printed.
	 */
	public void showVideoFullscreen(RelativeLayout mediaController) {
		try {
			final Dialog dialog = new Dialog(this,R.style.DialogsTheme);
			dialog.setContentView(R.layout.video_fullscreen);
			RelativeLayout rl = (RelativeLayout) dialog.findViewById(R.id.RootRelativeLayout);
			rl.addView(mediaController, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Each call replaces the stored playlist with a new one. It stays empty when musicList is
	 * null.
	 */
	public SimplePlaylist getMusicPlaylist_temp() {
		simplePlaylist = new SimplePlaylist();
		if (musicList != null)
		{
			simplePlaylist.setSongs(musicList.getList());
		}
		return simplePlaylist;
	}
	
	public int getMusicListCount()
	{
		return musicList.getList().size();
	}
	
	/**
	 * Returns null instead of throwing when the list is missing or ind is out of range.
	 */
	public PhotoItem getPhotoItem(int ind)
	{
		return (getPhotoList() != null 
				&& getPhotoList().getList() != null 
				&& ind >= 0
				&& ind < getPhotoList().count())
				? (PhotoItem) getPhotoList().getList().get(ind) : null;
	}
	
	public VideoItem getVideoItem(int ind)
	{
		return (simpleVideoPlaylist == null)
				? (VideoItem) getVideoList().getList().get(ind)
				: (VideoItem) simpleVideoPlaylist.get(ind) ;
	}
	
	public int getPhotoListCount()
	{
		return getPhotoList().getList().size();
	}
	
	public String getVideoUri(int ind) {
		// -1 stands for no video and yields an empty string, as does a null item.
		if (ind == -1) return "";
		ContentItem item = null;
		if (simpleVideoPlaylist == null) {
			item = getVideoList().getList().get(ind);
		} else {
			item = simpleVideoPlaylist.get(ind);
		}
		return (item == null) ? "" : item.getStreamingUri();
	}
	
	public String getVideoUri(ContentItem item) {
		return (item == null) ? "" : item.getStreamingUri();
	}
	
	/**
	 * An explicit video playlist takes precedence over the node's list. The size is read while
	 * holding the list's own lock.
	 */
	public int getVideoListCount()
	{
		if (simpleVideoPlaylist != null) {
			return simpleVideoPlaylist.size();
		}
		if (getVideoList() == null) {
			return 0;
		}
		synchronized (getVideoList().getList()) {
			return getVideoList().getList().size();
		}
	}

	/**
	 * Vault nodes go to the setup wizard. Other nodes first try stored credentials, unless
	 * switching user, and fall back to the login dialog. The result is always true.
	 */
	private boolean directLogin(NodeBase node, boolean switchUser) {

		if (node.getNodeType() == NodeFactory.NodeType.Vault) {
			final Intent loginIntent = new Intent(getApplicationContext(), SetupWizardActivity.class);
			// Open the setup wizard at its login step
			loginIntent.putExtra(SetupWizardActivity.GOTO_LOGIN, true);
			startActivityForResult(loginIntent, 11003);			
		} else {
			if (switchUser == false) {
                LoginDatabase db = new LoginDatabase(getApplicationContext());
				LoginInfo info = db.getCredentials(NodeFactory.CreateHash(node.getNodeType(), node.getNodeId()));
                if (info!=null) {
                    if (node.directLogin(info.getDecryptedUser(), info.getDecryptedPassword(),true)) {
                        // Set only when the node accepts the stored credentials.
                        startedDirectLogin = true;
                        return true;
                    }
			}
			}
			// login dialog
			showDialog(10001);
		}
		return true;
	}

	public boolean webLogin(NodeBase node) {
		// preLogin runs before the login URL is read. The node becomes the static callback that
		// WebLoginActivity reports back to.
		node.preLogin();
		Intent intent = new Intent(getApplicationContext(), WebLoginActivity.class);
		Uri uri = Uri.parse(node.getLoginURL());
		intent.setData(uri);
		String nodeHash = NodeFactory.CreateHash(NodeFactory.getNodeType(node), node.getNodeId());
		// The extra is keyed by the NodeType class name and carries the node hash.
		intent.putExtra(NodeFactory.NodeType.class.getName(), nodeHash);
		WebLoginActivity.wlCallback = node;
		startActivityForResult(intent, 20001);
		return true;
	}
	
	public boolean openInBrowser(String sUrl) {
		Intent intent = new Intent(getApplicationContext(), WebLoginActivity.class);
		Uri uri = Uri.parse(sUrl);
		intent.setData(uri);
		// Unlike webLogin, this passes no node hash, and the callback is whatever node is current.
		WebLoginActivity.wlCallback = currentNode;
		startActivityForResult(intent, 20001);
		return true;
	}

    private Dialog createSearchDialog() {

    	final Dialog dialog = new Dialog(this, R.style.DialogsTheme);
    	dialog.setContentView(R.layout.search);
        
        Button searchDialogBtn = (Button)dialog.findViewById( R.id.button1);
        searchDialogBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditText searctDialogET = (EditText)dialog.findViewById(R.id.editText1);
				// Check the length of input
				if (!searctDialogET.getText().toString().trim().equals(""))
				{
					// Only a non-blank query closes the dialog; whitespace-only input leaves it
					// open. The result view is shown before the switch, so a content type outside
					// these four still ends on that view with no search run.
					removeDialog(10009);
					videosFullsizeView.stop();
					showView(ViewIndex.SEARCH_RESULT_VIEW);
					switch (activeContentType) {
					case Music:
					    // The untrimmed text is searched; trimming is used only for the blank
					    // check.
					    searchResultView.search(activeContentType, getMusicList(), searctDialogET.getText().toString());
						break;
					case Photo:
						searchResultView.search(activeContentType, getPhotoList(), searctDialogET.getText().toString());
						break;
					case Video:
						searchResultView.search(activeContentType, getVideoList(), searctDialogET.getText().toString());
						break;
					case Document:
						searchResultView.search(activeContentType, getDocumentsList(), searctDialogET.getText().toString());
						break;
					default:
						break;
					}
				}
			}
		});
        // Asks for the keyboard only once the dialog is on screen. With SHOW_IMPLICIT the system
        // may decline.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        	@Override
        	public void onShow(DialogInterface dialog) {
        		EditText searctDialogET = (EditText)((Dialog)dialog).findViewById(R.id.editText1);
        		InputMethodManager mgr = (InputMethodManager) getSystemService (INPUT_METHOD_SERVICE);
        		mgr.showSoftInput(searctDialogET, InputMethodManager.SHOW_IMPLICIT);
        	}
        });
        return dialog;
	}

    Dialog createDirectLoginDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle( getString(R.string.login_dialog_title) );

        String msg = getString(R.string.login_dialog_message);
        // The same target rule is applied again in the OK handler, so a change to either field
        // after creation is picked up at click time.
        NodeBase loginNode = nodeBeingLoggedIn != null ? nodeBeingLoggedIn : currentNode;
        String nodeName = loginNode.getFullNodeNameString();
        // A node with an empty full name is shown by its type name instead.
        if (nodeName.length() == 0) {
			nodeName = loginNode.getNodeType().toString();
		}
        msg = msg + " " + nodeName;
        alert.setMessage(msg);

        // Inflate the login view to get user input 
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.login, null);
        alert.setView(view);
        
        final EditText inputLogin = (EditText) view.findViewById(R.id.username);
        final EditText inputPwd = (EditText) view.findViewById(R.id.password);
        final CheckBox rememberCB = (CheckBox) view.findViewById(R.id.rememberCheckBox);
        rememberCB.setChecked(true);

        LoginDatabase db = new LoginDatabase(getApplicationContext());
        // Stored credentials are keyed by the node's type and id hash. With no entry, both fields
        // start empty; the remember box starts checked either way.
        LoginInfo info = db.getCredentials(NodeFactory.CreateHash(loginNode.getNodeType(), loginNode.getNodeId()));
        if (info == null) {
        	inputLogin.setText("");
        	inputPwd.setText("");
        }
        else {
        	inputLogin.setText(info.getDecryptedUser());
        	inputPwd.setText(info.getDecryptedPassword());
        }

        alert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String username = inputLogin.getText().toString();
            	String password = inputPwd.getText().toString();
            	boolean remember = rememberCB.isChecked();
            	NodeBase loginNode = nodeBeingLoggedIn != null ? nodeBeingLoggedIn : currentNode; 
            	// Branches in order: a non-empty username on a direct-login node starts a login
            	// with the progress dialog up; any other Vault node gets 10028; an empty username
            	// elsewhere goes to the gallery. A non-empty username on any other node only
            	// closes the dialog.
            	if (username.length() > 0 && loginNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
        			// Go with direct login
        			showDialog(10002);
        			// A false return means the login failed at once, so the progress dialog is
        			// removed here. Otherwise startedDirectLogin records that a result is still
        			// pending.
        			if (!loginNode.directLogin(username, password, remember)) {
        				// login failed
        				removeDialog(10002);
        			} else {
        				startedDirectLogin = true;
        			}
        		} else if( loginNode.getNodeType() == NodeFactory.NodeType.Vault ){
        			// special processing for vault login
        			showDialog(10028);
        		}
        		else if (username.length() == 0) {
        			navigateToGallery();
        		}
        		nodeBeingLoggedIn = null;
            	removeDialog(10001);
            }
        });


        alert.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	nodeBeingLoggedIn = null;
                // Canceled.
            	if (currentNode.getLoginMethod() == NodeBase.LoginMethod.directLogin) {
            		removeDialog(10001);
            		navigateToGallery();
            	}
            }
        });
        
        // The back key always discards the dialog and returns to the gallery, whatever the login
        // method.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel (DialogInterface dialog)
        	{
        		// Force to remove the elements of the dialog created
        		// when click back button.
        		removeDialog(10001);
				nodeBeingLoggedIn = null;
        		navigateToGallery();
        	}
        });

        final Dialog dialog = alert.create();
        // Forces the keyboard visible whenever the username field gains focus. The requestFocus
        // below triggers this when the dialog opens.
        inputLogin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Show soft keyboard
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
        });
    	inputLogin.requestFocus();
        return dialog;
	}
    
    /**
     * Checks run before the share dialog opens. A missing list gives the "no item" toast. One
     * protected item stops the whole share before sizes are added. An empty list totals 0 and
     * still opens the dialog.
     */
    public void showShareDialog(Bundle args) {
        ArrayList<ContentItem> contentItems = null;
        //-----------------------------------------------------------------------------------------
        // The key 'items' is expected to be a list of serializable content items.
        //-----------------------------------------------------------------------------------------
        if (args.containsKey("items")) {
            contentItems = (ArrayList<ContentItem>)args.getSerializable("items");
        }
        
        if (contentItems != null)
        {
        	boolean fLockedItems = false;
        	long totalSize = 0;
        	// 5*1024*1000 = 5,120,000 bytes. A total equal to the limit is allowed; only a larger
        	// one is refused.
        	long sizeLimit = 5*1024*1000; // 5 MB
        	
        	for (ContentItem item : contentItems)
        	{
        		if(item.IsProtected())
        		{
            		// protected items cannot be shared
        			fLockedItems = true;
        			break;
        		}
        		totalSize += item.getFileSize();
        	}
        	
        	if (fLockedItems)
        	{
	        	Toast.makeText(getApplicationContext(), 
	            		String.format(getString(R.string.message_share_not_allowed)), Toast.LENGTH_LONG).show();
	        	return;
        	}
        	
        	if (totalSize > sizeLimit)
        	{
	        	Toast.makeText(getApplicationContext(), 
	            		String.format(getString(R.string.message_share_too_large)), Toast.LENGTH_LONG).show();
   	        	return;
        	}
        	
        	
    		showDialog(10032, args);
        } else {
        	Toast.makeText(getApplicationContext(), 
            		String.format(getString(R.string.label_no_item_selected)), Toast.LENGTH_LONG).show();
        }
    }

    Dialog createShareDialog(final Bundle args) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // With no "shareAsEmail" key the title says email. The send step reads a missing key as
        // false instead.
        boolean shareAsEmail = true;
        if (args.containsKey("shareAsEmail")) {
        	shareAsEmail = (Boolean) args.getSerializable("shareAsEmail");
		}
        if (shareAsEmail) {
            alert.setTitle(getString(R.string.share_as_email_dialog_title));
        }
        else {
            alert.setTitle(getString(R.string.share_as_mms_dialog_title));
        }


        // Set share view to get user input 
        LayoutInflater factory = LayoutInflater.from(getApplicationContext());
        View view = factory.inflate(R.layout.share, null);
        
        // save args using tag in shareDialog view
    	view.setTag(args);
        
        alert.setView(view);
        
        final EditText toField = (EditText) view.findViewById(R.id.to);
        final EditText subjectField = (EditText) view.findViewById(R.id.subject);
        final EditText bodyField = (EditText) view.findViewById(R.id.message_content);

        // process init args 
    	if (args.containsKey("ShareTo")) {
            String toText = args.getString("ShareTo");
            toField.setText(toText);
    	}
    	if (args.containsKey("ShareSubject")) {
            String subjectText = args.getString("ShareSubject");
            subjectField.setText(subjectText);
		}
    	if (args.containsKey("ShareBody")) {
            String bodyText = args.getString("ShareBody");
            bodyField.setText(bodyText);
		}

        ArrayList<ContentItem> contentItems = null;
        if (args.containsKey("items")) {
            contentItems = (ArrayList<ContentItem>)args.getSerializable("items");
        }
        // Use the first item for the preview
        if (contentItems.size() > 0) { 
            ContentItem item = contentItems.get(0);
    		ImageView imagePreview = (ImageView) view.findViewById(R.id.image_preview);
            Bitmap bmp = null;

            if( item.getContentType() == ContentItem.ContentType.Document ){
            	imagePreview.setImageResource( ((DocumentItem)item).getIcon() );
            }else{
	            String thumbnailURI;
	            if (item.getContentType() == ContentItem.ContentType.Music) {
	            	// for music items use album art thumbnail as preview
	            	thumbnailURI = ((SongItem)item).getAlbumArt();
				} else {
					thumbnailURI = item.getThumbnailUri();
				}
	            bmp = item.getNode().loadThumbnailImage ( thumbnailURI );
	            imagePreview.setImageBitmap(bmp);
            }
        }
        
        // Set click handler for the send button
        alert.setPositiveButton( R.string.send, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// process send action
				String toText = toField.getText().toString().trim();
	            String subjectText = subjectField.getText().toString().trim();
				String bodyText = bodyField.getText().toString().trim();
				
				// All three fields must be non-empty after trimming. If not, the dialog is dropped
				// and a fresh one is queued with the same items, type and flag, plus whatever
				// fields the user did fill.
				if ( toText.length() == 0 || subjectText.length() == 0 || bodyText.length() == 0 )
				{
					// inform user about the missing parameter...
					removeDialog(10032);
					Toast.makeText(getApplicationContext(), 
		                   String.format(getString(R.string.share_dialog_missing_parameters)), Toast.LENGTH_LONG).show();
					
					// call serially bring up the share dialog again
					
					// copy current info to the new bundle
					Bundle newArgs = new Bundle();
					newArgs.putSerializable("ContentType", args.getSerializable("ContentType"));
					// getBoolean gives false for a missing key, so a bundle without the flag
					// reopens titled as MMS.
					newArgs.putBoolean("shareAsEmail", args.getBoolean("shareAsEmail"));
					newArgs.putSerializable("items", args.getSerializable("items"));
					
					if (toText.length() > 0) {
						newArgs.putString("ShareTo", toText);
					}
					if (subjectText.length() > 0) {
						newArgs.putString("ShareSubject", subjectText);
					}
					if (bodyText.length() > 0) {
						newArgs.putString("ShareBody", bodyText);
					}
					final Bundle finalArgs = newArgs;
					NorriTixActivity.this.callSerially(new GuiAction() {
						@Override
						public boolean doGuiAction() {
							showDialog(10032, finalArgs);
							return true;
						}
					});
				}
				else
				{
					// Args come from the tag of the view with id share_dialog. If that view is
					// missing, nothing is sent and the dialog stays open.
					Bundle args = null;
					try {
						View view = ((AlertDialog)dialog).getWindow().findViewById(R.id.share_dialog);
						if (view == null) {
							return;
						}
						args = (Bundle)view.getTag();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList<ContentItem> contentItems = null;
			        if (args.containsKey("items")) {
			            contentItems = (ArrayList<ContentItem>)args.getSerializable("items");
			        }
			        
			        // One queued action per item. With several items the subject gets a part
			        // number: for 3 items, "Hi" becomes "Hi (1)" to "Hi (3)". A single item gets
			        // no suffix. Null items are skipped but still use up a number.
			        for (int i = 0; i < contentItems.size(); i++) {
			            final ContentItem item = contentItems.get(i);

			            final String partSuffix = contentItems.size() > 1 ? " (" + Integer.toString(i+1) + ")" : "";
			            final boolean asEmail = args.containsKey("shareAsEmail") ? (Boolean)args.getSerializable("shareAsEmail") : false;
	       			 				        		
			            if( item != null ){
			            	NorriTixActivity.this.callSerially( new GuiAction() {
								@Override
								public boolean doGuiAction() {
									// Field text is read again when the action runs, not at click
									// time. An empty string means success; any other text is shown
									// as a toast.
									String sError = item.getNode().shareItem( item, asEmail,
																		toField.getText().toString().trim(), 
								                   						subjectField.getText().toString().trim() + partSuffix, 
								                   						bodyField.getText().toString().trim() );

									if (sError.length() > 0) {
						                Toast.makeText(getApplicationContext(), 
						                		sError, Toast.LENGTH_LONG).show();
				        				return false;
									}
									return true;
								}
							});
			            }
	        		}
			        // The dialog is removed right after all sends are queued.
			        removeDialog(10032);
				}
			}
		});
        
        // Set cancel handler for cancelBtn
        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					// Close dialog
					removeDialog(10032);
            }
        });
        
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel (DialogInterface dialog)
        	{
        		// Force to remove the elements of the dialog created
				// when click back button.
        		removeDialog(10032);
        	}
        });

        // Create dialog
        Dialog dialog = alert.create();
        
    	return dialog;
    }
    

    private Dialog createLoginProgressDialog() {
    	ProgressDialog dialog = new ProgressDialog(this);
    	// Cancelable, so the back key hides the spinner without stopping the work behind it.
    	dialog.setCancelable(true);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog.setMessage(getString(R.string.login_progress_message));
    	return dialog;
	}

    private Dialog createLoadingPlaylistsProgressDialog() {
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setCancelable(true);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	// The text is fixed when the dialog is built. A managed dialog that is reused keeps the
    	// wording of the content type active at that time.
    	if( activeContentType == ContentItem.ContentType.Photo ){
    		dialog.setMessage(getString(R.string.loading_albums_progress_message));
    	}else{
    		dialog.setMessage(getString(R.string.loading_playlists_progress_message));
    	}
    	return dialog;
	}
    
    private Dialog createMediaLoadingDialog() 
    {
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setCancelable(true);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	dialog.setMessage(getString(R.string.message_media_loading));
    	return dialog;
	}
    
    Dialog createVaultLoginFailureDialog()
    {
    	Dialog dialog = new Dialog(this, R.style.DialogsTheme);
    	
    	dialog.setContentView(R.layout.failed_login_dialog);
    	
        Button closeBtn = (Button) dialog.findViewById(R.id.CloseButton);
        Button subscribeBtn = (Button) dialog.findViewById(R.id.SubscribeButton);
        
        closeBtn.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View arg0) {
            	
            	// Close retries the node login with false and drops this dialog. Subscribe opens
            	// the subscribe URI in a viewer, then returns to the gallery.
            	loginToNode( false );
            	removeDialog(10028);
            }
        });
        
        subscribeBtn.setOnClickListener(new Button.OnClickListener() {
        	
            public void onClick(View arg0) {
            	String uri = getString(R.string.vault_subscribe_uri);
            	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            	startActivity(myIntent);
            	navigateToGallery();
            	removeDialog(10028);
            }
        });
    	
    	
    	return dialog;
    }
    
    private void removeNode(NodeFactory.NodeType type)
    {
    	// "0" is also the id given to buttons tagged with a bare NodeType, so this matches those
    	// buttons.
    	removeNode(type, "0");
    }
    
    private void removeNode(NodeFactory.NodeType type, String in_sNodeId)
    {
    	// Tags are either a NodeType (id "0") or a type/id hash string; other tags are skipped.
    	// Ids are compared ignoring case, and only the first match is removed.
    	for (Button button : leftBarBtns) {
    		String sNodeId = "0";
    		NodeFactory.NodeType nodeType;
    		Object tag = button.getTag();
    		if (tag instanceof NodeFactory.NodeType) {
				nodeType = (NodeFactory.NodeType) tag;
			}			
    		else if (tag instanceof String) {
    			nodeType = NodeFactory.GetTypeFromHash((String)tag);
    			sNodeId = NodeFactory.GetIdFromHash((String)tag);
			}
    		else {
				continue;
			}
		
			if( nodeType == type && sNodeId.compareToIgnoreCase( in_sNodeId ) == 0 ){

				leftBarBtns.remove(button);
				// Breaking right after the remove keeps the for-each from going on over the
				// changed Vector, which would throw ConcurrentModificationException.
				break;
			}
		}
    	
    	// Remove button from bar view
    	LinearLayout tabButtonsLayout = (LinearLayout)findViewById(R.id.TabsButtonsLinearLayout);
    	int count = tabButtonsLayout.getChildCount();

	    for (int i = 0; i < count; i++) {
	        View v = tabButtonsLayout.getChildAt(i);
    		String sNodeId = "0";
    		NodeFactory.NodeType nodeType;
    		Object tag = v.getTag();
    		if (tag instanceof NodeFactory.NodeType) {
    			nodeType = (NodeFactory.NodeType)tag;
			}			
    		else if (tag instanceof String) {
    			nodeType = NodeFactory.GetTypeFromHash((String)tag);
    			sNodeId = NodeFactory.GetIdFromHash((String)tag);
			}
    		else {
				continue;
			}

			
			if( nodeType == type && sNodeId.compareToIgnoreCase( in_sNodeId ) == 0 ){
				tabButtonsLayout.removeView(v);
				break;
			}
	    }
	    
	    // Go back to gallery since we removed the active node
	    if( NodeFactory.getNodeType(currentNode) == type && currentNode.getNodeId().compareToIgnoreCase( in_sNodeId ) == 0 ){
	    	navigateToGallery();
	    }
	    
	    // Remove node from NodeFactory
	    NodeFactory.removeNode( type, in_sNodeId );
    }
	    
	protected void refreshNodeProgressIndicators() {
		// Update progress indicator for all tabs according to the node's busy state	
    	LinearLayout tabButtonsLayout = (LinearLayout)findViewById(R.id.TabsButtonsLinearLayout);
    	int count = tabButtonsLayout.getChildCount();

	    for (int i = 0; i < count; i++) {
	        View v = tabButtonsLayout.getChildAt(i);

    		String sId = "0";
    		NodeFactory.NodeType nodeType;
    		Object tag = v.getTag();
    		if (tag instanceof NodeFactory.NodeType) {
    			nodeType = (NodeFactory.NodeType)tag;				
			}
    		else if (tag instanceof String) {
    			nodeType = NodeFactory.GetTypeFromHash((String)tag);
    			sId = NodeFactory.GetIdFromHash((String)tag);
			}
    		else {
				continue;
			}
    		
    		// Display/Hide the right progress indicator
	        View progressIndicator = v.findViewById(R.id.RelativeLayoutPB);
	        if (NodeFactory.isNodeBusy(nodeType, sId))
			{
	        	progressIndicator.setVisibility(View.VISIBLE);
			}
	        else
			{
				// INVISIBLE rather than GONE keeps the tab's layout size steady while the spinner
				// toggles.
				progressIndicator.setVisibility(View.INVISIBLE);
			}
	    }
    	// The loading dialog closes only once the current node has fully loaded media of the
    	// active content type.
    	if (currentNode.mediaFullyLoaded(activeContentType)) {
    		toggleLoadingDialog(false);
    	}
	}

    public void navigateToGallery() {
    	// Mark the Gallery tab button as checked
	    if (setLeftBarBtnChecked(0)) {
	    	clearLists();
	    	resetViews();	    	
	    	changeNode(NodeFactory.NodeType.Gallery);
		    loginToNode(false);
		    setTabsEnabled();
		    vaultWebView.stopLoading();
	    }
    }
	/**
	 * Used to display the dialog for new nodes
	 *
	 */
	class NewNodeInfo
	{
		/**
		 * Kept together so the button listeners can reach both from the view tag.
		 */
		public Dialog dialog;
		public NewNodesListAdapter newNodesListAdapter;
	}

	
	private Dialog createNodeListDialog(int id) {
    	ArrayList<NewNodeItem> items=new ArrayList<NewNodeItem>();
    	// Only id 10003 fills the list. Any other id opens the dialog with an empty list, and OK
    	// then only saves the nodes.
    	if(id==10003) {
    		items.add(new NewNodeItem(NodeType.Facebook, getApplicationContext()));
    		items.add(new NewNodeItem(NodeType.Flickr, getApplicationContext()));
    		items.add(new NewNodeItem(NodeType.Picasa, getApplicationContext()));
    		items.add(new NewNodeItem(NodeType.Photobucket, getApplicationContext()));
    		items.add(new NewNodeItem(NodeType.YouTube, getApplicationContext()));
    	}
    	NewNodesListAdapter newNodesListAdapter = new NewNodesListAdapter(getApplicationContext(), items);
    	// Starts past the first initialNodes.size()+1 buttons, so only buttons after them
    	// pre-check items. A button tag may be a NodeType or a String hash looked up through
    	// NodeFactory. A button with any other tag is skipped.
    	for(int i=initialNodes.size()+1; i < leftBarBtns.size(); ++i) {
    		NodeType node = null;
    		Object tag = leftBarBtns.get(i).getTag();
    		if (tag instanceof NodeType)
    		{
    			node = (NodeType)tag;
    		}
    		else if (tag instanceof String)
    		{
    			node = NodeFactory.GetTypeFromHash((String)tag);
    		}
    		else
    			continue;
    		for(int j=0; j < items.size(); ++j)	{
    			NewNodeItem item =items.get(j);
    			if(item.getType()== node) {
    				item.setChecked(true);
    				break;
    			}
    		}
    	}
    	Dialog dialog = new Dialog(this, R.style.DialogsTheme);
		dialog.setContentView(R.layout.new_node_dialog);
		ListView lv = (ListView) dialog.findViewById(R.id.ListView01);
		lv.setAdapter(newNodesListAdapter);
		Button okBtn=(Button)dialog.findViewById(R.id.okButton);
		Button cancelBtn=(Button)dialog.findViewById(R.id.cancelButton);
		NewNodeInfo nni = new NewNodeInfo();
		nni.dialog = dialog;
		nni.newNodesListAdapter = newNodesListAdapter;
		// Both buttons carry the same NewNodeInfo, so each listener reads the dialog and adapter
		// from the clicked view.
		okBtn.setTag(nni);
		cancelBtn.setTag(nni);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NewNodeInfo nni = (NewNodeInfo)arg0.getTag();
    			// Every listed item is applied, not only changed ones. Checked items are added and
    			// unchecked ones removed. Items with Wi-Fi properties are enabled or disabled by
    			// their "id" property instead.
    			for(NewNodeItem newNI : nni.newNodesListAdapter.getItems()) {
    				Properties wifiProperties = newNI.getWifiProperties();
    				if(newNI.isChecked()) {
    					if (wifiProperties == null)
    						addNode(newNI.getType(), "0");
    					else
    						enablePC(wifiProperties.getProperty("id"), true);
    				}
    				else {
    					if (wifiProperties == null)
    						removeNode(newNI.getType());
    					else
    						enablePC(wifiProperties.getProperty("id"), false);
    				}
    			}
    			// Saved once after all items are applied, then the dialog is closed.
    			saveNodes();
    			nni.dialog.dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NewNodeInfo nni = (NewNodeInfo)arg0.getTag();
				nni.dialog.dismiss();
			}
		});
    	return dialog;
	}
	
    public void openDocument(ContentItem item) {
    	// Only async nodes show the loading dialog before the document task starts.
    	if (item.getNode().isAsync())
    		toggleLoadingDialog(true);
    	(new OpenDocument()).execute(item);
    }
    
	/**
	 * Each index picks from the list for contentType, keeping order and duplicates. For example,
	 * [2, 0, 2] gives items 2, 0, 2. An out-of-range index throws. A null list yields an empty
	 * result.
	 */
	public ArrayList<ContentItem> getMediaItems(ArrayList<Integer> indexes, 
			ContentType contentType) {
		ArrayList<ContentItem> contentItems = new ArrayList<ContentItem>();
		ContentList contentList =  getMediaList(contentType);
		if(contentList!=null) {
			for(Integer i:indexes) {
				ContentItem ci =contentList
	        		.getList().get(i);
				contentItems.add(ci);
			}
		}
		return contentItems;
	}

	/**
	 * Content types not listed in the switch return null.
	 */
	public ContentList getMediaList(ContentType contentType) {
		ContentList cl = null;
		switch(contentType) {
			case Music:
				cl = getMusicList();
				break;
			case Photo: cl = getPhotoList();
				break;
			case Video:
				cl = getVideoList();
				break;
			case Document:
				cl = getDocumentsList();
				break;
		}
		return cl;
	}

	public void playSongList(ArrayList<ContentItem> songs, int itemIndex) {
		SimplePlaylist simple = new SimplePlaylist();
		simple.setSongs(songs);
		// An itemIndex at or past the end of songs plays nothing and leaves the songs view
		// unchanged.
		if (itemIndex < songs.size()) {
			PlaybackService.singletone.play(simple, itemIndex);
			musicSongsView.updateItems();
		}
	}
	
	/**
	 * Transfers the items in bundle to the destinationNode.
	 * @param bundle
	 * @param destinationNode
	 * @param checkForPlaylist
	 */
	private void transferToNode(final Bundle bundle, final NodeBase destinationNode, final boolean checkForPlaylist ) {
		boolean noLogin = false;
		boolean contentNotReady = false;
		if(bundle != null && destinationNode != null) {
			try {
				if(!bundle.containsKey("ContentType"))
					return;
				ContentType contentType = (ContentType) bundle.getSerializable("ContentType");
				boolean hasTempPlaylists = destinationNode.getTempMediaPlaylists(contentType) != null;
				// The login check comes before the readiness check. A node that needs a login but
				// is not logged in is never tested for loaded content.
				if (destinationNode.getLoginMethod() != NodeBase.LoginMethod.noLogin && !destinationNode.isLoggedIn())
					noLogin = true;
				else if (hasTempPlaylists || destinationNode.mediaFullyLoaded(contentType) || 
						destinationNode.mediaPlaylistsFullyLoaded(activeContentType)) {
					// Documents, and nodes without playlist support for this type, skip the
					// playlist dialog and save the items straight away. Passing checkForPlaylist
					// as false also skips it.
					if (contentType != ContentType.Document &&
						destinationNode.supportsMediaPlaylists(contentType) && checkForPlaylist) {
						bundle.putSerializable("destinationNode", 
								NodeFactory.getNodeType(destinationNode));
						bundle.putSerializable("destinationNodeId", destinationNode.getNodeId());
						// The destination type and id are put into the bundle and "nodes" is
						// dropped before the bundle is handed to dialog 10007.
						bundle.remove("nodes");
						showDialog(10007, bundle);
					}
					else {
						if(!bundle.containsKey("items"))
							return;
						ArrayList<ContentItem> items = (ArrayList<ContentItem>)bundle.getSerializable("items");
						destinationNode.save(contentType, items, null, 
								destinationNode.createTransferCallback());
					}
				}
				else
					contentNotReady = true;
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			// Runs even after an exception in the block above. The early returns for a missing
			// "ContentType" or "items" key leave the method before this line, so dialog 10006
			// stays.
			removeDialog(10006);
			if (noLogin) {
				if (destinationNode.getNodeType() == NodeType.Vault) {
					// Only a Vault node is offered a login. On success the same bundle and flags
					// are retried. Other nodes just get a toast.
					loginToNode(destinationNode, false, new Runnable() {
						@Override
						public void run() {
							transferToNode(bundle, destinationNode, checkForPlaylist);
						}
					});
				}
				else
					Toast.makeText(getApplicationContext(), 
							String.format(getString(R.string.message_no_login)), 
							Toast.LENGTH_LONG).show();
			}
			else if (contentNotReady) {
				// A Vault whose playlists for activeContentType are not loaded shows dialog 10041,
				// loads only the playlists, then retries the transfer. Any other not-ready case
				// ends with a toast.
				if (destinationNode.getNodeType() == NodeType.Vault &&
					!destinationNode.mediaPlaylistsFullyLoaded(activeContentType)) {
					showDialog(10041);
					destinationNode.loadPlaylistsOnly(activeContentType, new Runnable() {
						@Override
						public void run() {
							removeDialog(10041);
							transferToNode(bundle, destinationNode, checkForPlaylist);
						}
					});
				}
				else
					Toast.makeText(getApplicationContext(), 
							String.format(getString(R.string.message_content_not_ready)), 
							Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private Dialog createPlaylistItemContextMenu(Bundle args) {
		try {
			String title = args.getString("title");
			ContentType contentType =
	 				(ContentType) args.getSerializable("ContentType");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			if(args.containsKey("item")) {
				int playlistIndex = args.getInt("item");
				CharSequence[] titles=null;
				CharSequence[] icons=null;
				// A negative playlist index leaves titles and icons null when they reach the
				// adapter.
				if(playlistIndex>=0) {
					if(contentType==ContentType.Music) {
						if (musicPlaylistsView.isExpanded(playlistIndex)) {
							titles=getResources().getTextArray(R.array.music_playlist_context_menu_labels_expanded);
							icons=getResources().getTextArray(R.array.music_playlist_context_menu_icons_expanded);
						}
						else {
							titles=getResources().getTextArray(R.array.music_playlist_context_menu_labels_collapsed);								
							icons=getResources().getTextArray(R.array.music_playlist_context_menu_icons_collapsed);								
						}
					}
					else {
						if (getVideosPlaylistsView().isGroupOpen(playlistIndex)) {
							titles=getResources().getTextArray(R.array.video_playlist_context_menu_labels_expanded);
							icons=getResources().getTextArray(R.array.video_playlist_context_menu_icons_expanded);
						}
						else {
							titles=getResources().getTextArray(R.array.video_playlist_context_menu_labels_collapsed);							
							icons=getResources().getTextArray(R.array.video_playlist_context_menu_icons_collapsed);							
						}
					}
				}

				final ContextMenuAdapter adapter = new ContextMenuAdapter(this.getApplicationContext(), titles, icons);
				builder.setAdapter(adapter, playlistItemClickListener);
				final AlertDialog dialog = builder.create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling removes dialog 10004, so the next showDialog builds it again
						// from fresh args instead of reusing the cached one.
						removeDialog(10004);
					}
				});
				// The args bundle rides on the list view, so the click listener can find which
				// playlist and items the menu was opened for.
				dialog.getListView().setTag(args);
				Log.d("playlist dialog", "ok");
				return dialog;
			}
		}
		catch(Exception ex) {	
			ex.printStackTrace();
		}		
		// Null is returned when "item" is missing or anything above throws.
		return null;
	}
	
	private Dialog createPlaylistChildItemContextMenu(Bundle args) {
		try {
			String title = args.getString("title");
			ContentType contentType =
				(ContentType)args.getSerializable("ContentType");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			CharSequence[] titles;
			CharSequence[] icons;
			if(contentType==ContentType.Music) {
				// Single choice mode selects the single-item labels and icons. Any other mode uses
				// the multiple-item ones.
				if(musicPlaylistsView.getChoiceMode()==ListView.CHOICE_MODE_SINGLE) {
					titles=getResources().getTextArray(R.array.music_playlist_child_context_menu_labels_single);	
					icons=getResources().getTextArray(R.array.music_playlist_child_context_menu_icons_single);							
				}
				else {
					titles=getResources().getTextArray(R.array.music_playlist_child_context_menu_labels_multiple);
					icons=getResources().getTextArray(R.array.music_playlist_child_context_menu_icons_multiple);			
				}
			}
			else {
				if(!getVideosPlaylistsView().isMultipleChoice()) {
					titles=getResources().getTextArray(R.array.video_playlist_child_context_menu_labels_single);	
					icons=getResources().getTextArray(R.array.video_playlist_child_context_menu_icons_single);							
				}
				else {
					titles=getResources().getTextArray(R.array.video_playlist_child_context_menu_labels_multiple);
					icons=getResources().getTextArray(R.array.video_playlist_child_context_menu_icons_multiple);			
				}
			}
			ContextMenuAdapter adapter = new ContextMenuAdapter(this.getApplicationContext(), titles, icons);
			// Music menus use the song rules. Every other content type uses the video rules.
			if(contentType==ContentType.Music) {
				deleteSongActions(args, adapter);
			}
			else				
				deleteVideoItems(args, adapter);
			builder.setAdapter(adapter, playlistChildItemClickListener);
			final AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			return dialog;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
		return null;
	}
	
	private Dialog createSongContextMenu(Bundle args) {
		try {
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			// Defaults to the songs view when no "view" is given. Views other than search results
			// and songs keep single choice mode.
			ViewIndex viewIndex = ViewIndex.MUSIC_SONGS_VIEW;
			if (args.containsKey("view"))
				viewIndex = (ViewIndex) args.getSerializable("view");
			int choiceMode = ListView.CHOICE_MODE_SINGLE;
			switch (viewIndex) {
			case SEARCH_RESULT_VIEW:
				choiceMode = searchResultView.getChoiceMode();
				break;
			case MUSIC_SONGS_VIEW:
				choiceMode = musicSongsView.getChoiceMode();
			}
			CharSequence[] titles;
			CharSequence[] icons;
			if(choiceMode == ListView.CHOICE_MODE_SINGLE) {	
				titles = getResources().getTextArray(R.array.music_context_menu_labels_single);	
				icons = getResources().getTextArray(R.array.music_context_menu_icons_single);
			}
			else {
				titles = getResources().getTextArray(R.array.music_context_menu_labels_multiple);	
				icons = getResources().getTextArray(R.array.music_context_menu_icons_multiple);			
			}
			ContextMenuAdapter adapter=new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deleteSongActions(args, adapter);
			builder.setAdapter(adapter, songClickListener);
			final AlertDialog dialog=builder.create();
			dialog.getListView().setTag(args);
			return dialog;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
		return null;
	}
	
	private Dialog createDocumentContextMenu(Bundle args) {
		try {
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			CharSequence[] titles;	
			CharSequence[] icons;	
			if(documentsListView.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {	
				titles = getResources().getTextArray(R.array.document_context_menu_labels_single);
				icons = getResources().getTextArray(R.array.document_context_menu_icons_single);
			}
			else {
				titles = getResources().getTextArray(R.array.document_context_menu_labels_multiple);	
				icons = getResources().getTextArray(R.array.document_context_menu_icons_multiple);			
			}

			ContextMenuAdapter adapter=new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deleteDocsActions(args, adapter);
			builder.setAdapter(adapter, documentClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Removes cached dialog 10024 on cancel, so the menu is rebuilt with current
					// selection and choice mode.
					removeDialog(10024);
				}
			});
			final AlertDialog dialog=builder.create();
			dialog.getListView().setTag(args);
			return dialog;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Returns null when args has no "view" key. An unsupported view index throws
	 * IllegalArgumentException.
	 */
	public MusicCoverFlowView getMusicCoverFlowView(Bundle args) {
		MusicCoverFlowView view = null; 
		if (args.containsKey("view")) {
			ViewIndex viewIndex = (ViewIndex) args.getSerializable("view");
			switch (viewIndex) {
			case MUSIC_ALBUMS_VIEW:
				view = musicAlbumsView; break;
			case MUSIC_ARTISTS_VIEW:
				view = musicArtistsView; break;
			case MUSIC_GENRES_VIEW:
				view = musicGenresView; break;
			default:
				throw new IllegalArgumentException("Wrong ViewIndex for Music CoverFlow Context Menu");
			}
		}
		return view;
	}
	
	private Dialog createCoverFlowSongContextMenu(Bundle args) {
		try {
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			CharSequence[] titles;
			CharSequence[] icons;
			MusicCoverFlowView view = getMusicCoverFlowView(args);
			// A null view from getMusicCoverFlowView fails here, and the catch below turns that
			// into a null dialog.
			if(view.getSongsListView().getChoiceMode()==ListView.CHOICE_MODE_SINGLE) {	
				titles=getResources().getTextArray(R.array.music_context_menu_labels_single);
				icons=getResources().getTextArray(R.array.music_context_menu_icons_single);
			}
			else {
				titles=getResources().getTextArray(R.array.music_context_menu_labels_multiple);	
				icons=getResources().getTextArray(R.array.music_context_menu_icons_multiple);			
			}

			ContextMenuAdapter adapter=new ContextMenuAdapter(this.getApplicationContext(), titles, icons);
			deleteSongActions(args, adapter);
			builder.setAdapter(adapter, songCoverFlowClickListener);
			final AlertDialog dialog=builder.create();
			dialog.getListView().setTag(args);
			return dialog;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}		
		return null;
	}
	
	/**
	 * Items are disabled by drawable id and may be disabled more than once. Capabilities come from
	 * currentNode, which must be set before any menu is built.
	 */
	private void deleteSongActions(Bundle args, ContextMenuAdapter adapter) {
		if(!currentNode.supportsMusicPlaylists()) {
			adapter.disableItem(R.drawable.icon_menu_add);
			adapter.disableItem(R.drawable.icon_menu_remove);
		}
		if(!currentNode.supportsAddingAlbums())
			adapter.disableItem(R.drawable.icon_menu_new_playlist);
		
		// Item actions are disabled when nothing is selected
		boolean deleteSongActions = false;
		// The selection counts as empty when "items" is absent, or when it is null or empty and
		// "item" is absent or negative. For example, items=[] with item=-1 disables play, add,
		// transfer, delete and share.
		if (!args.containsKey("items"))
			deleteSongActions = true;
		else {
			ArrayList<Integer> indexes = args.getIntegerArrayList("items");
			if ((indexes == null || indexes.size() == 0) &&
				(!args.containsKey("item") || args.getInt("item") < 0))
				deleteSongActions = true;
		}
		if(deleteSongActions) {
			adapter.disableItem(R.drawable.icon_menu_play);
			adapter.disableItem(R.drawable.icon_menu_new_playlist);
			adapter.disableItem(R.drawable.icon_menu_add);
			adapter.disableItem(R.drawable.icon_menu_transfer_to);
			adapter.disableItem(R.drawable.icon_menu_delete);
			adapter.disableItem(R.drawable.icon_menu_share_as_mms);
			adapter.disableItem(R.drawable.icon_menu_share_as_email);
		}
		if(!currentNode.supportsShare()) {
			adapter.disableItem(R.drawable.icon_menu_share_as_mms);
			adapter.disableItem(R.drawable.icon_menu_share_as_email);
		}
		if(!currentNode.supportsDeleteItems())
			adapter.disableItem(R.drawable.icon_menu_delete);
		if(!currentNode.supportsRenameAlbum())
			adapter.disableItem(R.drawable.icon_menu_rename);
		// Transfer is offered only when at least one node can take activeContentType.
		if(getNodesForTransfer(activeContentType)==0)
			adapter.disableItem(R.drawable.icon_menu_transfer_to);
	}
	
	/**
	 * List adapter for the node-selection dialogs. Each row shows a ContextMenuItem's name and
	 * icon.
	 */
	class PlaylistContextDialogAdapter extends ArrayAdapter<ContextMenuItem> {
		Context context;
		List<ContextMenuItem> items;
		List<Boolean> inProgress;
		public PlaylistContextDialogAdapter(Context context, List<ContextMenuItem> items, List<Boolean> inProgress)
		{
			super(context, R.layout.media_context_dialog_item, items);
			this.context = context;
			this.items = items;
			this.inProgress = inProgress;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call; convertView is never reused.
			LayoutInflater inflater = LayoutInflater.from(context);
			View row = inflater.inflate(R.layout.media_context_dialog_item, parent, false);
			TextView label = (TextView) row.findViewById(R.id.text_item);
			label.setText(items.get(position).getName());
			ImageView icon = (ImageView) row.findViewById(R.id.icon_item);
			icon.setImageResource(items.get(position).getResource());

			return row;
		}
	}

	/**
	 * If any of the menu items is not
	 * supported by the NodeBase use this method to delete it from the menu
	 */
	public void deletePhotoActions(Bundle listItem, ContextMenuAdapter adapt)
	{
		/**
		 * Delete albums and photos menu items 
		 */
		if (!currentNode.canMantainPhotoAlbums()) {
			// Items are keyed by their icon drawable id. icon_menu_remove is also disabled below
			// when removing from albums is unsupported.
			adapt.disableItem(R.drawable.icon_menu_album);
			adapt.disableItem(R.drawable.icon_menu_add);
			adapt.disableItem(R.drawable.icon_menu_remove);
		}
		
		// Gallery nodes never get the new-album entry, even if they support adding albums.
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType() == NodeType.Gallery) {
			adapt.disableItem(R.drawable.icon_menu_new_album);
		}
				
		if (!currentNode.supportsRemovePhotosFromAlbums())
			adapt.disableItem(R.drawable.icon_menu_remove);
		
		if (!currentNode.supportsMovingBetweenAlbums())
			adapt.disableItem(R.drawable.icon_menu_album);
		
		/**
		 * Share media menu items
		 */
		
		if (!currentNode.supportsPhotoAppearingInMultipleAlbums()) {
			// The label change applies even if the album item was disabled above.
			adapt.modifyItemLabel(R.drawable.icon_menu_album, R.string.label_move_to_album);
		}
		
		if (!currentNode.supportsShare()) {
			adapt.disableItem(R.drawable.icon_menu_share_as_mms);
			adapt.disableItem(R.drawable.icon_menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		
		if (!currentNode.supportsDeleteItems())
			adapt.disableItem(R.drawable.icon_menu_delete);
		
		if (!currentNode.supportsRenameAlbum())
			adapt.disableItem(R.drawable.icon_menu_rename);
		
		// Transfer needs at least one other node that supports the active content type.
		if (getNodesForTransfer(activeContentType) == 0)
			adapt.disableItem(R.drawable.icon_menu_transfer_to);
	}

	private void deleteDocsActions(Bundle listItem, ContextMenuAdapter adapt)
	{
		/* Share media menu items */
		if (!currentNode.supportsShare()) {
			adapt.disableItem(R.drawable.icon_menu_share_as_mms);
			adapt.disableItem(R.drawable.icon_menu_share_as_email);
		}
			
		/* General actions menu items */
		if (!currentNode.supportsDeleteItems())
			adapt.disableItem(R.drawable.icon_menu_delete);
		
		if (!currentNode.supportsRenameAlbum())
			adapt.disableItem(R.drawable.icon_menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			adapt.disableItem(R.drawable.icon_menu_transfer_to);
	}

	

	/**
	 * Check which of the menu items is supported and delete them 
	 * if they are not.
	 */
	private void deleteDocsActions(Menu menu) {

				
		/**
		 * Share media menu items
		 */
		if (!currentNode.supportsShare()) {	
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
	}
	
	/**
	 * Check which of the menu items is supported and delete them 
	 * if they are not.
	 */
	private void deleteSongActions(Menu menu) {
			
		/**
		 * Delete albums and songs menu items 
		 */
		if (!currentNode.supportsMusicPlaylists()) {
			menu.removeItem(R.id.menu_add_to_playlist);
			menu.removeItem(R.id.menu_remove_from_playlist);
		}
		
		if (!currentNode.supportsAddingAlbums()) {
			menu.removeItem(R.id.menu_new_playlist);
		}
			
		/**
		 * Share music menu items
		 */
		if (!currentNode.supportsShare()) {	
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
	}

	/**
	 * Check which of the menu items is supported and delete them 
	 * if they are not.
	 */
	private void deletePhotoActions(Menu menu) {
		// Cropping is offered only on the local node.
		if (!currentNode.isLocalNode())
			menu.removeItem(R.id.menu_crop);
		/**
		 * Delete albums and photos menu items 
		 */
		if (!currentNode.canMantainPhotoAlbums()) {
			menu.removeItem(R.id.menu_album);
			menu.removeItem(R.id.menu_remove);
		}
		
		// Gallery nodes never get the new-album entry.
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType() == NodeType.Gallery) {
			menu.removeItem(R.id.menu_new_album);
		}
				
		if (!currentNode.supportsRemovePhotosFromAlbums())
			menu.removeItem(R.id.menu_remove);
		
		if (!currentNode.supportsMovingBetweenAlbums())
			menu.removeItem(R.id.menu_album);
		
		/**
		 * Share media menu items
		 */
		
		if (!currentNode.supportsPhotoAppearingInMultipleAlbums() && menu.findItem(R.id.menu_album) != null) {
			menu.findItem(R.id.menu_album).setTitle(R.string.label_move_to_album);
		}
		
		if (!currentNode.supportsShare()) {
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
	}

	private void deleteVideoItems(Menu menu) {
		
		// Transfer can be removed here and again by the count check below. Menu.removeItem does
		// nothing for an absent id.
		if (!currentNode.supportsVideoDownload())
			menu.removeItem(R.id.menu_transfer_to);
		
		/**
		 * Delete albums and videos menu items 
		 */
		if (!currentNode.canMantainVideoPlaylists() ) {
			menu.removeItem(R.id.menu_add_to_playlist);
		}
		
		// Gallery nodes never get the new-playlist entry.
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType() == NodeType.Gallery){
			menu.removeItem(R.id.menu_new_playlist);
		}
		
		/**
		 * Share media menu items
		 */
		
		if (!currentNode.supportsVideoAppearingInMultipleAlbums() && menu.findItem(R.id.menu_add_to_playlist) != null) {
			menu.findItem(R.id.menu_add_to_playlist).setTitle(R.string.label_move_to_playlist);
		}
		
		if (!currentNode.supportsShare()) {
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
		
	}

	/**
	 * Returns the number of nodes other than the current one that support the given content type.
	 */
	private int getNodesForTransfer(ContentType contentType) {
		// Nodes are matched by reference, so only the exact currentNode instance is excluded. Zero
		// means there is no transfer target.
		int result = 0;
		HashMap<String, NodeBase> nodes = NodeFactory.getNodes();
		Iterator<NodeBase> iter = nodes.values().iterator();
		while (iter.hasNext()) {
			NodeBase node = iter.next();
			if (node.supportsContentType(contentType))
				if (node!=currentNode)
				   result++;
		}
		return result;
	}

	/**
	 * Creates a dialog that lets you pick amongst the other NodeBase
	 * that support the content type.
	 */
	private Dialog createTransferNodeSelectionMenu(Bundle listItem) {
		
		try {
			if (!listItem.containsKey("ContentType")) {
				return null;
			} 
		
			ContentType contentType = (ContentType)listItem.getSerializable("ContentType");
			String title = listItem.getString("title");
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				
				List<ContextMenuItem> nodeArray = new ArrayList<ContextMenuItem>();
				List<Boolean> inProgress = new ArrayList<Boolean>();
				ArrayList<NodeBase> nodes =  NodeFactory.getNodesArray();
				Iterator<NodeBase> it = nodes.iterator();
				while (it.hasNext()) {
					NodeBase node = it.next();
					if (node.supportsContentType(contentType)) 
						   if (node!=currentNode)
							nodeArray.add(new ContextMenuItem(node));

					inProgress.add(new Boolean(!node.mediaFullyLoaded(contentType)));
				}
				// Only the current node is dropped from the list stored under nodes; nodes that
				// lack the content type stay in it.
				nodes.remove(currentNode);
				listItem.putSerializable("nodes", nodes);

				// The nodes key is already written to the bundle even when null is returned here.
				if (nodeArray.isEmpty()) {
					return null;
				}
				
				builder.setAdapter(new PlaylistContextDialogAdapter(
						getApplicationContext(), nodeArray, inProgress), transferNodeSelectionClickListener);
				AlertDialog dialog = builder.create();
				dialog.getListView().setTag(listItem);
				// Removing the managed dialog on cancel forces it to be rebuilt next time, so the
				// node list is recreated.
				dialog.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// transfer node selection dialog id
						NorriTixActivity.this.removeDialog(10006);
					}
				});
				return dialog;
				

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	int getLoggedInNodesCount() {
		int result = 0;
		HashMap<String, NodeBase> nodes = NodeFactory.getNodes();
		Iterator<NodeBase> iter = nodes.values().iterator();
		while (iter.hasNext()) {
			NodeBase node = iter.next();
			// Gallery nodes are never counted, even when logged in.
			NodeType nodeType = NodeFactory.getNodeType(node);
			if (nodeType != NodeType.Gallery && node.isLoggedIn())
				result++;
		}
		return result;		
	}

	/**
	 * Creates a dialog that lets you pick amongst the logged in NodeBase
	 * to log out from.
	 */
	private Dialog createLogoutDialog(Bundle listItem) {
		
		try {
			String title = getString(R.string.title_logout);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			List<ContextMenuItem> nodeArray = new ArrayList<ContextMenuItem>();
			List<Boolean> inProgress = new ArrayList<Boolean>();

			ArrayList<NodeBase> nodes =  NodeFactory.getNodesArray();
			Iterator<NodeBase> it = nodes.iterator();
			while (it.hasNext()) {
				NodeBase node = it.next();
				NodeType nodeType = NodeFactory.getNodeType(node);
				// Gallery nodes are never offered for logout.
				if ( nodeType != NodeType.Gallery && node.isLoggedIn()) {
					nodeArray.add(new ContextMenuItem(node));
					inProgress.add(new Boolean(false));
				}
			}
			// With no logged-in node no dialog is built, and the bundle is left untouched.
			if (nodeArray.size() == 0)
				return null;
			// The full node array is stored here, not just the listed rows.
			listItem.putSerializable("nodes", nodes);

			
			builder.setAdapter(new PlaylistContextDialogAdapter(
					getApplicationContext(), nodeArray, inProgress), logoutSelectionClickListener);
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(listItem);
			dialog.setOnCancelListener(new Dialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// logout selection dialog id
					NorriTixActivity.this.removeDialog(10027);
				}
			});
			return dialog;
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private Dialog createPlaylistSelectionMenu(Bundle listItem) {
		
		try {
			if (!listItem.containsKey("ContentType")) {
				return null;
			} 
		
			String title = listItem.getString("title");
			
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				
				ArrayList<String> nodeArray = new ArrayList<String>();
				NodeType type = (NodeType) listItem.getSerializable("destinationNode");
				String sNodeId = (String) listItem.getSerializable("destinationNodeId");
				NodeBase destinationNode = NodeFactory.createNode(type, sNodeId, this.getApplicationContext(), this);
				ContentType contentType = (ContentType) listItem.getSerializable("ContentType");
				if (destinationNode != null && destinationNode.supportsMediaPlaylists(contentType) ) {
						ListOfPlaylists dstListOfPlaylists = destinationNode.getMediaPlaylists(contentType, true);
						if (dstListOfPlaylists!=null) {
							ArrayList<Playlist> allPlaylists = dstListOfPlaylists.getList();
							Iterator<Playlist> it = allPlaylists.iterator();
							while (it.hasNext()) {
								Playlist playlist = it.next();
								// The playlist whose name equals the localized no_album string is
								// not listed by name. It only sets DefaultAlbum in the bundle.
								if (!getString(R.string.no_album).equals(playlist.getName()))
									nodeArray.add(playlist.getName());
								else
									listItem.putBoolean("DefaultAlbum", true);
							}
						}
				}
				
				boolean canMaintainPlaylists = destinationNode.canMaintainPlaylists(contentType);
				boolean canCreateAlbums = destinationNode.supportsAddingAlbums();
				listItem.putSerializable("playlists", nodeArray);

				// One slot is reserved for the new-entry row when the type can create one,
				// one for the no-playlist row when transfer is 1, plus one per name. For example,
				// 3 names, canMaintainPlaylists true and transfer 1 give itemCount 5: titles[0] is
				// the new entry, titles[1] is no-playlist, and titles[2..4] are the names.
				int itemCount = nodeArray.size() + ((contentType != ContentType.Photo ? canMaintainPlaylists : canCreateAlbums) ? 1 : 0);
				int transfer = listItem.getInt("transfer");
				if (transfer == 1)
					itemCount++;
				CharSequence[] titles = new CharSequence[itemCount];
				int[] icons = new int[itemCount];
				int addOffset = 0;

				int newPlaylistTitleID = 0;
				int newPlaylistIconID = 0;
				int noPlaylistTitleID = 0;
				int noPlaylistIconID = R.drawable.icon_menu_no_playlist;
				boolean canCreatePlaylistForThisType = canMaintainPlaylists;
				// Photos use album labels and icons, and they gate the new entry on
				// supportsAddingAlbums instead of canMaintainPlaylists.
				if (contentType != ContentType.Photo){
					newPlaylistTitleID = R.string.label_new_playlist;
					newPlaylistIconID = R.drawable.icon_menu_new_playlist;
					noPlaylistTitleID = R.string.label_no_playlist;
					canCreatePlaylistForThisType = canMaintainPlaylists;
				}
				else {
					newPlaylistTitleID = R.string.label_new_album;
					newPlaylistIconID = R.drawable.icon_menu_new_album;
					noPlaylistTitleID = R.string.label_no_album;
					canCreatePlaylistForThisType = canCreateAlbums;
				}
				if (canCreatePlaylistForThisType && (newPlaylistTitleID != 0) && (newPlaylistIconID != 0)) {
					titles[addOffset] = getString(newPlaylistTitleID);
					icons[addOffset] = newPlaylistIconID;
					addOffset = addOffset + 1;
					listItem.putBoolean("NewPlaylist", true);
				}
				
				if (transfer==1){
					titles[addOffset] = getString(noPlaylistTitleID);
					icons[addOffset] = noPlaylistIconID;
					addOffset = addOffset + 1;
					listItem.putBoolean("DefaultAlbum", true);
				}

				// Names fill the slots after the fixed rows, so the row index minus addOffset is
				// the index into nodeArray.
				for (int i=addOffset; i < nodeArray.size() + addOffset; i++) {
				   titles[i] = nodeArray.get(i - addOffset);
				   if (contentType != ContentType.Photo)
					   icons[i] =  R.drawable.icon_menu_playlist;
				   else
					   icons[i] =  R.drawable.icon_menu_album;
				}

				/*
				 * The following gets the context menu item's tag with the media
				 * we want to act on and passes it along to the dialog
				 */

				ContextMenuAdapter adapt =
					new ContextMenuAdapter(
							getApplicationContext(),
							titles,
							icons);
				builder.setAdapter(adapt, playlistSelectionClickListener);
				
				// removeDialog drops the activity's cached copy, so the next showDialog rebuilds
				// the list from current state.
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// playlist selection dialog id
						NorriTixActivity.this.removeDialog(10007);
					}
				});
				AlertDialog dialog = builder.create();
				// The bundle, including playlists, NewPlaylist and DefaultAlbum, travels on the
				// list view's tag so the click listener can read it.
				dialog.getListView().setTag(listItem);
				return dialog;
				

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Builds the new playlist or album dialog from args. Returns null if any step throws.
	 */
	private Dialog createNewPlaylistDialog(Bundle args)
	{
		Dialog retval=null;
		
		try
		{
			retval=null;
			String title=args.getString("title");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(title);
			
			if (activeContentType==ContentType.Photo){
				alert.setMessage(getString(R.string.message_new_album_name));
			}else{
				alert.setMessage(getString(R.string.message_new_playlist_name));
			}

			alert.setCancelable(true);
			
			View editText=this.getLayoutInflater().inflate(R.layout.new_playlist_dialog, null);	
			
			alert.setView(editText);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// One flag per listener instance, so the create or transfer below runs at most
				// once for this dialog even if OK is handled again.
				boolean clicked=false;
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try
					{
						if (dialog instanceof AlertDialog){
							if (!clicked){
								clicked=true;
								AlertDialog alert=(AlertDialog) dialog;
								View editText=alert.getWindow().findViewById(R.id.new_playlist_name);
								
								if (editText != null && editText instanceof EditText){
									
									// This is the args bundle attached at setTag further down. It
									// supplies destinationNode, destinationNodeId, items,
									// ContentType, createOnly and transfer.
									Bundle bundle=(Bundle)editText.getTag();
									if (bundle!=null){
										
										NodeType destinationNode=(NodeType) bundle.getSerializable("destinationNode");
										String sNodeId=(String)bundle.getSerializable("destinationNodeId");
										
										NodeBase dstNode=NodeFactory.createNode(destinationNode, sNodeId, getApplicationContext(), NorriTixActivity.this);
										if (dstNode!=null){
											ArrayList<ContentItem > items = (ArrayList<ContentItem>) bundle.getSerializable("items");
											
											if (bundle.containsKey("ContentType")){
												ContentType contentType=(ContentType) bundle.getSerializable("ContentType");
												ListOfPlaylists dstListOfPlaylists=dstNode.getMediaPlaylists(contentType);
												if (dstListOfPlaylists!=null){
													EditText tv=(EditText)editText;
													String newPlaylistName=tv.getText().toString();
													// An empty name only shows a toast and returns, so
													// removeDialog(10008) below is not reached on this
													// path.
													if (newPlaylistName.length()==0)
													{
														String errMsg;
														if (activeContentType==ContentType.Photo){
															errMsg=getString(R.string.message_album_name_required);
														}else{
															errMsg=getString(R.string.message_playlist_name_required);
														}
														Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
														return;										
													}
													Playlist dstPlaylist=dstListOfPlaylists.addtoNodeAndList(newPlaylistName);
													if (dstPlaylist!=null && items!=null){
														// Bundle.getInt gives 0 for a missing key, so the
														// items are added unless createOnly is exactly 1.
														int createOnly=bundle.getInt("createOnly");
														if (createOnly!=1){
															// transfer == 1 hands the items to the destination
															// node's save with a transfer callback. Any other
															// value, including a missing key, adds them to the
															// playlist directly.
															int transfer=bundle.getInt("transfer");
															
															if (transfer==1){
																dstNode.save(contentType, items, dstPlaylist, dstNode.createTransferCallback());										
															}else{
																dstPlaylist.addtoNodeAndList(items);
															}
															musicPlaylistsView.updateItems();
															picturesFolderView.updateItems();
															getVideosPlaylistsView().updateItems();
															picturesThumbsView.updateSingleItem();
															videosThumbsView.deleteItem();
															picturesFolderView.updateSingleItem();
														}
													}
												}// if (dstListOfPlaylists!=null){
											}
										}// if (dstNode!=null){
									}
								}//if (editText != null && editText instanceof EditText)
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					// Reached after any exception as well, so a failed create still drops the
					// cached dialog.
					removeDialog(10008);
					return;
				}//onClick
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the Cancel button sets doNotLogin. Back or an outside touch goes
					// through onCancel below, which does not set it.
					doNotLogin = true;
					removeDialog(10008);
				}
			});

			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10008);
				}
			});

			final AlertDialog dialog=alert.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					AlertDialog alertDialog=(AlertDialog)dialog;
					View editText=alertDialog.getWindow().findViewById(R.id.new_playlist_name);
					
					// Runs in onShow because the edit text is attached to a window only once the
					// dialog is showing. SHOW_IMPLICIT lets the system decline to open the
					// keyboard.
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);					

				}
			});
						
			// The OK handler reads the tag from the view with id new_playlist_name. It finds this
			// bundle only when that view is the layout root. The TextView cast below also requires
			// the root to be a text view.
			editText.setTag(args);
			// Rejects input containing characters not allowed in playlist names
			InputFilter filter=new InputFilter() {
			    public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
			        for (int i = start; i < end; i++) {
			            if ("|\\?*<\":>+[]/'".indexOf(source.charAt(i)) >= 0) {
			                return "";
			            }
			        }
			        return null;
			    }
			};

			TextView textView=(TextView)editText;
			// setFilters replaces every filter on the view, including any maxLength set in the
			// layout.
			textView.setFilters(new InputFilter[]{filter});
			retval=dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval=null;
		}
		return retval;
	}
		
	/**
	 * Pins the orientation the screen has now. Any other configuration value leaves the requested
	 * orientation unchanged.
	 */
	public void LockScreenRotation () {

		switch(getResources().getConfiguration().orientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	public void UnlockScreenRotation () {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	public void lockLandScreenRotation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void unlockScreenRotation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Builds the rename dialog. OK writes the new title into the selected item of the current
	 * node's list for args' ContentType.
	 */
	private Dialog createRenameItemDialog(Bundle args)
	{
		Dialog retval=null;
		
		try
		{
			retval=null;
			String title=args.getString("title");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(title);
			
			alert.setMessage(getString(R.string.message_new_item_name));

			alert.setCancelable(true);
			
			View editText=this.getLayoutInflater().inflate(R.layout.rename_item_dialog, null);	
			
			alert.setView(editText);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try
					{
						if (dialog instanceof AlertDialog){
							AlertDialog alert=(AlertDialog) dialog;
							View editText=alert.getWindow().findViewById(R.id.new_item_name);
							
							Bundle bundle=(Bundle)editText.getTag();
							if (bundle==null || editText == null || !(editText instanceof EditText)){
								return;
							}
								
							// item stays -1 when args has no item key, and then nothing is
							// renamed.
							int item=-1;
							if (bundle.containsKey("item")){
								item=bundle.getInt("item");
							}
							// When "items" is present, item is a position within that list and is
							// mapped to the real index. For example, item=2 with items=[5,9,14]
							// renames entry 14. A position outside items is kept as it is.
							if (bundle.containsKey("items")){
								ArrayList<Integer> items=bundle.getIntegerArrayList("items");
								if (item>=0 && item<items.size()){
									item=items.get(item);
								}
							}
							
							ContentType contentType=(ContentType) bundle.getSerializable("ContentType");
							ContentList contentList=currentNode.getMediaList(contentType);
							// The final index must fall within the current node's list for that
							// content type.
							if (contentList!=null && item>=0 && item<contentList.count()){
								
								if (editText instanceof TextView){						
									TextView textView=(TextView)editText;
									ContentItem contentItem=contentList.getList().get(item);
									contentItem.setTitle(textView.getText().toString());
								
								
									// Only the views for the renamed item's content type are
									// refreshed.
									switch (contentType) {
									case Photo:
										updatePhotoItems();
										break;
									case Music:
										updateMusicItems(false);
										break;
									case Video:
										updateVideoItems(false);
										break;
									case Document:
										updateDocumentsItems();
										break;
									}
								}//if (editText instanceof TextView){						
							}//if (contentList!=null && item>=0 && item<contentList.count()){
							
						}//if (dialog instanceof AlertDialog){
						
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					removeDialog(10022);
					return;
				}//onClick
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doNotLogin = true;
					removeDialog(10022);
				}
			});

			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10022);
				}
			});

			final AlertDialog dialog=alert.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Dialog alertDialog=(Dialog)dialog;
					View editText=alertDialog.getWindow().findViewById(R.id.new_item_name);
					
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					

				}
			});
						
			editText.setTag(args);
			
			retval=dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval=null;
		}
		return retval;
	}
	
	/**
	 * The menu entries depend on whether the video is playing now. Label and icon arrays are used
	 * as parallel lists.
	 */
	private Dialog createVideoFullSizeMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			if (videosFullsizeView.isPlaying()){
				titles = getResources().getTextArray(R.array.video_fullsize_context_menu_labels_playing);
				icons = getResources().getTextArray(R.array.video_fullsize_context_menu_icons_playing);
			}else{
				titles = getResources().getTextArray(R.array.video_fullsize_context_menu_labels_normal);
				icons = getResources().getTextArray(R.array.video_fullsize_context_menu_icons_normal);
			}
			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			// disableItem and modifyItemLabel pick entries by drawable id, so the icon arrays must
			// contain these drawables for the calls to have an effect.
			if (!currentNode.supportsShare()){
				adapter.disableItem(R.drawable.icon_menu_share_as_mms);
				adapter.disableItem(R.drawable.icon_menu_share_as_email);
			}
			builder.setAdapter(adapter, videoFullSizeItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10010);
				}
			});
			AlertDialog dialog = builder.create();
			// The request args stay with the list view so code that holds the list can read them
			// when an entry is clicked.
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}

	/**
	 * Disables or relabels video menu entries according to what the current node supports.
	 * Transfer is disabled when the node cannot download or when no node is available for the
	 * active content type.
	 */
	private void deleteVideoItems(Bundle args, ContextMenuAdapter adapter)
	{
		if (!currentNode.supportsVideoDownload()){
			adapter.disableItem(R.drawable.icon_menu_transfer_to);
		}
		
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType()==NodeType.Gallery){
			adapter.disableItem(R.drawable.icon_menu_add);
		}
		
		if (!currentNode.supportsVideoAppearingInMultipleAlbums()){
			// When a video can belong to only one album, "add" is relabelled as a move.
			adapter.modifyItemLabel(R.drawable.icon_menu_add, R.string.label_move_to_playlist);
		}
		
		if (!currentNode.supportsShare()){
			adapter.disableItem(R.drawable.icon_menu_share_as_mms);
			adapter.disableItem(R.drawable.icon_menu_share_as_email);
		}
		
		if (!currentNode.supportsDeleteItems()){
			adapter.disableItem(R.drawable.icon_menu_delete);
		}
		
		if (!currentNode.supportsRenameAlbum()){
			adapter.disableItem(R.drawable.icon_menu_rename);
		}

		if (getNodesForTransfer(activeContentType)==0){
			adapter.disableItem(R.drawable.icon_menu_transfer_to);
		}
	}
	
	private Dialog createVideoMenu(Bundle args) {
		Dialog retval;
		try {
			retval = null;
			

			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			ViewIndex viewIndex;
			// Without a view key the menu is built for the search result view. UNDEFINED returns
			// null, so no dialog is shown.
			if (args.containsKey("view")){
				viewIndex=(ViewIndex) args.getSerializable("view");
			}else{
				viewIndex=ViewIndex.SEARCH_RESULT_VIEW;
			}

			// Views not listed below keep choiceMode 0 and fall into the default single-item menu.
			int choiceMode=0;
			switch (viewIndex) {
			case UNDEFINED:
				return retval;
			case VIDEOS_THUMBS_VIEW:
				choiceMode=videosThumbsView.getChoiceMode();
				break;
			case VIDEOS_DETAILS_VIEW:
				choiceMode=videosDetailsView.getChoiceMode();
				break;
			case VIDEOS_PLAYLISTS_VIEW:
				choiceMode=videosDetailsView.getChoiceMode();
				break;
			case SEARCH_RESULT_VIEW:
				choiceMode=searchResultView.getChoiceMode();
				break;
			}
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			int titlesID;
			int iconsID;
			
			switch(choiceMode){
			case ListView.CHOICE_MODE_SINGLE:
				titlesID = R.array.video_list_context_menu_labels_single;
				iconsID = R.array.video_list_context_menu_icons_single;
				break;
			case ListView.CHOICE_MODE_MULTIPLE:
				titlesID = R.array.video_list_context_menu_labels_multiple;
				iconsID = R.array.video_list_context_menu_icons_multiple;
				break;
			default:
				titlesID = R.array.video_list_context_menu_labels_single;
				iconsID = R.array.video_list_context_menu_icons_single;
				break;
			}
			titles=getResources().getStringArray(titlesID);
			icons=getResources().getStringArray(iconsID);
			

			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deleteVideoItems(args,adapter);
			builder.setAdapter(adapter, videoItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10011);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		} catch (Exception ex) {
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	private Dialog createPictureFullSizeMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);

			CharSequence[] titles = getResources().getTextArray(R.array.picture_fullsize_context_menu_labels);
			CharSequence[] icons = getResources().getTextArray(R.array.picture_fullsize_context_menu_icons);
			
			// For a non-local node the first label and icon are set to null, so ContextMenuAdapter
			// must accept null entries.
			if (!getCurrentNode().isLocalNode()){
				titles[0]=null;
				icons[0]=null;
			}	

			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deletePhotoActions(args, adapter);
			// With an action bar the full-screen entry is disabled.
			if (usesActionBar())
			{
				adapter.disableItem(R.drawable.icon_menu_full_screen);
			}
			
			builder.setAdapter(adapter, pictureFullSizeItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10012);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	private Dialog createPictureMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			// A missing multiple key reads as false and gives the single-item menu.
			boolean isMultiple=args.getBoolean("multiple");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			if (isMultiple){
				titles = getResources().getTextArray(R.array.picture_list_context_menu_labels_multiple);
				icons = getResources().getTextArray(R.array.picture_list_context_menu_icons_multiple);
			}else{
				titles = getResources().getTextArray(R.array.picture_list_context_menu_labels);
				icons = getResources().getTextArray(R.array.picture_list_context_menu_icons);
			}
			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deletePhotoActions(args,adapter);
			builder.setAdapter(adapter, pictureItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10013);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	private Dialog createPictureFlowMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			titles = getResources().getTextArray(R.array.picture_flow_context_menu_labels);
			icons = getResources().getTextArray(R.array.picture_flow_context_menu_icons);
			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deletePhotoActions(args,adapter);
			builder.setAdapter(adapter, pictureFlowItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10012);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
    
    
    
    public VideosFullsizeView getVideosFullsizeView() {
        return videosFullsizeView;
    }
    
    

    /**
     * Builds the yes/no dialog for deletions. Keys read from the Bundle: "ContentType" (required),
     * "album" (boolean, absent means false), "item" (a Playlist, used when album is true) and
     * "items" (an ArrayList of ContentItem otherwise). Returns null if building throws.
     */
    private Dialog createConfirmDeletionDialog(final Bundle args)
    {
        Dialog result = null;
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.label_delete));
            
            builder.setMessage(getString(R.string.message_confirm_deletion));
            
            builder.setPositiveButton(android.R.string.yes, 
                new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    Bundle bTemp = null;
                    
                    try
                    {
                        // If the view is missing or the lookup throws, b stays null and the click
                        // only closes the dialog.
                        AlertDialog alert = (AlertDialog)dialog;
                        Window wnd = alert.getWindow();
                        View v = wnd.findViewById(R.id.confirm_deletion_dialog);
                        if(v != null)
                        {
                            bTemp = (Bundle)v.getTag();
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    final Bundle b = bTemp;
                    
                    // removeDialog drops the managed dialog, so the next showDialog builds it
                    // again with the new Bundle instead of reusing this one with old args.
                    removeDialog(10025);
                    
                    // Nothing is deleted without a content type. isNetworkConnected is only asked
                    // when the node is not local.
                    if(    (b == null)
                        || (!b.containsKey("ContentType")) 
                        || (    (!currentNode.isLocalNode()) 
                             && (!isNetworkConnected(R.string.message_need_network_connection))
                           )
                      )
                    {
                        return;
                    }
                    
                    // The deletion runs through callSerially. doGuiAction returns whether the
                    // playlist or at least one item was removed.
                    callSerially(new GuiAction(){
                        @Override
                        public boolean doGuiAction()
                        {
                            boolean bSuccess = false;
                            
                            ContentItem.ContentType contentType = 
                                    (ContentItem.ContentType)b.
                                    getSerializable("ContentType");
                            
                            boolean isAlbum = false;
                            if(b.containsKey("album"))
                            {
                                isAlbum = b.getBoolean("album");
                            }
                            
                            int itemIdx = -1;
                            if(isAlbum)
                            {
                                if(!b.containsKey("item"))
                                {
                                    return false;
                                }
                                
                                Playlist playlist = 
                                        (Playlist)b.getSerializable("item");
                                
                                if(playlist == null)
                                {
                                    return false;
                                }
                                
                                ListOfPlaylists playlists = 
                                        currentNode.
                                            getMediaPlaylists(contentType);
                                // The playlist is looked up by name in the node's own list, not by
                                // the object taken from the Bundle. Playlists not found by that
                                // name end the action with false.
                                Playlist nodePlaylist = 
                                        playlists.find(playlist.getName());
                                
                                if(nodePlaylist == null)
                                {
                                    return false;
                                }
                                
                                bSuccess = playlists.remove(nodePlaylist);
                                
                                // The failure text depends on the type: Photo playlists use the
                                // album message, everything else the playlist message.
                                if(!bSuccess)
                                {
                                    String sMsg;
                                    if(    playlist.GetType() 
                                        == ContentItem.ContentType.Photo)
                                    {
                                        sMsg = getString(R.string.message_rem_album_failed);
                                    }
                                    else
                                    {
                                        sMsg = getString(R.string.message_rem_playlist_failed);
                                    }
                                    Toast.makeText(
                                        getApplicationContext(), 
                                        String.format(sMsg), 
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                if(b.containsKey("items"))
                                {
                                    @SuppressWarnings("unchecked")
                                    ArrayList<ContentItem> items = (ArrayList<ContentItem>)b.
                                            getSerializable("items");
                                    
                                    // itemIdx is where the first deleted photo sits in the photo
                                    // list, read before anything is removed. After the removal the
                                    // next photo moves into that slot, and the full-size view
                                    // shows it. Example: deleting index 3 of 6 leaves 5 items, and
                                    // index 3 now holds what was index 4. Deleting index 5 of 6
                                    // leaves 5 items; 5 > 5 is false, so nothing is loaded.
                                    if(    ( contentType == ContentItem.ContentType.Photo)
                                        && ( items.size() > 0)
                                      )
                                    {
                                        itemIdx = 
                                                getPhotoList().
                                                    find(items.get(0));
                                    }
                                    
                                    for(ContentItem contentItem : items)
                                    {
                                        // Songs are compared by reference. If the song playing is
                                        // among those deleted, playback stops and gets an empty
                                        // playlist before the item leaves the node.
                                        if(    (contentType == ContentItem.ContentType.Music)
                                            && (PlaybackService.singletone.
                                                   getPlayback().
                                                       getCurrentSong() == contentItem)
                                          )
                                        {
                                            PlaybackService.singletone.stop();
                                            PlaybackService.singletone.
                                                getPlayback().
                                                    setCurrentPlaylist(new SimplePlaylist());
                                        }
                                        
                                        // Each item is resolved against the node's own media list.
                                        // If any one is not found, the action returns false at
                                        // once. That skips the remaining items, ClearRemoveErrors
                                        // and the HTTP removal, even if earlier items were already
                                        // removed.
                                        ContentItem nodeItem = 
                                                currentNode.getMediaList(contentType).
                                                    findItem(contentItem);
                                        if(nodeItem == null)
                                        {
                                            return false;
                                        }
                                        // bSuccess turns true as soon as any one item is removed.
                                        // A failed item shows its own toast but never sets it back
                                        // to false.
                                        if(currentNode.remove(nodeItem))
                                        {
                                            bSuccess = true;
                                        }
                                        else
                                        {
                                            String sErr = String.format(
                                                getString(R.string.delete_error),
                                                contentItem.getTitle());
                                            
                                            // The node's removal error, when it has one, goes on a
                                            // new line under the per-item message.
                                            if(currentNode.GetRemoveError().length() > 0)
                                            {
                                                sErr += "\n" + currentNode.GetRemoveError();
                                            }
                                            
                                            Toast.makeText(
                                                getApplicationContext(), 
                                                sErr, 
                                                Toast.LENGTH_LONG ).show();
                                        }
                                    }
                                    
                                    // Errors are cleared once after the loop, so the next deletion
                                    // starts with no leftover text.
                                    currentNode.ClearRemoveErrors();
                                    
                                    // For an HTTP node the whole items list is passed on as well,
                                    // whether or not each item was removed from the node.
                                    if(currentNode.isHttpNode())
                                    {
                                        currentNode.removeFromHttpNode(items);
                                    }
                                }
                            }
                            
                            // Views are refreshed only when something was actually removed.
                            if(bSuccess)
                            {
                                switch(contentType)
                                {
                                case Music :
                                    updateMusicItems(true);
                                    break;
                                case Photo :
                                    updatePhotoItems();
                                    picturesThumbsView.updateSingleItem();
                                    picturesFolderView.updateSingleItem();
                                    
                                    ContentList list = getPhotoList();
                                    
                                    // With photos left, the full-size view moves to the photo now
                                    // at itemIdx. When the list is empty or null, it is cleared
                                    // instead. Both only happen while that view is the one shown.
                                    if(    (list != null) 
                                        && (list.count() > 0))
                                    {
                                        ContentItem item = 
                                                list.getList().
                                                    get(0);
                                        
                                        if(    (showedView == ViewIndex.PICTURES_FULLSIZE_VIEW)
                                            && (getPhotoList().getList().size() > itemIdx)
                                          )
                                        {
                                            ContentItem nextItem = 
                                                getPhotoList().
                                                    getList().get(itemIdx);
                                            
                                            picturesFullsizeView.loadImage(nextItem);
                                        }
                                    }
                                    else
                                    {
                                        //no photos left in the current list,
                                        //just purge the PicturesFullsizeView
                                        if(showedView == ViewIndex.PICTURES_FULLSIZE_VIEW)
                                        {
                                            picturesFullsizeView.clear();
                                        }
                                    }
                                    
                                    break;
                                case Video :
                                    updateVideoItems(false);
                                    videosThumbsView.deleteItem();
                                case Document :
                                    updateDocumentsItems();
                                default :
                                    break;
                                }
                            }
                            
                            return bSuccess;
                        }
                    });
                }
            });
            
            builder.setNegativeButton(android.R.string.no, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    removeDialog(10025);
                }
            });
            
            // Back, No and Yes all remove the dialog, so it is never reused with stale args.
            builder.setCancelable(true);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    removeDialog(10025);
                }
            });    
            
            // The args Bundle rides on the inflated layout as its tag. The Yes handler finds it
            // again through R.id.confirm_deletion_dialog, so that id must be on this layout.
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.confirm_deletion_dialog, null);
            v.setTag(args);
            
            builder.setView(v);
            
            result = builder.create();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * OK and cancel both lead to forceExit. No choice in this dialog dismisses it and carries on.
     */
    private Dialog createNoSDCardDialog()
    {
        Dialog dialog = null;
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.message_no_sdcard));
        
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    forceExit();
                }
            });
            
            builder.setNegativeButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    forceExit();
                }
            });
            dialog = builder.create();
        }
        catch(Exception e)
        {
            Log.e("createNoSDCardDialog", e.toString());
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }


    //CtxMenu.PictureFolder.Child
    private Dialog createPictureFolderChildMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            boolean isMultiple = args.getBoolean("multiple");
            
            ContextMenuAdapter adapter = null;
            
            if(isMultiple)
            {
                CharSequence[] items = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_labels_multiple);
                CharSequence[] icons = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_icons_multiple);
                adapter = new ContextMenuAdapter(getApplicationContext(), items, icons);
                
                builder.setAdapter(adapter, pictureFolderChildItemClickListenerMultiple);
                
                adapter.disableItem(R.drawable.icon_menu_remove);
            }
            else
            {
                CharSequence[] items = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_labels_single);
                CharSequence[] icons = getResources().
                        getTextArray(R.array.picture_folder_child_context_menu_icons_single);
                adapter = new ContextMenuAdapter(getApplicationContext(), items, icons);
                
                builder.setAdapter(adapter, pictureFolderChildItemClickListenerSingle);
            }
            
            // deletePhotoActions adjusts the adapter after it has been chosen, so it works on
            // whichever of the two menus was built.
            deletePhotoActions(args, adapter);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10015);
                }
            });
            
            dialog = builder.create();
            
            // args are attached to the list view's tag. This can only happen after create(),
            // because the list view belongs to the built dialog.
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    
    //CtxMenu.PictureFolder.Group
    private Dialog createPictureFolderGroupMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            String oldName = args.getString("name");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] items = getResources().
                    getTextArray(R.array.picture_folder_group_context_menu_labels);
            CharSequence[] icons = getResources().
                    getTextArray(R.array.picture_folder_group_context_menu_icons);
            ContextMenuAdapter adapter = 
                new ContextMenuAdapter(getApplicationContext(), items, icons);
            
            deletePhotoActions(args, adapter);
            
            // Delete and rename are both disabled when the node cannot maintain albums. If it can
            // but does not support renaming, only rename is disabled.
            if(currentNode.canMantainPhotoAlbums() == false)
            {
                adapter.disableItem(R.drawable.icon_menu_delete);
                adapter.disableItem(R.drawable.icon_menu_rename);
            }
            else if(currentNode.supportsRenameAlbum() == false)
            {
                adapter.disableItem(R.drawable.icon_menu_rename);
            }

            // The album whose name matches R.string.no_album, ignoring case, can never be deleted
            // or renamed, whatever the node supports.
            if( oldName.equalsIgnoreCase( getString( R.string.no_album ) ) )
            {
            	adapter.disableItem( R.drawable.icon_menu_delete );
            	adapter.disableItem( R.drawable.icon_menu_rename );
            }
            
            builder.setAdapter(adapter, pictureFolderGroupItemClickListener);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10016);
                }
            });
            
            dialog = builder.create();
            
            
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    
    
  //CtxMenu.PictureTimeline
    private Dialog createPictureTimelineMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] items = getResources().
                    getTextArray(R.array.picture_timeline_context_menu_labels);
            CharSequence[] icons = getResources().
                    getTextArray(R.array.picture_timeline_context_menu_icons);
            
            ContextMenuAdapter adapter = 
                    new ContextMenuAdapter(getApplicationContext(), items, icons);
            
            deletePhotoActions(args, adapter);
            
            builder.setAdapter(adapter, pictureTimelineItemClickListener);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10017);
                }
            });
            
            dialog = builder.create();
            
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }
    
    /**
     * Builds the rename dialog. The EditText is the whole dialog view and carries args as its tag.
     * The OK handler gets them back through R.id.new_item_name, so that id must be on the inflated
     * root. When "item" is given, its current name is filled in.
     */
    private Dialog createRenameAlbumDialog(Bundle args)
    {
        Dialog result = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);

            String message = getString(R.string.message_new_item_name);
            
            builder.setMessage(message);
            
            builder.setCancelable(true);
            
            LayoutInflater inflater = getLayoutInflater();
            EditText newItemName = (EditText)inflater.inflate(
                    R.layout.rename_item_dialog, null);

            if(args.containsKey("item"))
            {
                Object oItem = (Object)args.getSerializable("item");
                
                Playlist playlist = (Playlist)oItem;
                
                if(newItemName instanceof EditText)
                {
                    EditText textView = newItemName;
                    textView.setText(playlist.getName());
                }
            }
            
            builder.setView(newItemName);
            
            builder.setPositiveButton(android.R.string.ok, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    try
                    {
                        AlertDialog alert = (AlertDialog)dialog;
                        Window wnd = alert.getWindow();
                        
                        View v = wnd.findViewById(R.id.new_item_name);
                        
                        Object oArgs = v.getTag();
                        
                        Bundle b = (Bundle)oArgs;
                        if(b != null)
                        {
                            if(b.containsKey("ContentType"))
                            {
                                ContentItem.ContentType contentType = 
                                        (ContentItem.ContentType)b.
                                            getSerializable("ContentType");
                                
                                ListOfPlaylists dstListOfPlaylists = 
                                        currentNode.
                                            getMediaPlaylists(contentType);
                                
                                if(dstListOfPlaylists != null)
                                {
                                    boolean bRenamed = false;
                                    
                                    Object o = (Object)((TextView)v).getText();
                                    String newName = o.toString();
                                    
                                    // An empty name puts a title and message into the same Bundle
                                    // and shows dialog 10031 with it. It then returns before
                                    // removeDialog, so this dialog is not removed on that path.
                                    if(    newName == null
                                        || newName.length() == 0    
                                      )
                                    {
                                        //playlist item name is empty
                                        b.putString("title", 
                                                getString(R.string.message_rename_failed));
                                        b.putString("message", 
                                                getString(R.string.message_rename_failed_empty_name));
                                    
                                        showDialog(10031, b);
                                        return;
                                        
                                    }
                                    
                                    Object oItem = (Object)b.getSerializable("item");

                                    Playlist targetItem = (Playlist)oItem;
                                
                                    // The playlist is found by name in the node's list. If none
                                    // matches, rename throws, the catch logs it, and the dialog is
                                    // still removed below.
                                    Playlist nodePlaylist = 
                                            getCurrentNode().getMediaPlaylists(contentType).
                                                find(targetItem.getName());
                                    
                                    bRenamed = nodePlaylist.rename(newName);
                                    
                                    // After a rename both the picture folder view and the music
                                    // playlists view are refreshed, whatever the content type.
                                    if(bRenamed)
                                    {
                                        //rename complete
                                        picturesFolderView.updateItems();
                                        musicPlaylistsView.updateItems();
                                    }
                                    else
                                    {
                                        //rename failed                                         
                                        String sErr = String.format(
                                            getString(R.string.message_rename_failed));
                                        
                                        Toast.makeText(
                                            getApplicationContext(), 
                                            sErr, 
                                            Toast.LENGTH_LONG ).show();
                                    }
                                    
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    
                    removeDialog(10023);
                }
            });
            
            builder.setNegativeButton(android.R.string.cancel, 
                    new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    removeDialog(10023);
                }
            });
            
            builder.setOnCancelListener(new OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface arg0) {
                    removeDialog(10023);
                }
            });
            
            result = builder.create();
            
            // The keyboard is requested on show, because the EditText can only be found in the
            // window once the dialog is displayed.
            result.setOnShowListener(new DialogInterface.OnShowListener() {
                
                @Override
                public void onShow(DialogInterface dialog) {
                    
                    Dialog alert = (Dialog)dialog;
                     Window wnd = alert.getWindow();
                       
                     View v = wnd.findViewById(R.id.new_item_name);
                     
                     InputMethodManager imm = 
                             (InputMethodManager)getSystemService(
                                 Context.INPUT_METHOD_SERVICE);
                     
                     imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                }
            });                
            
            newItemName.setTag(args);
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        
        return result;
    }
    
    //Music
  //CtxMenu.MusicCoverFlow.Group 
    private Dialog createMusicCoverFlowGroupMenu(Bundle args)
    {
        AlertDialog dialog = null;
        try
        {
            String title = args.getString("title");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] items = getResources().
                    getTextArray(R.array.music_coverflow_context_menu_labels);
            CharSequence[] icons = getResources().
                    getTextArray(R.array.music_coverflow_context_menu_icons);
            ContextMenuAdapter adapter = 
                    new ContextMenuAdapter(getApplicationContext(), items, icons);
            
            deleteSongActions(args, adapter);
            
            builder.setAdapter(adapter, songCoverFlowClickListener);
            
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(10021);
                }
            });
            
            dialog = builder.create();
            
            Object oArgs = args;
            
            dialog.getListView().setTag(oArgs);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dialog = null;
        }
        return dialog;
    }

    public void notifyImageChanged(View v, Drawable image) {
        if(ivToNotify != null)
        {
            if(ivToNotify.getTag() instanceof Dialog)
            {
                Dialog d = (Dialog)ivToNotify.getTag();
                
                if(d != null && d.isShowing())
                {
                    
                }
            }
        }
    }
    
    private void requestNotifyImageChanged(final FullsizeImageView iv) {
            
        ivToNotify = iv;
    }
    
    /**
     * Shows the current full-size picture in a borderless dialog. The main view calls freeMemory
     * before the dialog loads the same index. On close the dialog's view is cleared before the
     * main view reloads its current item. Returns null if building throws.
     */
    private Dialog createPictureFullScreenDialog(final Bundle args)
    {
        Dialog dlg = null;
        
        try
        {
            System.out.println("createPictureFullScreenDialog");
            
            dlg = new Dialog(this, R.style.Theme_NoBackgroundDialog);
            
            dlg.setContentView(R.layout.picture_fullscreen);
            
            // set the close handler
            final Dialog dialog = dlg;
            // Back and a tap both clear this view, reload the main view and remove the dialog, so
            // the next open builds a new one.
            dlg.setOnCancelListener(new OnCancelListener() {
                public void onCancel(DialogInterface fdialog) {
                    FullsizeImageView iv = 
                            (FullsizeImageView) dialog.
                                findViewById(R.id.ImageView01);
                    
                    iv.clear();
                    getPicturesFullsizeView().
                        loadImage(
                            getPicturesFullsizeView().
                                getCurrentItem());
                    
                    removeDialog(10026);
                }
            });
    
            FullsizeImageView iv = 
                    (FullsizeImageView) 
                        dlg.findViewById(R.id.ImageView01);
            // The dialog is stored as the image view's tag. The click handler and
            // notifyImageChanged read it back from there.
            iv.setTag(dlg);
            
            // The index is read before freeMemory, so the dialog opens on the picture the main
            // view was showing.
            int ind = getPicturesFullsizeView().getFullsizeImageView().getImgInd();
            getPicturesFullsizeView().freeMemory();
            iv.loadImage(ind);
            
            requestNotifyImageChanged(iv);
            
            // close the dialog on click
            iv.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Object o = v.getTag();
                    
                    Dialog d = (Dialog)o;
                    
                    d.dismiss();
                    
                    FullsizeImageView iv = 
                            (FullsizeImageView) d.
                                findViewById(R.id.ImageView01);
                    
                    iv.clear();
                    
                    getPicturesFullsizeView().
                        loadImage(
                            getPicturesFullsizeView().
                                getCurrentItem());
                    
                    removeDialog(10026);
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
            dlg = null;
        }
        
        return dlg;
    }
	
	public static enum doConnectTypes{connectAccept, connectDeny, connectDenyAll}
	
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

	
	private final static int REQUEST_SLIDE_SHOW = 2;
	private final static int DIALOG_SDCARD_NOTIFICATION = 10029;
	private static final int DIALOG_WIFI_NODE_PIN = 10034;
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
    
    public void toggleFullScreen()
    {
        setFullScreen(!isFullScreen());
    }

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
	private static synchronized void setbusy(boolean isbusy) {
		connectBusy = isbusy;
	}
	private synchronized boolean isBusy() { return connectBusy; }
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

    /**
     * Returns the video playlists of the current node. If only selected items
     * are requested, each playlist is reduced to its selected items and empty
     * playlists are left out.
     * @return List of video playlists, or null if no video list is loaded
     */
    public ListOfPlaylists getVideoPlaylists() {
        // Video playlists are only served once a video list is loaded. The node's playlists are
        // cloned once and cached, so selections made here stay off the node until syncPlaylists
        // runs.
        if( videoList == null )
            return null;
        if( videoPlaylists == null ) {
            ListOfPlaylists lop = currentNode.getMediaPlaylists(ContentType.Video);
            if( lop != null )
                videoPlaylists = lop.clone();
        }
        // With onlySelectedItems set, a new filtered list is built on every call. It holds the
        // same ContentItem objects as the cache, not copies, and playlists with nothing selected
        // are left out.
        if(onlySelectedItems && videoPlaylists != null) {
            ListOfPlaylists onlysel = new ListOfPlaylists(currentNode, ContentType.Video);
            List<Playlist> lp = videoPlaylists.getList();
            for ( Playlist pl : lp ) {
                // The reduced playlist keeps the source's name, node and type, so it can stand in
                // for the original when synced.
                Playlist plsub =  new Playlist(pl.getName(), pl.getNode(), pl.GetType()); 
                List<ContentItem> li = pl.getList();
                // Copy playlist and exclude unselected objects
                for ( ContentItem ci : li ) {
                    if(ci.getSelected()) {
                        plsub.getList().add(ci);
                    }
                }
                if(plsub.count() > 0) {
                    onlysel.getList().add(plsub);
                }
            }
            return onlysel;
        }
        return videoPlaylists;
    }

    public ListOfPlaylists getMediaPlaylists(ContentType type) {
        ListOfPlaylists lop = null;
        switch( type ) {
            case Music:
                if( currentNode.supportsMusicPlaylists() )
                    lop = getMusicPlaylists();
                break;
            case Photo:
                if( currentNode.supportsPhotoAlbums() )
                    lop = getPhotoAlbums();
                break;
            case Video:
                if( currentNode.supportsVideoPlaylists() )
                    lop = getVideoPlaylists();
                break;
        }
        return lop;
    }


    /**
     * Returns a cloned list of Albums. The albums are taken from the
     * current node (NodeBase).
     * The cloned objects are necessary for marking items in this list. Otherwise
     * these items would get marked in the music list.
     * @return Returns the cloned list of albums.
     */
    public ArtistAlbumList getListOfAlbums() {
        if( musicList == null )
        	return null;
        // The node's album list is cloned and cached here. Marks set on it reach the node's own
        // list only through syncListOfAlbums.
        if( listOfAlbums == null )
            listOfAlbums = currentNode.getListOfAlbums().clone();
        return listOfAlbums;
    }

    /**
     * Returns a cloned list of genres. The genres are taken from the
     * current node (NodeBase).
     * The cloned objects are necessary for marking items in this list. Otherwise
     * these items would get marked in the music list.
     * @return Cloned list of genres
     */
    public GenreList getListOfGenres() {
        if( musicList == null )
        	return null;
        if( listOfGenres == null )
            listOfGenres = currentNode.getListOfGenres().clone();
        return listOfGenres;
    }

    /**
     * Returns a cloned list of artists. The artists are taken from the
     * current node (NodeBase).
     * The cloned objects are necessary for marking items in this list. Otherwise
     * these items would get marked in the music list.
     * @return Cloned list of artists
     */
    public ArtistAlbumList getListOfArtists() {
        if( musicList == null )
        	return null;
        if( listOfArtists == null )
            listOfArtists = currentNode.getListOfArtists().clone();
        return listOfArtists;
    }

    /**
     * This method syncs the selected flag for each item in the album list with the
     * original node associated to the clone.
     */
    private void syncListOfAlbums() {
        ArtistAlbumList al = getListOfAlbums();
        // Update the original album list with selected songs
        if( al != null ) {
            ArtistAlbumList orig = currentNode.getListOfAlbums();
            orig.sync(al);
        }
    }

    private void syncListOfArtists() {
        ArtistAlbumList al = getListOfArtists();
        // Update the original artist list with selected songs
        if( al != null ) {
            ArtistAlbumList orig = currentNode.getListOfArtists();
            orig.sync(al);
        }
    }

    private void syncListOfGenres() {
        GenreList gl = getListOfGenres();
        // Update the original genre list with selected songs
        if( gl != null ) {
            GenreList orig = currentNode.getListOfGenres();
            orig.sync(gl);
        }
    }

    private void syncPlaylists(ContentType contentType) {
        // With onlySelectedItems set and a video type, the node receives the filtered playlists
        // rather than the cached clone.
        ListOfPlaylists lop = getMediaPlaylists(contentType);
        // Update node list of playlists with selected items
        if( lop != null ) {
            currentNode.syncPlayLists(contentType, lop);
        }
    }

    /**
     * This is the first item from the last click-operation. The first item
     * defines the start for the next shift-select operation.
     *
     * @param ci First item selected
     */
    public void setFirstSelelectedItem(ContentItem ci) {
        // ci must not be null here. Types other than these four leave the stored first item
        // unchanged.
        switch (ci.getContentType()) {
            case Music:
                currentNode.getNodeSelectedItems().setFirstSong(ci);
                break;
            case Photo:
                currentNode.getNodeSelectedItems().setFirstPhoto(ci);
                break;
            case Video:
                currentNode.getNodeSelectedItems().setFirstVideo(ci);
                break;
            case Document:
                currentNode.getNodeSelectedItems().setFirstDocument(ci);
                break;
        }
    }

    /**
     * This is the last item from the last shift-select operation.
     * @param ci Last item from shift-click
     */
    public void setLastSelelectedItem(ContentItem ci) {
        // A null item is ignored, so the stored last item is kept.
        if(ci == null )
        	return;
    	switch (ci.getContentType()) {
            case Music:
                currentNode.getNodeSelectedItems().setLastSong(ci);
                break;
            case Photo:
                currentNode.getNodeSelectedItems().setLastPhoto(ci);
                break;
            case Video:
                currentNode.getNodeSelectedItems().setLastVideo(ci);
                break;
            case Document:
                currentNode.getNodeSelectedItems().setLastDocument(ci);
                break;
        }
    }

    public ContentItem getFirstSelelectedItem(ContentType ct) {
        ContentItem ci = null;

        switch (ct) {
            case Music:
                ci = currentNode.getNodeSelectedItems().getFirstSong();
                break;
            case Photo:
                ci = currentNode.getNodeSelectedItems().getFirstPhoto();
                break;
            case Video:
                ci = currentNode.getNodeSelectedItems().getFirstVideo();
            	break;
            case Document:
            	ci = currentNode.getNodeSelectedItems().getFirstDocument();
            	break;
        }
        return ci;
    }

    public ContentItem getLastSelelectedItem(ContentType ct) {
        ContentItem ci = null;

        switch (ct) {
            case Music:
                ci = currentNode.getNodeSelectedItems().getLastSong();
                break;
            case Photo:
                ci = currentNode.getNodeSelectedItems().getLastPhoto();
                break;
            case Video:
                ci = currentNode.getNodeSelectedItems().getLastVideo();
                break;
            case Document:
            	ci = currentNode.getNodeSelectedItems().getLastDocument();
            	break;
        }
        return ci;
    }


    /**
     * Only music, photo and video have a list slot. Other types are ignored here and return null
     * from getFirstSelelectedList.
     */
    public void setFirstSelelectedList(ContentType ct, ContentList cl) {
    	switch (ct) {
            case Music:
                currentNode.getNodeSelectedItems().setMusicPlaylist(cl);
                break;
            case Photo:
                currentNode.getNodeSelectedItems().setPhotoAlbum(cl);
                break;
            case Video:
                currentNode.getNodeSelectedItems().setVideoPlaylist(cl);
                break;
        }
    }


    public ContentList getFirstSelelectedList(ContentType ct) {
    	ContentList cl = null;
    	switch (ct) {
            case Music:
                cl = currentNode.getNodeSelectedItems().getMusicPlaylist();
                break;
            case Photo:
                cl= currentNode.getNodeSelectedItems().getPhotoAlbum();
                break;
            case Video:
                cl= currentNode.getNodeSelectedItems().getVideoPlaylist();
                break;
        }
    	return cl;
    }

    public static boolean supportDragAndDrop() {
        return NorriTixActivity.configDragAndDrop;
    }

    /**
     * Before an instance has set singletone, the root of external storage is returned instead of a
     * cache directory.
     */
    public static File getCacheDirectory() {
        if( singletone != null )
            return NorriTixActivity.configCacheExternal ? singletone.getExternalCacheDir() : singletone.getCacheDir();
        else
            return Environment.getExternalStorageDirectory();
    }

    /**
     * This method reselects the last selected Item on the content view.
     */
    public void reSelectContentItem() {
        // The first selected item of the active type is marked again and also stored as the last
        // item. This collapses any shift-select range to that single item.
        ContentItem ci = getFirstSelelectedItem(activeContentType);
        if( ci != null ) {
            ci.setSelected();
            setLastSelelectedItem(ci);
        }
    }

    // Makes the WiFi button flash for a while
	static class WifiAnimationTask extends CustomAsyncTask<View, Void, Void>
	{
		View wifiButton;
		
	    @Override
	    protected Void doInBackground(View... wb) 
	    {
	        wifiButton = wb[0];
	        if(wifiButton != null)
	        {
		        // 14 rounds of 500 ms make the button flash for about 7 seconds, with one
		        // visibility toggle per round.
		        for(int i=0; i<14; i++)
		        {
		            try
		            {Thread.sleep(500);}
		            catch ( InterruptedException e )
		            {wifiButton.setVisibility(View.VISIBLE);}
		            publishProgress();
		        }	
	        }
	        return null;
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected void onProgressUpdate(Void... arg0) 
	    {
	    	// The button toggles only while the activity is resumed, so a paused screen is not
	    	// changed.
	    	if(isResumed)
	    	{
		        // isShown is also false when a parent is hidden. In that case the button is set
		        // VISIBLE rather than hidden.
		        if(wifiButton.isShown())
	                wifiButton.setVisibility(View.INVISIBLE);
	           else
	                wifiButton.setVisibility(View.VISIBLE);
	    	}
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	        // Whether the task is cancelled or finishes, the button is left visible, whatever
	        // state the toggling stopped in.
	        if(wifiButton != null)
	        	wifiButton.setVisibility(View.VISIBLE);
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        if(wifiButton != null)
	        	wifiButton.setVisibility(View.VISIBLE);
	    }
	}

    static class GuiActionTask extends CustomAsyncTask <Void, GuiAction, Void> {

        static GuiActionTask instance = null;
        private BlockingQueue<GuiAction> actionQueue = null;

        /**
         * This builds one shared task lazily, with its queue, and starts it. Callers must allow
         * for a null return when starting the task throws.
         */
        public static GuiActionTask getInstance() {
            if( instance == null ) {
                instance = new GuiActionTask();
                try {
                    instance.actionQueue = new LinkedBlockingQueue<GuiAction>();
                    instance.execute();
                } catch (Exception e){
                	return null;
                }
            }
            return instance;
        }


        /**
         * The queue is unbounded, so put does not wait for space. If the calling thread is
         * interrupted, the action is dropped without notice.
         */
        public void enqueue( GuiAction action ) {
            try {
                actionQueue.put(action);
            } catch ( InterruptedException e ) {
					/* nothing */
            }
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            GuiAction action;
            // The loop never returns, so the task runs for the life of the process and
            // onPostExecute is never reached. An interrupt only skips that round, and the thread
            // keeps waiting on the queue.
            while (true) {
                try {
                    action = actionQueue.take();
                } catch (  InterruptedException e ) {
                    action = null;
                }
                if( action != null )
                    publishProgress(action);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(GuiAction... params) {
            // Only the first action of each progress call is run, which matches the single action
            // passed per publishProgress.
            GuiAction action = params[0];
            action.doGuiAction();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    // this handler is meant to do anything that the Wifi thread needs to do on the GUI thread
    class WifiHandler extends Handler {
        @Override
        public void handleMessage(Message msg){
            // Each case reads its own keys from the message data: "node", "media", "path" or "id".
            // A missing key for the case that needs it ends in a NullPointerException.
            switch(msg.what){
                case 1:
                    // a node connected: store its login data, activate it and close the dialog
                    String id = (String)msg.getData().get("node");
                    // The id must already be in mWifiNodes, because a missing entry fails on the
                    // next line. The saved login value is the node name prefixed with "WIFI:".
                    WifiNode nodeThatJustConnected = mWifiNodes.get(id);
                    savePCLoginData(nodeThatJustConnected.getID(), "WIFI:" + nodeThatJustConnected.getNodeNameString(), "OK");
                    nodeThatJustConnected.activateNode(true);
                    setbusy(false);
                    removeDialog(10034);
                    break;
                case 2:
                    // notify the GUI that a media list of the gallery changed
                    String media = (String)msg.getData().get("media");
                    NodeBase thegallery = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0",getApplicationContext(), singletone); // create the node.
                    if(media.equalsIgnoreCase("music")) {
                        thegallery.sendGUINotification(new NodeMessage (NodeMessageType.MusicListUpdated, thegallery, true));
                    } else if (media.equalsIgnoreCase("video")) {
                        thegallery.sendGUINotification(new NodeMessage (NodeMessageType.VideoListUpdated, thegallery, true));
                    } else if (media.equalsIgnoreCase("photo")) {
                        thegallery.sendGUINotification(new NodeMessage (NodeMessageType.PictureListUpdated, thegallery, true));
                    } else if (media.equalsIgnoreCase("document")) {
                    	thegallery.sendGUINotification(new NodeMessage (NodeMessageType.DocumentListUpdated, thegallery, true));
                    }
                    break;
                case 3:
                    // remove an item from the gallery
                    media = (String)msg.getData().get("media");
                    String path = (String)msg.getData().get("path");
                    thegallery = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0",getApplicationContext(), singletone); // create the node.
                    ContentList theList = null;

                    // A media value other than these four leaves theList null, so nothing is
                    // removed. The same holds when no item matches the path.
                    if (media.equalsIgnoreCase("music")) {
                        theList = thegallery.getMusicList();
                    } else if (media.equalsIgnoreCase("video")) {
                        theList = thegallery.getVideoList();
                    } else if (media.equalsIgnoreCase("photo")) {
                        theList = thegallery.getPhotoList();
                    } else if (media.equalsIgnoreCase("document")) {
                    	theList = thegallery.getDocumentList();
                    }

                    if (theList != null) {
                        ContentItem item = theList.findItem(path);
                        if (item != null) {
                            thegallery.remove(item);
                        }
                    }
                    break;
                case 4:
                    id = (String)msg.getData().get("id");
                    ArrayList<NodeBase> nodes = NodeFactory.getNodesArray();
                    for ( NodeBase node : nodes ) {
                        if (node instanceof WifiNode) {
                            WifiNode wnode = (WifiNode) node;
                            WifiAPI api = wnode.getAPI();
                            String did = api.getCID();
                            // Every WiFi node whose connection id equals the given id is marked as
                            // lost, not just the first one.
                            if (did.compareTo(id) == 0) {
                                wnode.lostConnection();
                            }
                        }
                    }
                    break;
                case 5:
                    media = (String)msg.getData().get("media");

                    thegallery = NodeFactory.createNode(NodeFactory.NodeType.Gallery, "0",getApplicationContext(), singletone); // create the node.

                    // Documents have no playlist notification, so "document" and unknown values
                    // send nothing.
                    if (media.equalsIgnoreCase("music")) {
                        thegallery.sendGUINotification(new NodeMessage (NodeMessageType.MusicPlayListsUpdated, thegallery, false));
                    } else if (media.equalsIgnoreCase("video")) {
                        thegallery.sendGUINotification(new NodeMessage (NodeMessageType.VideoPlayListsUpdated, thegallery, false));
                    } else if (media.equalsIgnoreCase("photo")) {
                        thegallery.sendGUINotification(new NodeMessage (NodeMessageType.PhotoAlbumListUpdated, thegallery, false));
                    }
                    break;
            }
        }
    }

	protected class MyTabsListener implements ActionBar.TabListener {
		private ContentTypeFragment fragment;
 
		public MyTabsListener(ContentTypeFragment fragment) {
			this.fragment = fragment;
		}
		 
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
 
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        try {
            // The isAdded check keeps the fragment from being added twice. An
            // IllegalStateException from the transaction is printed and the tab still switches.
            if(!fragment.isAdded()) {
                ft.add(R.id.ViewRelativeLayout, fragment );
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
		// While inOnCreate is set, selecting a tab during setup does not change the active content
		// type.
		if( !inOnCreate ) {
			setActiveContentType(fragment.getContentType());
		}
		}
 
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            try {
                // The fragment is only removed when it is currently added, which mirrors
                // onTabSelected.
                if(fragment.isAdded()) {
                    ft.remove(fragment);
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
		}
	}
    
    private class LoadBackupQueueTask extends CustomAsyncTask<Void, Void, Boolean> {

    	ArrayList<BackupEntity> backupQueue;
    	GalleryNode gallery;
    	int iNumMusic, iNumPhotos, iNumVideos, iNumDocs;
    	long lMusicWeight, lPhotosWeight, lVideosWeight, lDocsWeight;
    	
    	protected LoadBackupQueueTask(NodeBase node)
    	{
    		gallery = (GalleryNode)node;
    	}
    	
		@Override
		protected Boolean doInBackground(Void... args) {
			
			DBBackupQueue db = new DBBackupQueue(getApplicationContext());

			
    		// get the entire backup queue and send it to the gallery to be merged into the gallery queue
    		backupQueue = db.getBackupQueueNewFiles();
    		
    		// An empty or null queue returns false, so onPostExecute leaves the gallery's existing
    		// backup state alone.
    		if(backupQueue == null || backupQueue.size() == 0)
    			return false;
    		
    		// Update backup queue variables that this class keeps.
    		for(int iIdx=0; iIdx < backupQueue.size(); )
    		{
    			BackupEntity entity = backupQueue.get(iIdx);
    			
    			// Check if file still exist
    			File file = new File(entity.GetPath());
    			// A missing file is removed from both the database queue and the in-memory list.
    			// That way it is neither counted nor handed to the gallery, and it will not come
    			// back on the next load.
    			if( !file.exists() )
    			{
    				db.deleteEntity(entity);
    				backupQueue.remove(iIdx);
    				continue;
    			}
    	    		
    			// Update stats.
    			if(entity.IsManualBackup())
    			{
		    		switch(entity.getType())
		    		{
		    			case Music:
		    				iNumMusic++;
		    				// The totals are the file sizes at scan time, summed in a long. For
		    				// example, two 3000000-byte songs give lMusicWeight 6000000 and
		    				// iNumMusic 2.
		    				lMusicWeight += file.length();
		    				bBackupMusic = true;
		    				break;
		    				
		    			case Photo:
		    				iNumPhotos++;
		    				lPhotosWeight += file.length();
		    				bBackupPhoto = true;
		    				break;
		    				
		    			case Video:
		    				iNumVideos++;
		    				lVideosWeight += file.length();
		    				bBackupVideo = true;
		    				break;
		    				
		    			case Document:
		    				iNumDocs++;
		    				lDocsWeight += file.length();
		    				bBackupDocs = true;
		    				break;
		    		}
    			}
    			iIdx++;
    		}
    		
    		return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
    		// resetBackup runs before the list is added, so the gallery gets this scan's queue and
    		// counts. This happens on the UI thread after the background scan has finished.
    		if(result == true && backupQueue != null) {
    			gallery.resetBackup();
	    		gallery.addDBListToBackupQueue(backupQueue, iNumMusic, iNumPhotos, iNumVideos, iNumDocs, lMusicWeight, lPhotosWeight, lVideosWeight, lDocsWeight);
    		}
		}
    	
    }
}
