package com.norritix;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.norritix.core.FullscreenImageView;
import com.norritix.core.VaultWebViewClient;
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
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.LoginDatabase;
import com.jalrorio.providers.LoginInfo;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;
import com.jalrorio.providers.VideoItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

public class NorriTixActivity extends Activity implements Observer {
	
	private static boolean configUseNowPlayingBar = true;
	
	private static boolean configShowSelected = false;

	private static ContentList musicList;

	private RelativeLayout viewRelativeLayout;

	private NodeBase currentNode;

	private LayoutInflater layoutInflater;
	private ActionModeCustomView actionModeCustomView;
	private MusicPlaylistsView musicPlaylistsView;
	private MusicSongsView musicSongsView;
	private MusicAlbumsView musicAlbumsView;
	private MusicArtistsView musicArtistsView;
	private MusicGenresView musicGenresView;
	private PicturesFlowView picturesFlowView;
	private PicturesThumbsView picturesThumbsView;
	private PicturesFolderView picturesFolderView;
	private VideosFullsizeView videosFullsizeView;
	private VideosThumbsView videosThumbsView;
	private VideosDetailsView videosDetailsView;
	private DocumentsListView documentsListView;
	private SearchResultView searchResultView;

	private NowPlayingView musicNowPlayingView;

	private HashMap<ViewIndex, DefaultView> views = new HashMap<ViewIndex, DefaultView>();

	private Button searchBtn;
	
	private RightBarItem nowPlayingItem;
	
	/**
	 * The loop in initRightBar reads tbtn from all five entries, so each one must be filled by
	 * initRightBarItem before that loop runs.
	 */
	private RightBarItem[] rightBarItems = new RightBarItem[5];

	private NowPlayingView nowPlayingBar;
	
	/**
	 * This is static, so the guard is shared by every instance of the activity.
	 */
	private static boolean calledCheckChangedRecursively = false;
	
	private WebView vaultWebView;
	
	/**
	 * Subclasses override doGuiAction. The base version returns false, while the overrides here
	 * return true.
	 */
	public class GuiAction
	{
		public boolean doGuiAction() { return false; }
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
						final ViewIndex ind = (ViewIndex) intToViewIndex((Integer) buttonView.getTag());						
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
	
	public enum ViewIndex {
		UNDEFINED, MUSIC_PLAYLISTS_VIEW, MUSIC_SONGS_VIEW, MUSIC_ALBUMS_VIEW, MUSIC_ARTISTS_VIEW, MUSIC_GENRES_VIEW, PICTURES_FLOW_VIEW, PICTURES_THUMBS_VIEW, PICTURES_TIMELINE_VIEW, PICTURES_FOLDER_VIEW, PICTURES_FULLSIZE_VIEW, VIDEOS_THUMBS_VIEW, VIDEOS_DETAILS_VIEW, VIDEOS_FULLSIZE_VIEW,VIDEOS_PLAYLISTS_VIEW, DOCUMENTS_LIST_VIEW, MUSIC_NOW_PLAYING, SHOP_WEB_VIEW, SEARCH_RESULT_VIEW
	}
	
	/**
	 * Screens drawn by the web view have no DefaultView, so this returns null for the shop and for
	 * videos that play in the browser. When showedView is VIDEOS_FULLSIZE_VIEW, currentNode must
	 * not be null.
	 */
	private DefaultView getCurrentView() {
		return (showedView == ViewIndex.SHOP_WEB_VIEW || (showedView == ViewIndex.VIDEOS_FULLSIZE_VIEW && currentNode.playsInBrowser())) ? null : views.get(showedView);
	}

	private ViewIndex showedView = ViewIndex.UNDEFINED; // currently shown view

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
	
	/**
	 * When non-null, video indexes refer to this list instead of the current node's video list.
	 */
	private ArrayList<ContentItem> simpleVideoPlaylist = null;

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
				vaultWebView.loadUrl(((ContentItem) getVideoList().getList().get(ind)).getStreamingUri());
			} else {
				vaultWebView.loadUrl(simpleVideoPlaylist.get(ind).getStreamingUri());
			}
			videosFullsizeView.setCurrentVideo(ind);
			vaultWebView.setWebChromeClient(new MyWebChromeClient());
			// The JavaScript bridge is registered only when both the device and the target SDK are
			// 17 or higher.
			if (Build.VERSION.SDK_INT >= 17 && getApplicationInfo().targetSdkVersion >= 17) {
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
	
	SimplePlaylist simplePlaylist;
	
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
			item = (ContentItem) getVideoList().getList().get(ind);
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

	boolean startedDirectLogin = false;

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

}
