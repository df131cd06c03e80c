package com.norritix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;
import com.norritix.core.Helper;
import com.norritix.core.OnChangePlayableSource;
import com.norritix.views.music.NowPlayingView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

public class NorriTixActivity extends Activity implements Observer{
		
	//Tabs
	private ToggleButton musicTabBtn = null;
	ActionBar.Tab songsTab;
	private ToggleButton picturesTabBtn = null;
	ActionBar.Tab picturesTab;
	private ToggleButton videosTabBtn = null;
	ActionBar.Tab videosTab;
	private ToggleButton documentsTabBtn = null;
	ActionBar.Tab documentsTab;
	    
	public static SharedPreferences preferences;
	
	public static NorriTixActivity	singletone = null;	
	/**
	 * Static, so the selected content type outlives this instance and is shared by every instance.
	 */
	private static ContentItem.ContentType 	activeContentType = ContentItem.ContentType.Music;
		
	private Vector<Button>	leftBarBtns;
	private NodeBase		currentNode = null;			// node that interacts with control
	
	private View.OnDragListener mOnItemDropListener;
	private NowPlayingView nowPlayingBar;
	private NowPlayingView musicNowPlayingView;
	
	//============================== root nodes =======================//
	private void loadNodes()
	{
		try
		{		
			// Only the stored values are used, each read as a NodeType name. The keys are ignored.
			SharedPreferences	recentSources = getSharedPreferences("NodeType", 0);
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
		
	//==================== Init Left Bar ====================//
	
	private Button addNewBtn = null;
	private Button wifiBtn = null;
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
    
    NodeBase nodeBeingLoggedIn = null;
    Runnable runAfterLogin = null;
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
     * These are static and shared across instances. Null means not loaded yet and triggers a
     * reload.
     */
    private static ContentList musicList;
    private static ContentList videoList;
    private static ContentList documentsList;

	public enum CommonViewType
    {
    	Shop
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
	
	private static boolean configUseActionBarIfAvailable = true;
	private static boolean configUseNowPlayingBar = true;
	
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
	
	boolean disableCheckedListener = false;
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

	/**
	 * Constant names must match the strings in mViewIndexes, since those strings are parsed with
	 * valueOf.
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
    
	/**
	 * For each content type, an ordered list of ViewIndex names. Entry 0 is the default view, and
	 * entry i belongs to right-bar slot i.
	 */
	HashMap<ContentType, String[]> mViewIndexes = new HashMap<ContentItem.ContentType, String[]>();
    
	private ViewIndex	   showedView = ViewIndex.UNDEFINED;
	private String[] 		musicStrs = null;
	private String[] 		musicIcons = null;
	private String[]		picturesStrs = null;
	private String[]		picturesIcons = null;
	private String[]		videosStrs = null;
	private String[]		videosIcons = null;
	private String[]		documentsStrs = null;
	private String[]		documentsIcons = null;
	/**
	 * There are five slots, so label arrays longer than five are cut off by the loops that fill
	 * them.
	 */
	private RightBarItem[] 	rightBarItems = new RightBarItem[5];   
}
