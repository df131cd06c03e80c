/*
 * Shows one photo full screen and runs the actions offered for it: rotate, crop, slideshow,
 * delete, share, and transfer to another node with an optional playlist or album. onCreate builds
 * a PicturesFullsizeView, gives it the list to browse, and loads the photo named by the "path"
 * extra. Each action opens a numbered dialog built in onCreateDialog, and the action's Bundle
 * travels with it as a view tag that the click listeners read back. A transfer runs through
 * dialogs 10006 (node), 10007 (playlist) and 10008 (new name), and each step hands the same Bundle
 * to the next. Much of the state, such as the current node, the photo list and the refresh calls,
 * lives in the static NorriTixActivity.singletone, so that activity must be alive while this one
 * runs.
 */
package com.norritix.views.pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.SlideShowActivity;
import com.norritix.core.ContextMenuAdapter;
import com.norritix.views.PicturesFullsizeView;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.GalleryNode;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeBase.LoginMethod;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.PhotoItem;
import com.jalrorio.providers.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PictureFullScreenActivity extends Activity {

	/**
	 * Created in onCreate and nulled in onDestroy; every handler below dereferences it, so they
	 * may only run between those two calls.
	 */
	private PicturesFullsizeView mFullScreenImageView;
	/**
	 * Static handle to the live instance: set in onCreate, cleared in onDestroy, so it is null
	 * whenever no instance exists.
	 */
	public static PictureFullScreenActivity singletone = null;
	 
	/**
	 * Optional static override for the browsing list; when it is non-null at onCreate it replaces
	 * the hub's photo list. Nothing here resets it, so a value set once carries over to later
	 * launches.
	 */
	public static ArrayList<ContentItem> publicItems = null;
	
	@Override
	public void onDestroy() {	
		// The static reference is cleared before the view is hidden and dropped, so other code
		// stops reaching this instance first.
		super.onDestroy();
		singletone = null;
		mFullScreenImageView.hideView();
		mFullScreenImageView = null;
	}
	
    @Override
    public void onCreate(Bundle icicle) {

    	super.onCreate(icicle);   
      
        // Published before the layout is built, so code that reaches singletone during creation
        // already sees this instance.
        singletone = this;
    	
        //Remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	// requestWindowFeature above must come before this call, because Android rejects window
    	// features requested after content has been set.
    	setContentView(R.layout.fullscreen_image_layout);

		View view = findViewById(R.id.RootRelativeLayout);
		// Wraps the inflated root layout; the view object finds its child widgets from there.
		mFullScreenImageView = new PicturesFullsizeView(view, null);
		// full size image activity type
		mFullScreenImageView.setActivityType(11004);
	
	    Intent intent = getIntent();
	    // The launching intent must carry extras with a "path" entry; with no extras at all,
	    // getExtras returns null and onCreate cannot continue.
	    Bundle extras = intent.getExtras();

        String path = extras.getString("path");
        // The photo to show is always looked up in the hub's photo list by its URI, even when
        // publicItems supplies the browsing list.
        ContentItem item = NorriTixActivity.getPhotoList().findItem(path);
        
        // For example, a caller that sets publicItems to the results of a search gets only those
        // photos to swipe through, while a null publicItems falls back to the hub's full list.
        ArrayList<ContentItem> items = (publicItems == null) ? NorriTixActivity.getPhotoList().getList() : publicItems; 
        mFullScreenImageView.updateAdapter(items);
        
        
        mFullScreenImageView.loadImage(item);
        // Stores the launch extras on the image view, so code that reads that view's tag later
        // gets the original arguments.
        mFullScreenImageView.getFullsizeImageView().setTag(extras);
		// Hide the status bar
	    getWindow().addFlags(
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		// The saved path is the hub's last selected photo rather than a field of this activity, so
		// the hub must exist when the state is saved.
		savedInstanceState.putString("path", 
				NorriTixActivity.singletone.getLastSelelectedItem(ContentType.Photo).getUri());
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reloads the photo by the URI saved above; the browsing list set in onCreate is kept as
		// it is.
		ContentItem item = NorriTixActivity.getPhotoList().findItem(savedInstanceState.getString("path"));
		mFullScreenImageView.loadImage(item);
	}
	
	/**
	 * Handles rows of the photo menu (dialog 10012). The Bundle comes from the list view tag set
	 * in createPictureFullSizeMenu, and the tapped row is identified by its icon resource, so row
	 * order in the resource arrays does not matter.
	 */
	DialogInterface.OnClickListener pictureFullSizeItemClickListener =
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {

    	  try {
        		AlertDialog dlg = ((AlertDialog) dialog) ; 
        		// The tag is the args Bundle attached at creation; it must contain "ContentType"
        		// for any action to run.
        		Bundle args = (Bundle) dlg.getListView().getTag();
		        if (args.containsKey("ContentType")) {
		    		ListView listView = dlg.getListView();
		    		@SuppressWarnings("unchecked")
					ArrayAdapter<ContextMenuItem> arrAdapt = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
					ContextMenuItem item = arrAdapt.getItem(which);
				    
			        // "items" must be a non-empty list; its first entry is the photo that the
			        // slideshow and crop actions use.
			        ArrayList<ContentItem> items = (ArrayList<ContentItem>) args.getSerializable("items");
			        ContentItem pi = items.get(0);
			        
			        // Icons that match no case do nothing; the menu is still removed below.
			        switch (item.getResource()) {
					
					case R.drawable.icon_menu_transfer_to:
						// transfer=1 tells the playlist and new-name steps to save to the
						// destination node instead of only adding to a playlist.
						args.putString("title", getString(R.string.label_transfer_to));
						args.putInt("transfer", 1);
						showDialog(10006, args);
						break;

					case R.drawable.icon_menu_delete:
						showDialog(10025, args);
						break;
					
					case R.drawable.icon_menu_slideshow:
						// No index list is passed, so the slideshow starts from this photo alone.
						openSlideShow(null, pi);
						break;
					
					case R.drawable.icon_menu_rotate_left:
						// Rotation acts on the displayed image view directly and opens no dialog.
						mFullScreenImageView.getFullsizeImageView().rotateLeft();
						break;
					
					case R.drawable.icon_menu_rotate_right:
						mFullScreenImageView.getFullsizeImageView().rotateRight();
						break;
					
					case R.drawable.icon_menu_crop:	
						// Request code 11002 comes back in the crop branch of onActivityResult,
						// which inserts the cropped copy after the original.
						mFullScreenImageView.openCropActivity(PictureFullScreenActivity.this, 
								11002, pi); 
						break;
					case R.drawable.icon_menu_share_as_email:
						// The flag rides in args so the share step knows which channel was picked;
						// email and MMS otherwise follow the same path.
						args.putBoolean("shareAsEmail", true);
						showShareDialog(args);
						break;
					case R.drawable.icon_menu_share_as_mms:
						args.putBoolean("shareAsEmail", false);
						showShareDialog(args);
						break;
			        }
		        }
	        
    	  } catch(Exception e) {
    		  // Any failure is only logged; the menu is still removed on the next line.
    		  e.printStackTrace();
    	  }
          
          // Removing the dialog instead of only dismissing it makes the next showDialog(10012)
          // rebuild it with fresh args.
          removeDialog(10012);
    	}
    };
	
    /**
     * Handles the destination-node menu (dialog 10006). It resolves the chosen node, checks login
     * and load state, then opens the playlist step or saves directly; problems are reported only
     * after the menu is gone.
     */
    DialogInterface.OnClickListener transferNodeSelectionClickListener = 
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        	
        	boolean noLogin = false;
        	boolean contentNotReady = false;
        	Bundle bundle = null;
        	ContextMenuItem menuItem = null;
        	
        	try {
				if (dialog instanceof AlertDialog) {
					
		    		AlertDialog alert = (AlertDialog) dialog;
			    	bundle = (Bundle) alert.getListView().getTag();

			    	// Rows are ContextMenuItem objects built from the candidate nodes, so the row
			    	// carries the node's type and id.
			    	menuItem = (ContextMenuItem) alert.getListView().getAdapter().getItem(which);
			    	
				}
				if (bundle != null) {
			    	
					NodeBase destinationNode = null;

					if (menuItem != null) {
						NodeType nodeType = menuItem.getType();
						String sNodeId = menuItem.getId(); 
						// The node is rebuilt from type and id through NodeFactory instead of
						// using a stored object.
						destinationNode = NodeFactory.createNode(nodeType, sNodeId, getApplicationContext(), NorriTixActivity.singletone);
					} else {			
						@SuppressWarnings("unchecked")
						ArrayList<NodeBase> nodes = (ArrayList<NodeBase>) bundle.getSerializable("nodes");
						// When the adapter returns no item, the row index is used directly into
						// the "nodes" list saved in args.
						destinationNode = nodes.get(which);
					}

			    	if ((destinationNode != null) && bundle.containsKey("ContentType")) {
			        	ContentType contentType = (ContentType) bundle.getSerializable("ContentType");
			        	// A login is required only when the node's method is not noLogin; a node
			        	// that needs one but is not logged in stops the transfer here.
			        	if((destinationNode.getLoginMethod() != LoginMethod.noLogin) && !destinationNode.isLoggedIn()) {
			        		noLogin = true;
			        	} else if(!destinationNode.mediaFullyLoaded(contentType)) {
			        		contentNotReady = true;
			        	} else { 
					    	// Documents always skip the playlist step, as do nodes without media
					    	// playlists for this type.
					    	if (contentType != ContentType.Document && destinationNode.supportsMediaPlaylists(contentType)) {
					        	// Only the node type and id are stored, because the later steps
					        	// rebuild the node with NodeFactory; "nodes" is dropped because it
					        	// is no longer needed.
					        	bundle.putSerializable("destinationNode", NodeFactory.getNodeType(destinationNode));
					        	bundle.putSerializable("destinationNodeId", destinationNode.getNodeId());
					        	bundle.remove("nodes");
					        	
					        	showDialog(10007, bundle);
					        	
					    	} else if (bundle.containsKey("items")) {
								
					    		// On this path "items" is read as a list of indexes, which the hub
					    		// turns into content items for this type.
					    		ArrayList<Integer> indexes = bundle.getIntegerArrayList("items");
					    		ArrayList<ContentItem> items = null;
					    		
					    		items = NorriTixActivity.singletone.getMediaItems(indexes, contentType);
					    		// Direct save with a null playlist, using the node's own transfer
					    		// callback.
					    		destinationNode.save(contentType, items, null, destinationNode.createTransferCallback());
					    	}
			    		}
			    	}
		    	}
        	} catch (Exception ex) {
				ex.printStackTrace();
			}
	    	// The menu is removed whatever happened; noLogin wins over contentNotReady when
	    	// choosing which toast to show.
	    	removeDialog(10006);
	    	if (noLogin) {
	    		Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_no_login)), Toast.LENGTH_LONG).show();
	    	} else if (contentNotReady) {
	    		Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_content_not_ready)), Toast.LENGTH_LONG).show();
	    	}
        }
    };
	
    /**
     * Handles the playlist menu (dialog 10007). Row 0 goes through the icon switch below, which
     * handles the "no playlist" and "new playlist/album" rows; any other row is mapped to a
     * destination playlist after subtracting the leading special rows.
     */
    DialogInterface.OnClickListener playlistSelectionClickListener =
        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
			
        	try {
				if (dialog instanceof AlertDialog) {
					
		    		AlertDialog alert = (AlertDialog) dialog;
			    	Bundle bundle = (Bundle) alert.getListView().getTag();
			    	if (bundle != null) {
				    	boolean bCreateNew = false;
				    	if (bundle.containsKey("playlists")) {
				    		
				    		// createPlaylistSelectionMenu always stores "playlists", so row 0
				    		// always takes the icon-based branch.
				    		bCreateNew = (which == 0); 
				    	}
				    	if (bundle.containsKey("items")) {
				    		NodeType nodeType = (NodeType) bundle.getSerializable("destinationNode");
				    		String sNodeId = (String) bundle.getSerializable("destinationNodeId");
				    		NodeBase destinationNode = NodeFactory.createNode(nodeType, sNodeId, getApplicationContext(), NorriTixActivity.singletone);
				    		if ((destinationNode != null) && bundle.containsKey("ContentType")) {
					        	ContentType contentType = (ContentType) bundle.getSerializable("ContentType");
								@SuppressWarnings("unchecked")
								ArrayList<ContentItem> itemList = (ArrayList<ContentItem>)
										bundle.getSerializable("items");

								if (!bCreateNew) {
					        		boolean hadDefault = bundle.getBoolean("DefaultAlbum", false);
									// Worked example: with both DefaultAlbum and NewPlaylist set,
									// row 3 becomes 3-1-1 = 1, the second playlist of the
									// destination.
									if (hadDefault) which--;
					        		boolean hadNew = bundle.getBoolean("NewPlaylist", false);
									if (hadNew) which--;

									Playlist playlist = null;
					    			ListOfPlaylists dstListOfPlaylists = destinationNode.getMediaPlaylists(contentType);
									// An index outside the playlist list leaves playlist null,
									// which the branch below treats as saving without a playlist.
									if (dstListOfPlaylists != null && which >= 0 && which < dstListOfPlaylists.count()) {
							    		playlist = dstListOfPlaylists.getList().get(which);
							    	}
									// The current node's media list must exist for anything to
									// happen; when it is null, nothing is added or saved.
									ContentList cl = NorriTixActivity.singletone.getCurrentNode().getMediaList(contentType);
									if (cl != null) {
										int transfer = bundle.getInt("transfer");
										// Adding without transfer copies the items into the
										// existing playlist and then clears the selection on every
										// item of the current node's list; otherwise the items are
										// saved to the destination, into playlist when it was
										// found.
										if ((transfer == 0) && (playlist != null)) {
											playlist.addtoNodeAndList(itemList);
											for(ContentItem item : NorriTixActivity.singletone.getCurrentNode().getMediaList(contentType).getList()) {
												item.clearSelected();
											}
										} else {
								    		destinationNode.save(contentType, itemList, playlist, destinationNode.createTransferCallback());
										}
									}
				    			} else {
									
						    		ListView listView = alert.getListView();
						    		// The row is identified by its icon resource, so the action
						    		// does not depend on which special rows were inserted.
						    		if (listView != null && listView.getAdapter() instanceof ArrayAdapter<?>) {
							    		@SuppressWarnings("unchecked")
										ArrayAdapter<ContextMenuItem> arrAdapt = (ArrayAdapter<ContextMenuItem>) listView.getAdapter();
										if (arrAdapt != null) {
											ContextMenuItem item = arrAdapt.getItem(which);
											if (item != null) {
												switch(item.getResource()) {
												case R.drawable.icon_menu_no_playlist:
										    		destinationNode.save(contentType, itemList, null, destinationNode.createTransferCallback());
													break;
												case R.drawable.icon_menu_new_playlist:
												case R.drawable.icon_menu_new_album:
										    		// The same Bundle moves to the name dialog, which
										    		// still needs the destination node, items and
										    		// transfer flag.
										    		showDialog(10008, bundle);								    		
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
				
        	} catch (Exception ex) {
				ex.printStackTrace();
			}
	    	// Always removed, so the next showDialog(10007) rebuilds the rows from current
	    	// playlists.
	    	removeDialog(10007);
        }
    };

    
	/**
	 * Maps each dialog id to its builder. A null result, or an id without a case, falls through to
	 * the Activity default. Each built dialog gets a dismiss listener that calls removeDialog, so
	 * the next showDialog runs this method again with new args instead of reusing a stale dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id, final Bundle args) {
		Dialog dlg = null;
		// Never set to false here, so every dialog built above gets the removing dismiss listener.
		boolean useDefaultDismissListener = true;
		
		switch (id) {
		
		case 10006:
			dlg = createTransferNodeSelectionMenu(args);
			break;

		case 10007:
			dlg = createPlaylistSelectionMenu(args);
			break;
			
		case 10008:
			dlg = createNewPlaylistDialog(args);
			break;
			
		case 10012:
			dlg = createPictureFullSizeMenu(args);
			break;
			
		case 10025:			
			dlg = createConfirmDeletionDialog(args);
			break;
		}

		if (dlg == null) {
			// The Activity default builds nothing, so unknown ids produce no dialog.
			dlg = super.onCreateDialog(id);
		}  
		else if (useDefaultDismissListener) {
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {					
				public void onDismiss(DialogInterface dialogInterface) {
					removeDialog(id);
				}
			});
		}

		return dlg;
	}

	/**
	 * Builds the photo action menu from two parallel resource arrays of labels and icons, lets the
	 * hub adjust it for deletion, and stores args on the list view for the click listener. Any
	 * exception yields null, which onCreateDialog then hands to the default.
	 */
	private Dialog createPictureFullSizeMenu(Bundle args) {
		
        AlertDialog dialog = null;
		try {
	        String title = args.getString("title");
		   
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            
            CharSequence[] titles = getResources().getTextArray(R.array.picture_fullsize_context_menu_labels);
            // Labels and icons are read by position, so the two arrays must stay the same length
            // and order.
            CharSequence[] icons = getResources().getTextArray(R.array.picture_fullsize_context_menu_icons);
            
            //Hide the first menu entry when the current node is not the local node
        	if (!NorriTixActivity.singletone.getCurrentNode().isLocalNode()) {
        		// Blanking index 0 in both arrays keeps labels and icons aligned while dropping
        		// that entry for non-local nodes.
        		titles[0] = null;
        		icons[0] = null;
        	}
            
            ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
	        
            // The hub gets both args and the adapter before the adapter is attached to the
            // builder.
            NorriTixActivity.singletone.deletePhotoActions(args, adapter);
            
	        builder.setAdapter(adapter
	        		, pictureFullSizeItemClickListener
	        		);
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {					
				public void onCancel(DialogInterface dialogInterface) {
						removeDialog(10012);
					}
	        });
        
	        dialog = builder.create();
	        
    		// The list view exists only after create(), and this tag is how
    		// pictureFullSizeItemClickListener gets args back.
    		dialog.getListView().setTag(args);
			
        } catch(Exception ex) {
			ex.printStackTrace();
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Confirms and runs deletion. args travel as the tag of the inflated content view, and the Yes
	 * handler finds that view through the dialog window. Items are removed from the current node
	 * one by one; then the hub refreshes its lists and the viewer moves to a neighbouring photo.
	 */
	private Dialog createConfirmDeletionDialog(final Bundle args) {
		AlertDialog dialog = null;
		
		try {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.label_delete));
			builder.setMessage(getString(R.string.message_confirm_deletion));
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dlg, int which) {

					Bundle b = null;
					
					try {
					
						AlertDialog dialog = ((AlertDialog) dlg);
	
						View view = dialog.getWindow().findViewById(R.id.confirm_deletion_dialog);
						
						if (view == null) return;
						
						b = (Bundle) view.getTag();
	
					} catch(Exception ex) {
						ex.printStackTrace();
					}
					removeDialog(10025);
					
					if (b != null) {
					
						// Deletion goes ahead only for a local node or when the hub reports a
						// network connection.
						if (!(NorriTixActivity.singletone.getCurrentNode().isLocalNode() ||
								NorriTixActivity.singletone.isNetworkConnected(R.string.message_need_network_connection))) {
							return;
						}
		
						if (b.containsKey("item")) {
	
							ArrayList<ContentItem> items = (ArrayList<ContentItem>) b.getSerializable("items");
							
							ContentItem item = items.get(0);
							// The position is taken before removal, so the viewer can move on from
							// where the deleted photo stood.
							int itemIdx = NorriTixActivity.getPhotoList().find(item);
							
							for (ContentItem cit : items) {
								// The first failed removal shows a toast with the title and any
								// node-supplied reason and stops; items removed before it stay
								// removed.
								if (!NorriTixActivity.singletone.getCurrentNode().remove(cit)) {
									String sErr = String.format( 
											getString(R.string.delete_error), cit.getTitle());
									
									//Display an error message if we have an appropriate reason
									if (NorriTixActivity.singletone.getCurrentNode().GetRemoveError().length() > 0)
										sErr += "\n" + NorriTixActivity.singletone.getCurrentNode().GetRemoveError();
									
									Toast.makeText(getApplicationContext(), sErr, Toast.LENGTH_LONG).show();
									return;
								}
							}

							// Errors are cleared only after every item was removed.
							NorriTixActivity.singletone.getCurrentNode().ClearRemoveErrors();
			
							if(NorriTixActivity.singletone.getCurrentNode().isHttpNode()) {
								// HTTP nodes get an extra batch removal with the whole list after
								// the per-item calls.
								NorriTixActivity.singletone.getCurrentNode().removeFromHttpNode(items);
				 			}
							
							// The hub's photo list and both picture views are refreshed before the
							// next photo is chosen from that list.
							NorriTixActivity.singletone.updatePhotoItems();
							NorriTixActivity.singletone.getPicturesThumbnailView().updateSingleItem();
							NorriTixActivity.singletone.getPicturesFolderView().updateSingleItem();
							
							ContentList list = NorriTixActivity.getPhotoList();
							
							if (list != null && list.count() > 0) {
								ContentItem newItem = list.getList().get(0);
	
								// Worked example: with itemIdx 4 and a refreshed list of 7, index
								// 5 is shown; with a list of 5, the first photo is shown instead.
								if(NorriTixActivity.getPhotoList().getList().size() > itemIdx + 1) {
									newItem = NorriTixActivity.getPhotoList().getList().get(itemIdx + 1);
								}
	
								mFullScreenImageView.loadImage(newItem);
							} else {
								// An empty list leaves nothing to show, so the view is cleared.
								mFullScreenImageView.clear();
							}
						}
					}
				}
            });

	        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialogInterface, int which) {
					removeDialog(10025);
				}
			});
            
	        builder.setCancelable(true);
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				public void onCancel(DialogInterface dialogInterface) {
					removeDialog(10025);
				}
			});
            // The args Bundle is attached to the content view because the Yes handler above reads
            // it from there.
            View v = getLayoutInflater().inflate(R.layout.confirm_deletion_dialog, null);
            v.setTag(args);
            builder.setView(v);
            
 	        dialog = builder.create();
            
	        
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return dialog;
	}
	
	/**
	 * Starts the slideshow for item, plus an optional index list when it is non-empty. The current
	 * node is sent as type and id so the slideshow can rebuild it; item must be non-null. The
	 * result returns under request code 2.
	 */
	public void openSlideShow(ArrayList<Integer> items, ContentItem item) {

	       Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
	        if((items != null) && (items.size() != 0))
	        	intent.putExtra("items", items);
	        // Fixed "delay" extra of 3000 for every slideshow started here.
	        intent.putExtra("delay", 3000);
	        intent.putExtra("path", item.getUri());
	        intent.putExtra("node", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
	        intent.putExtra("nodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());        
	
	        startActivityForResult(intent, 2);
	}
	
    /**
     * Checks a share request before showing dialog 10032: nothing happens without "ContentType",
     * any protected item blocks the share, and a total size over SIZE_LIMIT is refused, each case
     * with a toast.
     */
    public void showShareDialog(Bundle args) {
    	if(args.containsKey("ContentType")) {
           ContentType contentType = (ContentType) args.getSerializable("ContentType");

           ArrayList<ContentItem> contentItems = null;
  		
   		if(args.containsKey("items")) {
    		   // When "items" is absent, contentItems stays null and the loop below cannot run.
    		   contentItems = (ArrayList<ContentItem>) args.getSerializable("items");
    		}

		boolean isProtected = false;
		long totalSize = 0;
		long SIZE_LIMIT = 5120000;
    		
    		//check if items selected are protected
		// One protected item ends the scan and blocks the share. Sizes are summed only up to that
		// point.
		for(ContentItem item : contentItems) {
		    if(item.IsProtected()) {
			isProtected = true;	
			break;
		    } else {
			totalSize += item.getFileSize();
		    }
		}

   	   		if(isProtected) {
   	   			Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_share_not_allowed)), Toast.LENGTH_LONG).show();
   	   			return;
   	   		}
   
			// Worked example: two items of 3,000,000 each sum to 6,000,000, above 5,120,000, so
			// the share is refused; a total equal to the limit passes.
			if(totalSize > SIZE_LIMIT) {
   	   			Toast.makeText(getApplicationContext(), String.format(getString(R.string.message_share_too_large)), Toast.LENGTH_LONG).show();
   	   			return;
			}

    		// The same args go on, so the shareAsEmail flag set by the menu listener reaches
    		// dialog 10032.
    		showDialog(10032, args);
       }
    }	    
	
	@Override
	public void finish() {
		// The caller receives the name of the hub's current view. NorriTixActivity.singletone
		// must therefore be set when this activity finishes.
		Intent resultIntent = new Intent();
    	resultIntent.putExtra("CurrentView", NorriTixActivity.singletone.getShowedView().name());
    	// The result is always RESULT_OK, whether the activity is closed by back or by code.
    	setResult(Activity.RESULT_OK, resultIntent);
		super.finish();
    }
    
    /**
     * Handles returns from the slideshow (request 2) and crop (request 11002). A null intent only
     * brings the view back, whatever the request code.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 
    	if(data == null) {
    		mFullScreenImageView.showView();
    	} else {
    		Bundle extras = data.getExtras();
    		switch (requestCode) {
	    		//Coming back from SlideShow Activity
				case 2:

				  if(resultCode == Activity.RESULT_OK) {   
					   // The slideshow may report the photo it stopped on; otherwise the hub's
					   // last selected photo is shown.
					   ContentItem item = (ContentItem) extras.getSerializable("Image");
					   if (item == null) {
						   item = NorriTixActivity.singletone.getLastSelelectedItem(ContentType.Photo);
					   }
					   mFullScreenImageView.showView();
					   mFullScreenImageView.loadImage(item);
				  	}
					
					break;
					
				//Coming back from the crop activity
				case 11002: {
					// The view is shown again even when the crop was cancelled.
					mFullScreenImageView.showView();		
					if(resultCode == Activity.RESULT_OK) {
			        	String filename = data.getStringExtra("uri");
			        	String origUri = data.getStringExtra("path");
			        	PhotoItem origItem = (PhotoItem)NorriTixActivity.getPhotoList().findItem(origUri);
			        	// Both the original item and its index come from the hub's photo list,
			        	// matched by the "path" extra.
			        	int origIdx = NorriTixActivity.getPhotoList().find(origItem);
			        	if(origItem != null && filename != null) {
			        		// The cropped copy always goes to the Gallery node with id "0",
			        		// whatever node holds the original.
			        		final GalleryNode gallery = (GalleryNode) NodeFactory.createNode(NodeFactory.NodeType.Gallery,
			        				"0", getApplicationContext(), NorriTixActivity.singletone);
			        		PhotoItem item = (PhotoItem) PhotoItem.createSimilar(origItem, gallery, filename, -1);
			        		
			        		// The store assigns the real ID, which replaces the one passed to
			        		// createSimilar.
			        		int id = gallery.addToStore(item);
			        		item.setID(id);
			        		
			        		gallery.updateThumbnailUri(item);
			        		
			        		ContentList cl = gallery.getPhotoList();
			        		// Worked example: an original at index 3 gets its cropped copy at
			        		// index 4, right after it.
			        		cl.add(origIdx + 1, item);
			        		NorriTixActivity.singletone.updatePhotoItems();
							NorriTixActivity.singletone.getPicturesThumbnailView().updateSingleItem();
							NorriTixActivity.singletone.getPicturesFolderView().updateSingleItem();
			        	}
					}
				}
				break;
	    	}
    	}
    }
    

	
	/**
	 * Builds the destination-node menu: every node from NodeFactory that supports the content
	 * type, except the current node. args gets the node list for index fallback and is stored on
	 * the list view. Returns null when no node qualifies or something throws.
	 */
	private Dialog createTransferNodeSelectionMenu(Bundle args) {
		try {
			if (args.containsKey("ContentType")) {
			
				ContentType contentType = (ContentType) args.getSerializable("ContentType");
		        String title = args.getString("title");
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(title);
			  
				ArrayList<ContextMenuItem> nodeArray = new ArrayList<ContextMenuItem>();
				ArrayList<Boolean> inProgress = new ArrayList<Boolean>();
		    	ArrayList<NodeBase> nodes = NodeFactory.getNodesArray();
				for(NodeBase node : nodes) {
					if (node.supportsContentType(contentType) && node != NorriTixActivity.singletone.getCurrentNode()) {
						nodeArray.add(new ContextMenuItem(node));
					}
					inProgress.add(new Boolean(!node.mediaFullyLoaded(contentType)));
				}


				//remove current node from the list of nodes:
				//we only want nodes other than the current node on which the files reside.
				nodes.remove(NorriTixActivity.singletone.getCurrentNode());
				
		    	// Stored so transferNodeSelectionClickListener can fall back to picking a node by
		    	// row index.
		    	args.putSerializable("nodes", nodes);
		    	
		    	if (!nodeArray.isEmpty()) {
					
			        // Rows show each node's name and icon through the inner adapter below.
			        ListAdapter adapt = new PlaylistContextDialogAdapter(getApplicationContext(), nodeArray, inProgress);
			        
			        builder.setAdapter(
			        		adapt, transferNodeSelectionClickListener
			        		);
			        AlertDialog dialog = builder.create();
			        
		    		// Read back by transferNodeSelectionClickListener through
		    		// getListView().getTag().
		    		dialog.getListView().setTag(args);
			        
		        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
						public void onCancel(DialogInterface dialogInterface) {
								removeDialog(10006);
							}
			        	});
		            return dialog;
		    	}
	    	}

			
		} catch (Exception ex) {
			ex.printStackTrace();
		}    	
    	return null;
    }

	
	/**
	 * Builds the playlist menu for the destination node. Rows come in this order: an optional "new
	 * playlist/album" row, a "no playlist/album" row when transfer is 1, then the destination's
	 * playlist names. Flags in args record which leading rows exist, so the click listener can map
	 * rows back to playlists.
	 */
	private Dialog createPlaylistSelectionMenu(Bundle args) {
		try {
			if (args.containsKey("ContentType")) {
				
		    	String title = args.getString("title");

		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(title);
		        
				ArrayList<String> playlistNames = new ArrayList<String> ();
			
				NodeType type = (NodeType) args.getSerializable("destinationNode");
	    		String sNodeId = (String) args.getSerializable("destinationNodeId");
				// The destination is rebuilt from the type and id stored by the node-selection
				// step.
				NodeBase destinationNode = NodeFactory.createNode(type, sNodeId, getApplicationContext(), NorriTixActivity.singletone);
				
				ContentType contentType = (ContentType) args.getSerializable("ContentType");
				
		    	if ((destinationNode != null) && destinationNode.supportsMediaPlaylists(contentType)) {
			    	ListOfPlaylists dstListOfPlaylists = destinationNode.getMediaPlaylists(contentType);	    		
			    	if (dstListOfPlaylists != null) {
				    	ArrayList<Playlist> allPlaylists = dstListOfPlaylists.getList();
				    				
				    	for(Playlist playlist: allPlaylists) {
				    		if (getString(R.string.no_album) == playlist.getName()) {
				    		    args.putBoolean("DefaultAlbum", true);
				    			continue;
				    		}
				    		playlistNames.add(playlist.getName());
				    	}
			    	}
		    	}
		    	
	    		boolean canMaintainPlaylists = destinationNode.canMaintainPlaylists(contentType);
	    		boolean canCreateAlbums = destinationNode.supportsAddingAlbums();
	    		
		    	args.putSerializable("playlists", playlistNames);
		    	
		    	// Photos use the album capability and other types the playlist capability. Worked
		    	// example: for a photo transfer with 3 album names, canCreateAlbums true and
		    	// transfer 1, the total is 3+1+1 = 5 rows.
		    	int iMaxItems = playlistNames.size() + ((contentType != ContentType.Photo ? canMaintainPlaylists : canCreateAlbums) ? 1 : 0)	; 
		    	int transfer = args.getInt("transfer");
		    	if (transfer == 1) iMaxItems++; 

		    	CharSequence[] titles = new CharSequence[iMaxItems];
		    	int[] icons = new int[iMaxItems];
		    	int itemIdx = 0;
	
		    	int newPlaylistTitleID;
				int newPlaylistIconID;
				int noPlaylistTitleID;
		    	int noPlaylistIconID = R.drawable.icon_menu_no_playlist;

		    	boolean canCreatePlaylistForThisType;
		    	if (contentType != ContentType.Photo) {
		    		canCreatePlaylistForThisType = canMaintainPlaylists;
		    		newPlaylistTitleID = R.string.label_new_playlist;
		    		newPlaylistIconID = R.drawable.icon_menu_new_playlist;
		    		noPlaylistTitleID = R.string.label_no_playlist;
		    	} else {
		    		canCreatePlaylistForThisType = canCreateAlbums;
		    		newPlaylistTitleID = R.string.label_new_album;
		    		newPlaylistIconID = R.drawable.icon_menu_new_album;
		    		noPlaylistTitleID = R.string.label_no_album;
		    	}
		    	// Continuing the example: "new album" takes row 0, "no album" row 1, and the three
		    	// albums rows 2 to 4.
		    	if (canCreatePlaylistForThisType && newPlaylistTitleID != 0 && newPlaylistIconID != 0) {
		    		titles[itemIdx] = getString(newPlaylistTitleID);
		    		icons[itemIdx++] = newPlaylistIconID;
		    		// Tells playlistSelectionClickListener that one leading row precedes the
		    		// playlists.
		    		args.putBoolean("NewPlaylist", true);
		    	}
		    	
		    	if (transfer == 1) {
			    	titles[itemIdx] = getString(noPlaylistTitleID);
			    	icons[itemIdx++] = noPlaylistIconID;
		    		// Also marks a leading row, so the listener subtracts it when mapping rows to
		    		// playlists.
		    		args.putBoolean("DefaultAlbum", true);
		    	}
		    	// Names fill the slots after the special rows, offset by itemIdx.
		    	for(int idx = itemIdx; idx < playlistNames.size()+itemIdx; ++idx) {
		    		titles[idx] = playlistNames.get(idx-itemIdx);
		    		if (contentType != ContentType.Photo)
		    			icons[idx] = R.drawable.icon_menu_playlist;
		    		else
		    			icons[idx] = R.drawable.icon_menu_album;
		    	}
		        ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
		        
		        builder.setAdapter(adapter, playlistSelectionClickListener);
	        
		        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					public void onCancel(DialogInterface dialogInterface) {
							removeDialog(10007);
						}
				});

		        AlertDialog dialog = builder.create();
	    		// Read back by playlistSelectionClickListener.
	    		dialog.getListView().setTag(args);
		    	return dialog;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
    	return null;
	}

    /**
     * Asks for a new playlist or album name. args go on the EditText's tag, and the OK handler
     * reads them back to create the playlist on the destination node and, unless createOnly is 1,
     * to transfer or add the items.
     */
    private Dialog createNewPlaylistDialog(Bundle args) {

        AlertDialog dialog = null;

    	try {
	        String title = args.getString("title");
	        
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
		     
			alert.setTitle(title);
			alert.setMessage(getString(R.string.message_new_album_name));
			alert.setCancelable(true);
			   
			View editText = getLayoutInflater().inflate(R.layout.new_playlist_dialog, null);			
	        alert.setView(editText);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Guards against running the creation twice from the same built dialog; each
				// rebuild after removeDialog gets a new listener with a fresh flag.
				boolean clicked = false;
				public void onClick(DialogInterface dlg, int which) {
					try { 
						if (dlg instanceof AlertDialog && !clicked) {
							clicked = true;
							AlertDialog alert = (AlertDialog) dlg;
							View view = alert.getWindow().findViewById(R.id.new_playlist_name);				
							if ((view != null) && (view instanceof EditText)) {
								Bundle bundle = (Bundle) view.getTag();
								if (bundle != null) {
									NodeType nodeType = (NodeType) bundle.getSerializable("destinationNode");
						    		String sNodeId = (String) bundle.getSerializable("destinationNodeId");
									NodeBase destinationNode = NodeFactory.createNode(nodeType, sNodeId, getApplicationContext(), NorriTixActivity.singletone);
									if (destinationNode != null) {
										@SuppressWarnings("unchecked")
										ArrayList<ContentItem> items = (ArrayList<ContentItem>) bundle.getSerializable("items");
										if (bundle.containsKey("ContentType")) {
											ContentType contentType = (ContentType) bundle.getSerializable("ContentType");
											ListOfPlaylists dstListOfPlaylists = destinationNode.getMediaPlaylists(contentType);
											if (dstListOfPlaylists != null) {
												String newName = ((EditText) view).getText().toString();
												// An empty name creates nothing and only shows a
												// toast.
												if(newName.length() == 0) {
													String errMsg = (getString(R.string.message_album_name_required));
													Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();									
													return;
												}
												// The new playlist is created on the destination
												// node and added to its list; items are only placed
												// when it comes back non-null.
												Playlist dstPlaylist = dstListOfPlaylists.addtoNodeAndList(newName);
												if (dstPlaylist != null && items != null) {
													int createOnly = bundle.getInt("createOnly");
													if (createOnly != 1) {
														int transfer = bundle.getInt("transfer");
														// transfer 1 saves the items to the destination node
														// into the new playlist; otherwise they are only
														// added to it.
														if (transfer == 1) {
											    			destinationNode.save(contentType, items, dstPlaylist, destinationNode.createTransferCallback());
											    		} else {
											    			dstPlaylist.addtoNodeAndList(items);
											    		}
													}
												}
											}
										}
									}
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					removeDialog(10008);
				}
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int which) {
					removeDialog(10008);
					// Canceled.
				}
			});
			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {					
				public void onCancel(DialogInterface dialogInterface) {
					removeDialog(10008);
				}
			});
			 
			dialog = alert.create();
			// Asks the input method to show the keyboard for the name field once the dialog
			// appears.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dlg) {
					AlertDialog dialog = ((AlertDialog) dlg);
					View view = dialog.getWindow().findViewById(R.id.new_playlist_name);				
					InputMethodManager imm = (InputMethodManager) getSystemService( 
							Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
				}
				
			});

			// The OK handler finds this view by id and reads args from this tag.
			editText.setTag(args);
			
			//Setting new playlist name should be limited to legal stuff
			InputFilter filter = new InputFilter() {
			    @Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			        for (int i = start; i < end; i++) {
			            // One disallowed character anywhere in the inserted range drops the whole
			            // insertion, so a paste with one such character adds nothing.
			            if ("\\|\\\\\\?\\*<\":>\\+\\[\\]/'".indexOf(source.charAt(i)) >= 0) {
			                return "";
			            }
			        }

			        return null;
			    }
			};
	
			((TextView)editText).setFilters(new InputFilter[] { filter });


 	    } catch(Exception ex) {
 		  ex.printStackTrace();
 		  dialog = null;
 	    }
	        
 	   return dialog;

    }
    
	/**
	 * List adapter for the node menu; each row shows the item's name and its icon resource using
	 * the media_context_dialog_item layout.
	 */
	private class PlaylistContextDialogAdapter extends ArrayAdapter<ContextMenuItem>  {
		Context context;
		List<ContextMenuItem> items;
		
		public PlaylistContextDialogAdapter(Context context, List<ContextMenuItem> items, List<Boolean> inProgress) {
			super(context, R.layout.media_context_dialog_item, items);
			this.context = context;
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Each row is inflated from the same layout passed to the superclass, then filled from
			// the item at that position.
			View row = LayoutInflater.from(context).inflate(R.layout.media_context_dialog_item, parent, false);

			TextView label = (TextView)row.findViewById(R.id.text_item);
			label.setText((items.get(position)).getName());

            ImageView icon = (ImageView)row.findViewById(R.id.icon_item);
            icon.setImageResource(items.get(position).getResource());

            return row;
		}
	}
}
