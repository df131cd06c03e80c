package com.norritix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.ArtistAlbumList;
import com.jalrorio.providers.BackupEntity;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.CustomAsyncTask;
import com.jalrorio.providers.DBBackupQueue;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.GenreList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeMessage;
import com.jalrorio.providers.NodeMessage.NodeMessageType;
import com.jalrorio.providers.Playlist;
import com.jalrorio.providers.WifiNode;
import com.jalrorio.wifi.WifiAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class NorriTixActivity
       extends Activity
       implements Observer {

    private static ContentList musicList;    // for internal use only
    public static NorriTixActivity singletone;
    private static ContentList videoList;    // for internal use only
    private static ArtistAlbumList listOfAlbums = null;
    private static ArtistAlbumList listOfArtists = null;
    private static GenreList listOfGenres = null;
    private static boolean onlySelectedItems = false; // flag to return only selected objects from accessors

    private static ContentItem.ContentType activeContentType = ContentType.Music;

    private static boolean configDragAndDrop = false;
    private static boolean configCacheExternal = false;

    public static boolean isResumed = false;
    public static HashMap<String, WifiNode> mWifiNodes = new HashMap<String, WifiNode>();   // discovered WiFi PCs

    private NodeBase currentNode;
    private ListOfPlaylists videoPlaylists = null;

    Handler mHandler = new Handler();
    boolean inOnCreate = false;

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

    //
    // ###############################################################################################
    // ############## Inner class definitions ########################################################
    // ###############################################################################################
    //

    public enum doConnectTypes {
        connectAccept,
        connectDeny,
        connectDenyAll
    };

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

    public class GuiAction {
        public boolean doGuiAction()
        {
            return false;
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

    /**
     * The ViewIndex enum differentiates between the
     * different views this object can have and is used for
     * storing some button behaviour as well
     */
    public enum ViewIndex {
        // parent views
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
     * CommonViewType objects describe singleton views within the application
     */
    public enum CommonViewType {
        Shop
    };

    final class MyJavaScriptInterface {
        public void clickOnAndroid() {
            mHandler.post(new Runnable() {
                public void run() {
                }
            });
        }
    }

    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
        {
            // Confirming the result and returning true means no alert dialog is shown, and the
            // page's script continues straight away.
            result.confirm();
            return true;
        }
    }

    class NewNodeInfo {
        public Dialog dialog;
        public NewNodesListAdapter newNodesListAdapter;
    };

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

    boolean bBackupMusic = false, bBackupPhoto = false, bBackupVideo = false, bBackupDocs = false;
    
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

    class PlaylistContextDialogAdapter extends ArrayAdapter<ContextMenuItem> {

        Context context;
        List<ContextMenuItem> items;
        List<Boolean> inProgress;

        public PlaylistContextDialogAdapter(Context context, List<ContextMenuItem> items, List<Boolean> progress) {
            super(context, R.layout.media_context_dialog_item, items);
            this.context = context;
            this.items = items;
            this.inProgress = progress;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row is inflated for every position, so convertView is never reused.
            View rowView = LayoutInflater.from(context).inflate(R.layout.media_context_dialog_item, parent, false);

            TextView textView = (TextView) rowView.findViewById(R.id.text_item);
            textView.setText(items.get(position).getName());

            ImageView imageView = (ImageView) rowView.findViewById(R.id.icon_item);
            imageView.setImageResource(items.get(position).getResource());

            return rowView;
        }
    }
    
}
