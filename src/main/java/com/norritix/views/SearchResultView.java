/*
 * Shows the matches of a text search over one content type in a list, builds a type-specific
 * adapter for them, and routes taps and long-presses to playback, viewers, dialogs or an
 * action-bar multi-select mode. search stores the query and type so that updateItems can rerun it
 * later against the current media list. Selection state is kept on the ContentItem objects
 * themselves, not in the list view. A long-press stores a Bundle in the list's tag, and
 * menuItemCommandHandler later reads that Bundle to act on whatever items are selected at that
 * moment.
 */
package com.norritix.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.PlaybackService;
import com.norritix.R;
import com.norritix.views.documents.ListViewListAdapter;
import com.norritix.views.music.SimplePlaylist;
import com.norritix.views.search.MusicSearchListAdapter;
import com.norritix.views.search.PhotoSearchListAdapter;
import com.norritix.views.videos.DetailsViewListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentItem.ContentType;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;

import java.util.ArrayList;

public class SearchResultView extends DefaultView{
	private ListView lv;
	private TextView tv;
	private MusicSearchListAdapter musicAdapter;
	private PhotoSearchListAdapter photoAdapter;
	private DetailsViewListAdapter videoAdapter;
	private ListViewListAdapter documentsAdapter;

	public SearchResultView(View view, RelativeLayout parent) {
		super(view, parent);
		lv= (ListView) view.findViewById(R.id.listView1);
		tv = (TextView) view.findViewById(R.id.textView1);
		tv.setText("");
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, final int position, long id) {
				try {
					switch (lv.getChoiceMode()) {
					case ListView.CHOICE_MODE_SINGLE:
						// In single-choice mode a tap first clears the selected flag on every row
						// except the tapped one, then opens the item through the handler matching
						// the adapter's class.
						deselectAll(new Integer(position));
						if (parent.getAdapter() instanceof MusicSearchListAdapter){
							processMusicItemClick(parent, view, position, id);
						}
						else if (parent.getAdapter() instanceof PhotoSearchListAdapter){
							processPhotoItemClick(parent, view, position, id);
						}
						else if (parent.getAdapter() instanceof DetailsViewListAdapter){
							processVideoItemClick(parent, view, position, id);
						}
						else if (parent.getAdapter() instanceof ListViewListAdapter){
							processDocumentItemClick(parent, view, position, id);
						}
						break;
						
					case ListView.CHOICE_MODE_MULTIPLE:
							// In multiple-choice mode a tap only flips this item's flag and
							// refreshes the action-mode title; nothing is opened.
							ContentItem ci = (ContentItem) parent.getAdapter().getItem(position);
							ci.toggleSelected();
							setMenuTitle(lv.getContext().getString(R.string.title_songs), ci.getContentType());
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		

		lv.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, int position, long id) {

				try {
					// Single-choice mode keeps only the long-pressed item selected.
					// Multiple-choice mode adds it to the existing selection.
					if (lv.getChoiceMode()==ListView.CHOICE_MODE_SINGLE)
						deselectAll(new Integer(position));
					
					// If the adapter is not an ArrayAdapter, the cast throws, the catch below logs
					// it, and the method returns false.
					@SuppressWarnings("unchecked")
					ArrayAdapter<ContentItem> adapter = (ArrayAdapter<ContentItem>)parent.getAdapter();
					if(adapter != null){
						lv.invalidateViews();
						ContentItem item = adapter.getItem (position);
						item.setSelected();
						ContentList allItems = NorriTixActivity.singletone.getMediaList(item.getContentType());
						if(allItems != null){
							Bundle b = new Bundle();
							b.putSerializable("ContentType", item.getContentType());
				            ArrayList<Integer> indexes = new ArrayList<>();
							if (lv.getChoiceMode() == ListView.CHOICE_MODE_SINGLE){
								// The index stored in the bundle is the item's position in the
								// full media list for its type, not its row in the search results.
								int index = allItems.find(adapter.getItem (position));
								b.putInt("item", index);
								indexes.add(new Integer(index));
							}
							else{
								// Collects the full-list index of every selected row. The
								// long-pressed row was marked selected above, so "item" is always
								// written here.
								for (int i=0;i<adapter.getCount();i++){
									if (adapter.getItem(i).getSelected()){
										int index = allItems.find(adapter.getItem (i));
										if (i==position) b.putInt("item", index);
										indexes.add(new Integer(index));
									}
								}
							}
				            b.putIntegerArrayList("items", indexes);
				            int dialogID = 0;
				    		int titleID  = 0;
				    		int menuID = 0;
				    		switch(item.getContentType()){
				    		case Music:
				    			dialogID = 10018;
				    			titleID  = R.string.title_song;
				    			menuID = R.menu.music_action_bar_menu_single;
				    			break;
				    		case Photo:
				    			dialogID = 10013;
				    			if (indexes.size()==1) titleID  = R.string.title_picture;
				    			else titleID  = R.string.title_pictures;
				    			// Only photos record "multiple". For example, three selected
				    			// photos give title_pictures and multiple=true.
				    			b.putBoolean("multiple", indexes.size()>1);
				    			menuID = R.menu.pictures_action_bar_menu_single;
				    			break;
				    		case Video:
				    			dialogID = 10011;
				    			titleID  = R.string.title_video;
				    			menuID = R.menu.video_action_bar_menu_single;
				    			break;
				    		case Document:
				    			dialogID = 10024;
				    			titleID  = R.string.title_document;
				    			menuID = R.menu.documents_action_bar_menu_single;
				    			break;
				    		}
				    		b.putSerializable("view", NorriTixActivity.ViewIndex.SEARCH_RESULT_VIEW);
							b.putString("title", view.getContext().getString(titleID));
							// With an action bar, the bundle is kept on the list tag for
							// menuItemCommandHandler, and the list switches to multiple choice so
							// that later taps toggle selection. Otherwise a dialog is shown
							// directly.
							if (NorriTixActivity.usesActionBar()){
								lv.setTag(b);
								setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
								NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.SEARCH_RESULT_VIEW, menuID, setMenuTitle(lv.getContext().getString(R.string.title_songs), item.getContentType()));
							}
							else{
								NorriTixActivity.singletone.showDialog(dialogID, b);
							}
							// Returning true consumes the long-press, so Android does not also
							// deliver a click for it.
							return true;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
				}
		});
		
	}

	public ListView getSongsListView() {
		return lv;
	}

	
	/**
	 * Counts selected items across the whole media list of the type, not just the search results.
	 * None gives "", one gives that item's title, and three give "3 " followed by itemType. The
	 * title goes into the NumSelected field of a custom action-mode view if one exists, otherwise
	 * into the action-mode title.
	 */
	protected String setMenuTitle(String itemType, ContentType contentType) {
		String title = "";
		ArrayList<ContentItem> selected = getSelectedByContent(contentType);
		if (selected.size() > 1){
			title = selected.size() + " "+itemType;
		}
		if (selected.size() == 1){
			ContentItem item = selected.get(0);
			title = item.getTitle(); 
		}
		if (NorriTixActivity.usesActionBar() && getActionMode()!=null){
			if(getActionMode().getCustomView() != null){
				EditText actionModeText = (EditText)getActionMode().getCustomView().findViewById(R.id.NumSelected);
				if (actionModeText != null) actionModeText.setText(title);
			}
			else{
				getActionMode().setTitle(title);
			}
		}
		return title;
	}

	
	/**
	 * Clears selection flags and detaches the old adapter before searching, so a failing search
	 * leaves an empty list. Two matches for rain produce the label `2 search results for "rain"`.
	 */
	public void search(ContentType type, ContentList list, String searchString){
		try{
			deselectAll(new Integer(-1));	
			lv.setAdapter(null);
			tv.setText("");
			mSearchString = searchString;
			mContentType = type;
			ArrayList<ContentItem> result = list.search(searchString);
			tv.setText(result.size() + " search results for \""+searchString+'"');
			switch(type){
			case Music:
				// Only the music adapter is built with this view's context. The others use the
				// activity singleton.
				musicAdapter = new MusicSearchListAdapter(getView().getContext(), result);
				lv.setAdapter(musicAdapter);
				break;
			case Photo:
				photoAdapter = new PhotoSearchListAdapter(NorriTixActivity.singletone, result);
				lv.setAdapter(photoAdapter);
				break;
			case Video:
				videoAdapter = new DetailsViewListAdapter(NorriTixActivity.singletone, result);
				lv.setAdapter(videoAdapter);
				break;
			case Document:
				documentsAdapter =new ListViewListAdapter(NorriTixActivity.singletone, result);
				lv.setAdapter(documentsAdapter);
				break;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public BaseAdapter getAdapter(){
		// Returns null until search has set an adapter. Callers check for that.
		return (BaseAdapter) lv.getAdapter();
	}
	
	@Override
	public void resetData() {
		// Returns the list to single choice, then clears every flag and rebuilds the results.
		cancelMultipleSelect();
		deselectAll();
	}

	private void processMusicItemClick(
			AdapterView<?> parent, View view,
			int position, long id) {
		ListView listView = (ListView) parent;
		// Checked ids are used directly as list positions.
		long[] checkedItems = listView.getCheckItemIds();
		SimplePlaylist playlist = new SimplePlaylist();
		int selected = 0;
		// Check if multiple items are selected
		if(checkedItems.length > 1){
			for (long ID : checkedItems) {
				ContentItem item = (ContentItem)listView.getItemAtPosition((int)ID);	
				if (ID == position) selected = playlist.count();
				playlist.addSong(item);
			}
		}
		else{
			MusicSearchListAdapter ad = ((MusicSearchListAdapter)parent.getAdapter());
			// With one or no rows checked, the whole result list is queued, starting at the tapped
			// position.
			playlist.setSongs(ad.getList());
			selected = position;
		}
		if(playlist.count()>0) {
			NorriTixActivity.singletone.toggleNowPlayingBar(true);
			PlaybackService.singletone.play(playlist, selected);
		}
	}
	
	
	private void processPhotoItemClick(
			AdapterView<?> parent, View view,
			int position, long id) {
		ContentItem listItem =(ContentItem) parent.getAdapter().getItem(position);
		ContentList simpleList = NorriTixActivity.singletone.getMediaList(listItem.getContentType());
		if (simpleList != null){
			// The viewer is opened at the photo's index in the full media list, so nothing opens
			// if that list is null.
			NorriTixActivity.singletone.showPicFullsize(simpleList.find(listItem));
		}
	
	}
	
	
	private void processVideoItemClick(
			AdapterView<?> parent, View view,
			int position, long id) {
		ContentItem listItem =(ContentItem) parent.getAdapter().getItem(position);
		NorriTixActivity.singletone.showVideoFullsize(null, listItem);
	}
	
	private void processDocumentItemClick(
			AdapterView<?> parent, View view,
			int position, long id) {
		ContentItem listItem =(ContentItem) parent.getAdapter().getItem(position);
		NorriTixActivity.singletone.openDocument(listItem);
	}
	
	

	/**
	 * The optional first argument is the row to keep selected. -1 or no argument clears all rows.
	 * Unlike deselectAll(), this only notifies the adapter and does not rerun the search.
	 */
	public void deselectAll(Object... args) {
		int index = -1;
		if (args != null && args.length > 0){
			index = (Integer)args[0];
		}

		if (getAdapter() != null) {
			for (int i = 0; i < getAdapter().getCount(); i++) {
				ContentItem item = (ContentItem)getAdapter().getItem(i);
				if (i != index)
					item.clearSelected();
			}
			getAdapter().notifyDataSetChanged();
		}
	}


	public void setChoiceMode(int choiceMode) {
		lv.setChoiceMode(choiceMode);
	}
	
	public int getChoiceMode() {
		return lv.getChoiceMode();
	}

	@Override
	protected ArrayList<ContentItem> getSelected() {
		return null;
	}
	
	/**
	 * Set by search and read by updateItems. While either field is null, no search has run and
	 * updateItems does nothing.
	 */
	private String mSearchString;
	
	private ContentType mContentType;
	
	@Override
	public void updateItems(){
		// Rebuilds the adapter from the current media list, so results reflect items added or
		// removed since the last search.
		if (mContentType!= null && mSearchString!= null){
			ContentList list = NorriTixActivity.singletone.getMediaList(mContentType);
			if (list != null){
				search(mContentType, list, mSearchString);

			}
		}
	}

	public String getSearchString(){
		return mSearchString;
	}

	public ContentType getContentType() {
		return mContentType;
	}

	@Override
	public void cancelMultipleSelect() {
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
	}

	@Override
	public void deselectAll() {
		BaseAdapter adapter = getAdapter();
		if (adapter != null){
			for (int i = 0; i < adapter.getCount(); i++) {
				ContentItem item = (ContentItem)adapter.getItem(i);
				item.clearSelected();
			}
			updateItems();
		}
	}
	
	private ArrayList<ContentItem> getSelectedByContent(ContentType contentType) {
		ArrayList<ContentItem> s = new ArrayList<ContentItem>(); 
		ContentList cl = NorriTixActivity.singletone.getMediaList(contentType);
		// Scans every item of the type in the global media list, so selections outside the current
		// results are included.
		for(ContentItem ci : cl.getList()){
			if (ci.getSelected()) s.add(ci);
		}
		return s;
	}
	
	
	@Override
	public void menuItemCommandHandler(MenuItem item) {

		ListView listView = lv;
		NodeBase currentNode = NorriTixActivity.singletone.getCurrentNode();
		
		// Acts only when a long-press has stored its Bundle in the list tag.
		if (lv != null && listView.getTag() instanceof Bundle ){
			Bundle b = (Bundle)listView.getTag();
			if(b!=null && b.containsKey("ContentType")){
				ContentType contentType = (ContentType)b.getSerializable("ContentType");
				// Selection is read fresh here, so rows toggled after the long-press are included.
				ArrayList<ContentItem> items = getSelectedByContent(contentType);
				
				ContentItem ci = null;
				if (items.size()>0){
					// Replaces the long-press's index list under "items" and its index under
					// "item" with the ContentItem objects themselves, the first selected one
					// serving as "item".
					b.putSerializable("items", items);
					b.putBoolean("multiple", true);
					ci = items.get(0);
					b.putSerializable("item", ci);
				}
				// With nothing selected, the handler returns without acting and leaves the action
				// mode open.
				if (items == null || items.size() == 0){
					return;
				}

				switch (item.getItemId()) {
				case R.id.menu_share:
					// Plain share returns before the action mode is finished, unlike the email and
					// MMS variants.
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
					b.putString("title",  lv.getContext().getString(R.string.label_transfer_to));
	            	b.putInt("transfer", 1);
					NorriTixActivity.singletone.showDialog(10006, b);
					break;
				case R.id.menu_play:
					// Videos go to the full-size viewer with all selected items. Any other type is
					// queued as a playlist and played from its first entry.
					if (contentType == ContentType.Video){
						NorriTixActivity.singletone.showVideoFullsize(items, null);
						return;
					}
					SimplePlaylist playlist = new  SimplePlaylist ();
					for(ContentItem i :items){
						playlist.addSong(i);
					}
					NorriTixActivity.singletone.toggleNowPlayingBar(true);
					PlaybackService.singletone.play(playlist, 0);
					break;
				case R.id.menu_add_to_playlist:
				case R.id.menu_album:
					// The destination is the node currently shown by the activity.
					b.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
					b.putSerializable("destinationNodeId", currentNode.getNodeId());
					b.putString("title", lv.getContext().getString(R.string.label_add_to_playlist));
					NorriTixActivity.singletone.showDialog(10007, b);
					break;
				case R.id.menu_slideshow:
					// With a single selection, the list becomes null, so the slideshow receives
					// only ci.
					if (items != null && items.size() == 1) items = null; 
					NorriTixActivity.singletone.openSlideShow(items, ci);
					break;
				default:
					Toast.makeText(lv.getContext(),"Action is not implemented", Toast.LENGTH_LONG).show();
					break;
				}
				// Every case that reaches here ends multi-select. The cases that return early skip
				// this.
				if(getActionMode() != null){
					getActionMode().finish();
				}
			}
		}	
		
	}

}
