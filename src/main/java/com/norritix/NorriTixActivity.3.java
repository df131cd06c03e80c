package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;
import com.norritix.core.NotificationHelper;
import com.norritix.views.DefaultView;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideoListView;
import com.norritix.views.VideosDetailsView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.VideosThumbsView;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.Playlist;
import java.util.ArrayList;
import java.util.Observer;

public class NorriTixActivity extends Activity implements Observer
{
    /**
     * Static reference to an activity instance, reachable from code that holds no activity
     * reference.
     */
    public static NorriTixActivity singletone;
    private MusicPlaylistsView musicPlaylistsView;
    private PicturesFolderView picturesFolderView;
    private PicturesThumbsView picturesThumbsView;
    SimplePlaylist simplePlaylist;
    private VideosThumbsView videosThumbsView;
    private VideosFullsizeView videosFullsizeView;
    private VideosDetailsView videosDetailsView;
    private NodeBase currentNode;

    /**
     * Identifies which screen a context menu was opened from. UNDEFINED is the value used when a
     * dialog bundle carries no "view" key.
     */
    public enum ViewIndex
    {
    	UNDEFINED,
    	// music views
    	MUSIC_PLAYLISTS_VIEW, MUSIC_SONGS_VIEW, MUSIC_ALBUMS_VIEW, MUSIC_ARTISTS_VIEW, MUSIC_GENRES_VIEW,
    	// pictures views
    	PICTURES_FLOW_VIEW, PICTURES_THUMBS_VIEW, PICTURES_TIMELINE_VIEW, PICTURES_FOLDER_VIEW, PICTURES_FULLSIZE_VIEW,
    	// videos views
    	VIDEOS_THUMBS_VIEW, VIDEOS_DETAILS_VIEW, VIDEOS_FULLSIZE_VIEW, VIDEOS_PLAYLISTS_VIEW,
    	// documents views
    	DOCUMENTS_LIST_VIEW,
    	// other views
    	MUSIC_NOW_PLAYING, SHOP_WEB_VIEW, SEARCH_RESULT_VIEW
    }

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
														playlist = (Playlist)dstListOfPlaylists.getList().get(which);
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
		     	                        		 playlist = (Playlist)listOfPlaylists.getList().get(index);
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
	 * A unit of work passed to callSerially. The base version does nothing and returns false; the
	 * logout path overrides it to log in again and return true.
	 */
	public class GuiAction
	{
		public boolean doGuiAction()
		{
			return false;
		};
	}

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
	                 adapter = (ListAdapter)(alert.getListView().getAdapter());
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
                ContextMenuItem item = (ContextMenuItem)adapter.getItem(which);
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
                   		 ListAdapter adapter = (ListAdapter)listView.getAdapter();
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
    
}
