/*
 * Shows the activity's photo list in a cover-flow widget, with a caption giving the name, size,
 * type and date of the selected picture. A tap opens the full-size view for that photo. A long
 * press selects it and builds a Bundle describing that single item, then either stores it as the
 * cover flow's tag for the action bar or shows a dialog. menuItemCommandHandler reads that tag to
 * run share, delete, transfer, slideshow or album actions. A position saved in lastPosition lets
 * setFirstVisiblePosition be called before data arrives, and updateAdapter applies it once the
 * adapter exists.
 */
package com.norritix.views;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.pictures.CoverFlowListAdapter;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;

import java.text.DateFormat;
import java.util.ArrayList;

public class PicturesFlowView extends DefaultView {
	
    private PicturesCoverFlow mCoverFlow;
    private TextView mImageNameView;
    private TextView mImageSizeView;
    private TextView mImageTypeView;
    private TextView mImageDateView;
	private CoverFlowListAdapter adapter;
	private NorriTixActivity activity;
	/**
	 * Holds a scroll position waiting to be applied; -1 means none is pending.
	 */
	private int lastPosition = -1;
    
	public PicturesFlowView(View view, RelativeLayout parent, NorriTixActivity activity) {
		super(view, parent);
		
		try {
			
			this.activity = activity;
			
	        mCoverFlow = (PicturesCoverFlow) view.findViewById(R.id.pictures_flow_coverflow);

	        mCoverFlow.setCallbackDuringFling(false);	     
	        
	        mCoverFlow.setOnItemSelectedListener(mItemSelectedListener);
	        
	        mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
		        	
		        	// The tap position indexes the static photo list directly, and the item there
		        	// is cast to PhotoItem.
		        	PicturesFullsizeView picturesFullsizeView = NorriTixActivity.singletone.getPicturesFullsizeView();	        	
		        	picturesFullsizeView.openFullScreenActivity(11004,
		        			(PhotoItem)(NorriTixActivity.getPhotoList().getList().get(arg2)), null);	        	
				}	        	
	        });
	        
	        mCoverFlow.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					Bundle b = new Bundle();
					String title = parent.getContext().getString(R.string.title_picture);		
					
					ContentItem ci = NorriTixActivity.getPhotoList().getList().get(position);				
					// deselectAll does nothing in this class, so this step only sets the
					// long-pressed item's flag.
					deselectAll();
					ci.setSelected();
					b.putSerializable("item", ci);
					b.putSerializable("ContentType", ContentItem.ContentType.Photo);
					b.putString("title", title);
					
					// The "items" list always holds just the long-pressed photo.
					ArrayList<ContentItem> items = new ArrayList<ContentItem>();
					items.add(ci);
					b.putSerializable("items", items);
					
					NorriTixActivity.singletone.setLastSelelectedItem(ci);
					//long press context menu.
					
					if(NorriTixActivity.usesActionBar()) {
						mCoverFlow.setTag(b);
						NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.PICTURES_FLOW_VIEW
								, R.menu.pictures_action_bar_menu_single
								, title);
					} else {
						NorriTixActivity.singletone.showDialog(10014, b);	
					}
					
					return true;
				}
	        	
	        });

	        
	        mImageNameView = (TextView) view.findViewById(R.id.PicturesFlowImageName);
	        mImageSizeView = (TextView) view.findViewById(R.id.PicturesFlowImageSize);
	        mImageTypeView = (TextView) view.findViewById(R.id.PicturesFlowImageType);
	        mImageDateView = (TextView) view.findViewById(R.id.PicturesFlowImageDate);
      
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	
    /**
     * Reads the item from the widget's adapter rather than from the photo list, and ignores
     * anything that is not a ContentItem.
     */
    AdapterView.OnItemSelectedListener mItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        	Object o = parent.getAdapter().getItem(position);
        	if (o instanceof ContentItem) {
        		ContentItem ci = (ContentItem) o;
        		
        		NorriTixActivity.singletone.setLastSelelectedItem(ci);
	        	String title = ci.getTitle();
	        	// Titles longer than 20 characters are cut, e.g. a 25-character name shows only
	        	// its first 20.
	        	if (title.length() > 20) {
	        		title = title.substring(0, 20);
	        	}		        	
		        	
				mImageNameView.setText(title);		                 
				mImageSizeView.setText(ci.getFormattedFileSize());
				mImageTypeView.setText(ci.getExtension());
				
		        if (ci instanceof PhotoItem) {		             
		             PhotoItem pi = (PhotoItem) ci;
		             // If the date cannot be read or formatted, the date field is left blank
		             // instead of keeping the previous photo's date.
		             try {
			             mImageDateView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(pi._getDate()));
	           	} catch(Exception e)
	           	{
	           		mImageDateView.setText("");
	           		}
		        }
        	}
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
	
	public void updateAdapter(ArrayList<ContentItem> items) {
		try {
			mCoverFlow.setAdapter(adapter = new CoverFlowListAdapter(activity, items));
			// Applies a pending position without animation and then clears it; any exception
			// during this is silently ignored.
			if (lastPosition != -1) {
				mCoverFlow.setSelection(lastPosition, false);
				lastPosition = -1;
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
	public BaseAdapter getAdapter () {
		return adapter;
	}

	@Override
	public void resetData() {
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		// Builds the empty adapter directly and skips the lastPosition handling, so a pending
		// position survives the reset.
		mCoverFlow.setAdapter(adapter = new CoverFlowListAdapter(activity, items));
		cancelMultipleSelect();
		deselectAll();
	}
	
	public int getItemIndex () {
		return mCoverFlow.getSelectedItemPosition();
	}

	@Override
	public void cancelMultipleSelect() {
		return;
	}

	public void setFirstVisiblePosition(int pos) {
		// Without an adapter the position is only remembered. With one, a pending position wins
		// over pos, e.g. a pending 4 and a call with 7 scroll to 4.
		if (mCoverFlow.getAdapter() == null) {
			//will do the scroll when data is available
			lastPosition = pos;
			return;
		}
		if (lastPosition == -1) {
			lastPosition = pos;
		}
		mCoverFlow.setSelection(lastPosition);
		lastPosition = -1;
	}
	
	/**
	 * Reports the centred item rather than the leftmost visible one.
	 */
	public int getFirstVisiblePosition() {
		return mCoverFlow.getCenterPosition();
	}
	
	@Override
    public void menuItemCommandHandler(MenuItem item) {
		final NorriTixActivity activity = NorriTixActivity.singletone;
		// Expects the Bundle stored by the long-press handler as the cover flow's tag.
		Bundle args = (Bundle) mCoverFlow.getTag();
		if(args.containsKey("ContentType")) {
			final ContentItem ci = (ContentItem)args.getSerializable("item");
			ArrayList<ContentItem> items = (ArrayList<ContentItem>)args.getSerializable("items");
        	switch (item.getItemId()) {
            	case R.id.menu_share: {
    		    	return;
    		    }
    			case R.id.menu_share_as_email: {
    				args.putBoolean("shareAsEmail", true);
    				NorriTixActivity.singletone.showShareDialog(args);
    				break;
    			}
    			case R.id.menu_share_as_mms: {
    				args.putBoolean("shareAsEmail", false);
    				NorriTixActivity.singletone.showShareDialog(args);
    				break;
    			}
    			case R.id.menu_delete: {
    				NorriTixActivity.singletone.showDialog(10025, args);	                		
    				break;
    			}
    			case R.id.menu_transfer_to: {
    				args.putString("title", mCoverFlow.getContext().getString(R.string.label_transfer_to));
    	    		args.putInt("transfer", 1);
    	    		NorriTixActivity.singletone.showDialog(10006, args);	                		
    				break;
    			}
    			case R.id.menu_slideshow:
    				// The slideshow receives the single-item list and the long-pressed photo.
    				activity.openSlideShow(items, ci);
    				break;
    			case R.id.menu_album: {                		
    				args.putSerializable("destinationNode", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
    				args.putSerializable("destinationNodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());
    				// The dialog title is taken from the chosen menu item's label.
    				args.putString("title", item.getTitle().toString());
    				NorriTixActivity.singletone.showDialog(10007, args);
    				break;
    			} 
        	}
        	
        	// Reached for every command except share, including unknown ids, which match no case.
        	if(getActionMode() != null) {
        		getActionMode().finish();
        	}  
		}
	}

	/**
	 * Selection is not tracked in this view, so deselectAll does nothing and getSelected returns
	 * null.
	 */
	@Override
	public void deselectAll() {}
	
	@Override
	protected ArrayList<ContentItem> getSelected() {
		return null;
	}
}
