package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.norritix.core.ContextMenuAdapter;
import com.norritix.core.NewNodeItem;
import com.norritix.views.DocumentsListView;
import com.norritix.views.MusicAlbumsView;
import com.norritix.views.MusicArtistsView;
import com.norritix.views.MusicCoverFlowView;
import com.norritix.views.MusicGenresView;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.MusicSongsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.documents.OpenDocument;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;

public class NorriTixActivity extends Activity
	implements Observer
{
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
	
	/**
	 * Passed in dialog bundles under the "view" key to pick the view a context menu acts on.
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
		SEARCH_RESULT_VIEW,
	};

	// Current active node. For example, the Vault
	private NodeBase currentNode;
	
	private List<NodeFactory.NodeType> initialNodes =
		new ArrayList<NodeFactory.NodeType>();
	
	private Vector<Button> leftBarBtns;
	
	/**
	 * Static, so every instance of this activity shares one active content type. It starts as
	 * Music.
	 */
	private static ContentType activeContentType = ContentType.Music;
	
	private MusicPlaylistsView musicPlaylistsView;
	private MusicAlbumsView musicAlbumsView;
	private MusicArtistsView musicArtistsView;
	private MusicGenresView musicGenresView;
	private MusicSongsView musicSongsView;
	private DocumentsListView documentsListView;
	private SearchResultView searchResultView;

	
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
}
