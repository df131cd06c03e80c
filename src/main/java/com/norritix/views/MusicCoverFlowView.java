/*
 * Shows grouped music in a cover flow above a details list of songs. The groups come from the
 * TreeMap that a subclass's getSource supplies, and a cover's position is matched to a key by its
 * index in sorted key order. Selecting a cover posts an UpdateListRunnable to the activity
 * handler, which rebuilds the details list through the subclass's createAdapter. A long press on a
 * cover or a song builds a Bundle of items, content type and view type; with an action bar it is
 * stored as the list view's tag for menuItemCommandHandler, otherwise it goes straight to a
 * dialog. Song selection is kept as flags on the items of the activity's shared music list, not in
 * the ListView, so deselectAll and getSelected both work on that list.
 */
package com.norritix.views;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.PlaybackService;
import com.norritix.R;
import com.norritix.views.music.MusicCoverFlowAdapter;
import com.norritix.views.music.SimplePlaylist;
import com.norritix.views.music.SongsListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.MusicLists;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;
import java.util.TreeMap;

public abstract class MusicCoverFlowView extends CoverFlowDefaultView {

		protected ListView mListView;
		
		/**
		 * Holds -1 until a cover has been selected; the selection listener updates it and
		 * updateAdapter uses it to restore the cover after a rebuild.
		 */
		protected int lastSelectedIndex=-1;
		
		protected TextView mCoverFlowInfo;
		
		protected SongsListAdapter adapter;
		
		protected CoverFlow mCoverFlow;
		
		protected MusicCoverFlowAdapter mCoverFlowAdapter;
		
		/**
		 * Set by each subclass constructor; it picks which song field titles a cover long press
		 * and is passed along in every bundle.
		 */
		protected NorriTixActivity.ViewIndex mViewType;

		class DefaultCoverFlowItemLongClickListener implements AdapterView.OnItemLongClickListener {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
				ContentList songs=(ContentList)parent.getAdapter().getItem(position);
				if(songs==null) return false;
				int titleID=0;
				String title="";
				SongItem song=null;
				// The title comes from the group's first song; an empty group falls back to a
				// generic string resource for the view type.
				if(songs.getList().size()>0)
					song=(SongItem) songs.getList().get(0);
				
				Bundle b = new Bundle();
				switch(mViewType){
				case MUSIC_ALBUMS_VIEW:					
					if(song==null){
						titleID=R.string.title_album;
					} else title=song.getAlbum();
					break;
				case MUSIC_ARTISTS_VIEW:
					if(song==null){
						titleID=R.string.title_artist;
					} else title=song.getArtist();
					break;
				case MUSIC_GENRES_VIEW:
					if(song==null){
						titleID=R.string.title_genre;
					} else title=song.getGenre();
					break;
				default:
					break;
				}
				// titleID is still 0 when a song was found or the view type matched no case, so
				// the title stays as the song field or the empty string.
				if(titleID!=0)
					title=parent.getContext().getString(titleID);
				
