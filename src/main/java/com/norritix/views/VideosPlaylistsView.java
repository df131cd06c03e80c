/*
 * Shows video playlists as groups of an expandable list whose children are videos, and routes
 * taps, long presses and action-bar menu commands to the activity singleton's player, dialogs and
 * action mode. Selection lives on the items themselves through setSelected and clearSelected, so
 * getSelected rescans the activity's global video list rather than the adapter. Two static flags,
 * shared by every instance, steer input: isMultiple makes child taps toggle selection instead of
 * playing, and playlistSelected blocks clicks until actionModeClose clears it. A long press stores
 * a Bundle describing its target in the list view's tag, which menuItemCommandHandler and
 * getSelection later read.
 */
package com.norritix.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.videos.PlaylistsViewListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.Playlist;
import com.jalrorio.providers.VideoItem;

import java.util.ArrayList;

public class VideosPlaylistsView extends DefaultView {
	
	/**
	 * Null until updateAdapter or resetData installs one; getChilds, getGroup and getSelection use
	 * it without a null check, so they need one of those calls first.
	 */
	private PlaylistsViewListAdapter adapter;
	private ExpandableListView elv;
	/**
	 * Static, so every instance of this view sees the same value; true makes a child tap toggle
	 * selection instead of opening the player.
	 */
	private static boolean isMultiple = false;
	/**
	 * Set when a playlist long press opens action mode; while true, taps and long presses only
	 * show a toast, until actionModeClose resets it.
	 */
	private static boolean playlistSelected = false;
	private Button newPlaylistButton;
	
