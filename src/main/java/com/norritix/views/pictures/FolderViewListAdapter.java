/*
 * Feeds an expandable list of picture folders: each group is a Playlist from the ListOfPlaylists
 * and each child is a PhotoItem inside it. Lookups and counts walk two list levels and turn a null
 * or out-of-range position into a null item or a zero count, with a printed trace. Child rows show
 * name, size, extension, date and a thumbnail, and recolour themselves for the selection state.
 * Group rows show the folder name and its picture count. Whether thumbnails come from an
 * asynchronous loader or a direct load depends on whether the activity's current node is
 * asynchronous.
 */
package com.norritix.views.pictures;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.jalrorio.providers.CommonItemHolder;
import com.jalrorio.providers.ImageDownloader;
import com.jalrorio.providers.ListOfPlaylists;
import com.jalrorio.providers.PhotoItem;
import com.jalrorio.providers.Playlist;

import java.text.SimpleDateFormat;

public class FolderViewListAdapter extends BaseExpandableListAdapter {
	private NorriTixActivity activity;
	private ListOfPlaylists playlists;
	private LayoutInflater li;
	
	public FolderViewListAdapter(NorriTixActivity c, ListOfPlaylists pl) {
		super();
	
		this.activity = c;
		this.playlists = pl;
		
		li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {		
		Object pi = null;		
		try{
			// The group index picks the folder and the child index picks the photo; any failure
			// leaves pi null.
			pi = playlists.getList().get(groupPosition).getList().get(childPosition);			
		}
		catch( NullPointerException ex) {
			ex.printStackTrace();
		}
		catch( IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}		
		return pi;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		View v = convertView;
		try {
		
			// This check sits inside the try: a null list returns null, while any later failure
			// returns the row as far as it was bound.
			if(playlists == null)
				return null;
			PhotoItemHolder ih;	
			if (v == null) {	        
				v = li.inflate(R.layout.pictures_details_item, null);            
				ih = new PhotoItemHolder();        
				ih.childPosition = childPosition;
				ih.groupPosition = groupPosition;
				ih.nameTV = (TextView) v.findViewById(R.id.TextView01);
				ih.sizeTV = (TextView) v.findViewById(R.id.TextView03);
				ih.typeTV = (TextView) v.findViewById(R.id.TextView04);
				ih.dateTV = (TextView) v.findViewById(R.id.TextView05);
				ih.iv = (ImageView) v.findViewById(R.id.ImageView01);     
				v.setTag(ih); 
			}
			else{
				ih = (PhotoItemHolder)v.getTag();            
			}
			
			// Positions are written again on every bind, so a recycled holder names the row it now
			// shows rather than the one it was created for.
			ih.childPosition = childPosition;
			ih.groupPosition = groupPosition;
			
			PhotoItem pi = (PhotoItem)getChild(groupPosition, childPosition);
			
			// Both branches set the background and all four text colours, since a recycled row
			// would otherwise keep the colours of the last photo it showed.
			if(pi.getSelected()) {
				v.setBackgroundColor(Color.BLACK);
				ih.nameTV.setTextColor(Color.WHITE);
				ih.sizeTV.setTextColor(Color.WHITE);
				ih.typeTV.setTextColor(Color.WHITE);
				ih.dateTV.setTextColor(Color.WHITE);
			} else {
				v.setBackgroundResource(R.drawable.list_bkg);
				ih.nameTV.setTextColor(Color.BLACK);
				ih.sizeTV.setTextColor(Color.BLACK);
				ih.typeTV.setTextColor(Color.BLACK);
				ih.dateTV.setTextColor(Color.BLACK);
			}
			
			ih.nameTV.setText(pi.getTitle());
	        ih.sizeTV.setText(pi.getFormattedFileSize());
	        ih.typeTV.setText(pi.getExtension());
	        // sdf is a field initialised when the adapter is built, so it is ready here; its
	        // pattern gives an abbreviated month name, the day and a four-digit year.
	        ih.dateTV.setText(sdf.format(pi._getDate()));
		    
			if( activity.getCurrentNode().isAsync()) {						
				
				// setImageAsync takes a CommonItemHolder rather than this adapter's holder, so the
				// ImageView is wrapped in a new one on every bind.
				CommonItemHolder cih = new CommonItemHolder();
				cih.iv = ih.iv;
				ImageDownloader.setImageAsync(activity, activity.getCurrentNode(), pi, cih, pi.getID(), null);								
			}
			else {
			
				// Synchronous nodes load on the calling thread; when no bitmap comes back, the
				// default photo is shown.
				Bitmap b = activity.getCurrentNode().loadThumbnailImage(pi);
				if(b != null)
					ih.iv.setImageBitmap(b);
				else
					ih.iv.setImageResource(R.drawable.default_photo);
			}	
			
	    } catch (Exception ex) {        	
        	ex.printStackTrace();
        }
		
		return v;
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
			// Checks both levels, so a list object without an inner list counts as empty instead
			// of throwing.
			if( playlists!=null && playlists.getList() != null) 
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

	private SimpleDateFormat sdf = new SimpleDateFormat ("MMM d, yyyy");
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		System.out.println(groupPosition);
		
		View v = convertView;		
		if(playlists == null) {
			return null;
		}
		
		PlaylistItemHolder ih;		
		if (v == null) {	        
			v = li.inflate(R.layout.pictures_folder_item, null);            
			ih = new PlaylistItemHolder();                             
			ih.nameTV = (TextView) v.findViewById(R.id.TextView01);
			ih.countTV = (TextView) v.findViewById(R.id.TextView02);                       
			v.setTag(ih); 
		}
		else{
			ih = (PlaylistItemHolder)v.getTag();
		}
        // Set on every bind, unlike on creation only, so a recycled group row's holder names its
        // current group.
        ih.groupPosition = groupPosition;
        
		try{
	        Playlist pl = (Playlist)getGroup(groupPosition);	        
	        ih.nameTV.setText(pl.getName());
	        // The count is inserted into a string resource through String.format, with the
	        // folder's size as the only argument, so the wording lives in the resources.
	        ih.countTV.setText( String.format(li.getContext().getString(R.string.album_title_num_pictures_subtitle),pl.getList().size()));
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

	public class PhotoItemHolder
	{
		public TextView nameTV;
		public TextView sizeTV;
		public TextView typeTV;
		public TextView dateTV;
		public ImageView iv;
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
