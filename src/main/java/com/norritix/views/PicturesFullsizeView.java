/*
 * Shows one picture at full size inside a layout passed in by the caller, and routes taps and long
 * presses on that picture to other screens. A tap opens PictureFullScreenActivity with the image
 * view's item list. A long press builds a Bundle with title, index, a one-item list and content
 * type, then either shows a dialog or stores the Bundle as the image view's tag and starts an
 * action mode. menuItemCommandHandler later reads that tag to share, delete, transfer, crop,
 * rotate or start a slideshow. showView loads the last selected photo, and hideView releases the
 * loaded images.
 */
package com.norritix.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.pictures.CropImage;
import com.norritix.views.pictures.FullsizeImageView;
import com.norritix.views.pictures.PictureFullScreenActivity;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.PhotoItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Class PicturesFullsizeView.
 */
public class PicturesFullsizeView extends DefaultView
{
    
    /** The layout that holds the image view. */
    private RelativeLayout pictureRL;
    
    /** The fullsize image view. */
    private FullsizeImageView fullsizeImageView;
    
    /**
     * Picks who shows the long-press dialog: 11004, the same code a tap passes to
     * openFullScreenActivity, sends it to PictureFullScreenActivity; any other value, such as this
     * default, leaves it to NorriTixActivity.
     */
    private int  activityType=11000;
    /**
     * Instantiates a new pictures fullsize view.
     *
     * @param view the view
     * @param parent the parent
     */
    public PicturesFullsizeView(View view,RelativeLayout parent)
    {
        super(view,parent);
        pictureRL=(RelativeLayout)view.findViewById(R.id.PictureRelativeLayout);
        fullsizeImageView=new FullsizeImageView(view.getContext());
        fullsizeImageView.setClickable(true);
        fullsizeImageView.setBackgroundDrawable(null);
        
        // Both -1 values equal ViewGroup.LayoutParams.MATCH_PARENT, so the image view fills the
        // picture layout.
        pictureRL.addView(fullsizeImageView, -1, -1);
        
        fullsizeImageView.setClickable(true);
        fullsizeImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// While a full-screen activity instance exists, the tap does nothing, so a second
				// one is not stacked on top.
				if(PictureFullScreenActivity.singletone!=null)
					return;
				  if(fullsizeImageView.getItems()!=null)
					{
						ContentItem item=fullsizeImageView.getItems().get(fullsizeImageView.getImgInd());
						NorriTixActivity.singletone.setLastSelelectedItem(item);
						 
						 openFullScreenActivity(11004,(PhotoItem)item,fullsizeImageView.getItems());
					}
			}
		});
        
        fullsizeImageView.setLongClickable(true);
        fullsizeImageView.setOnLongClickListener(new View.OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {

				Bundle b=new Bundle();
				ContentList pictures=NorriTixActivity.getPhotoList();
				
				int ind=0;
				
				ContentItem item=null;
				
				if(fullsizeImageView.getItems()!=null)
				{
					item=fullsizeImageView.getItems().get(fullsizeImageView.getImgInd());

					// The index is the item's position in the global photo list, not in the image
					// view's own items.
					ind=pictures.find(item);
				}
				else if(fullsizeImageView.getTag()!=null)
				{
					// The tag is cast to a Bundle; the index stays 0 unless the Bundle holds
					// "ImageInd".
					Bundle args=(Bundle)fullsizeImageView.getTag();
					if(args.containsKey("ImageInd"))
					   ind=args.getInt("ImageInd");
					   // This assignment is outside the if above, so it runs whenever the tag
					   // branch is taken, whether or not "ImageInd" is present.
					   item=getCurrentItem();
				}
				String title=v.getContext().getString(R.string.title_picture);
		         b.putString("title",title);
		         b.putInt("item",ind);
		         ArrayList<ContentItem> items=new ArrayList<ContentItem>();
		         // If neither branch ran, item is still null and the list holds a single null
		         // entry.
		         items.add(item);
				 b.putSerializable("items",items);
		         b.putSerializable("ContentType",ContentItem.ContentType.Photo);
		 		if(activityType==11004)
				  PictureFullScreenActivity.singletone.showDialog(10012,b);
				else if(NorriTixActivity.usesActionBar())
		        {
			  	    // Stored so menuItemCommandHandler can read the same Bundle when an action bar
			  	    // item is chosen.
			  	    fullsizeImageView.setTag(b);
					NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.PICTURES_FULLSIZE_VIEW,  R.menu.pictures_fullsize_action_bar_menu, title);
		         }

				 else
				 
					NorriTixActivity.singletone.showDialog(10012,b);
					
		        return true;
			} 
        	
        	
        });
    }
    
    /**
     * Gets the fullsize image view.
     *
     * @return the fullsizeImageView
     */
    public FullsizeImageView getFullsizeImageView() {
        return fullsizeImageView;
    }
    
    
    /**
     * Update adapter.
     *
     * @param items the items
     */
    public void updateAdapter(ArrayList<ContentItem> items)
    {
        
        try
        {
            fullsizeImageView.setItems(items);
        }
        
        catch(Exception ex)
        {
            // Any failure in setItems is printed and not rethrown to the caller.
            ex.printStackTrace();
        }
        
    }
    /*
     * Opens the crop screen for a local picture
     */
    public void openCropActivity(Activity parent,int activityCode,ContentItem pi)
	{
		// The view is hidden before the local check, so a server item leaves it hidden without
		// starting the crop screen.
		hideView();
		boolean fromServer=false;
		if(!pi.getNode().isLocalNode())
		{
			fromServer=true;
		}

       if(!fromServer)
    	{
			Intent gallery = new Intent(
					NorriTixActivity.singletone, CropImage.class);
			

			Bundle b = new Bundle();

			b.putString("PhotoItem", pi.getUri());
			b.putBoolean("setWallpaper", false);
			b.putBoolean("noFaceDetection", true);
			b.putString("path", pi.getUri());
			// before calling intent to generate new filename 
			
			String filePath=pi.getUri();
			// Splits off the extension to build a free name, e.g. "/sdcard/a.jpg" gives
			// "/sdcard/a" and "jpg", then tries "/sdcard/a(1).jpg", "/sdcard/a(2).jpg" and so on
			// until no such file exists; a path without a dot yields names ending in "(1).".
			int  dotPos=filePath.lastIndexOf('.');
			String fileExt="";
			if(dotPos>=0)
			{
				fileExt=filePath.substring(dotPos+1);
				filePath=filePath.substring(0,dotPos);
			}
			int i=1;			
			String newFileName;
			File file;
			do
			{
				newFileName=filePath+"("+Integer.toString(i)+")."+fileExt;
				file= new File(newFileName);
				i++;
			}while(file.exists());
			
			try {
				// Creates an empty file to reserve the chosen name before CropImage runs; if
				// creation fails, the error is printed and the crop screen still opens.
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			
			try {
				// The output Uri is parsed from a plain file path, so it carries no scheme.
				b.putParcelable("output", Uri.parse(newFileName));
				b.putString("outputFormat", "JPEG");

			} catch (Exception e) {

				e.printStackTrace();

			}
			gallery.putExtras(b);

			parent.startActivityForResult(gallery, activityCode);
				
    	}
	
	}    
	 
	
  /*
     * Opens the full screen picture activity
     */
	public void openFullScreenActivity(int activityCode,PhotoItem pi,ArrayList<ContentItem> items)
	{
		Intent gallery = new Intent(NorriTixActivity.singletone, PictureFullScreenActivity.class);

		Bundle b=new Bundle();
		b.putString("path", pi.getUri());
		// The item list reaches the activity through a static field rather than the Bundle; only
		// the path goes in the extras.
		PictureFullScreenActivity.publicItems=items;
		
        gallery.putExtras(b);
        hideView();
        NorriTixActivity.singletone.startActivityForResult(gallery, activityCode);
	}
    

	/* (non-Javadoc)
	 * @see com.norritix.views.DefaultView#hideView()
	 */
	@Override
	public void hideView()
	{
		// Images are released before the base class hides the view.
		fullsizeImageView.nullImages();
		super.hideView();
	}
	
	
    
	/* (non-Javadoc)
	 * @see com.norritix.views.DefaultView#showView()
	 */
	@Override
	public void showView()
	{
		// Asks the runtime to collect garbage before a full-size bitmap is loaded; the call is
		// only a hint.
		System.gc();
		ContentItem ci=getCurrentItem();

		loadImage(ci);

		super.showView();
		fullsizeImageView.invalidate();
	}	
	
	/**
	 * Load image.
	 *
	 * @param item the item
	 */
	public void loadImage(ContentItem item)
    {
    	
		if(item!=null )
		{
			NorriTixActivity.singletone.setLastSelelectedItem(item);
			fullsizeImageView.clear();
			int ind=fullsizeImageView.findItemIdx(item);
			// An item not found among the view's items falls back to the first image.
			if(ind==-1)
				ind=0;
			 fullsizeImageView.loadImage(ind); 
		}
	}

	/**
	 * Returns the items shown by the image view.
	 */
	public ArrayList<ContentItem> getItems()
	{
		return fullsizeImageView.getItems();
	}
	
	/* (non-Javadoc)
	 * @see com.norritix.views.CommonFunctions#getAdapter()
	 */
	@Override
	public BaseAdapter getAdapter() {
		// This view shows a single image and supplies no list adapter.
		return null;
	}	
	
	
	 /* (non-Javadoc)
 	 * @see com.norritix.views.CommonFunctions#resetData()
 	 */
 	@Override
 	public void resetData() {
		// Resetting data only clears the image view and redraws it.
		clear();

	}
    
	/**
	 * Free memory.
	 */

	public void freeMemory()
	{
		// Releases the images without hiding the view, unlike hideView.
		fullsizeImageView.nullImages();
	}
	
	/**
	 * Clear.
	 */
	public void clear()
	{
		fullsizeImageView.clear();
        fullsizeImageView.invalidate();
    }
	
	@Override
	public void deselectAll()
	{
		
	}
	
	@Override
	public void cancelMultipleSelect()
	{
		
	}
	
	
	
	@Override
	protected ArrayList<ContentItem> getSelected()
	{
		return null;
		
	}
	
	
	/**
	 * Prefers the last selected photo, then the first item in the image view, and otherwise
	 * returns null when there are no items.
	 */
	public PhotoItem getCurrentItem()
	{
		 ContentItem item= NorriTixActivity.singletone.getLastSelelectedItem(ContentItem.ContentType.Photo);
		 if(item!=null)
		 {
			 // The cast throws ClassCastException if the last selected item is not a PhotoItem.
			 item=(PhotoItem)item;
		 }
		 else if( fullsizeImageView.getItems()!=null && fullsizeImageView.getItems().size()!=0)
		 
			 item= (PhotoItem)fullsizeImageView.getItems().get(0);
		 else 
			 
			 item=null;
		 
		 return (PhotoItem)item;
	}
	
	@Override
	public void menuItemCommandHandler(MenuItem item)
	{
		 Bundle args=(Bundle) fullsizeImageView.getTag(); 
		 // Only a Bundle built by a long press carries "ContentType"; without it every command is
		 // ignored.
		 if(args.containsKey("ContentType"))
		 {
			 ArrayList<ContentItem> items=(ArrayList<ContentItem>)args.getSerializable("items");
			 
			 switch(item.getItemId())
			 {
				 case R.id.menu_share:
					 // Share returns at once, so the action mode is left open.
					 return;
				 case R.id.menu_share_as_email:

					 args.putBoolean("shareAsEmail",true);
			         NorriTixActivity.singletone.showShareDialog(args);

			          
					 break;
					 
			         
				 case R.id.menu_share_as_mms:

						 args.putBoolean("shareAsEmail",false);
				         NorriTixActivity.singletone.showShareDialog(args);

					break;
					
				 case R.id.menu_delete:
					 NorriTixActivity.singletone.showDialog(10025,args);
					 break;
				 
				 case R.id.menu_transfer_to:
				      args.putString("title",fullsizeImageView.getContext().getString(R.string.label_transfer_to)); 
				      args.putInt("transfer",1);
					  NorriTixActivity.singletone.showDialog(10006,args);
					  break;

				 case R.id.menu_slideshow:
					 	
					 	// The slideshow starts only for exactly one item, which is what a long
					 	// press stores.
					 	if(items.size()==1)
						   NorriTixActivity.singletone.openSlideShow(null, items.get(0));
						break;
						
				case R.id.menu_crop:
						// Crop uses request code 11002 and always the first stored item.
						openCropActivity(NorriTixActivity.singletone,11002,items.get(0));
                    	break;
				    
				case R.id.menu_rotate_right:
					getFullsizeImageView().rotateRight();
					break;
				case R.id.menu_rotate_left:
					getFullsizeImageView().rotateLeft();
					break;
				   					 
			 }
			 
			 // After any handled command other than plain share, the action mode, if one is open,
			 // is closed.
			 if(getActionMode()!=null)
		  	   getActionMode().finish();  
		 }
	}
	
	/**
	 * Returns activityType
	 * @return the activity type
	 */
    public int getActivityType()
    {
 	  return activityType;
    }
    
    /**
     * Sets activityType
     * @param _type the activity type
     */
    public void setActivityType(int _type)
    {
 	   // Set to 11004 to send long-press dialogs to PictureFullScreenActivity.
 	   activityType=_type;
    }
   
}
