package com.norritix;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import com.norritix.core.Helper;
import com.norritix.core.OnEvent;
import com.norritix.core.SmartBackupAgent;
import com.norritix.core.StreamMedia;
import com.norritix.views.DefaultView;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.music.NowPlayingView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.GalleryScanCamera;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFacebook;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFlickr;
import com.jalrorio.providers.NodeVault;
import com.jalrorio.providers.TempFileCache;
import com.jalrorio.providers.ThumbnailCacheHelper;
import com.jalrorio.wifi.NetInfo;
import com.jalrorio.wifi.WebServer;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NorriTixActivity extends Activity implements Observer 
{
	public class GuiAction
	{
		/**
		 * By default an action reports false.
		 */
		public boolean doGuiAction()
		{
			return false;
		}
	}
	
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
	
	/**
	 * This is static, so the selected media type survives activity recreation. It starts as Music.
	 */
	private static ContentItem.ContentType activeContentType = ContentItem.ContentType.Music;
	
	HashMap<ContentItem.ContentType, String[]> mViewIndexes = new HashMap<ContentItem.ContentType, String[]> ();
	private HashMap<ViewIndex, DefaultView> views = new HashMap<ViewIndex, DefaultView>();
	private List<NodeFactory.NodeType> initialNodes = new ArrayList<NodeFactory.NodeType>();
	private Button changeNodeButton;
	private NowPlayingView nowPlayingBar;
    private NowPlayingView musicNowPlayingView;
    private WebView vaultWebView;

	/**
	 * These lists are static and shared across activity instances. A null list marks it for
	 * reloading.
	 */
	private static ContentList videoList;
	private static ContentList musicList;
	private static ContentList documentsList;
	
	private NodeBase currentNode;

    private String[] musicStrs = null;
    private String[] musicIcons = null;
    private String[] picturesStrs = null;
    private String[] picturesIcons = null;
    private String[] videosStrs = null;
    private String[] videosIcons = null;
    private String[] documentsStrs = null;
    private String[] documentsIcons = null;

    public static SharedPreferences preferences;
    public SharedPreferences.Editor editor;
    public static HashMap<String, String> mVisibleMachines = new HashMap<String, String>();

    private static WebServer webServer = null;
    private static GalleryScanCamera gs = null;
    /**
     * This string is the lock object returned by getSyncObject.
     */
    private static String syncObject = "sync";
    public static NorriTixActivity singletone = null;
    private static StreamMedia mediaStreamer = null;
    private static WifiManager.MulticastLock multicastLock = null;
    public TempFileCache tempFileCache; 

    private static boolean configShowExtraWifiPrompt = false;
    private static boolean configIsHandset = false;
    private static boolean configWifiUnlockMulticast = false;
    private static boolean configEnableWifi = true;
    private static boolean configHideLeftBar = false;
    private static boolean configDisableHandset = true;
    private static boolean configUseActionBarIfAvailable = true;
    private static boolean configUseNowPlayingBar = true;
    private static boolean configRequireFlash = false;
    private static boolean configDragAndDrop = false;
	private static boolean configShowSelected = false;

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
	
    private ThumbnailCacheHelper thumbnailCacheHelper  = null;
    
    private boolean showLoadingMedia = true;
    private boolean loadingMediaIsShown = false;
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

            preferences = getSharedPreferences("norritix", 0);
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
	
	boolean inOnCreate = false;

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

    Handler mHandler = new Handler();
    private Handler mWifiHandler = null;
    private View.OnDragListener mOnItemDropListener;
    private int[] mInitialPadding = new int[4];
    private View mRootLayout;
    private LayoutInflater layoutInflater;
    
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
	
	                String sUrl = String.format("http://www.devicepool.example/wifipool/setget.php?iip=%s:%d&os=Android&a=q",  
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
		Dialog dialog = new BackupSettingsDialog(this, R.style.DialogsTheme);
		return dialog;
	}
}
