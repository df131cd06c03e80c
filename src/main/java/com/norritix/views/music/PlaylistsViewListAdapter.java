/*
 * Feeds an expandable list in which each group is a playlist taken from the ListOfPlaylists and
 * each child is one song of that playlist. The count and lookup methods walk playlists.getList()
 * and then the playlist's own list. A null or out-of-range lookup becomes a zero count or a null
 * item, with a printed trace. Row views are recycled through holder objects kept in the view tag,
 * so each bind repaints a recycled row. Song rows are highlighted by comparing each song's URI
 * with the song the playback service reports as current.
 */
package com.norritix.views.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritix.PlaybackService;
import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.Playlist;
import com.jalrorio.providers.SongItem;

public class PlaylistsViewListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private ListOfPlaylists playlists;
	private LayoutInflater li;

	public PlaylistsViewListAdapter(Context c, ListOfPlaylists pl) {
		super();
	
		this.context = c;
		this.playlists = pl;
		
		li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		
		Object si = null;
		
		try{
			// Goes two levels deep: the group index picks the playlist and the child index picks
			// the song; a missing list or a bad index leaves si null.
			si = playlists.getList().get(groupPosition).getList().get(childPosition);			
		
		}
		catch( NullPointerException ex) {
			ex.printStackTrace();
		}
		catch( IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		
		return si;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, so they shift when songs are added or removed, which is why
		// hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View v = convertView;
		
		if(playlists == null)
			return null;
		
		// The cast accepts the null that getChild returns for a bad position; that null then fails
		// inside the try below, and the row is returned without new text.
		ContentItem data = (ContentItem)getChild(groupPosition, childPosition);
		
		SongItemHolder ih;
		
		// A new row is inflated once and its three labels are cached in a holder stored as the
		// tag; recycled rows reuse that holder instead of searching the view tree again.
		if (v == null) {        
			v = li.inflate(R.layout.music_song_item, null);            
			ih = new SongItemHolder();
			ih.rootRL = (LinearLayout)v;            
			ih.albumTV = (CheckedTextView) v.findViewById(R.id.SongAlbumLabel);
			ih.artistTV = (CheckedTextView) v.findViewById(R.id.SongArtistLabel);
			ih.titleTV = (CheckedTextView) v.findViewById(R.id.SongNameLabel);            
			v.setTag(ih);        
		}        
		else{            
			ih = (SongItemHolder)v.getTag();            
		}
		
        try{
	        SongItem si = (SongItem)data;
	        
	        ih.albumTV.setText(si.getAlbum());
	        ih.artistTV.setText(si.getArtist());
	        ih.titleTV.setText(si.getTitle());            
			
			ih.childPosition = childPosition;
			ih.groupPosition = groupPosition;
			
			boolean checked = false;
			
			// A row is drawn checked when the song is selected or is the one now playing.
			if(data.getSelected() || isPlaying(si))
				checked = true;
			
			// Colour precedence: playing beats selected, and selected beats the alternating
			// stripe. For example, a song that is neither playing nor selected gets the white
			// background at childPosition 4 and keeps the gray default at childPosition 3.
			int color = R.color.songs_list_gray_bg; 
			
			if(isPlaying(si)) {
				if(si.getSelected()) {
					color = R.color.list_item_now_playing_selected_background;
				} else {
					color = R.color.list_item_now_playing_background;
				}
			} else if (si.getSelected()) {
				color = R.color.songs_list_black_bg;
			} else if (childPosition % 2 == 0) {
				color = R.color.songs_list_white_bg;
			}
			    
			// getColor resolves the colour resource id to the actual colour value from the current
			// resources.
			ih.rootRL.setBackgroundColor(context.getResources().getColor(color));
			ih.titleTV.setChecked(checked);
			ih.artistTV.setChecked(checked);
			ih.albumTV.setChecked(checked);
			
        }
        
        catch (Exception ex) {        	
        	ex.printStackTrace();
        }
		
		return v;
	}
	
	/**
	 * Compares URIs rather than object identity, so a song counts as playing even when the
	 * playback service holds a different SongItem instance. Any exception on the way, such as no
	 * service instance or no current song, is swallowed and treated as not playing.
	 */
	private boolean isPlaying(SongItem si) {

		boolean isSame = false;

		try{
			isSame = PlaybackService.singletone.getPlayback().getCurrentSong().getUri().equals(si.getUri());
		} 
		catch (Exception ex) {}
		
		return isSame;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		
		int childCount = 0;

		try{
			// Zero when there is no list; a bad group index also ends as zero after the trace.
			childCount = playlists==null ? 0 : playlists.getList().get(groupPosition).getList().size();
		}
		catch( NullPointerException ex) {
			ex.printStackTrace();
		}
		catch( IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return childCount;
	}

	@Override
	public Object getGroup(int groupPosition) {		
		
		Object o = null;
		
		try{
			if( playlists!=null) 
				o = playlists.getList().get(groupPosition);			
		}
		catch( NullPointerException ex) {
			ex.printStackTrace();
		}
		catch( IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		
		return o;
	}

	@Override
	public int getGroupCount() {
		int size = 0;
		
		try{
			if( playlists!=null) 
				size = playlists.getList().size();
		}
		catch( NullPointerException ex) {
			ex.printStackTrace();
		}
		catch( IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		
		return  size;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		View v = convertView;
		
		if(playlists == null)
			return null;
		
		PlaylistItemHolder ih;
		
		if (v == null) {	  	
			v = li.inflate(R.layout.music_playlist_item, null);
			ih = new PlaylistItemHolder();
			ih.groupPosition = groupPosition;
			ih.nameTV = (TextView) v.findViewById(R.id.TextView01);
			ih.countTV = (TextView) v.findViewById(R.id.TextView02);
			v.setTag(ih); 
		}
		else{
			ih = (PlaylistItemHolder)v.getTag();
		}
		
		try{
	        Playlist pl = (Playlist)getGroup(groupPosition);	        
	        ih.nameTV.setText(pl.getName());
	        // The text is the playlist's current size followed by a fixed English suffix; a
	        // playlist of 12 songs shows "12 Songs".
	        ih.countTV.setText( pl.getList().size()+" Songs");

		}		
        catch (Exception ex) {        	
        	ex.printStackTrace();
        }
		
		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


    /** ViewHolder used for caching list item views to speed up the scrolling.
    */
	public class SongItemHolder
	{
	    public LinearLayout rootRL;
	    public CheckedTextView titleTV;
	    public CheckedTextView artistTV;
	    public CheckedTextView albumTV;
	    public Button bgBtn;
	    /**
	     * These positions are rewritten on each bind that gets this far, so they name the row the
	     * view currently shows.
	     */
	    public int groupPosition;
	    public int childPosition;
	}

	public class PlaylistItemHolder
	{
		public TextView nameTV;
		public TextView countTV;
		public int groupPosition;		
	}

}
