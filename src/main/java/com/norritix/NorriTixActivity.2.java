package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import com.norritix.views.DocumentsListView;
import com.norritix.views.MusicCoverFlowView;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.MusicSongsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.music.ContextMenuItem;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.Playlist;
import java.util.ArrayList;
import java.util.Observer;

// Dialog click listeners that handle context menu actions for songs, documents,
// song cover flow items, playlist items and transfer node selection.
public class NorriTixActivity extends Activity implements Observer{

	/**
	 * Static reference to the activity instance, readable without holding the activity itself.
	 */
	public static NorriTixActivity singletone;
	
	private NodeBase currentNode;
	private DocumentsListView documentsListView;
	private MusicPlaylistsView musicPlaylistsView;
	private MusicSongsView musicSongsView;
	private SearchResultView searchResultView;
	
	/**
	 * Values travel inside dialog bundles under the "view" key. Enums are Serializable, so
	 * putSerializable and getSerializable carry them unchanged.
	 */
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
	}
    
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
    
}
