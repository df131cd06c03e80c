/*
 * Shows video content items as a thumbnail grid in a ThumbnailView. A draw adapter fits each
 * bitmap into its cell, and a listener turns taps and long taps into playback, selection toggling,
 * dragging and dialogs. Selection state lives on each ContentItem. The view's tag holds either an
 * Integer choice mode or a Bundle of action arguments, read back by getChoiceMode and
 * menuItemCommandHandler. The static isMultiple flag, shared by every instance, decides whether a
 * tap plays a video or toggles its selection.
 */
package com.norritix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norritix.NorriTixActivity;
import com.norritix.R;
import com.norritix.views.pictures.IImageBlockManager;
import com.norritix.views.pictures.ThumbnailView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;

import java.util.ArrayList;

/**
 * Thumbnail grid view for videos, backed by a <code>ThumbnailView</code>.
 */
public class VideosThumbsView extends VideoListView {

	/**
	 * Whether multiple selection is currently active.
	 */
	private static boolean isMultiple = false;

	/**
	 * Finds the thumbnail view and the drag shadow views; the shadow layout stays hidden, and
	 * onLongTap puts the pressed item's thumbnail into shadowImage to use as the drag image.
	 */
	public VideosThumbsView(View view, RelativeLayout parent, NorriTixActivity activity)
	{
		super(view, parent);
		this.activity = activity;
		mThumbnailView = (ThumbnailView) view.findViewById(R.id.ThumbnailView01);
		// The draw adapter and listener are field initializers, which run before this constructor
		// body, so they are non-null when attached here and before start().
		mThumbnailView.setDrawAdapter(mThumbnailViewDrawAdapter);
		mThumbnailView.setListener(mThumbnailViewListener);
		mThumbnailView.start();

		// Starts with an empty item list; real items arrive later through updateAdapter.
		ArrayList<ContentItem> listitems = new ArrayList<ContentItem>();
		mThumbnailView.setItems(listitems);
		
		shadowImage = (ImageView) view.findViewById(R.id.ShadowImage);
		shadowText = (TextView) view.findViewById(R.id.ShadowText);
		shadowText.setText("0 Videos");
		rl = (RelativeLayout)view.findViewById(R.id.ShadowRelativeLayout);
		rl.setVisibility(View.INVISIBLE);
	}

	
	
	/**
	 * Get the application context.
	 * 
	 * @return context.
	 */
	public Context getContext()
	{
		return activity.getApplicationContext();
	}

	/**
	 * Only restarts the thumbnail view with stop then start; the item list itself is not changed
	 * here.
	 */
	public void deleteItem()
	{
		mThumbnailView.stop();
		mThumbnailView.start();
	}

	/**
	 * Update the items and redraw the thumbnails.
	 */
	@Override
	public void updateItems()
	{
		super.updateItems();
		mThumbnailView.requestLayout();
		mThumbnailView.invalidate();
	}

