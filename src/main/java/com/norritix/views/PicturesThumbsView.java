/*
 * Shows photo thumbnails in a ThumbnailView. The constructor wires in a draw adapter and a
 * tap/long-tap listener and starts the view on an empty list; showView and updateAdapter later
 * load the activity's shared photo list. A tap either toggles selection (multi-select, held in a
 * static flag shared by every instance) or opens the full-size viewer. A long tap builds a Bundle
 * of the chosen items, starts a drag with a shadow layout, and then opens an action mode or a
 * dialog. menuItemCommandHandler reads back the Bundle that the long tap stored as the view's tag,
 * and most methods lock on the ThumbnailView and call notifyAll while holding it.
 */
package com.norritix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.pictures.IImageBlockManager;
import com.norritix.views.pictures.ThumbnailView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;

import java.util.ArrayList;

public class PicturesThumbsView extends DefaultView{
	static final boolean FREE_MEMORY_ON_HIDE = true;
	private ThumbnailView mThumbnailView;
	/**
	 * Static, so the mode is shared by all instances. When true, taps toggle selection instead of
	 * opening the full-size view; onLongTap sets it when the action bar is used, and
	 * cancelMultipleSelect clears it.
	 */
	private static boolean isMultiple = false;
	private ImageView shadowImage = null;
	private TextView shadowText = null;
	private RelativeLayout rl = null;

	private NorriTixActivity activity;

	public PicturesThumbsView(View view, RelativeLayout parent,NorriTixActivity activity) {
		super(view,parent);
		this.activity = activity;
		mThumbnailView = (ThumbnailView) view.findViewById(R.id.ThumbnailView01);
		shadowImage = (ImageView) view.findViewById(R.id.ShadowImage);
		shadowText = (TextView) view.findViewById(R.id.ShadowText);
		shadowText.setText("0 Pictures");
		rl = (RelativeLayout) view.findViewById(R.id.ShadowRelativeLayout);
		// The shadow layout stays hidden; onLongTap fills it and passes it to startDrag as the
		// drag image.
		rl.setVisibility(View.INVISIBLE);

		mThumbnailView.setBackgroundResource(0);
		mThumbnailView.setDrawAdapter(mThumbnailViewDrawAdapter);
		mThumbnailView.setListener(mThumbnailViewListener);
		mThumbnailView.start();
		ArrayList<ContentItem> listitems = new ArrayList<ContentItem>();
		mThumbnailView.setItems(listitems);
	}
	
	public Context getContext(){
		return activity.getApplicationContext();
	}

	@Override
	public void hideView() {
		super.hideView();
		// Stopping here pairs with the start() in showView, which runs only if a photo list
		// exists.
		mThumbnailView.stop();
	}

	@Override
	public void showView() {
		super.showView();
		ContentList photoList = NorriTixActivity.getPhotoList();
		if(photoList != null && photoList.getList() != null) {
			mThumbnailView.setItems(photoList.getList());
			mThumbnailView.start();
		}
	}

	/**
	 * Replaces the items with the shared photo list by stopping, setting and restarting under the
	 * lock. Any exception is caught and ignored, and one thrown after stop() leaves the view
	 * stopped.
	 */
	public void updateAdapter() {
		try{
			synchronized (mThumbnailView) {
				mThumbnailView.stop();
				mThumbnailView.setItems(NorriTixActivity.getPhotoList().getList());
				mThumbnailView.start();
				mThumbnailView.invalidate();
			}
		}catch (Exception ex) {
		}
	}

	public int getAdapterLength() {
		synchronized (mThumbnailView) {
			int res = mThumbnailView.getItemCount();
			mThumbnailView.notifyAll();
			return res;
		}
	}

	/**
	 * Restarts and redraws the grid; it always returns null because the grid is not backed by a
	 * BaseAdapter.
	 */
	public BaseAdapter getAdapter() {
		synchronized (mThumbnailView) {
			mThumbnailView.start();
			mThumbnailView.invalidate();
			mThumbnailView.notifyAll();
			return null;
		}
	}
	
