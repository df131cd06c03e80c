package com.norritix;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.core.ContextMenuAdapter;
import com.norritix.views.MusicPlaylistsView;
import com.norritix.views.PicturesFolderView;
import com.norritix.views.PicturesThumbsView;
import com.norritix.views.SearchResultView;
import com.norritix.views.VideosDetailsView;
import com.norritix.views.VideosFullsizeView;
import com.norritix.views.VideosThumbsView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.Playlist;
import java.util.ArrayList;
import java.util.Observer;

/**
 * Activity that builds the context-menu and name-entry dialogs for its media views. Every dialog
 * removes itself by its own id when closed, so the next showDialog with that id builds it again
 * from the new args instead of reusing the cached one.
 */
public class NorriTixActivity extends Activity implements Observer {
	
	public enum ViewIndex{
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
	
	/**
	 * Static, so it is shared by every instance of this activity. It decides whether the name
	 * dialogs say "album" (Photo) or "playlist" (anything else).
	 */
	private static ContentType activeContentType=ContentType.Music;
	
	private boolean doNotLogin = false;	

	private SearchResultView searchResultView;
	private VideosThumbsView videosThumbsView;
	private VideosDetailsView videosDetailsView;
	private VideosFullsizeView videosFullsizeView;
	private PicturesThumbsView picturesThumbsView;
	private PicturesFolderView picturesFolderView;
	private MusicPlaylistsView musicPlaylistsView;
	
