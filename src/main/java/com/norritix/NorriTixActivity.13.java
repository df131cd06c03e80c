package com.norritix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritix.core.ContextMenuAdapter;
import com.norritix.views.music.ContextMenuItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.NodeFactory.NodeType;
import com.jalrorio.providers.Playlist;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

/**
 * Implements Observer; the update callback is not among the methods here. The menu filters below
 * all read currentNode, so it must be set before any of them runs.
 */
public class NorriTixActivity extends Activity implements Observer {
	
	/**
	 * Static, so every instance of this activity shares the same content type. It is Music until
	 * reassigned, and it is what the transfer-target counts are checked against.
	 */
	private static ContentType activeContentType = ContentType.Music;
	
	private NodeBase currentNode;
	
	/**
	 * List adapter for the node-selection dialogs. Each row shows a ContextMenuItem's name and
	 * icon.
	 */
	class PlaylistContextDialogAdapter extends ArrayAdapter<ContextMenuItem> {
		Context context;
		List<ContextMenuItem> items;
		List<Boolean> inProgress;
		public PlaylistContextDialogAdapter(Context context, List<ContextMenuItem> items, List<Boolean> inProgress)
		{
			super(context, R.layout.media_context_dialog_item, items);
			this.context = context;
			this.items = items;
			this.inProgress = inProgress;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call; convertView is never reused.
			LayoutInflater inflater = LayoutInflater.from(context);
			View row = inflater.inflate(R.layout.media_context_dialog_item, parent, false);
			TextView label = (TextView) row.findViewById(R.id.text_item);
			label.setText(items.get(position).getName());
			ImageView icon = (ImageView) row.findViewById(R.id.icon_item);
			icon.setImageResource(items.get(position).getResource());

			return row;
		}
	}

	/**
	 * If any of the menu items is not
	 * supported by the NodeBase use this method to delete it from the menu
	 */
	public void deletePhotoActions(Bundle listItem, ContextMenuAdapter adapt)
	{
		/**
		 * Delete albums and photos menu items 
		 */
		if (!currentNode.canMantainPhotoAlbums()) {
			// Items are keyed by their icon drawable id. icon_menu_remove is also disabled below
			// when removing from albums is unsupported.
			adapt.disableItem(R.drawable.icon_menu_album);
			adapt.disableItem(R.drawable.icon_menu_add);
			adapt.disableItem(R.drawable.icon_menu_remove);
		}
		
		// Gallery nodes never get the new-album entry, even if they support adding albums.
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType() == NodeType.Gallery) {
			adapt.disableItem(R.drawable.icon_menu_new_album);
		}
				
		if (!currentNode.supportsRemovePhotosFromAlbums())
			adapt.disableItem(R.drawable.icon_menu_remove);
		
		if (!currentNode.supportsMovingBetweenAlbums())
			adapt.disableItem(R.drawable.icon_menu_album);
		
		/**
		 * Share media menu items
		 */
		
		if (!currentNode.supportsPhotoAppearingInMultipleAlbums()) {
			// The label change applies even if the album item was disabled above.
			adapt.modifyItemLabel(R.drawable.icon_menu_album, R.string.label_move_to_album);
		}
		
