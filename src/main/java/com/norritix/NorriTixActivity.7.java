package com.norritix;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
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
import com.norritix.views.VideosPlaylistsView;
import com.norritix.views.VideosThumbsView;
import com.norritix.views.music.NowPlayingView;
import com.jalrorio.providers.ArtistAlbumList;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.GenreList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.PhotoItem;
import java.util.ArrayList;
import java.util.Observer;

public class NorriTixActivity extends Activity implements Observer {
	
	public static NorriTixActivity singletone;

	private static ContentList musicList; 
	private static ContentList videoList; 
	private static ContentList photoList;
	private static ContentList documentsList;
	
	private static ListOfPlaylists photoAlbums = null; 
	
	private static ArtistAlbumList listOfAlbums = null;
	private static ArtistAlbumList listOfArtists = null;
	private static GenreList listOfGenres = null;
	private static ContentType activeContentType = ContentType.Music;
	
	private MusicPlaylistsView musicPlaylistsView;
	private MusicSongsView musicSongsView;
	private MusicAlbumsView musicAlbumsView;
	private MusicArtistsView musicArtistsView;
	private MusicGenresView musicGenresView;
	private NowPlayingView musicNowPlayingView;

	private PicturesFlowView picturesFlowView;
	private PicturesFolderView picturesFolderView;
	private PicturesThumbsView picturesThumbsView;

	private VideosThumbsView videosThumbsView;
	private VideosDetailsView videosDetailsView;
	private VideosFullsizeView videosFullsizeView;
	private VideosPlaylistsView videosPlaylistsView;
	
	private DocumentsListView documentsListView;

	private SearchResultView searchResultView;
	private WebView vaultWebView;
	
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
		};
	
	private static boolean configUseNowPlayingBar = true;

	private NodeBase currentNode;
	private ListOfPlaylists musicPlaylists = null;
	private ListOfPlaylists videoPlaylists = null;
	private boolean showLoadingMedia = true;

	/**
	 * A unit of UI work passed to callSerially. It returns true once the action has been
	 * performed, and the base action does nothing and returns false.
	 */
	public class GuiAction {
		public boolean doGuiAction() {
			return false;
		}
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
    	        ContentItem item = (ContentItem) getPhotoList().getList().get(itemIndex);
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
	
}