	public void resetData(){
		// Selection flags are cleared while the old items are still in the view, because
		// deselectAll walks the view's current items.
		cancelMultipleSelect();
		deselectAll();
		synchronized (mThumbnailView) {
			ArrayList<ContentItem> items = new ArrayList<ContentItem>();
			mThumbnailView.setItems(items);
			mThumbnailView.stop();
			mThumbnailView.notifyAll();
		}
	}

	IImageBlockManager.Listener mThumbnailViewListener =
		new IImageBlockManager.Listener() {
		public void onStartScrolling(int listIndex) {			
		}
		public void onEndScrolling() {			
		}
		public void onScroll(float scrollPosition) {			
		}

		public void onLayoutComplete(boolean changed) {
			mThumbnailView.scrollBy(0, 0);
		}
		public void onImageTapped(ContentItem image) {
		}
		// In multi-select mode this toggles the item, and if the action bar is used and nothing is
		// left selected it finishes the action mode and returns before redrawing. Otherwise it
		// clears every other selection, marks this item and opens the full-size view with request
		// code 11004. Errors such as an item that is not a PhotoItem are printed and ignored.
		public void onImageTapped(int position) {
			try{
				PhotoItem pi = (PhotoItem) mThumbnailView.getItem(position);
				NorriTixActivity.singletone.setLastSelelectedItem(pi);
				if(isMultiple){
					pi.toggleSelected();
					if(NorriTixActivity.usesActionBar()){
						if(getActionMode()!=null){
							if (getSelected().size()==0){
								getActionMode().finish();
								return;
							}else{
								setMenuTitle(getContext().getString(R.string.title_pictures));
							}
						}
					}
				}else{
					deselectAll();
					NorriTixActivity.singletone.setFirstSelelectedItem(pi);
					pi.setSelected();
					NorriTixActivity.singletone.getPicturesFullsizeView().openFullScreenActivity(11004,pi,null);
				}
				mThumbnailView.invalidate();
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		public void onLongTap(int itemPosition, ContentItem image) {
		}
		@Override
		public void onLongTap(int position) {
			Bundle b = new Bundle();
			ArrayList<ContentItem> items;
			String title;
			PhotoItem pi = (PhotoItem)mThumbnailView.getItem(position);
			NorriTixActivity.singletone.setLastSelelectedItem(pi);
			if(isMultiple){
				pi.setSelected();
				items = getSelected();
				title = items.size()+" "+getContext().getString(R.string.title_pictures);
				if(NorriTixActivity.usesActionBar() && getActionMode()!=null){
					if (items.size()==0){
						getActionMode().finish();
					}else{
						getActionMode().setTitle(title);
					}
					mThumbnailView.invalidate();
				}
			}else{
				NorriTixActivity.singletone.setFirstSelelectedItem(pi);
				deselectAll(new Integer(position));
				pi.setSelected();
				items = new ArrayList<ContentItem>(); 
				items.add(pi);
				if(NorriTixActivity.usesActionBar()){
					title = items.get(0).getTitle();			
				}else{
					title = getContext().getString( R.string.title_picture );
				}
			}
			Bitmap bmp = NorriTixActivity.singletone.getCurrentNode().loadThumbnailImage(pi);
			shadowImage.setImageBitmap(bmp);
			shadowText.setText(title);
			rl.invalidate();
			startDrag(rl,ContentItem.ContentType.Photo);
			
			// With multi-select and the action bar, it returns right after the drag starts, so the
			// Bundle from the earlier long tap stays as the tag.
			if(isMultiple){
				b.putSerializable("slideshow", items);
				if (NorriTixActivity.usesActionBar())
					return;				
			}else{
				b.putSerializable("slideshow", null);
			}
			b.putString("title", title);
			b.putSerializable("items", items);
			b.putSerializable("view", NorriTixActivity.ViewIndex.PICTURES_THUMBS_VIEW);
			b.putSerializable("ContentType", ContentItem.ContentType.Photo);
		    b.putSerializable("item",pi);
		    b.putBoolean("multiple", isMultiple);
		    b.putInt("index", position);
		    // With the action bar, the Bundle becomes the view's tag for menuItemCommandHandler,
		    // and multi-select is switched on. Without it, the Bundle goes to dialog 10013.
		    if (NorriTixActivity.usesActionBar()){
		    	mThumbnailView.setTag(b);
			   
			    isMultiple = true;
				NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.PICTURES_THUMBS_VIEW,R.menu.pictures_action_bar_menu_single, title);	    
		    }else{
		    	NorriTixActivity.singletone.showDialog(10013, b);
		    }		
			
		}
	};
	IImageBlockManager.DrawAdapter mThumbnailViewDrawAdapter =
		new IImageBlockManager.DrawAdapter() {
		private final Rect mSrcRect = new Rect();
		private final Rect mDstRect = new Rect();
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		private Bitmap mMissingImageThumbnailBitmap;
		private Bitmap mMissingVideoThumbnailBitmap;

		public boolean needsDecoration() {
			return false;
		}

		public void drawImage(Canvas canvas, ContentItem image,Bitmap b, 
				int xPos, int yPos, int w, int h) {
			if (b != null) {
				int bw = b.getWidth();
				int bh = b.getHeight();
				int deltaW = bw - w;
				int deltaH = bh - h;
				// Example: a 105x104 bitmap in a 100x100 cell gives deltas 5 and 4, so both halves
				// are 2 and the source rect is (2,2,103,102), drawn without a paint. A 200x200
				// bitmap, or any bitmap smaller than the cell (a negative delta), goes to the
				// filtered scaling branch.
				if (deltaW >= 0 && deltaW < 10 && deltaH >= 0 && deltaH < 10) {
					int halfDeltaW = deltaW / 2;
					int halfDeltaH = deltaH / 2;
					// Image slightly larger, crop to center without interpolation
					mSrcRect.set(0 + halfDeltaW, 0 + halfDeltaH, bw - halfDeltaW, bh - halfDeltaH);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);
					canvas.drawBitmap(b, mSrcRect, mDstRect, null);
				} else {
					// Otherwise scale to the cell with filtering
					mSrcRect.set(0, 0, bw, bh);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);
					canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
				}                
			} else {
				// The fallback icon is drawn at its natural size, centred in the cell. Example: a
				// 48x48 icon in a 100x100 cell at (0,0) gets left and top 26. An icon larger than
				// the cell gets negative offsets and spills past it.
				Bitmap error = getErrorBitmap(image);
				if(error!=null){
					int width = error.getWidth();
					int height = error.getHeight();
					mSrcRect.set(0, 0, width, height);
					int left = ((w-width)/2 + xPos);
					int top = ((h-height)/2 + yPos);
					mDstRect.set(left, top, left + width, top + height);
					canvas.drawBitmap(error, mSrcRect, mDstRect, null);
				}
			}
		}