		if (!currentNode.supportsShare()) {
			adapt.disableItem(R.drawable.icon_menu_share_as_mms);
			adapt.disableItem(R.drawable.icon_menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		
		if (!currentNode.supportsDeleteItems())
			adapt.disableItem(R.drawable.icon_menu_delete);
		
		if (!currentNode.supportsRenameAlbum())
			adapt.disableItem(R.drawable.icon_menu_rename);
		
		// Transfer needs at least one other node that supports the active content type.
		if (getNodesForTransfer(activeContentType) == 0)
			adapt.disableItem(R.drawable.icon_menu_transfer_to);
	}

	private void deleteDocsActions(Bundle listItem, ContextMenuAdapter adapt)
	{
		/* Share media menu items */
		if (!currentNode.supportsShare()) {
			adapt.disableItem(R.drawable.icon_menu_share_as_mms);
			adapt.disableItem(R.drawable.icon_menu_share_as_email);
		}
			
		/* General actions menu items */
		if (!currentNode.supportsDeleteItems())
			adapt.disableItem(R.drawable.icon_menu_delete);
		
		if (!currentNode.supportsRenameAlbum())
			adapt.disableItem(R.drawable.icon_menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			adapt.disableItem(R.drawable.icon_menu_transfer_to);
	}

	

	/**
	 * Check which of the menu items is supported and delete them 
	 * if they are not.
	 */
	private void deleteDocsActions(Menu menu) {

				
		/**
		 * Share media menu items
		 */
		if (!currentNode.supportsShare()) {	
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
	}
	
	/**
	 * Check which of the menu items is supported and delete them 
	 * if they are not.
	 */
	private void deleteSongActions(Menu menu) {
			
		/**
		 * Delete albums and songs menu items 
		 */
		if (!currentNode.supportsMusicPlaylists()) {
			menu.removeItem(R.id.menu_add_to_playlist);
			menu.removeItem(R.id.menu_remove_from_playlist);
		}
		
		if (!currentNode.supportsAddingAlbums()) {
			menu.removeItem(R.id.menu_new_playlist);
		}
			
		/**
		 * Share music menu items
		 */
		if (!currentNode.supportsShare()) {	
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
	}

	/**
	 * Check which of the menu items is supported and delete them 
	 * if they are not.
	 */
	private void deletePhotoActions(Menu menu) {
		// Cropping is offered only on the local node.
		if (!currentNode.isLocalNode())
			menu.removeItem(R.id.menu_crop);
		/**
		 * Delete albums and photos menu items 
		 */
		if (!currentNode.canMantainPhotoAlbums()) {
			menu.removeItem(R.id.menu_album);
			menu.removeItem(R.id.menu_remove);
		}
		
		// Gallery nodes never get the new-album entry.
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType() == NodeType.Gallery) {
			menu.removeItem(R.id.menu_new_album);
		}
				
		if (!currentNode.supportsRemovePhotosFromAlbums())
			menu.removeItem(R.id.menu_remove);
		
		if (!currentNode.supportsMovingBetweenAlbums())
			menu.removeItem(R.id.menu_album);
		
		/**
		 * Share media menu items
		 */
		
		if (!currentNode.supportsPhotoAppearingInMultipleAlbums() && menu.findItem(R.id.menu_album) != null) {
			menu.findItem(R.id.menu_album).setTitle(R.string.label_move_to_album);
		}
		
		if (!currentNode.supportsShare()) {
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
	}

	private void deleteVideoItems(Menu menu) {
		
		// Transfer can be removed here and again by the count check below. Menu.removeItem does
		// nothing for an absent id.
		if (!currentNode.supportsVideoDownload())
			menu.removeItem(R.id.menu_transfer_to);
		
		/**
		 * Delete albums and videos menu items 
		 */
		if (!currentNode.canMantainVideoPlaylists() ) {
			menu.removeItem(R.id.menu_add_to_playlist);
		}
		
		// Gallery nodes never get the new-playlist entry.
		if (!currentNode.supportsAddingAlbums() || currentNode.getNodeType() == NodeType.Gallery){
			menu.removeItem(R.id.menu_new_playlist);
		}
		
		/**
		 * Share media menu items
		 */
		
		if (!currentNode.supportsVideoAppearingInMultipleAlbums() && menu.findItem(R.id.menu_add_to_playlist) != null) {
			menu.findItem(R.id.menu_add_to_playlist).setTitle(R.string.label_move_to_playlist);
		}
		
		if (!currentNode.supportsShare()) {
			menu.removeItem(R.id.menu_share);
			menu.removeItem(R.id.menu_share_as_mms);
			menu.removeItem(R.id.menu_share_as_email);
		}
			
		/**
		 * General actions menu items
		 */
		
		if (!currentNode.supportsDeleteItems())
			menu.removeItem(R.id.menu_delete);
		if (!currentNode.supportsRenameAlbum())
			menu.removeItem(R.id.menu_rename);
		
		if (getNodesForTransfer(activeContentType) == 0)
			menu.removeItem(R.id.menu_transfer_to);
		
	}

	/**
	 * Returns the number of nodes other than the current one that support the given content type.
	 */
	private int getNodesForTransfer(ContentType contentType) {
		// Nodes are matched by reference, so only the exact currentNode instance is excluded. Zero
		// means there is no transfer target.
		int result = 0;
		HashMap<String, NodeBase> nodes = NodeFactory.getNodes();
		Iterator<NodeBase> iter = nodes.values().iterator();
		while (iter.hasNext()) {
			NodeBase node = iter.next();
			if (node.supportsContentType(contentType))
				if (node!=currentNode)
				   result++;
		}
		return result;
	}

	/**
	 * Creates a dialog that lets you pick amongst the other NodeBase
	 * that support the content type.
	 */
	private Dialog createTransferNodeSelectionMenu(Bundle listItem) {
		
		try {
			if (!listItem.containsKey("ContentType")) {
				return null;
			} 
		
			ContentType contentType = (ContentType)listItem.getSerializable("ContentType");
			String title = listItem.getString("title");
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				
				List<ContextMenuItem> nodeArray = new ArrayList<ContextMenuItem>();
				List<Boolean> inProgress = new ArrayList<Boolean>();
				ArrayList<NodeBase> nodes =  NodeFactory.getNodesArray();
				Iterator<NodeBase> it = nodes.iterator();
				while (it.hasNext()) {
					NodeBase node = it.next();
					if (node.supportsContentType(contentType)) 
						   if (node!=currentNode)
							nodeArray.add(new ContextMenuItem(node));

					inProgress.add(new Boolean(!node.mediaFullyLoaded(contentType)));
				}
				// Only the current node is dropped from the list stored under nodes; nodes that
				// lack the content type stay in it.
				nodes.remove(currentNode);
				listItem.putSerializable("nodes", nodes);

				// The nodes key is already written to the bundle even when null is returned here.
				if (nodeArray.isEmpty()) {
					return null;
				}
				
				builder.setAdapter(new PlaylistContextDialogAdapter(
						getApplicationContext(), nodeArray, inProgress), transferNodeSelectionClickListener);
				AlertDialog dialog = builder.create();
				dialog.getListView().setTag(listItem);
				// Removing the managed dialog on cancel forces it to be rebuilt next time, so the
				// node list is recreated.
				dialog.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// transfer node selection dialog id
						NorriTixActivity.this.removeDialog(10006);
					}
				});
				return dialog;
				

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	int getLoggedInNodesCount() {
		int result = 0;
		HashMap<String, NodeBase> nodes = NodeFactory.getNodes();
		Iterator<NodeBase> iter = nodes.values().iterator();
		while (iter.hasNext()) {
			NodeBase node = iter.next();
			// Gallery nodes are never counted, even when logged in.
			NodeType nodeType = NodeFactory.getNodeType(node);
			if (nodeType != NodeType.Gallery && node.isLoggedIn())
				result++;
		}
		return result;		
	}

	/**
	 * Creates a dialog that lets you pick amongst the logged in NodeBase
	 * to log out from.
	 */
	private Dialog createLogoutDialog(Bundle listItem) {
		
		try {
			String title = getString(R.string.title_logout);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			
			List<ContextMenuItem> nodeArray = new ArrayList<ContextMenuItem>();
			List<Boolean> inProgress = new ArrayList<Boolean>();

			ArrayList<NodeBase> nodes =  NodeFactory.getNodesArray();
			Iterator<NodeBase> it = nodes.iterator();
			while (it.hasNext()) {
				NodeBase node = it.next();
				NodeType nodeType = NodeFactory.getNodeType(node);
				// Gallery nodes are never offered for logout.
				if ( nodeType != NodeType.Gallery && node.isLoggedIn()) {
					nodeArray.add(new ContextMenuItem(node));
					inProgress.add(new Boolean(false));
				}
			}
			// With no logged-in node no dialog is built, and the bundle is left untouched.
			if (nodeArray.size() == 0)
				return null;
			// The full node array is stored here, not just the listed rows.
			listItem.putSerializable("nodes", nodes);

			
			builder.setAdapter(new PlaylistContextDialogAdapter(
					getApplicationContext(), nodeArray, inProgress), logoutSelectionClickListener);
			AlertDialog dialog = builder.create();
			dialog.getListView().setTag(listItem);
			dialog.setOnCancelListener(new Dialog.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// logout selection dialog id
					NorriTixActivity.this.removeDialog(10027);
				}
			});
			return dialog;
			

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	private Dialog createPlaylistSelectionMenu(Bundle listItem) {
		
		try {
			if (!listItem.containsKey("ContentType")) {
				return null;
			} 
		
			String title = listItem.getString("title");
			
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				
				ArrayList<String> nodeArray = new ArrayList<String>();
				NodeType type = (NodeType) listItem.getSerializable("destinationNode");
				String sNodeId = (String) listItem.getSerializable("destinationNodeId");
				NodeBase destinationNode = NodeFactory.createNode(type, sNodeId, this.getApplicationContext(), this);
				ContentType contentType = (ContentType) listItem.getSerializable("ContentType");
				if (destinationNode != null && destinationNode.supportsMediaPlaylists(contentType) ) {
						ListOfPlaylists dstListOfPlaylists = destinationNode.getMediaPlaylists(contentType, true);
						if (dstListOfPlaylists!=null) {
							ArrayList<Playlist> allPlaylists = dstListOfPlaylists.getList();
							Iterator<Playlist> it = allPlaylists.iterator();
							while (it.hasNext()) {
								Playlist playlist = it.next();
								// The playlist whose name equals the localized no_album string is
								// not listed by name. It only sets DefaultAlbum in the bundle.
								if (!getString(R.string.no_album).equals(playlist.getName()))
									nodeArray.add(playlist.getName());
								else
									listItem.putBoolean("DefaultAlbum", true);
							}
						}
				}
				
				boolean canMaintainPlaylists = destinationNode.canMaintainPlaylists(contentType);
				boolean canCreateAlbums = destinationNode.supportsAddingAlbums();
				listItem.putSerializable("playlists", nodeArray);

				// One slot is reserved for the new-entry row when canMaintainPlaylists is true,
				// one for the no-playlist row when transfer is 1, plus one per name. For example,
				// 3 names, canMaintainPlaylists true and transfer 1 give itemCount 5: titles[0] is
				// the new entry, titles[1] is no-playlist, and titles[2..4] are the names.
				int itemCount = nodeArray.size() + (canMaintainPlaylists ? 1 : 0);
				int transfer = listItem.getInt("transfer");
				if (transfer == 1)
					itemCount++;
				CharSequence[] titles = new CharSequence[itemCount];
				int[] icons = new int[itemCount];
				int addOffset = 0;

				int newPlaylistTitleID = 0;
				int newPlaylistIconID = 0;
				int noPlaylistTitleID = 0;
				int noPlaylistIconID = R.drawable.icon_menu_no_playlist;
				boolean canCreatePlaylistForThisType = canMaintainPlaylists;
				// Photos use album labels and icons, and they gate the new entry on
				// supportsAddingAlbums instead of canMaintainPlaylists.
				if (contentType != ContentType.Photo){
					newPlaylistTitleID = R.string.label_new_playlist;
					newPlaylistIconID = R.drawable.icon_menu_new_playlist;
					noPlaylistTitleID = R.string.label_no_playlist;
					canCreatePlaylistForThisType = canMaintainPlaylists;
				}
				else {
					newPlaylistTitleID = R.string.label_new_album;
					newPlaylistIconID = R.drawable.icon_menu_new_album;
					noPlaylistTitleID = R.string.label_no_album;
					canCreatePlaylistForThisType = canCreateAlbums;
				}
				if (canCreatePlaylistForThisType && (newPlaylistTitleID != 0) && (newPlaylistIconID != 0)) {
					titles[addOffset] = getString(newPlaylistTitleID);
					icons[addOffset] = newPlaylistIconID;
					addOffset = addOffset + 1;
					listItem.putBoolean("NewPlaylist", true);
				}
				
				if (transfer==1){
					titles[addOffset] = getString(noPlaylistTitleID);
					icons[addOffset] = noPlaylistIconID;
					addOffset = addOffset + 1;
					listItem.putBoolean("DefaultAlbum", true);
				}

				// Names fill the slots after the fixed rows, so the row index minus addOffset is
				// the index into nodeArray.
				for (int i=addOffset; i < nodeArray.size() + addOffset; i++) {
				   titles[i] = nodeArray.get(i - addOffset);
				   if (contentType != ContentType.Photo)
					   icons[i] =  R.drawable.icon_menu_playlist;
				   else
					   icons[i] =  R.drawable.icon_menu_album;
				}

				/*
				 * The following gets the context menu item's tag with the media
				 * we want to act on and passes it along to the dialog
				 */

				ContextMenuAdapter adapt =
					new ContextMenuAdapter(
							getApplicationContext(),
							titles,
							icons);
				builder.setAdapter(adapt, playlistSelectionClickListener);
				
				// removeDialog drops the activity's cached copy, so the next showDialog rebuilds
				// the list from current state.
				builder.setOnCancelListener(new Dialog.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// playlist selection dialog id
						NorriTixActivity.this.removeDialog(10007);
					}
				});
				AlertDialog dialog = builder.create();
				// The bundle, including playlists, NewPlaylist and DefaultAlbum, travels on the
				// list view's tag so the click listener can read it.
				dialog.getListView().setTag(listItem);
				return dialog;
				

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	
	
}