				// The "item" key makes menuItemCommandHandler reload the whole group from the
				// cover adapter at this position instead of using the selected songs.
				b.putInt("item",position);
		    	b.putSerializable("items", songs.getList());
		    	b.putSerializable("ContentType",ContentItem.ContentType.Music);
		    	b.putSerializable("view", mViewType);
		    	mCoverFlow.setSelection(position);
		    	if(NorriTixActivity.usesActionBar()){
		    		// The tag carries the bundle until a menu command arrives in
		    		// menuItemCommandHandler.
		    		mListView.setTag(b);
		    		NorriTixActivity.singletone.getActionModeCallback(mViewType, R.menu.music_action_bar_menu_coverflow, title);
		    	} else {
		    		b.putString("title",title);
		    		NorriTixActivity.singletone.showDialog(10021, b);
		    	}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Returns true even after an exception, so the long press is consumed; only a null
				// group returns false.
				return true;
			}
			
		}
		
		/**
		 * Run later through the activity handler; a null song list leaves the details list as it
		 * is.
		 */
		protected class UpdateListRunnable implements Runnable {
			
			ArrayList<ContentItem> songs;
			
			ListView listView;
			
			public UpdateListRunnable(ArrayList<ContentItem> s, ListView lv){
				songs = s;
				listView = lv;
			}

			@Override
			public void run() {
				if(songs!=null){
					updateDetailsAdapter(songs);
					listView.setAdapter(getAdapter());
				}
			}
			
		}
		
		
		
		class DefaultMusicItemLongClickListener implements AdapterView.OnItemLongClickListener {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					ListView alv = (ListView) parent;
					ContentItem item = (ContentItem) alv.getItemAtPosition(position);
					// The matching instance from the shared music list is used so that the
					// selection flag lands where getSelected reads it.
					ContentItem ci = NorriTixActivity.singletone.getMusicList().findItem(item);
					NorriTixActivity.singletone.setLastSelelectedItem(ci);
					// Already in multi-select: this only adds the song and refreshes the action
					// mode title, and no new bundle is built.
					if(alv.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){
						// already in multiselect mode
						ci.setSelected();
						NorriTixActivity.singletone.setLastSelelectedItem(ci);
						getActionMode().setTitle(getMenuTitle());
					} else {
						deselectAll();	// clear any possible selected items
						ci.setSelected();
						NorriTixActivity.singletone.setFirstSelelectedItem(ci);
					}
						
					NorriTixActivity.singletone.setLastSelelectedItem(ci);
					startDrag(view, ContentItem.ContentType.Music);
					// A bundle and an action mode or dialog are set up only for the first long
					// press, before multi-choice mode is on.
					if(alv.getChoiceMode()!=ListView.CHOICE_MODE_MULTIPLE){
						ArrayList<ContentItem> items = getSelected();
						String title=parent.getContext().getString(R.string.title_song);
						if(items.size()>1){
							title=String.format(alv.getContext().getString(R.string.format_title_songs), items.size());
						} else if(NorriTixActivity.usesActionBar()){
							title=items.get(0).getTitle();	
						}
						
						Bundle b = new Bundle();
						b.putString("title", title);
				    	b.putSerializable("items", items);
				    	b.putSerializable("ContentType",ContentItem.ContentType.Music);
				    	b.putSerializable("view", mViewType);
				    	if(NorriTixActivity.usesActionBar()){
					    	// After this, taps toggle selection in DefaultMusicItemClickListener
					    	// instead of playing.
					    	alv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
					    	NorriTixActivity.singletone.getActionModeCallback(mViewType, R.menu.music_action_bar_menu_single, title);
					    	alv.setTag(b);
				    	} else
				    		NorriTixActivity.singletone.showDialog(10020, b);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
				return true;
			}
			
		}
		
		/**
		 * The view must contain the details list, cover flow and info text ids, because the
		 * constructor looks them up and calls methods on the first two.
		 */
		public MusicCoverFlowView(View view, RelativeLayout ll) {
			super(view, ll);
			
			mListView = (ListView)view.findViewById(R.id.DetailsListView);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mCoverFlow = (CoverFlow) view.findViewById(R.id.MainCoverFlow);
			mCoverFlow.setCallbackDuringFling(false);
			mCoverFlowInfo = (TextView)view.findViewById(R.id.CoverFlowInfo);

			mCoverFlow.setOnItemSelectedListener(new DefaultCoverFlowItemSelectedListener());
			mCoverFlow.setOnItemLongClickListener(new DefaultCoverFlowItemLongClickListener());
			mListView.setOnItemClickListener(new DefaultMusicItemClickListener());
			mListView.setOnItemLongClickListener(new DefaultMusicItemLongClickListener());
		}
	
		public BaseAdapter getAdapter(){
			return adapter;
		}

	/**
	 * The start index is the last position whose song equals item, or 0 if none matches; for
	 * example, items [A, B, C] with item B start at index 1.
	 */
	protected void playItems(ContentItem item, ArrayList<ContentItem> items){
		try {
	    	SimplePlaylist sp = new SimplePlaylist();
	    	int selected=0;
	    	if(items!=null)
	    		sp.setSongs(items);
	    	if(item!=null){
	    		for(int i= 0; i<sp.getSongs().size();i++){
	    			ContentItem ci = sp.getSongs().get(i);
	    			if(ci.equals(item))
	    				selected=i;
	    		}
	    		
	    	}
	    	// An empty playlist plays nothing and leaves the now-playing bar unchanged.
	    	if(sp.count()>0){
		    	PlaybackService.singletone.play(sp, selected);
		    	NorriTixActivity.singletone.toggleNowPlayingBar(true);
	    	} 
		} catch (Exception e){
			
			e.printStackTrace();
		}
	}
	
	public BaseAdapter getCoverFlowAdapter(){
		return mCoverFlowAdapter;
	}
	
	/**
	 * Replaces the adapter field as well as the list's adapter, so getAdapter returns the new one.
	 */
	protected void updateDetailsAdapter(ArrayList<ContentItem> items){
		mListView.setAdapter(adapter=createAdapter(getView().getContext(), items));
	}
	
	 abstract MusicLists getSource();
	
	 /**
	  * Refreshes the existing adapters without rebuilding the cover flow. The selected cover index
	  * picks a key in sorted order; for example, keys Jazz, Pop, Rock with index 1 reload Pop's
	  * songs. With no selection it only selects the first cover and leaves the details list to the
	  * selection listener.
	  */
	 public void updateItems(){
		try {
			if(mCoverFlowAdapter!=null){
				mCoverFlowAdapter.notifyDataSetChanged();
				int index=mCoverFlow.getSelectedItemPosition();
				TreeMap<String,ContentList> list=new TreeMap<String,ContentList>();
				if(getSource()!=null) 
					list = getSource().getList();
				if(list.size()>0){
					if(index<0)
						mCoverFlow.setSelection(0);
					else {
						// Checks the index against the current key count, because the source list
						// may have shrunk since the cover was selected.
						if(list.keySet().toArray().length>index){
							ContentList b = list.get(list.keySet().toArray()[index]);
							updateDetailsAdapter(b.getList());
						}
					}
				}

			}
			if(adapter!=null)
				adapter.notifyDataSetInvalidated();
			} catch(ArrayIndexOutOfBoundsException ex){
				ex.printStackTrace();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}

	}
	
	protected abstract SongsListAdapter createAdapter(Context ctx , ArrayList<ContentItem> list );
	
	/**
	 * Builds a new cover adapter from the source and restores lastSelectedIndex if it is still in
	 * range, otherwise index 0; for example, a saved 5 with three groups gives 0.
	 */
	public void updateAdapter(){
		try {
			MusicLists source = getSource();
		
			if(source!=null){
				
				mCoverFlowAdapter = new MusicCoverFlowAdapter(getView().getContext(), 
						source,
						NorriTixActivity.singletone);
				mCoverFlow.setAdapter(mCoverFlowAdapter);	
				TreeMap<String,ContentList> list= source.getList();

				if(list.size()>0){					
					int index=0;
					if(lastSelectedIndex!=-1 && list.size()>lastSelectedIndex)
						index=lastSelectedIndex;
					mCoverFlow.setSelection(index);
					ContentList b = list.get(list.keySet().toArray()[index]);
					// Loads the details list directly, rather than waiting for the selection
					// callback.
					updateDetailsAdapter(b.getList());
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
		
	public ListView getSongsListView() {
		return mListView;
	}
	
	/**
	 * Clears both the ListView checks and the selection flags on the shared items, then redraws
	 * the rows.
	 */
	public void deselectAll(){
		if(mListView!=null)
			mListView.clearChoices();
		ContentList cl = NorriTixActivity.singletone.getMusicList();
		if(cl!=null){
			ArrayList<ContentItem> musicList =cl.getList();
			for(ContentItem ci : musicList)
				ci.clearSelected();
		}
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}
	
	/**
	 * Back in single-choice mode, a tap plays a song instead of toggling it.
	 */
	public void cancelMultipleSelect(){

		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Results keep the order of the shared music list.
	 */
	public ArrayList<ContentItem> getSelected(){
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		// don't cache this.
		ArrayList<ContentItem> list = NorriTixActivity.singletone.getMusicList().getList();
		for(ContentItem ci : list){
			if(ci.getSelected())
				items.add(ci);
		}
		return items;
	}
	
	/**
	 * Gives "N" plus the song label for more than one selected song, that song's title for exactly
	 * one, and an empty string for none.
	 */
	private String getMenuTitle(){
		String title="";
		ArrayList<ContentItem> selected = getSelected();
		if(selected.size()>1)
			title=new String(selected.size()+" "+mListView.getContext().getString(R.string.title_song));
		if(selected.size()==1){
			title=selected.get(0).getTitle();
		}
		return title;
	}
	
	/**
	 * Acts only when the list tag holds a bundle with a ContentType, which the long-press
	 * listeners put there. The items come from the stored cover position if "item" is present,
	 * otherwise from the current selection, and "multiple" is set when there is more than one.
	 */
	public void menuItemCommandHandler(MenuItem item){
		ListView mListView =this.mListView;
		if (mListView!=null && mListView.getTag()instanceof Bundle){
			Bundle b =(Bundle)mListView.getTag();

			if (b!=null && b.containsKey("ContentType")){			
				ArrayList<ContentItem> items=new ArrayList<ContentItem>();
				if(b.containsKey("item")){
					ContentList songs = (ContentList) this.getCoverFlowAdapter().getItem(b.getInt("item"));
					if(songs!=null && songs.getList().size()>0)
						items = songs.getList();
				} else items = getSelected();
				if(items.size()>0){
				b.putSerializable("items", items);
				if(items.size()>1)
					b.putBoolean("multiple", true);
				}
				switch(item.getItemId()){
				case R.id.menu_share:
					// Returns before the action mode is finished, so the mode stays open for this
					// item.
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
					// The transfer dialog opens only when there is something to transfer.
					if(items.size()>0){
						b.putString("title", mListView.getContext().getString(R.string.label_transfer_to));
						b.putInt("transfer", 1);
						NorriTixActivity.singletone.showDialog(10006, b);
					}
					break;
				case R.id.menu_play:
					// A null item makes playback start at index 0.
					playItems(null, items);
					break;
				case R.id.menu_add_to_playlist:
					b.putSerializable("destinationNode",NodeFactory.getNodeType( NorriTixActivity.singletone.getCurrentNode()));
					b.putSerializable("destinationNodeId",NorriTixActivity.singletone.getCurrentNode().getNodeId());
					b.putString("title", mListView.getContext().getString(R.string.label_add_to_playlist));
					NorriTixActivity.singletone.showDialog(10007, b);
					break;
				default:
					Toast.makeText(mListView.getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
					break;
				
				}
				// Every handled command except share ends the action mode.
				if (getActionMode() != null){
					getActionMode().finish();
				}
			}
		}	
	}
	
	/**
	 * Reacts when a cover is selected: it queues the details rebuild, shows the group's key as the
	 * caption and remembers the position.
	 */
	class DefaultCoverFlowItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {
			try {
				ContentList songs = (ContentList) parent.getAdapter().getItem(position);
				UpdateListRunnable runnable = new UpdateListRunnable(songs.getList(), mListView);
				NorriTixActivity.singletone.getHandler().post(runnable);
				if (mCoverFlowInfo!=null && getSource()!=null){
					// The caption is the TreeMap key at the same index as the cover position.
					mCoverFlowInfo.setText(getSource().getList().keySet().toArray()[position].toString());
				}
				lastSelectedIndex=position;
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	
	/**
	 * In multi-choice mode a tap toggles the song, and only when an action bar and action mode
	 * exist; it returns without ending the mode. Otherwise the tapped song becomes the only
	 * selection, the whole music list plays from it, and the action mode ends.
	 */
	class DefaultMusicItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
		
			try {
				ListView lv = (ListView) parent;
				ContentItem ci = (ContentItem) lv.getItemAtPosition(position);
				NorriTixActivity.singletone.setLastSelelectedItem(ci);
				if(lv.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){
					if(NorriTixActivity.usesActionBar() && getActionMode()!=null){
						ci.toggleSelected();
						getActionMode().setTitle(getMenuTitle());
					}
					return;
				} 

				deselectAll();
				ci.setSelected();
				playItems(ci ,NorriTixActivity.singletone.getMusicList().getList());

			} catch(Exception e){
				e.printStackTrace();
			}
			if (getActionMode() != null)
				getActionMode().finish();
		}
	}
}
