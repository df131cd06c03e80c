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
}