	private NodeBase currentNode;
	
	
	/**
	 * Builds the new playlist or album dialog from args. Returns null if any step throws.
	 */
	private Dialog createNewPlaylistDialog(Bundle args)
	{
		Dialog retval=null;
		
		try
		{
			retval=null;
			String title=args.getString("title");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(title);
			
			if (activeContentType==ContentType.Photo){
				alert.setMessage(getString(R.string.message_new_album_name));
			}else{
				alert.setMessage(getString(R.string.message_new_playlist_name));
			}

			alert.setCancelable(true);
			
			View editText=this.getLayoutInflater().inflate(R.layout.new_playlist_dialog, null);	
			
			alert.setView(editText);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// One flag per listener instance, so the create or transfer below runs at most
				// once for this dialog even if OK is handled again.
				boolean clicked=false;
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try
					{
						if (dialog instanceof AlertDialog){
							if (!clicked){
								clicked=true;
								AlertDialog alert=(AlertDialog) dialog;
								View editText=alert.getWindow().findViewById(R.id.new_playlist_name);
								
								if (editText != null && editText instanceof EditText){
									
									// This is the args bundle attached at setTag further down. It
									// supplies destinationNode, destinationNodeId, items,
									// ContentType, createOnly and transfer.
									Bundle bundle=(Bundle)editText.getTag();
									if (bundle!=null){
										
										NodeType destinationNode=(NodeType) bundle.getSerializable("destinationNode");
										String sNodeId=(String)bundle.getSerializable("destinationNodeId");
										
										NodeBase dstNode=NodeFactory.createNode(destinationNode, sNodeId, getApplicationContext(), NorriTixActivity.this);
										if (dstNode!=null){
											ArrayList<ContentItem > items = (ArrayList<ContentItem>) bundle.getSerializable("items");
											
											if (bundle.containsKey("ContentType")){
												ContentType contentType=(ContentType) bundle.getSerializable("ContentType");
												ListOfPlaylists dstListOfPlaylists=dstNode.getMediaPlaylists(contentType);
												if (dstListOfPlaylists!=null){
													EditText tv=(EditText)editText;
													String newPlaylistName=tv.getText().toString();
													// An empty name only shows a toast and returns, so
													// removeDialog(10008) below is not reached on this
													// path.
													if (newPlaylistName.length()==0)
													{
														String errMsg;
														if (activeContentType==ContentType.Photo){
															errMsg=getString(R.string.message_album_name_required);
														}else{
															errMsg=getString(R.string.message_playlist_name_required);
														}
														Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_LONG).show();
														return;										
													}
													Playlist dstPlaylist=dstListOfPlaylists.addtoNodeAndList(newPlaylistName);
													if (dstPlaylist!=null && items!=null){
														// Bundle.getInt gives 0 for a missing key, so the
														// items are added unless createOnly is exactly 1.
														int createOnly=bundle.getInt("createOnly");
														if (createOnly!=1){
															// transfer == 1 hands the items to the destination
															// node's save with a transfer callback. Any other
															// value, including a missing key, adds them to the
															// playlist directly.
															int transfer=bundle.getInt("transfer");
															
															if (transfer==1){
																dstNode.save(contentType, items, dstPlaylist, dstNode.createTransferCallback());										
															}else{
																dstPlaylist.addtoNodeAndList(items);
															}
															musicPlaylistsView.updateItems();
															picturesFolderView.updateItems();
															getVideosPlaylistsView().updateItems();
															picturesThumbsView.updateSingleItem();
															videosThumbsView.deleteItem();
															picturesFolderView.updateSingleItem();
														}
													}
												}// if (dstListOfPlaylists!=null){
											}
										}// if (dstNode!=null){
									}
								}//if (editText != null && editText instanceof EditText)
							}
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					// Reached after any exception as well, so a failed create still drops the
					// cached dialog.
					removeDialog(10008);
					return;
				}//onClick
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the Cancel button sets doNotLogin. Back or an outside touch goes
					// through onCancel below, which does not set it.
					doNotLogin = true;
					removeDialog(10008);
				}
			});

			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10008);
				}
			});

			final AlertDialog dialog=alert.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					AlertDialog alertDialog=(AlertDialog)dialog;
					View editText=alertDialog.getWindow().findViewById(R.id.new_playlist_name);
					
					// Runs in onShow because the edit text is attached to a window only once the
					// dialog is showing. SHOW_IMPLICIT lets the system decline to open the
					// keyboard.
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);					

				}
			});
						
			// The OK handler reads the tag from the view with id new_playlist_name. It finds this
			// bundle only when that view is the layout root. The TextView cast below also requires
			// the root to be a text view.
			editText.setTag(args);
			// Rejects input containing characters not allowed in playlist names
			InputFilter filter=new InputFilter() {
			    public CharSequence filter(CharSequence source, int start, int end,Spanned dest, int dstart, int dend) {
			        for (int i = start; i < end; i++) {
			            if ("|\\?*<\":>+[]/'".indexOf(source.charAt(i)) >= 0) {
			                return "";
			            }
			        }
			        return null;
			    }
			};

			TextView textView=(TextView)editText;
			// setFilters replaces every filter on the view, including any maxLength set in the
			// layout.
			textView.setFilters(new InputFilter[]{filter});
			retval=dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval=null;
		}
		return retval;
	}
		
	/**
	 * Pins the orientation the screen has now. Any other configuration value leaves the requested
	 * orientation unchanged.
	 */
	public void LockScreenRotation () {

		switch(getResources().getConfiguration().orientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	public void UnlockScreenRotation () {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	public void lockLandScreenRotation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void unlockScreenRotation() {
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Builds the rename dialog. OK writes the new title into the selected item of the current
	 * node's list for args' ContentType.
	 */
	private Dialog createRenameItemDialog(Bundle args)
	{
		Dialog retval=null;
		
		try
		{
			retval=null;
			String title=args.getString("title");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(title);
			
			alert.setMessage(getString(R.string.message_new_item_name));

			alert.setCancelable(true);
			
			View editText=this.getLayoutInflater().inflate(R.layout.rename_item_dialog, null);	
			
			alert.setView(editText);

			alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					try
					{
						if (dialog instanceof AlertDialog){
							AlertDialog alert=(AlertDialog) dialog;
							View editText=alert.getWindow().findViewById(R.id.new_item_name);
							
							Bundle bundle=(Bundle)editText.getTag();
							if (bundle==null || editText == null || !(editText instanceof EditText)){
								return;
							}
								
							// item stays -1 when args has no item key, and then nothing is
							// renamed.
							int item=-1;
							if (bundle.containsKey("item")){
								item=bundle.getInt("item");
							}
							// When "items" is present, item is a position within that list and is
							// mapped to the real index. For example, item=2 with items=[5,9,14]
							// renames entry 14. A position outside items is kept as it is.
							if (bundle.containsKey("items")){
								ArrayList<Integer> items=bundle.getIntegerArrayList("items");
								if (item>=0 && item<items.size()){
									item=items.get(item);
								}
							}
							
							ContentType contentType=(ContentType) bundle.getSerializable("ContentType");
							ContentList contentList=currentNode.getMediaList(contentType);
							// The final index must fall within the current node's list for that
							// content type.
							if (contentList!=null && item>=0 && item<contentList.count()){
								
								if (editText instanceof TextView){						
									TextView textView=(TextView)editText;
									ContentItem contentItem=(ContentItem)contentList.getList().get(item);
									contentItem.setTitle(textView.getText().toString());
								
								
									// Only the views for the renamed item's content type are
									// refreshed.
									switch (contentType) {
									case Photo:
										updatePhotoItems();
										break;
									case Music:
										updateMusicItems(false);
										break;
									case Video:
										updateVideoItems(false);
										break;
									case Document:
										updateDocumentsItems();
										break;
									}
								}//if (editText instanceof TextView){						
							}//if (contentList!=null && item>=0 && item<contentList.count()){
							
						}//if (dialog instanceof AlertDialog){
						
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					removeDialog(10022);
					return;
				}//onClick
			});

			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doNotLogin = true;
					removeDialog(10022);
				}
			});

			
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10022);
				}
			});

			final AlertDialog dialog=alert.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Dialog alertDialog=(Dialog)dialog;
					View editText=alertDialog.getWindow().findViewById(R.id.new_item_name);
					
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
					mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					

				}
			});
						
			editText.setTag(args);
			
			retval=dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval=null;
		}
		return retval;
	}
	
	/**
	 * The menu entries depend on whether the video is playing now. Label and icon arrays are used
	 * as parallel lists.
	 */
	private Dialog createVideoFullSizeMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			if (videosFullsizeView.isPlaying()){
				titles = getResources().getTextArray(R.array.video_fullsize_context_menu_labels_playing);
				icons = getResources().getTextArray(R.array.video_fullsize_context_menu_icons_playing);
			}else{
				titles = getResources().getTextArray(R.array.video_fullsize_context_menu_labels_normal);
				icons = getResources().getTextArray(R.array.video_fullsize_context_menu_icons_normal);
			}
			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			// disableItem and modifyItemLabel pick entries by drawable id, so the icon arrays must
			// contain these drawables for the calls to have an effect.
			if (!currentNode.supportsShare()){
				adapter.disableItem(R.drawable.icon_menu_share_as_mms);
				adapter.disableItem(R.drawable.icon_menu_share_as_email);
			}
			builder.setAdapter(adapter, videoFullSizeItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10010);
				}
			});
			AlertDialog dialog = builder.create();
			// The request args stay with the list view so code that holds the list can read them
			// when an entry is clicked.
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}

	/**
	 * Disables or relabels video menu entries according to what the current node supports.
	 * Transfer is disabled when the node cannot download or when no node is available for the
	 * active content type.
	 */
	private void deleteVideoItems(Bundle args, ContextMenuAdapter adapter)
	{
		if (!currentNode.supportsVideoDownload()){
			adapter.disableItem(R.drawable.icon_menu_transfer_to);
		}
		
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType()==NodeType.Gallery){
			adapter.disableItem(R.drawable.icon_menu_add);
		}
		
		if (!currentNode.supportsVideoAppearingInMultipleAlbums()){
			// When a video can belong to only one album, "add" is relabelled as a move.
			adapter.modifyItemLabel(R.drawable.icon_menu_add, R.string.label_move_to_playlist);
		}
		
		if (!currentNode.supportsShare()){
			adapter.disableItem(R.drawable.icon_menu_share_as_mms);
			adapter.disableItem(R.drawable.icon_menu_share_as_email);
		}
		
		if (!currentNode.supportsDeleteItems()){
			adapter.disableItem(R.drawable.icon_menu_delete);
		}
		
		if (!currentNode.supportsRenameAlbum()){
			adapter.disableItem(R.drawable.icon_menu_rename);
		}

		if (getNodesForTransfer(activeContentType)==0){
			adapter.disableItem(R.drawable.icon_menu_transfer_to);
		}
	}
	
	private Dialog createVideoMenu(Bundle args) {
		Dialog retval;
		try {
			retval = null;
			

			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			ViewIndex viewIndex;
			// Without a view key the menu is built for the search result view. UNDEFINED returns
			// null, so no dialog is shown.
			if (args.containsKey("view")){
				viewIndex=(ViewIndex) args.getSerializable("view");
			}else{
				viewIndex=ViewIndex.SEARCH_RESULT_VIEW;
			}

			// Views not listed below keep choiceMode 0 and fall into the default single-item menu.
			int choiceMode=0;
			switch (viewIndex) {
			case UNDEFINED:
				return retval;
			case VIDEOS_THUMBS_VIEW:
				choiceMode=videosThumbsView.getChoiceMode();
				break;
			case VIDEOS_DETAILS_VIEW:
				choiceMode=videosDetailsView.getChoiceMode();
				break;
			case VIDEOS_PLAYLISTS_VIEW:
				choiceMode=videosDetailsView.getChoiceMode();
				break;
			case SEARCH_RESULT_VIEW:
				choiceMode=searchResultView.getChoiceMode();
				break;
			}
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			int titlesID;
			int iconsID;
			
			switch(choiceMode){
			case ListView.CHOICE_MODE_SINGLE:
				titlesID = R.array.video_list_context_menu_labels_single;
				iconsID = R.array.video_list_context_menu_icons_single;
				break;
			case ListView.CHOICE_MODE_MULTIPLE:
				titlesID = R.array.video_list_context_menu_labels_multiple;
				iconsID = R.array.video_list_context_menu_icons_multiple;
				break;
			default:
				titlesID = R.array.video_list_context_menu_labels_single;
				iconsID = R.array.video_list_context_menu_icons_single;
				break;
			}
			titles=getResources().getStringArray(titlesID);
			icons=getResources().getStringArray(iconsID);
			

			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deleteVideoItems(args,adapter);
			builder.setAdapter(adapter, videoItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10011);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		} catch (Exception ex) {
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	private Dialog createPictureFullSizeMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);

			CharSequence[] titles = getResources().getTextArray(R.array.picture_fullsize_context_menu_labels);
			CharSequence[] icons = getResources().getTextArray(R.array.picture_fullsize_context_menu_icons);
			
			// For a non-local node the first label and icon are set to null, so ContextMenuAdapter
			// must accept null entries.
			if (!getCurrentNode().isLocalNode()){
				titles[0]=null;
				icons[0]=null;
			}	

			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deletePhotoActions(args, adapter);
			// With an action bar the full-screen entry is disabled.
			if (usesActionBar())
			{
				adapter.disableItem(R.drawable.icon_menu_full_screen);
			}
			
			builder.setAdapter(adapter, pictureFullSizeItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10012);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	private Dialog createPictureMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			// A missing multiple key reads as false and gives the single-item menu.
			boolean isMultiple=args.getBoolean("multiple");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			if (isMultiple){
				titles = getResources().getTextArray(R.array.picture_list_context_menu_labels_multiple);
				icons = getResources().getTextArray(R.array.picture_list_context_menu_icons_multiple);
			}else{
				titles = getResources().getTextArray(R.array.picture_list_context_menu_labels);
				icons = getResources().getTextArray(R.array.picture_list_context_menu_icons);
			}
			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deletePhotoActions(args,adapter);
			builder.setAdapter(adapter, pictureItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10013);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
	
	private Dialog createPictureFlowMenu(Bundle args)
	{
		Dialog retval;
		
		try
		{
			retval = null;
			String title = args.getString("title");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			CharSequence[] titles;
			CharSequence[] icons;
			
			titles = getResources().getTextArray(R.array.picture_flow_context_menu_labels);
			icons = getResources().getTextArray(R.array.picture_flow_context_menu_icons);
			ContextMenuAdapter adapter = new ContextMenuAdapter(getApplicationContext(), titles, icons);
			deletePhotoActions(args,adapter);
			builder.setAdapter(adapter, pictureFlowItemClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Canceled.
					removeDialog(10012);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(args);
			retval = dialog;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			retval = null;
		}
		return retval;
	}
}
