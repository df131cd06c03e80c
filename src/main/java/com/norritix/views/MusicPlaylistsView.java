/*
 * Shows the current node's music playlists in an expandable list, with playlists as groups and
 * their songs as children. Taps, long presses and menu commands become playback, selection or
 * dialog requests on the activity and playback singletons. The constructor only wires listeners,
 * and those listeners read the adapter field, so updateAdapter must run before child clicks can
 * resolve items. Selection flags live on the Playlist and ContentItem objects, so getSelected,
 * deselectAll and deselectForeignItems rescan every group instead of keeping a separate list. Long
 * presses store a Bundle as the list's tag, and menuItemCommandHandler later reads it to learn
 * which playlist and songs a command targets.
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
import com.norritix.PlaybackService;
import com.norritix.R;
import com.norritix.views.music.PlaylistsViewListAdapter;
import com.norritix.views.music.SimplePlaylist;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.Playlist;

import java.util.ArrayList;

public class MusicPlaylistsView extends DefaultView {
	
	/**
	 * Replaced on every updateAdapter or resetData call and null until the first one, which is why
	 * the selection helpers check it before use.
	 */
	private PlaylistsViewListAdapter adapter;
	private ExpandableListView elv; 
	private Button newPlaylistButton;
	
	public MusicPlaylistsView(View view, RelativeLayout parent) {
		super(view, parent);
		this.elv = (ExpandableListView)view.findViewById(R.id.PlaylistsExpandableListView);
		
		// Single choice is the starting mode, in which a tap on a song plays it instead of
		// toggling its selection.
		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		newPlaylistButton = (Button)view.findViewById(R.id.NewPlaylistButton);
		if (newPlaylistButton != null) {
			// Visibility follows the current node's ability to add albums; showView repeats this
			// check because the current node can change while this view is kept.
			if(!NorriTixActivity.singletone.getCurrentNode().supportsAddingAlbums()) {
				newPlaylistButton.setVisibility(View.GONE);
			} else {
				newPlaylistButton.setVisibility(View.VISIBLE);
			}
			newPlaylistButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					b.putSerializable("ContentType", ContentItem.ContentType.Music);
					// The bundle passes the content type and an item value of -1 to the
					// new-playlist dialog; createNewPlaylist adds the node and flag keys.
					b.putInt("item", -1);
					createNewPlaylist(b); 
				}
				
			});
		}

		elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				// The row's tag holder tells a song row from a playlist header. Song holders carry
				// their own group and child positions, while a header's group has to be derived
				// from the flat list position.
				Object tag = v.getTag();
				
				if(tag instanceof PlaylistsViewListAdapter.SongItemHolder) {
					PlaylistsViewListAdapter.SongItemHolder ih = (PlaylistsViewListAdapter.SongItemHolder)tag;
					int groupPosition = ih.groupPosition;
					int childPosition = ih.childPosition;
					showChildContextMenu(v, groupPosition, childPosition);
				}
				else if(tag instanceof PlaylistsViewListAdapter.PlaylistItemHolder) {
					int groupPosition = getGroupPosition(position);
					showGroupContextMenu(groupPosition, v);
				}
				// The long press is consumed even when the tag is neither holder type, so no
				// default long-press handling runs.
				return true;
			}
		});	
		
		elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// In single mode the tap plays the whole playlist starting at the tapped song; in
				// multiple mode it only flips that song's selected flag.
				final ContentItem ci = (ContentItem)adapter.getChild(groupPosition, childPosition);
				NorriTixActivity.singletone.setLastSelelectedItem(ci);
				Playlist playlist = (Playlist)adapter.getGroup(groupPosition);
				switch(getChoiceMode()) {
				case ListView.CHOICE_MODE_SINGLE:
					// Clears song selections in every other playlist, so only songs in the tapped
					// group can stay selected.
					deselectForeignItems(groupPosition);
					//Construct Simple playlist and give to the playback list. Start from location.
					SimplePlaylist simplePlaylist = new SimplePlaylist();
					simplePlaylist.setSongs(playlist.getList());
					ContentItem currentSI = PlaybackService.singletone.getPlayback().getCurrentSong();
					// Playback restarts only when nothing is playing or the tapped song's URI
					// differs from the current one, so tapping the song already playing does not
					// restart it. Any open action mode is closed in both cases.
					if(currentSI == null || !currentSI.getUri().equals(ci.getUri())) {
						PlaybackService.singletone.play(simplePlaylist, childPosition);
						NorriTixActivity.singletone.toggleNowPlayingBar(true);
						adapter.notifyDataSetChanged();
					}
					if(getActionMode() != null) {
						getActionMode().finish();
					}
					break;
				case ListView.CHOICE_MODE_MULTIPLE:
					ci.toggleSelected();
					// Invalidating forces the rows to redraw with the toggled selection state.
					adapter.notifyDataSetInvalidated();
					setMenuTitle(elv.getContext().getString(R.string.title_song));
					break;
				}
				return true;
			}
		});
	}
	
	/**
	 * Converts a flat row index, which counts the visible children of expanded groups, into a
	 * group index. For example, with group 0 expanded and holding 3 songs, flat position 4 is
	 * group 1's header and returns 1.
	 */
	public int getGroupPosition(int position) {
		long longposition = elv.getExpandableListPosition(position);
		int groupPosition = ExpandableListView.getPackedPositionGroup(longposition);
		return groupPosition;
	}
	
	public void updateAdapter() {
		try {
			// The adapter is rebuilt only when the node supports music playlists; otherwise the
			// previous adapter stays bound. Any exception is printed and swallowed, which also
			// leaves the old adapter in place.
			if(NorriTixActivity.singletone.getCurrentNode().supportsMusicPlaylists()) {
				adapter = new PlaylistsViewListAdapter(getView().getContext(), NorriTixActivity.singletone.getMusicPlaylists());
				elv.setAdapter(adapter);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public BaseAdapter getAdapter() {
		return null;
	}
	
	@Override
	public void updateItems() {
		if(adapter != null) { 
			adapter.notifyDataSetInvalidated();
		}
	}
	
	@Override
	public void resetData() {
		// A new adapter with a null list is bound first, so the following deselectAll walks the
		// new adapter rather than the old playlists.
		adapter = new PlaylistsViewListAdapter(getView().getContext(), null);
		elv.setAdapter(adapter);
		cancelMultipleSelect();
		deselectAll();
	}

	@Override
	public void showView() {
		super.showView();
		if (newPlaylistButton != null) {
			if(!NorriTixActivity.singletone.getCurrentNode().supportsAddingAlbums()) {
				newPlaylistButton.setVisibility(View.GONE);
			} else {
				newPlaylistButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void toggleChoiceMode() {
		// Any mode other than single, not only multiple, switches back to single.
		int choiceMode = getChoiceMode() == ListView.CHOICE_MODE_SINGLE ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE;
		setChoiceMode(choiceMode);
	}

	public int getChoiceMode() {
		return elv.getChoiceMode();
	}

	public void setChoiceMode(int choiceMode) {
		elv.setChoiceMode(choiceMode);
	}

	private void showGroupContextMenu(int groupPosition, View groupV) {
		Bundle b = new Bundle();
		String title = "Playlist";
		//TODO: Context menu should be associated with the old selection. bundle also carries the information about the selected items.
		ListOfPlaylists listOfPlaylists = NorriTixActivity.singletone.getMusicPlaylists();
		// Only one playlist is marked at a time: the previously selected list is cleared before
		// this one is marked.
		Playlist selectedList = listOfPlaylists.getSelectedList();
		if(selectedList != null) {
			selectedList.clearSelected();
		}
		Playlist playlist = listOfPlaylists.getList().get(groupPosition);
		playlist.setSelected();
		b.putSerializable("item", playlist);
		// The album flag makes menuItemCommandHandler treat play and transfer commands as applying
		// to the whole playlist.
		b.putBoolean("album", true);
		b.putSerializable("ContentType", ContentItem.ContentType.Music);
		// The tag is set before the branch, so commands chosen from either the action bar or the
		// dialog find this bundle.
		elv.setTag(b);
		// With an action bar, the view switches to multiple choice, so later taps toggle songs
		// instead of playing them, and the playlist name becomes the title. Without one, a dialog
		// opens with the generic title.
		if(NorriTixActivity.usesActionBar()) {	
			setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			title = listOfPlaylists.getList().get(groupPosition).getName();
			groupV.setSelected(true);
			b.putString("title", title);
			NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.MUSIC_PLAYLISTS_VIEW, R.menu.music_playlist_action_bar_menu_group, title);
		}
		else {
			b.putString("title", title);
			NorriTixActivity.singletone.showDialog(10004, b);
		}
	}
	
	private void deselectForeignItems(int groupPosition) {
		if(adapter != null) {
			// Only song flags in the other groups are cleared; playlist flags and the tapped
			// group's songs are left as they are.
			for(int i=0; i < adapter.getGroupCount(); i++) {
				if(i != groupPosition) {
					Playlist p = (Playlist)adapter.getGroup(i);
					for(ContentItem item: p.getList()) {
						item.clearSelected();
					}
				}
			}		
		}
	}

	private void showChildContextMenu(View v, int groupPosition, int childPosition) {
		ContentItem child = (ContentItem)adapter.getChild(groupPosition, childPosition);
		NorriTixActivity.singletone.setLastSelelectedItem(child);
		//Deselection will be done in case of single choice mode. In case of multiple selection, the selected items will not be affected.
		//TODO: long click should be parsed as follows. If also a group is selected (all the group's children) are also selected.
		//This means that user can drag the group and all the children will be transferred with it. 
		if(getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
			deselectAll();
		}
		child.setSelected();
		adapter.notifyDataSetInvalidated();
		// The drag starts only after the selection has been updated and redrawn.
		startDrag(v, ContentItem.ContentType.Music);
		//Show menu. With the action bar the menu is shown there, otherwise a dialog appears.
        //The array of items will contain all the selected cells.
		ArrayList<ContentItem> items  = getSelected();
		String title = setMenuTitle(elv.getContext().getString(R.string.title_song));
		Bundle bundle = new Bundle();
        bundle.putString("title", elv.getContext().getString(R.string.title_song));
        bundle.putSerializable("ContentType", ContentItem.ContentType.Music);
        Playlist p = (Playlist)adapter.getGroup(groupPosition);
        bundle.putSerializable("item", p);
        bundle.putSerializable("items", items);
        // Transfer is 0 here; the transfer command sets it to 1 before opening its dialog.
        bundle.putInt("transfer", 0);
		if(NorriTixActivity.usesActionBar()) {
	        // The tag is only stored on the action-bar path; the dialog path receives the bundle
	        // directly.
	        elv.setTag(bundle);
			setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			NorriTixActivity.singletone.setFirstSelelectedItem(child);
			NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.MUSIC_PLAYLISTS_VIEW, R.menu.music_playlist_action_bar_menu_single, title);
			elv.setSelected(true);
		}
		else
	        NorriTixActivity.singletone.showDialog(10005, bundle);
	}

	/**
	 * Check whether group is in the expanded state.
	 */
	public boolean isExpanded(int position) {
		return elv.isGroupExpanded(position);
	}
	
	/**
	 * Set the specified group to the expanded value requested.
	 */
	public void setExpanded(int position, boolean value) {
		if(value) { 
			elv.expandGroup(position);
		}
		else {
			elv.collapseGroup(position);
		}
	}

	@Override
	public void cancelMultipleSelect() {
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void deselectAll() {
		if(adapter != null) {
			for(int i=0; i < adapter.getGroupCount(); i++) {
				Playlist p = (Playlist)adapter.getGroup(i);
				// Null groups are skipped; notifyDataSetChanged then redraws once after all flags
				// are cleared.
				if(p != null) {
					p.clearSelected();
					for(ContentItem item: p.getList()) {
						item.clearSelected();
					}
				}
			}
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public ArrayList<ContentItem> getSelected() {
		// Songs are returned in group order, then in each playlist's list order; an empty list is
		// returned when there is no adapter.
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		if(adapter != null) {
			for(int i=0; i < adapter.getGroupCount(); i++) {
				Playlist p = (Playlist)adapter.getGroup(i);
				if(p != null) {
					for(ContentItem item: p.getList()) {
						if(item.getSelected()) {
							items.add(item);
						}
					}
				}
			}
		}
		return items;
	}

	private void createNewPlaylist(Bundle b) {
		b.putInt("transfer", 0);
		// createOnly, together with the destination node type and id, tells the dialog to create a
		// playlist on the current node.
		b.putInt("createOnly", 1);
		b.putSerializable("destinationNode", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
		b.putSerializable("destinationNodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());
		NorriTixActivity.singletone.showDialog(10008, b);	
	}
	
	@Override
	public void menuItemCommandHandler(MenuItem item) {
		//TODO: Extract to base class
		ListView listView = elv;
		// Without a Bundle tag from an earlier long press the command is ignored, and the action
		// mode is left open.
		if(listView == null || !(listView.getTag() instanceof Bundle))
			return;
		Bundle b = (Bundle)listView.getTag();
		if(b == null)
			return;
		Playlist playlist = null;
		if(b.containsKey("item") )
			playlist = (Playlist)b.getSerializable("item");
		boolean album = false;
		if(b.containsKey("album")) {
			album = b.getBoolean("album");
		}
		ArrayList<ContentItem> items  = getSelected();
        // Current selections overwrite "items" only when some exist; otherwise the bundle keeps
        // any "items" stored by showChildContextMenu. "multiple" is set when more than one song is
        // selected.
        if(items.size() > 0) {
        	b.putSerializable("items", items);
        	if(items.size() > 1)
        		b.putBoolean("multiple", true);
        }
		
		switch (item.getItemId()) {
		case R.id.menu_share:
			//TODO: To implement
			return;
		case R.id.menu_share_as_email:
			b.putBoolean("shareAsEmail", true);
			NorriTixActivity.singletone.showShareDialog(b);
			break;
		case R.id.menu_share_as_mms:
			b.putBoolean("shareAsEmail", false);
			NorriTixActivity.singletone.showShareDialog(b);
			break;
		case R.id.menu_delete:
			NorriTixActivity.singletone.showDialog(10025, b);
			break;
		case R.id.menu_transfer_to:
			//If this is a playlist, include everything from it.
			if(playlist != null && album) {
				ContentList allItems = NorriTixActivity.singletone.getMediaList(ContentItem.ContentType.Music);
				if(allItems != null) {
					for(ContentItem contentItem: playlist.getList()) {
						items.add(contentItem);
					}
				}
			}
			b.putSerializable("items", items);
			b.putInt("transfer", 1);
			NorriTixActivity.singletone.showDialog(10006, b);
			break;
		case R.id.menu_play:
			SimplePlaylist sPlaylist = new SimplePlaylist();
			// The play list holds the playlist's songs first, then the selected songs, and
			// playback starts at index 0. For example, 3 playlist songs plus 1 selected song give
			// a 4-song list starting at the first playlist song.
			if(playlist != null && album) {
				for(ContentItem contentItem: playlist.getList()) {
					sPlaylist.addSong(contentItem);
				}
			}
			if(items != null && items.size() > 0) {
				for(ContentItem ci: items) {
					sPlaylist.addSong(ci);
				}
			}
			//Show the now playing bar and play the items
			NorriTixActivity.singletone.toggleNowPlayingBar(true);
			PlaybackService.singletone.play(sPlaylist, 0);
			//Mark the first selected item.
			if(sPlaylist.getSongs().size() > 0) {
				NorriTixActivity.singletone.setFirstSelelectedItem(sPlaylist.getSongs().get(0));
			}
			break;
		case R.id.menu_add_to_playlist:
			//TODO: items or b.items
			b.putSerializable("destinationNode", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
			b.putSerializable("destinationNodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());
	        b.putString("title", elv.getContext().getString(R.string.label_add_to_playlist));
			NorriTixActivity.singletone.showDialog(10007, b);
			break;
		case R.id.menu_new_playlist:
			createNewPlaylist(b);
			break;
		case R.id.menu_rename:
			NorriTixActivity.singletone.showDialog(10023, b);
			break;
		case R.id.menu_remove_from_playlist:
			if(b.containsKey("item")) {
				//TODO: Refresh all the handles if they are set to null by the views or expose method of invalidating the handles
				if(playlist != null) {
					Playlist playlist1 = null;
					ListOfPlaylists listOfPlaylists = NorriTixActivity.singletone.getCurrentNode().getMusicPlaylists();
					if(listOfPlaylists != null) {
						// The bundle's playlist is matched by name against the current node's
						// playlists, and removal runs on the found object. The adapter is then
						// rebuilt from the activity's playlists.
						playlist1 = listOfPlaylists.find(playlist.getName());
					}
					if(playlist1 != null) {
						playlist1.removeFromNodeAndList(items);
						//Update the local data
						updateAdapter();
						updateItems();
					}
				}
			}
			break;
		default:
			// Any menu id without a case shows a toast and then still closes the action mode.
			Toast.makeText(elv.getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
			break;
		}
		// Every command that reaches this point closes the action mode; menu_share returns before
		// this and leaves it open.
		if(getActionMode() != null) {
			getActionMode().finish();
		}
	}
}