	public VideosPlaylistsView(View view, RelativeLayout parent) {
		super(view, parent);
		
		elv = (ExpandableListView) view.findViewById(R.id.FoldersExpandableListView);
		this.newPlaylistButton = (Button)view.findViewById(R.id.NewPlaylistButton); 
		// The button may be absent from the layout, in which case no listener is attached.
		if (this.newPlaylistButton != null) {
			// Shown only when the node supports adding albums and is not a Gallery; showView later
			// also requires video playlist support.
			if (NorriTixActivity.singletone.getCurrentNode().supportsAddingAlbums())
			{
				if(NorriTixActivity.singletone.getCurrentNode().getNodeType()!=NodeFactory.NodeType.Gallery)
				{
					newPlaylistButton.setVisibility(View.VISIBLE);
				}else{
					newPlaylistButton.setVisibility(View.GONE);
				}
			}
			else
			{
				newPlaylistButton.setVisibility(View.GONE);
			}
			newPlaylistButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putSerializable("ContentType", ContentItem.ContentType.Video);
					// The key is present with a null value, so containsKey("item") is true for any
					// code reading this Bundle.
					b.putSerializable("item",null);
					createNewPlaylist(b);		
				}
			});
		}
		
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Returning false reports the click as unhandled when it is blocked by a selected
				// playlist.
				boolean r = true;
				if (playlistSelected) {
					Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.only_one_playlist_selection), Toast.LENGTH_LONG).show();
					r = false;
				} 
				else {
					VideoItem item = (VideoItem) adapter.getChild(groupPosition, childPosition);
					NorriTixActivity.singletone.setLastSelelectedItem(item);
					if (isMultiple) {
						selectItem(item);
						if (NorriTixActivity.usesActionBar() && getActionMode() != null) {
							// Deselecting the last item ends the action mode; otherwise its title
							// is refreshed through getMenuTitle.
							if (getSelected().size() == 0) {
								getActionMode().finish();
							} else {
								String title = getMenuTitle();
								getActionMode().setTitle(title);
							}
						}
					} else {
						// In single mode the tapped video is recorded as first selected and played
						// at once.
						NorriTixActivity.singletone.setFirstSelelectedItem(item);
						NorriTixActivity.singletone.showVideoFullsize(null, item);
					}
				}
				return r;
			}

		});
		elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (playlistSelected) {
						Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.only_one_playlist_selection), Toast.LENGTH_LONG).show();
						return false;
					}
					Bundle b = new Bundle();
					Object tag = view.getTag();
					// The row's holder type tells a playlist header apart from a video row.
					if (tag instanceof PlaylistsViewListAdapter.PlaylistItemHolder) {
						if (isMultiple) {
							Toast.makeText(parent.getContext(), parent.getContext().getString(R.string.video_selection_enabled), Toast.LENGTH_LONG).show();
						} else {
							b.putString("title", "Video Playlist");
							b.putSerializable("ContentType", ContentItem.ContentType.Video);
							// expandGroup returns true only if the group was collapsed; restore that state
							boolean opened = elv.expandGroup(position);
							if (opened)
								elv.collapseGroup(position);
							// The playlist is looked up by the holder's group position, not by the
							// flat list position passed in.
							Playlist pl = (Playlist) adapter.getGroup(((PlaylistsViewListAdapter.PlaylistItemHolder) tag).groupPosition);
							b.putSerializable("item", pl);
							b.putSerializable("items", pl.getList());
							b.putString("name", pl.getName());
							// Stores the group's expanded state before the press: a collapsed
							// group makes expandGroup return true, is collapsed again, and
							// "opened" becomes false.
							b.putBoolean("opened", !opened);
							b.putBoolean("album", true);
							// With an action bar, the playlist becomes the only selection, the
							// Bundle is parked in the list's tag for menuItemCommandHandler, and
							// action mode opens.
							if (NorriTixActivity.usesActionBar()) {
								deselectAll();
								pl.setSelected();
								elv.setTag(b);
								NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.VIDEOS_PLAYLISTS_VIEW, R.menu.music_playlist_action_bar_menu_group, pl.getName());
								playlistSelected = true;
							} else {
								NorriTixActivity.singletone.showDialog(10004, b);
							}
							return true;
						}
					} else if (tag instanceof PlaylistsViewListAdapter.VideoItemHolder) {
						processChildLongClick(parent, view, position, id);
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
	}
	
	/**
	 * Builds the action mode title, for example "" for no selection, the video's own title for
	 * one, and "3 " plus the video label string for three.
	 */
	private String getMenuTitle() {
		String title = "";
		ArrayList<ContentItem> selected = getSelected();
		if (selected.size() > 1) {
			title = selected.size() + " " + elv.getContext().getString(R.string.title_video);
		}
		if (selected.size() == 1) {
			ContentItem ci = selected.get(0);
			title = ci.getTitle();
		}
		return title;
	}
	
	private void processChildLongClick(AdapterView<?> parent, View view, int position, long id) {
		Object tag = view.getTag();
		Bundle b = new Bundle();
		PlaylistsViewListAdapter.VideoItemHolder pih = (PlaylistsViewListAdapter.VideoItemHolder) tag;
		ContentItem item = (ContentItem)adapter.getChild(pih.groupPosition, pih.childPosition);
		// The pressed video's index in the global list lets deselectAll spare it while clearing
		// the rest.
		int index = NorriTixActivity.getVideoList().find(item);
		Playlist album = (Playlist) adapter.getGroup(pih.groupPosition);
		if (album != null) {
			NorriTixActivity.singletone.setLastSelelectedItem(item);
			// In single mode every other video is cleared first, so the pressed one becomes the
			// only selection.
			if (!isMultiple) {
				deselectAll(new Integer(index));
				NorriTixActivity.singletone.setFirstSelelectedItem(item);
			}
			// This sets rather than toggles, so long-pressing an already selected video in
			// multiple mode keeps it selected.
			item.setSelected();
			if (parent instanceof ExpandableListView) {
				ExpandableListView elv = (ExpandableListView)parent;
				elv.invalidateViews();
			} else {
				adapter.notifyDataSetInvalidated();
			}
			ContentList allItems = NorriTixActivity.getVideoList();
			if (allItems != null) {
				ArrayList<ContentItem> selected = getSelected();
				b.putSerializable("items", selected);
				b.putSerializable("playlist", album);
				b.putSerializable("ContentType", ContentItem.ContentType.Video);
				b.putBoolean("multiple", isMultiple);
				b.putBoolean("album", false);
				String title = getMenuTitle();
				// In multiple mode an empty selection ends the action mode and returns before any
				// drag starts.
				if (NorriTixActivity.usesActionBar() && isMultiple) {
					if (selected.size() == 0) {
						getActionMode().finish();
						return;
					} else {
						getActionMode().setTitle(title);
					}
				}
				startDrag(view, ContentItem.ContentType.Video);
				// The first long press in single mode opens action mode and switches to multiple
				// mode, so later taps toggle selection.
				if (!isMultiple) {
					b.putString("title", title);
					if (NorriTixActivity.usesActionBar()) {
						elv.setTag(b);
						NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.VIDEOS_PLAYLISTS_VIEW, R.menu.video_playlist_action_bar_menu_single, title);
						isMultiple = true;
						elv.setSelected(true);
					} else {
						NorriTixActivity.singletone.showDialog(10005, b);
					}
				}
			}
		}
	}
	
	/**
	 * args[0] is an index in the global video list to keep selected, args[1] a group position
	 * whose playlist members are kept; deselectAll(5) clears all videos but the one at 5. A call
	 * with no arguments resolves to the non-varargs deselectAll below, not to this method.
	 */
	public void deselectAll(Object... args) {
		int index = -1;
		Playlist album = null;
		if (args != null) {
			if (args.length > 0) {
				index = ((Integer)args[0]).intValue();
			}
			if (args.length > 1 && adapter != null) {
				album = (Playlist) adapter.getGroup(((Integer)args[1]).intValue());
			}
		}
		ContentList allItems = NorriTixActivity.getVideoList();
		if (allItems != null) {
			ArrayList<ContentItem> items = allItems.getList();
			if (items != null) {
				int count = items.size();
				for (int i = 0; i < count; i++) {
					ContentItem item = items.get(i);
					// Skips the kept index and every video contained in the kept playlist.
					if ((i == index) || ((album != null) && (album.getList().indexOf(item) >= 0))) {
						continue;
					}
					item.clearSelected();
				}
			}
		}
	}
	
	@Override
	public void showView() {
		super.showView();
		if (this.newPlaylistButton != null) {
			if ((NorriTixActivity.singletone.getCurrentNode().supportsVideoPlaylists()) 
					&& NorriTixActivity.singletone.getCurrentNode().supportsAddingAlbums() 
					&& (NorriTixActivity.singletone.getCurrentNode().getNodeType()!=NodeFactory.NodeType.Gallery)) {
				newPlaylistButton.setVisibility(View.VISIBLE);
			}else{
				newPlaylistButton.setVisibility(View.GONE);
			}
		}
	}

	public void updateAdapter() {
		try {
			// The adapter is replaced only when the node supports video playlists; otherwise the
			// previous one stays in place.
			if(NorriTixActivity.singletone.getCurrentNode().supportsVideoPlaylists())
			{
				adapter = new PlaylistsViewListAdapter(NorriTixActivity.singletone,
						NorriTixActivity.singletone.getVideoPlaylists());
				elv.setAdapter(adapter);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public BaseAdapter getAdapter() {
		// The list is driven by the expandable adapter held in the field, so callers of this
		// method get null.
		return null;
	}

	@Override
	public void updateItems() {
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}
	
	@Override
	public void resetData() {
		try {
			// Leaves multiple mode and clears all selections before rebuilding the adapter from
			// the current node's video playlists.
			cancelMultipleSelect();
			deselectAll();
			if (NorriTixActivity.singletone != null) {
				NodeBase node = NorriTixActivity.singletone.getCurrentNode();
				if (node != null) {
					ListOfPlaylists list = new ListOfPlaylists(node, ContentItem.ContentType.Video);
					if (list != null) {
						adapter = new PlaylistsViewListAdapter(NorriTixActivity.singletone, list);
						elv.setAdapter(adapter);
					}
				}				
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void closeGroup(int group) {
		elv.collapseGroup(group);
	}

	public void openGroup(int group) {
		elv.expandGroup(group);
	}

	public int getSelection() {
		int item = -1;
		// The tag holds a Bundle only after a long press stored one.
		Bundle b = (Bundle) elv.getTag();
		if (b != null && b.containsKey("item")) {
			// "item" holds the long-clicked playlist; its group position is returned
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				// Playlists are compared by reference; the result is the matching group position,
				// or -1 when none matches.
				if (adapter.getGroup(i) == b.getSerializable("item")) item = i;
			}
		}
		return item;
	}

	public boolean isGroupOpen(int group) {
		return elv.isGroupExpanded(group);
	}

	public ArrayList<ContentItem> getChilds(int group) {
		Playlist pl = (Playlist)adapter.getGroup(group);
		return pl.getList();
	}

	public Playlist getGroup(int group) {
		return (Playlist)adapter.getGroup(group);
	}

	public void toggleChoiceMode() {
		isMultiple = !isMultiple;
	}

	public void setChoiceMode(int choiceMode) {
		isMultiple = (choiceMode == ListView.CHOICE_MODE_MULTIPLE);
	}

	public boolean isMultipleChoice() {
		return isMultiple;
	}

	/**
	 * Clears only videos, unlike deselectAll, which also clears playlists.
	 */
	public void deselect() {
		try {
			if (NorriTixActivity.getVideoList() != null) {
				ArrayList<ContentItem> items = NorriTixActivity.getVideoList().getList();
				if (items != null) {
					for (ContentItem ci : items) {
						ci.clearSelected();
					}
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ArrayList<ContentItem> getSelected() {
		// Scans every video in the global list; if the list is missing or an item is not a
		// VideoItem, the exception is printed and the items gathered so far are returned.
		ArrayList<ContentItem> array = new ArrayList<ContentItem>();
		int i = 0;
		try {
			ArrayList<ContentItem> items = NorriTixActivity.getVideoList().getList();
			for (i = 0; i < items.size(); i++) {
				VideoItem pi = (VideoItem)items.get(i);
				if (pi.getSelected()) {
					array.add(pi);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array;
	}

	public void selectItem(VideoItem pi) {
		try {
			pi.toggleSelected();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancelMultipleSelect() {
		isMultiple = false;
	}
	
	@Override
	public void menuItemCommandHandler(MenuItem item) {
		// Without a Bundle in the tag no command runs and the action mode is left open.
		Object tag = elv.getTag();
		if (tag instanceof Bundle) {
			Bundle b = (Bundle) tag;
			if (b != null) {
				if (!b.containsKey("ContentType")) {
					b.putSerializable("ContentType", ContentItem.ContentType.Video);
				}
				ListOfPlaylists listOfPlaylists = NorriTixActivity.singletone.getMediaPlaylists(ContentItem.ContentType.Video);
				Playlist playlist = null;
				// "item" is the playlist stored by a playlist long press.
				if (b.containsKey("item")) {
					playlist = (Playlist) b.getSerializable("item");
				}
				ArrayList<ContentItem> items = getSelected();
				// "items" is written only when something is selected, and "multiple" only for two
				// or more.
				if (items.size() > 0) {
					b.putSerializable("items", items);
					if (items.size() > 1) {
						b.putBoolean("multiple", true);
					}
				}
				switch(item.getItemId()) {
					// Plays the selected videos followed by every video of the long-pressed
					// playlist.
					case R.id.menu_play: {
						if (playlist != null) {
							for ( ContentItem ci :playlist.getList()) {
								items.add(ci);
							}
						}
						NorriTixActivity.singletone.showVideoFullsize(items, null);
						break;
					}
					case R.id.menu_add_to_playlist: {
						b.putSerializable("destinationNode", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
						b.putSerializable("destinationNodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());
						b.putString("title", elv.getContext().getString(R.string.label_add_to_playlist));
						NorriTixActivity.singletone.showDialog(10007, b);
						break;
					}
					case R.id.menu_new_playlist: {
						createNewPlaylist(b);		
						break;
					}
					case R.id.menu_rename: {
						NorriTixActivity.singletone.showDialog(10023, b);
						break;
					}
					case R.id.menu_delete: {
						NorriTixActivity.singletone.showDialog(10025, b);
						break;
					}
					case R.id.menu_share: {
						// Returns before the action mode is finished, unlike the other commands.
						return;
					}
					case R.id.menu_share_as_email: {
						b.putBoolean("shareAsEmail", true);
						NorriTixActivity.singletone.showShareDialog(b);
						break;
					}
					case R.id.menu_share_as_mms: {
						b.putBoolean("shareAsEmail", false);
						NorriTixActivity.singletone.showShareDialog(b);
						break;
					}
					case R.id.menu_remove_from_playlist: {
						// "playlist" is either a Playlist, as stored by a video long press, or an
						// int index into the current node's video playlists.
						if (b.containsKey("playlist")) {
							Object playlistValue = b.get("playlist");
							if (playlistValue instanceof Playlist) {
								playlist = (Playlist) playlistValue;
							} else {
								int playlistIndex = b.getInt("playlist");
								listOfPlaylists = NorriTixActivity.singletone.getCurrentNode().getMediaPlaylists(ContentItem.ContentType.Video);
								if (listOfPlaylists != null) {
									playlist = listOfPlaylists.getList().get(playlistIndex);
								} else {
									playlist = null;
								}
							}
							if (playlist != null) {
								playlist.removeFromNodeAndList(items);
								updateItems();
							}
						}
						break;
					}
					case R.id.menu_transfer_to: {
						// listOfPlaylists still holds the value fetched before the switch, so the
						// dialog opens whenever either it or the long-pressed playlist is
						// non-null.
						if ((listOfPlaylists != null) || (playlist != null)) {
							b.putInt("transfer", 1);
							NorriTixActivity.singletone.showDialog(10006, b);
						}
						break;
					}
					default: {
						Toast.makeText(elv.getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
						break;
					}
				}
				// Every command except share ends the action mode once it has acted.
				if (getActionMode() != null) {
			  		getActionMode().finish();
			  	}
			}
		}
	}
	
	/**
	 * Writes its keys into the caller's Bundle, marking it as create-only with no transfer, and
	 * adds the current node's type and id as destination.
	 */
	private void createNewPlaylist(Bundle b) {
		b.putInt("transfer", 0);
		b.putInt("createOnly", 1);
		b.putSerializable("destinationNode", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
		b.putSerializable("destinationNodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());
		NorriTixActivity.singletone.showDialog(10008, b);
	}
	
	@Override
	public void actionModeClose() {
		super.actionModeClose();
		// Clearing the flag lets taps and long presses act again after a playlist's action mode
		// closes.
		playlistSelected = false;
	}
	
	@Override
	public void deselectAll() {
		ContentList cl = NorriTixActivity.getVideoList();
		if (cl != null) {
			ArrayList<ContentItem> items = cl.getList();
			if (items != null) {
				for (ContentItem ci : items) {
					ci.clearSelected();
				}
			}
		}
		ListOfPlaylists listOfPlaylists = NorriTixActivity.singletone.getVideoPlaylists();
		if (listOfPlaylists != null) {
			for (Playlist pl : listOfPlaylists.getList()) {
				if (pl != null)
					pl.clearSelected();
			}
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