		public void drawDecoration(Canvas canvas, ContentItem image, int xPos, int yPos,
				int w, int h) {

		}

		// Each icon is decoded once per adapter and then cached. A PhotoItem gets the pictures
		// icon and any other item gets the videos icon.
		public Bitmap getErrorBitmap(ContentItem image) {
			Bitmap b;
			if (image instanceof PhotoItem) {
				if (mMissingImageThumbnailBitmap == null) {
					mMissingImageThumbnailBitmap = BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.icon_pictures);
				}
				b = mMissingImageThumbnailBitmap;
			} else {
				if (mMissingVideoThumbnailBitmap == null) {
					mMissingVideoThumbnailBitmap = BitmapFactory.decodeResource(
							activity.getResources(), R.drawable.icon_videos);
				}
				b = mMissingVideoThumbnailBitmap;
			}
			return b;
		}
	};

	/**
	 * Restarts the view without taking the lock that the other methods use.
	 */
	public void updateSingleItem() {
		mThumbnailView.stop();
		mThumbnailView.start();	
	}

	/**
	 * Returns the view's scroll position, which setFirstVisiblePosition passes back through
	 * setScrollTo.
	 */
	public int getFirstVisiblePosition() {
		synchronized (mThumbnailView) {
			int res = mThumbnailView.getScrollPos();			
			mThumbnailView.notifyAll();
			return res;
		}
	}

	public void setFirstVisiblePosition(int value) {
		synchronized (mThumbnailView) {	
			mThumbnailView.setScrollTo(value);
			mThumbnailView.invalidate();
			mThumbnailView.notifyAll();
		}
	}

	public void updateItems() {
		synchronized (mThumbnailView) {
			// The superclass update runs while the lock is held, so callers waiting on the view
			// through notifyAll see it finished.
			super.updateItems();

			mThumbnailView.requestLayout();
			mThumbnailView.invalidate();		
			mThumbnailView.notifyAll();
			Log.v("ThumbnailView","update size "+mThumbnailView.getItemCount());

		}
	}

	@Override
	public void cancelMultipleSelect() {
		isMultiple = false;
	}

	public void toggleChoiceMode() {
		isMultiple = !isMultiple;		
	}

	@Override
	public void deselectAll() {
		if(mThumbnailView!=null) synchronized (mThumbnailView) {			
			for (int i = 0;i< mThumbnailView.getItemCount();i++) {
				ContentItem item = mThumbnailView.getItem(i);
				item.clearSelected();				
			}
			mThumbnailView.invalidate();
			mThumbnailView.notifyAll();
		}		
	}

	/**
	 * The first argument, if given, is an Integer index to keep selected; otherwise index stays
	 * -1, which matches no item, so all are cleared.
	 */
	public void deselectAll(Object... args) {
		synchronized (mThumbnailView) {			
			int index=-1;
			if(args!=null && args.length>0){
				index = (Integer)args[0];
			}
			for (int i = 0;i < mThumbnailView.getItemCount(); i++) {
				ContentItem item = mThumbnailView.getItem(i);
				if(i != index){
					item.clearSelected();
				}
			}
			mThumbnailView.invalidate();
			mThumbnailView.notifyAll();
		}		
	}

	@Override
	protected ArrayList<ContentItem> getSelected() {
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		try {
			for (ContentItem pi: mThumbnailView.getAllItems()) {
				if (pi.getSelected()) {
					items.add(pi);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return items;
	}

	@Override
	public void menuItemCommandHandler(MenuItem item) {
		Bundle args = (Bundle) mThumbnailView.getTag();
		if (args.containsKey("ContentType")){
			ContentItem ci = (ContentItem) args.getSerializable("item");
			NodeBase currentNode = NorriTixActivity.singletone.getCurrentNode();
			ArrayList<ContentItem> items = getSelected();
			if(items.size() >0){
				args.putSerializable("items", items);
				args.putBoolean("multiple",true);
				args.putSerializable("item",items.get(0));
			}
			
			switch (item.getItemId()){
			case R.id.menu_share:
				// Plain share returns early, so the action mode is left open.
				return;
			case R.id.menu_share_as_email:
				args.putBoolean("shareAsEmail", true);
				NorriTixActivity.singletone.showShareDialog(args);
				break;
			case R.id.menu_share_as_mms:
				args.putBoolean("shareAsEmail", false);
				NorriTixActivity.singletone.showShareDialog(args);
				break;
			case R.id.menu_delete:
				NorriTixActivity.singletone.showDialog(10025, args);
				break;
			case R.id.menu_transfer_to:
				args.putString("title", mThumbnailView.getContext().getString(R.string.label_transfer_to));
				args.putInt("transfer", 1);
				NorriTixActivity.singletone.showDialog(10006, args);
				break;
			case R.id.menu_slideshow:
				// With fewer than two selected items the slideshow gets a null list and starts
				// from ci, the item stored at long-tap time, not the updated "item" entry.
				if(items.size()<2) items = null;
				NorriTixActivity.singletone.openSlideShow(items, ci);				
				break;
			case R.id.menu_album:
				args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
				args.putSerializable("destinationNodeId", currentNode.getNodeId());
				args.putString("title", getContext().getString(R.string.label_add_to_album));			
				NorriTixActivity.singletone.showDialog(10007, args);			
				break;
			}
			// After any other handled command, the action mode is closed.
			if(getActionMode()!=null)
				getActionMode().finish();
		}		
	}

}
