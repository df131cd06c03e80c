/*
 * Shows the activity's shared music list in a ListView. A tap starts playback, a long press
 * selects, drags and opens a context menu or action mode, and the three toggle buttons sort the
 * list in place by title, artist or album. Selection lives on the ContentItem objects themselves
 * rather than only in the ListView, so getSelected and deselect walk that shared list, and click
 * positions are used as indexes into the same list. Each sort reorders the list, rebuilds the
 * adapter through updateUI and passes the current song's new index to the playback service. A long
 * press stores a Bundle as the list view's tag, which menuItemCommandHandler later reads back,
 * refreshes with the current selection and uses to dispatch the chosen action.
 */
package com.norritix.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norritix.NorriTixActivity;
import com.norritix.PlaybackService;
import com.norritix.R;
import com.norritix.views.music.SimplePlaylist;
import com.norritix.views.music.SongsListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MusicSongsView extends DefaultView {

	private ListView lv;
	private ToggleButton artistBtn;
	private ToggleButton titleBtn;
	private ToggleButton albumBtn;

	/**
	 * Replaced on every updateAdapter call and null until the first one, which is why deselect
	 * checks it before notifying.
	 */
	private SongsListAdapter adapter;	
	
	public MusicSongsView(View view, RelativeLayout parent) {
		super(view, parent);	
		
		lv = (ListView)view.findViewById(R.id.SongsListView);		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					ListView listView = (ListView) parent;
					// The click position indexes the activity's music list directly, so the rows
					// must be in the same order as that list; an out-of-range position throws and
					// is caught below.
					ContentItem ci = NorriTixActivity.singletone.getMusicList().getList().get(position);
					NorriTixActivity.singletone.setLastSelelectedItem(ci);
					
					// In multiple-choice mode a tap only flips this item's selection and refreshes
					// the menu title; the early return skips playback and leaves the action mode
					// open.
					if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
						ci.toggleSelected();
						setMenuTitle(lv.getContext().getString(R.string.title_songs));
						return;
					} else {
						
						//because we have single mode - we deselect all and select current
						deselect();
						ci.setSelected();
						NorriTixActivity.singletone.setFirstSelelectedItem(ci);
						
						// The whole current list becomes the playlist and playback starts at the
						// tapped row, e.g. tapping row 3 of 10 songs plays from the fourth song
						// onward.
						SimplePlaylist playlist = new SimplePlaylist();
						playlist.setSongs(NorriTixActivity.singletone.getMusicList().getList());
						if (playlist.count() > 0) {
							PlaybackService.singletone.play(playlist, position);
							NorriTixActivity.singletone.toggleNowPlayingBar(true);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		
				// Reached only in single mode or after an exception, since multiple mode returns
				// early above.
				if(getActionMode() != null) {
					getActionMode().finish();
				}
			}
		});
		
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				try {
					ContentItem ci = NorriTixActivity.singletone.getMusicList().getList().get(position);
					NorriTixActivity.singletone.setLastSelelectedItem(ci);
					if (getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
						//deselect all existing selections in single mode
						deselect();
						
						//select lising you've long clicked
						ci.setSelected();
					} else {
						// In multiple mode the long-pressed item is added to the existing
						// selection; it is set, not toggled, so a second long press keeps it
						// selected.
						ci.setSelected();
						setMenuTitle(lv.getContext().getString(R.string.title_songs));
					}
					
					//drag & drop
					startDrag(view, ContentItem.ContentType.Music);
					
					//context menu for the current music list 
					
					ArrayList<ContentItem> items = getSelected();
					
					//long press context menu
					Bundle b = new Bundle();
					// Computed after the selection change above, so the title already counts the
					// item just long-pressed.
					String title = getMenuTitle();
					b.putInt("item", position);
					b.putString("title", title);
					b.putSerializable("items", items);
					b.putSerializable("ContentType", ContentItem.ContentType.Music);
					
					// With an action bar the bundle is parked as the list view's tag for
					// menuItemCommandHandler; without one it goes straight to a dialog.
					if(NorriTixActivity.usesActionBar()) {		
						//start the action mode only if multiple choice is not active yet
						if (getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) {
							lv.setTag(b);
							NorriTixActivity.singletone.setFirstSelelectedItem(ci);
							// Once in multiple mode, later taps toggle selection instead of
							// starting playback.
							setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
							NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.MUSIC_SONGS_VIEW
									, R.menu.music_action_bar_menu_single
									, title);
						}
					} else {
						NorriTixActivity.singletone.showDialog(10018, b);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Returning true consumes the long press so the click listener does not also fire.
				return true;
			}
		});
		
		
		titleBtn = (ToggleButton) getView().findViewById(R.id.SongTitleToggleButton);
		titleBtn.setClickable(true);
		titleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The three buttons act as a radio group: each handler checks its own button and
				// unchecks the other two before sorting.
				titleBtn.setChecked(true);
				artistBtn.setChecked(false);
				albumBtn.setChecked(false);
				
				if (NorriTixActivity.singletone.getMusicList() != null) {
					
					ArrayList<ContentItem> musicList = NorriTixActivity.singletone.getMusicList().getList();				
					
					if (musicList != null) {
						ContentItem currentSong = PlaybackService.singletone.getCurrentSong();
	
						// Sorting mutates the shared list in place, so after updateUI rebuilds the
						// adapter, click positions and getSelected follow the new order.
						Collections.sort(musicList, new Comparator<ContentItem>() {
	
							@Override
							public int compare(ContentItem item1, ContentItem item2) {
								return item1.getTitle().compareTo(item2.getTitle());
							}
							
						});
						
						updateUI(musicList, currentSong);
					}
				}
			}
		});
		
		artistBtn = (ToggleButton) getView().findViewById(R.id.ArtistTitleToggleButton);
		artistBtn.setClickable(true);
		artistBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				titleBtn.setChecked(false);
				artistBtn.setChecked(true);
				albumBtn.setChecked(false);
				if (NorriTixActivity.singletone.getMusicList() == null || NorriTixActivity.singletone.getMusicList().getList() == null) {
					return;
				}
				
				ArrayList<ContentItem> musicList = NorriTixActivity.singletone.getMusicList().getList();
				ContentItem currentSong = PlaybackService.singletone.getCurrentSong();

				Collections.sort(musicList, new Comparator<ContentItem>() {

					@Override
					public int compare(ContentItem item1, ContentItem item2) {
						// The casts require every item in the music list to be a SongItem; any
						// other item throws ClassCastException, which nothing here catches.
						SongItem song1 = (SongItem) item1;
						SongItem song2 = (SongItem) item2;
						return song1.getArtist().compareTo(song2.getArtist());
					}
					
				});	
				
				updateUI(musicList, currentSong);
			}
		});
		
		albumBtn = (ToggleButton) getView().findViewById(R.id.AlbumTitleToggleButton);
		albumBtn.setClickable(true);
		albumBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				titleBtn.setChecked(false);
				artistBtn.setChecked(false);
				albumBtn.setChecked(true);
				if (NorriTixActivity.singletone.getMusicList() == null || NorriTixActivity.singletone.getMusicList().getList() == null) {
					return;
				}
				
				ArrayList<ContentItem> musicList = NorriTixActivity.singletone.getMusicList().getList();
				ContentItem currentSong = PlaybackService.singletone.getCurrentSong();

				Collections.sort(musicList, new Comparator<ContentItem>() {

					@Override
					public int compare(ContentItem item1, ContentItem item2) {
						SongItem song1 = (SongItem) item1;
						SongItem song2 = (SongItem) item2;
						return song1.getAlbum().compareTo(song2.getAlbum());
					}
					
				});
				
				updateUI(musicList, currentSong);
			}
		});		
	}	

	public ListView getSongsListView(){
		return lv;
	}
	
	/**
	 * Builds a new adapter each time instead of updating the old one; if no sort button is checked
	 * yet, title is marked as checked without sorting the items.
	 */
	public void updateAdapter(ArrayList<ContentItem> items) {
		try {
			lv.setAdapter(adapter = new SongsListAdapter(getView().getContext(), items));
			
			if (!titleBtn.isChecked() && !artistBtn.isChecked() && !albumBtn.isChecked()) {
				titleBtn.setChecked(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public BaseAdapter getAdapter () {
		return adapter;
	}

	@Override
	public void resetData() {
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		updateAdapter(items);
		cancelMultipleSelect();
		deselectAll();
	}

	/**
	 * After a sort the playing song can move, e.g. from index 5 to 2, and the service is told 2;
	 * indexOf uses equals, and a song no longer in the list yields -1.
	 */
	private void updateUI(ArrayList<ContentItem> musicList,
			ContentItem currentSong) {
		updateAdapter(musicList);
		
		if (currentSong != null) {
			int index = musicList.indexOf(currentSong);
			PlaybackService.singletone.updateCurrentSongIdx(index);
		}
	}
	
	public void toggleChoiceMode() {
		int choiceMode = lv.getChoiceMode();
		// Only single mode flips to multiple; any other mode, including multiple or none, becomes
		// single.
		choiceMode = (choiceMode == ListView.CHOICE_MODE_SINGLE) ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE;
		lv.setChoiceMode(choiceMode);
	}
	
	public void setChoiceMode(int mode) {
		lv.setChoiceMode(mode);
	}
	
	public int getChoiceMode() {
		return lv.getChoiceMode();
	}
	
	
	@Override
	public void deselectAll() {
		if(lv != null) {
			lv.clearChoices();	
		}
		deselect();
	}

	/**
	 * With three selected the title is "3 " followed by the songs string, with one it is that
	 * song's title, and with none it stays empty.
	 */
	private String getMenuTitle() {
		String title = "";
		ArrayList<ContentItem> selected = getSelected();
		if (selected.size() > 1) {
			title = selected.size() + " " + lv.getContext().getString(R.string.title_songs);
		}
		if (selected.size() == 1) {
			ContentItem item = selected.get(0);
			title = item.getTitle();
		}
		return title;
	}
	
	@Override
	public ArrayList<ContentItem> getSelected() {
		ArrayList<ContentItem> selectedItems = new ArrayList<ContentItem>();
		ContentList cl = NorriTixActivity.singletone.getMusicList();
		for (ContentItem ci : cl.getList()) {
			if (ci.getSelected())
				selectedItems.add(ci);
		}
		return selectedItems;
	}	

	/**
	 * Clears the flag on every item, then notifies the adapter so the rows redraw without
	 * selection marks.
	 */
	public void deselect() {
		ContentList cl = NorriTixActivity.singletone.getMusicList();
		if (cl != null) {
			for (ContentItem ci : cl.getList()) {
				if(ci.getSelected()){
					ci.clearSelected();
				}
			}
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();			
		}
	}
	
	@Override
	public void cancelMultipleSelect() {
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
    public void menuItemCommandHandler(MenuItem item) {
		
		ListView listView = lv;
		NodeBase currentNode = NorriTixActivity.singletone.getCurrentNode();		
		
		if(listView != null && listView.getTag() instanceof Bundle) {
			Bundle b = (Bundle)listView.getTag();
        	if (b != null) {
				if (!b.containsKey("ContentType")) {
					b.putSerializable("ContentType", ContentItem.ContentType.Music);
				}
    			
				// The selection is read again because taps in multiple mode may have changed it
				// since the bundle was stored; if nothing is selected, the older "items" entry
				// stays as it was.
				ArrayList<ContentItem> items = getSelected();
				if(items.size() > 0) {
	    			b.putSerializable("items", items);
	    			if(items.size() > 1) {
	    				b.putBoolean("multiple", true);
	    			}
				}
				
				//now do the actual action for our item
	        	switch (item.getItemId()) {    		
				    // Returns at once, so the action mode is not finished for this item.
				    case R.id.menu_share: {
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
					case R.id.menu_delete: {
						NorriTixActivity.singletone.showDialog(10025, b);
						break;
					}
					case R.id.menu_transfer_to: {
						// The transfer dialog opens only when at least one item is selected.
						if(items.size() > 0) {
							b.putString("title", lv.getContext().getString(R.string.label_transfer_to));
				    		b.putInt("transfer", 1);
				    		NorriTixActivity.singletone.showDialog(10006, b);	
						}
						break;
					}	
					case R.id.menu_play: {
						ArrayList<ContentItem> moreItems = null;
						// Plays the selected items in list order, starting with the first.
						if (b.containsKey("items")) {
							moreItems = (ArrayList<ContentItem>) b.getSerializable("items");
						}
						if (moreItems != null) {
							SimplePlaylist playlist = new SimplePlaylist();
							for (ContentItem ci : moreItems) {
								playlist.addSong(ci);
							}
							NorriTixActivity.singletone.toggleNowPlayingBar(true);
							PlaybackService.singletone.play(playlist, 0);
						}
						break;
					}
					case R.id.menu_add_to_playlist: {						
						// The destination node type and id come from the activity's current node.
						b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
						b.putSerializable("destinationNodeId", currentNode.getNodeId());
						b.putString("title", lv.getContext().getString(R.string.label_add_to_playlist));
						NorriTixActivity.singletone.showDialog(10007, b);
						
						break;
					}
					default: {
						Toast.makeText(lv.getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
						break;
					}
	        	}
	        	
	            // Ends the action mode after every handled command except share, including the
	            // not-implemented default.
	            if(getActionMode() != null) {
	            	getActionMode().finish();
	            }
         	}
		}
	}


}