	/**
	 * Replace the items shown in the thumbnail view.
	 * 
	 * @param items
	 *            new list of items.
	 */
	public void updateAdapter(ArrayList<ContentItem> items)
	{
		try
		{
			// The view is stopped while its item list is swapped, then started and redrawn; any
			// exception from these steps is caught and ignored.
			mThumbnailView.stop();
			mThumbnailView.setItems(items);
			mThumbnailView.start();
			mThumbnailView.invalidate();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Number of items currently held by the thumbnail view, not a BaseAdapter count.
	 */
	public int getAdapterLength()
	{
		return mThumbnailView.getItemCount();
	};

	@Override
	public void hideView()
	{
		super.hideView();
		mThumbnailView.stop();
	}

	@Override
	public void showView()
	{
		super.showView();
		mThumbnailView.start();
		mThumbnailView.invalidate();

	}

	@Override
	public BaseAdapter getAdapter()
	{
		// No BaseAdapter backs this view: the call restarts and redraws the thumbnails and returns
		// null, so callers must handle null.
		mThumbnailView.start();
		mThumbnailView.invalidate();
		return null;
	}

	@Override
	public void deselectAll(Object... args)
	{
		// args[0] is the index to keep selected; with no argument the index stays -1, which
		// matches no position, so every item is cleared. For example deselectAll(3) clears all
		// items except index 3.
		int index = -1;
		if (args != null && args.length > 0)
		{
			index = (Integer) args[0];
		}
		for (int i = 0; i < mThumbnailView.getItemCount(); i++)
		{
			ContentItem item = mThumbnailView.getItem(i);
			if (i != index)
			{
				item.clearSelected();
			}
		}
		mThumbnailView.invalidate();
	}

	@Override
	public void resetData()
	{
		// Order: leave multiple selection so taps play again, clear selections (which relayouts
		// through updateItems), then install an empty list and stop the view.
		cancelMultipleSelect();
		deselectAll();
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		mThumbnailView.setItems(items);
		mThumbnailView.stop();
	}

	@Override
	public int getChoiceMode()
	{
		// The tag can hold an Integer from setChoiceMode or cancelMultipleSelect, or the Bundle
		// stored by onLongTap; anything other than an Integer reads as single choice.
		return (mThumbnailView.getTag() instanceof Integer ) ?
			 (Integer) mThumbnailView.getTag() : ListView.CHOICE_MODE_SINGLE;
	}

	@Override
	public void setChoiceMode(int choiceMode)
	{
		// When the action bar is used, the tag and isMultiple are left alone here; onLongTap
		// switches multiple selection on instead. isMultiple becomes true only for
		// CHOICE_MODE_MULTIPLE on a node that supports video multi-selection.
		if(!NorriTixActivity.usesActionBar())
		{
			mThumbnailView.setTag(new Integer(choiceMode));
			isMultiple = (choiceMode == ListView.CHOICE_MODE_MULTIPLE && NorriTixActivity.singletone.getCurrentNode().supportsVideoMultiSelection()) ;
		}
	}	
	
	@Override
	public void cancelMultipleSelect()
	{
		try
		{
			// The tag is reset only without the action bar, but isMultiple is cleared in both
			// cases.
			if(!NorriTixActivity.usesActionBar())
				mThumbnailView.setTag(new Integer(ListView.CHOICE_MODE_SINGLE));
			isMultiple = false;
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void deselectAll()
	{
		// Clears every item, then updateItems relayouts and redraws; does nothing while the
		// thumbnail view is null.
		if(mThumbnailView != null)
		{
			for (int i = 0; i < mThumbnailView.getItemCount(); i++)
			{
				ContentItem item = mThumbnailView.getItem(i);
				item.clearSelected();
			}
			updateItems();
		}
	}

	/**
	 * Return a list of items that are currently selected.
	 * 
	 * @return list of selected items.
	 */
	@Override
	public ArrayList<ContentItem> getSelected()
	{
		// Collects selected items in index order into a new list, empty when none are selected; if
		// an exception occurs, the items gathered so far are returned.
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		try
		{
			for (int i = 0; i < mThumbnailView.getItemCount(); i++)
			{
				ContentItem item = mThumbnailView.getItem(i);
				if(item.getSelected())
					items.add(item);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return items;
	}

	@Override
	public void menuItemCommandHandler(MenuItem item)
	{
		// Precondition: the tag holds the Bundle stored by onLongTap, or null; commands run only
		// when that Bundle carries a ContentType key.
		Bundle b = (Bundle) mThumbnailView.getTag();
		if (b != null && b.containsKey("ContentType"))
		{
			ArrayList<ContentItem> items = getSelected();
			if (items.size() > 0)
			{
				// Items and the multiple flag go into the tag's own Bundle, so they stay there for
				// later commands; "multiple" is only ever set to true here.
				b.putSerializable("items", items);
				if (items.size() > 1)
					b.putBoolean("multiple", true);
			}
			switch (item.getItemId())
			{
			case R.id.menu_share:
				// Returns early, so the action mode below is not finished for this command.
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
				// Transfer opens its dialog only when at least one item is selected.
				if (items != null && items.size() > 0)
				{
					b.putString("title", getContext().getString(R.string.label_transfer_to));
					b.putInt("transfer", 1);
					NorriTixActivity.singletone.showDialog(10006, b);
				}
				break;
			case R.id.menu_play:
				if (items.size() > 0)
				{
					NorriTixActivity.singletone.showVideoFullsize(items, null);
				}
				break;
			case R.id.menu_add_to_playlist:
				// Add to playlist needs node support; the Bundle then carries the current node's
				// type and id as the destination.
				if (NorriTixActivity.singletone.getCurrentNode().supportsVideoPlaylists())
				{
					b.putString("title", getContext().getString(R.string.label_add_to_playlist));
					b.putSerializable("destinationNode", NodeFactory.getNodeType(NorriTixActivity.singletone.getCurrentNode()));
					b.putSerializable("destinationNodeId", NorriTixActivity.singletone.getCurrentNode().getNodeId());
					NorriTixActivity.singletone.showDialog(10007, b);
				}
				break;
			default:
				Toast.makeText(getContext(), "Action is not implemented", Toast.LENGTH_LONG).show();
				break;
			}
			// Every handled command except menu_share ends the action mode afterwards.
			if (getActionMode() != null)
				getActionMode().finish();
		}
	}

	/**
	 * Views used to build the drag shadow in onLongTap.
	 */
	private ImageView shadowImage = null;
	private TextView shadowText = null;
	private RelativeLayout rl = null;
	
	IImageBlockManager.Listener mThumbnailViewListener = new IImageBlockManager.Listener()
	{

		@Override
		public void onLayoutComplete(boolean changed)
		{
			mThumbnailView.scrollBy(0, 0);
		}

		@Override
		public void onStartScrolling(int itemPosition)
		{
		}

		@Override
		public void onEndScrolling()
		{
		}

		@Override
		public void onLongTap(int itemPosition, ContentItem imageEntry)
		{
		}

		@Override
		public void onImageTapped(ContentItem contentItem)
		{
		}

		@Override
		public void onScroll(float scrollPosition)
		{
		}

		@Override
		public void onImageTapped(int index)
		{
			// In single mode a tap records the item as first and last selected, opens it full size
			// and ends any action mode; in multiple mode it toggles the item and, with the action
			// bar, finishes the action mode once nothing is left selected, or else retitles it.
			try
			{
				ContentItem item = mThumbnailView.getItem(index);
				NorriTixActivity.singletone.setLastSelelectedItem(item);
				if(!isMultiple)
				{
					NorriTixActivity.singletone.setFirstSelelectedItem(item);
					NorriTixActivity.singletone.showVideoFullsize(null, item);
					if(getActionMode() != null )
						getActionMode().finish();
				}
				else
				{
					// check/uncheck item
					item.toggleSelected();
					mThumbnailView.invalidate();
					if(NorriTixActivity.usesActionBar())
					{
						if(getActionMode() != null)
						{
							if(getSelected().size() == 0)
								getActionMode().finish();
							else
								getActionMode().setTitle(getMenuTitle());
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		
		// Title from the current selection: three items give "3 " plus the title_video string, one
		// item gives its own title, and none gives an empty string.
		private String getMenuTitle()
		{
			String title = "";
			ArrayList<ContentItem> selected = getSelected();
			if(selected.size()>1)
				title =  selected.size()+" "+getContext().getString(R.string.title_video);
			if(selected.size() == 1)
			{
				ContentItem ci = selected.get(0);
				title = ci.getTitle();
			}
			return title;			 
		}
		
		/**
		 * Start dragging an item.
		 * @param index
		 */
		@Override
		public void onLongTap(int index)
		{
			// A long tap selects the item and starts a drag with its thumbnail. With the action
			// bar in multiple mode it only updates or ends the action mode. Otherwise it builds a
			// Bundle for the action mode or, without the action bar, for a dialog.
			ContentItem item = mThumbnailView.getItem(index);
			mThumbnailView.invalidate();
			Bundle b = new Bundle();
			NorriTixActivity.singletone.setLastSelelectedItem(item);
			if(!isMultiple)
			{
				// The Integer argument reaches the varargs overload, which clears every other item
				// without calling updateItems.
				deselectAll(new Integer(index));
				NorriTixActivity.singletone.setFirstSelelectedItem(item);
			}

			item.setSelected();
			Bitmap bmp = NorriTixActivity.singletone.getCurrentNode().loadThumbnailImage(item);
			shadowImage.setImageBitmap(bmp);
			startDrag(shadowImage, ContentItem.ContentType.Video);
			// Title and selection are read after setSelected, so the pressed item is counted.
			String title = getMenuTitle();
			ArrayList<ContentItem> selected = getSelected();
			if(isMultiple && NorriTixActivity.usesActionBar())
			{
				if(getActionMode() != null)
				{
					if(selected.size() == 0)
						getActionMode().finish();
					else 
						getActionMode().setTitle(title);
				}
			}
			else
			{
				b.putSerializable("ContentType", ContentItem.ContentType.Video);
				b.putString("title", title);
				b.putSerializable("items", selected);
				b.putSerializable("view", NorriTixActivity.ViewIndex.VIDEOS_THUMBS_VIEW);
				// In single mode with the action bar, multi-selection turns on if the node
				// supports it, and the Bundle is stored in the tag for menuItemCommandHandler;
				// this replaces any Integer choice mode, so getChoiceMode then reads single
				// choice.
				if(NorriTixActivity.usesActionBar() && !isMultiple)
				{
					isMultiple = NorriTixActivity.singletone.getCurrentNode().supportsVideoMultiSelection();
					NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.VIDEOS_THUMBS_VIEW, R.menu.video_action_bar_menu_single,
							title);
					mThumbnailView.setTag(b);
				}
				else
					NorriTixActivity.singletone.showDialog(10011, b);
			}
		}
	};

	IImageBlockManager.DrawAdapter mThumbnailViewDrawAdapter = new IImageBlockManager.DrawAdapter()
	{
		// The missing-item bitmaps are decoded lazily; the rects and paint are reused across every
		// draw call.
		private Bitmap mMissingImageThumbnailBitmap;
		private Bitmap mMissingVideoThumbnailBitmap;
		private final Rect mSrcRect = new Rect();
		private final Rect mDstRect = new Rect();
		private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

		@Override
		public boolean needsDecoration()
		{
			return false;
		}

		@Override
		public void drawImage(Canvas canvas, ContentItem image, Bitmap b, int xPos, int yPos, int w, int h)
		{
			if (b != null)
			{
				final int bw = b.getWidth();
				final int bh = b.getHeight();
				final int deltaW = bw - w;
				final int deltaH = bh - h;

				// A bitmap 0 to 9 pixels larger than the cell in both dimensions is cropped evenly
				// around its center and copied unfiltered; for example 104x100 into 100x100 gives
				// deltaW 4, halfDeltaW 2 and source (2,0,102,100). An odd delta such as 5 leaves a
				// 101-pixel-wide source, scaled by one pixel.
				if ((deltaW >= 0) && (deltaW < 10) && (deltaH >= 0) && (deltaH < 10))
				{
					final int halfDeltaW = deltaW / 2;
					final int halfDeltaH = deltaH / 2;
					mSrcRect.set(0 + halfDeltaW, 0 + halfDeltaH, bw - halfDeltaW, bh - halfDeltaH);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);
					canvas.drawBitmap(b, mSrcRect, mDstRect, null); // No
																	// filtering
				}
				else
				{
					// Any other size scales the whole bitmap to the cell with bitmap filtering.
					mSrcRect.set(0, 0, bw, bh);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);
					canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
				}
			}
			else
			// Draw Missing Image
			{
				// With no bitmap, the fallback icon is drawn at its natural size, centered: a
				// 48-pixel icon in a 100-pixel cell starts at xPos + 26, and an icon larger than
				// the cell gets a negative offset and extends past it.
				final Bitmap error = getErrorBitmap(image);
				if (error != null)
				{
					final int width = error.getWidth();
					final int height = error.getHeight();
					mSrcRect.set(0, 0, width, height);
					final int left = xPos + (w - width) / 2;
					final int top = yPos + (h - height) / 2;
					mDstRect.set(left, top, left + width, top + height);
					canvas.drawBitmap(error, mSrcRect, mDstRect, null); // No
																		// filtering
				}
			}
		}

		@Override
		public void drawDecoration(Canvas canvas, ContentItem image, int xPos, int yPos, int w, int h)
		{
		}

		
		// PhotoItem entries get the pictures icon and all others the videos icon; each is decoded
		// once from resources and cached, and the local variable shadows the field of the same
		// name.
		public Bitmap getErrorBitmap(ContentItem image)
		{
			Bitmap mMissingImageThumbnailBitmap;
			if (image instanceof PhotoItem)
			{
				if (this.mMissingImageThumbnailBitmap == null)
				{
					this.mMissingImageThumbnailBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_pictures);
				}
				mMissingImageThumbnailBitmap = this.mMissingImageThumbnailBitmap;
			}
			else
			{
				if (mMissingVideoThumbnailBitmap == null)
				{
					mMissingVideoThumbnailBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_videos);
				}
				mMissingImageThumbnailBitmap = mMissingVideoThumbnailBitmap;
			}
			return mMissingImageThumbnailBitmap;
		}
	};
	private ThumbnailView mThumbnailView;
	private NorriTixActivity activity;
}
