/*
 * Fills an ArrayAdapter list with song rows showing title, artist and album. The checked state is
 * taken from the hosting ListView, not from the items. prepareView runs before the text is set and
 * decides both the check marks and the background, so a recycled row drops the look of the
 * position it showed before.
 */
package com.norritix.views.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norritix.R;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.SongItem;

import java.util.ArrayList;

public class SongsViewListAdapter extends ArrayAdapter<ContentItem> {

	private ArrayList<ContentItem> items;
	Context context;
	LayoutInflater li;
	
	class ItemHolder 
	{		
	    public View view;
	    public TextView song;
	    public TextView artist;
	    public TextView album;
		public int position;
		public boolean selected;
		public Button bgBtn;
		
	}	
	
	int prev = -1;
	
	public SongsViewListAdapter(Context context,  ArrayList<ContentItem> items) {
		super(context, R.layout.music_song_item, items);
		this.items = items;
		this.context = context;
		li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup par)
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());		
		View v = convertView;		
		if (v == null)
		{	        
			v = inflater.inflate(R.layout.music_song_item, null);	
			ItemHolder ih = new ItemHolder();
            ih.position = position;
            v.setTag(ih);
		}
		else{
			ItemHolder ih = (ItemHolder)v.getTag();
		}
		prepareView(par, v, position);	
		CheckedTextView titleTextView =(CheckedTextView)v.findViewById(R.id.SongNameLabel);
	    CheckedTextView artistTextView =(CheckedTextView)v.findViewById(R.id.SongArtistLabel);
	    CheckedTextView albumTextView =(CheckedTextView)v.findViewById(R.id.SongAlbumLabel);
	    
	    
	    // Reads the item while holding the list's monitor, so code that also synchronizes on this
	    // list cannot change it during the read.
	    synchronized(items) {
	    	
	    	SongItem simpleSong = (SongItem)items.get(position);
	    
		    // A null entry leaves the labels with whatever a recycled row showed before.
		    if (simpleSong != null) {		        	
		    	
		    	if(titleTextView!=null) 
			    	titleTextView.setText(simpleSong.getTitle());
			    if(artistTextView!=null) artistTextView.setText(simpleSong.getArtist());
			    if(albumTextView!=null) albumTextView.setText(simpleSong.getAlbum());
	        }
	    }

		return v;		
	}

	/**
	 * Only a ListView parent supplies checked state; with any other parent every row is unchecked
	 * and striped.
	 */
	private void prepareView(ViewGroup par, View v, int index) {
		
		boolean checked = false;
		if(par instanceof ListView) {
			ListView lv = (ListView) par;
			checked = lv.isItemChecked(index);
			
			if (v instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout)v;
				int chLen = ll.getChildCount();
				// Only direct children of a LinearLayout root are visited; Checkable views nested
				// deeper keep their old state.
				for(int i=0; i<chLen; i++){
					View w = ll.getChildAt(i);
					if(w instanceof Checkable) {
						((Checkable)w).setChecked(checked);
					}
				}
				
				if(checked){
					ll.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_checked_background));
				}
			} 
		}
		// Unchecked rows alternate by position: index 0 gets the even colour and index 1 the odd
		// colour. Checked rows get the checked colour only when the root is a LinearLayout.
		if(!checked){
			if (index%2 !=0) {
				v.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_odd_background));
			} else {
				v.setBackgroundColor(getContext().getResources().getColor(R.color.list_item_even_background));						
			}
		}
	}	
}
