/*
 * Binds song rows for a checkable list, each showing a song's title, artist and album. The base
 * CheckableListAdapter's prepareView is applied before the text is filled in. Holder tags carry
 * only the position the row was first created for.
 */
package com.norritix.views.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.norritix.R;
import com.norritix.core.CheckableListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

public class SongsListAdapter extends CheckableListAdapter  {

	public class ItemHolder
	{		
		public int index;		
	}	
	
	public SongsListAdapter(Context context, ArrayList<ContentItem> items)
	{
		super(context, R.layout.music_song_item, items);
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = null;
		try
		{			
			LayoutInflater inflater = LayoutInflater.from(getContext());		
			View v = convertView;		
			if (v == null)
			{	        
				v = inflater.inflate(R.layout.music_song_item, null);	
				ItemHolder ih = new ItemHolder();
	            ih.index = position;
	            v.setTag(ih);
			}
			else
			{
				ItemHolder ih = (ItemHolder)v.getTag();
			}
			
			CheckedTextView titleTextView =(CheckedTextView)v.findViewById(R.id.SongNameLabel);
		    CheckedTextView artistTextView =(CheckedTextView)v.findViewById(R.id.SongArtistLabel);
		    CheckedTextView albumTextView =(CheckedTextView)v.findViewById(R.id.SongAlbumLabel);
			    
	        // getItem comes from the base adapter, and the song object itself serves as the lock,
	        // so its fields are read while no other thread synchronizing on that song is inside
	        // its block.
	        SongItem simpleSong = (SongItem)getItem(position);
	        String[] col = null;
	        
	        synchronized(simpleSong)
	        {
		        prepareView(parent, v, position, simpleSong);
		        if (simpleSong != null) {		        	
		        	// Column order in the array is title, artist, album, matching the indexes 0 to
		        	// 2 read below.
		        	col = getColumnVaules(simpleSong);
		        }
		        
		        if(titleTextView!=null) titleTextView.setText(col[0]);	        
		        if(artistTextView!=null) artistTextView.setText(col[1]);
		        if(albumTextView!=null) albumTextView.setText(col[2]);
	        }
	        view = v;
		}
		catch (Exception ex) 
		{
        	// Any failure is printed, and an unbound row is returned in place of the bound one.
        	ex.printStackTrace();
        	view = convertView != null ? convertView
        			: LayoutInflater.from(getContext()).inflate(R.layout.music_song_item, parent, false);
        }
		return view;
	}
	
	
    /**
     * Keeps the three displayed strings together; changing their order here changes which label
     * receives which field.
     */
    String[] getColumnVaules(SongItem simpleSong)
  	{
  		return new String[]{ simpleSong.getTitle(), simpleSong.getArtist(), simpleSong.getAlbum() };
  	}  
}
