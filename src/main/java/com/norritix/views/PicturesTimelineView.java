/*
 * Shows the shared photo list as a timeline of groups by year, month or day, and handles taps,
 * long-presses, selection and menu commands on single pictures or whole groups. showView,
 * updateAdapter and updateItems all go through updateHeaderAdapter. It calls the
 * updateAdapterYear, updateAdapterMonth or updateAdapterDay builder for curHeaderMode, then either
 * builds a new PictureAlbumsAdapter or merges the groups into the existing one via
 * syncWithAdapter. Selection lives on the ContentItem objects of NorriTixActivity.getPhotoList():
 * getSelected reads it and onDrawBorder draws it. The isMultiple and timelineSelected flags decide
 * what taps and long-presses do. On the action-bar path a long-press stores a Bundle in the list
 * view's tag, which menuItemCommandHandler reads later, so a long-press must come before any menu
 * command.
 */
package com.norritix.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.norritix.NorriTixActivity;
import com.norritix.PictureAlbumsAdapter;
import com.norritix.R;
import com.norritix.views.pictures.IImageBlockManager;
import com.norritix.views.pictures.PictureAlbumView;
import com.norritix.views.pictures.albumcontrols.AlbumImageView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.ContentList;
import com.jalrorio.providers.NodeBase;
import com.jalrorio.providers.NodeFactory;
import com.jalrorio.providers.PhotoItem;
import com.jalrorio.providers.Playlist;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts as the album image drawer, which paints selection overlays, and as the fast-scroll
 * listener, whose two callbacks do nothing here.
 */
public class PicturesTimelineView extends DefaultView implements AlbumImageView.AlbumImageDrawer, FastScrollView.FastScrollListener {
	
	/**
	 * While true, a tap toggles an item's selection instead of opening it full screen.
	 * setChoiceMode sets it, as does the first long-press on an item on the action-bar path;
	 * cancelMultipleSelect clears it.
	 */
	boolean				isMultiple			= false;
	
	// set while a whole timeline group is selected; blocks single item
	// selection
	boolean				timelineSelected	= false;

	/** The timeline view. */
	PictureAlbumView		mTimeLineView;
	
	/**
	 * Holds the Playlist groups built for curHeaderMode. It is null before the first
	 * updateHeaderAdapter call and is set to null again whenever a rebuild is requested.
	 */
	PictureAlbumsAdapter		mAlbumAdapter;

	/**
	 * Index into mOverlays for items whose selected flag is set.
	 */
	private static final int				OVERLAY_SELECTED	= 0;
	/**
	 * Index into mOverlays for items that are not selected.
	 */
	private static final int				OVERLAY_NOT_SELECTED= 1;

	int								iBorderWidth;
	int								iNormalBorderColor;
	int								iSelectedBorderColor;

	/**
	 * onDrawBorder picks one of the two entries by the item's selected flag and draws it at the
	 * canvas origin.
	 */
	Bitmap[]						mOverlays			= new Bitmap[2];

	/**
	 * Paints each thumbnail cell and never draws decoration, because needsDecoration returns
	 * false.
	 */
	IImageBlockManager.DrawAdapter					mThumbnailViewDrawAdapter	= new IImageBlockManager.DrawAdapter() {
		// Decoded from resources on first use and then kept, so each fallback icon is decoded at
		// most once per adapter instance.
		private Bitmap			mMissingImageThumbnailBitmap;
		private Bitmap			mMissingVideoThumbnailBitmap;
		// The two rects and the paint are reused on every draw call instead of being allocated per
		// cell.
		private final Rect		mDstRect	= new Rect();
		private final Paint		mPaint		= new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Rect		mSrcRect	= new Rect();

		@Override
		public void drawDecoration(Canvas canvas, ContentItem image, int xPos, int yPos, int w, int h) {
			// Ignore

		}

		@Override
		public void drawImage(Canvas canvas, ContentItem image, Bitmap b, int xPos, int yPos, int w, int h) {

			if (b != null) {
				final int bw = b.getWidth();
				final int bh = b.getHeight();
				final int deltaW = bw - w;
				final int deltaH = bh - h;

				// Bitmaps up to 9 px larger than the cell in each direction are cropped evenly
				// from both sides and drawn without filtering. For a 105x100 bitmap in a 100x100
				// cell, deltaW is 5 and halfDeltaW is 2, so the source runs from 2 to 103, which
				// is 101 px squeezed into 100.
				if ((deltaW >= 0) && (deltaW < 10) && (deltaH >= 0) && (deltaH < 10)) {
					// Do the draw centered, without scaling
					final int halfDeltaW = deltaW / 2;
					final int halfDeltaH = deltaH / 2;

					mSrcRect.set(0 + halfDeltaW, 0 + halfDeltaH, bw - halfDeltaW, bh - halfDeltaH);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);

					canvas.drawBitmap(b, mSrcRect, mDstRect, null);

				} else {
					// Do the draw with scaling and filtering
					mSrcRect.set(0, 0, bw, bh);
					mDstRect.set(xPos, yPos, xPos + w, yPos + h);

					canvas.drawBitmap(b, mSrcRect, mDstRect, mPaint);
				}

			} else {
				// No thumbnail bitmap: a fallback icon is drawn centered at its own size instead
				// of being scaled.
				final Bitmap error = getErrorBitmap(image);

				if (error != null) {
					final int width = error.getWidth();
					final int height = error.getHeight();
					final int left;
					final int top;

					mSrcRect.set(0, 0, width, height);

					// Centers the icon in the cell. A 48 px icon in a 100 px cell gives left = 26
					// + xPos; an icon wider than the cell gets a negative offset and spills over
					// both edges.
					left = (w - width) / 2 + xPos;
					top = (h - height) / 2 + yPos;

					mDstRect.set(left, top, left + width, top + height);
					canvas.drawBitmap(error, mSrcRect, mDstRect, null);

				}
			}
		}

		// PhotoItem instances get the pictures icon; every other item type gets the videos icon.
		public Bitmap getErrorBitmap(ContentItem item) {
			final Bitmap ret;

			if (item instanceof PhotoItem) {
				if (mMissingImageThumbnailBitmap == null)
					mMissingImageThumbnailBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_pictures);
				ret = mMissingImageThumbnailBitmap;

			} else {
				if (mMissingVideoThumbnailBitmap == null)
					mMissingVideoThumbnailBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_videos);
				ret = mMissingVideoThumbnailBitmap;

			}
			return ret;
		}

		@Override
		public boolean needsDecoration() {
			return false;
		}
	};

	IImageBlockManager.Listener	mThumbnailViewListener	= new IImageBlockManager.Listener() {

		@Override
		public void onEndScrolling() {
			// Ignore

		}

		@Override
		public void onImageTapped(ContentItem item) {
			// While a whole group is selected, a tap only shows a toast and changes no selection.
			if (timelineSelected) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.only_one_timeline_selection), Toast.LENGTH_LONG).show();
			} else {

				// The last-selected item is recorded before the mode check, so both branches
				// update it.
				NorriTixActivity.singletone.setLastSelelectedItem(item);
				if (isMultiple == false) {
					NorriTixActivity.singletone.setFirstSelelectedItem(item);
					// Finds the first group whose list contains the tapped item; that group's list
					// becomes the full-screen browsing set.
					int group = -1;
					ArrayList<Playlist> playlists = mAlbumAdapter.getItems();
					for (int i = 0; i < playlists.size(); i++) {
						if (playlists.get(i).getList().indexOf(item) > -1) {
							group = i;
							break;
						}
					}

					PicturesFullsizeView picturesFullsizeView = NorriTixActivity.singletone.getPicturesFullsizeView();
					// Expects the item to be a PhotoItem that belongs to one of the adapter's
					// groups, since group stays -1 when no group matches.
					picturesFullsizeView.openFullScreenActivity(11004, (PhotoItem) item, playlists.get(group).getList());
				} else {
					// In multi-select the tap toggles the item. The action mode then closes once
					// nothing is selected, or retitles to the new count or the single item's
					// title.
					selectItem(item);
					
					if (NorriTixActivity.usesActionBar() && getActionMode() != null) {
						if (getSelected().size() == 0) {
							getActionMode().finish();
						} else {
							final String title = getMenuTitle();
							getActionMode().setTitle(title);
						}
					}
				}
			}
		}

		@Override
		public void onImageTapped(int index) {
			// Ignore

		}

		@Override
		public void onLayoutComplete(boolean changed) {
			// Ignore

		}

		@Override
		public void onLongTap(int index) {
			// Ignore
		}

		@Override
		public void onLongTap(final int position, final ContentItem contentItem) {
			if (timelineSelected) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.only_one_timeline_selection), Toast.LENGTH_LONG).show();
				return;
			}
			if (contentItem != null) {
				ArrayList<Playlist> playlists = mAlbumAdapter.getItems();
				int group = -1;
				int child = -1;
				// child becomes the item's position inside its group and is sent as the bundle's
				// "index".
				for (int i = 0; i < playlists.size(); i++) {
					int index = playlists.get(i).getList().indexOf(contentItem);
					if (index > -1) {
						group = i;
						child = index;
						break;
					}
				}
				try {
					NorriTixActivity.singletone.setLastSelelectedItem(contentItem);
					if (isMultiple == false) {
						// In single mode every other selection is cleared first, so the pressed
						// item ends up the only one selected.
						deselectAll();
						NorriTixActivity.singletone.setFirstSelelectedItem(contentItem);
					}
					contentItem.setSelected();
					lv.invalidateViews();

					// The drag shadow shows the item's thumbnail, loaded from the current node.
					Bitmap bmp = NorriTixActivity.singletone.getCurrentNode().loadThumbnailImage(contentItem);
					shadowImage.setImageBitmap(bmp);
					PicturesTimelineView.this.startDrag(shadowImage, ContentItem.ContentType.Photo);

					ArrayList<ContentItem> selected = getSelected();
					Bundle b = new Bundle();
					final String title = getMenuTitle();

					b.putInt("index", child);
					b.putString("title", title);
					b.putSerializable("ContentType", ContentItem.ContentType.Photo);
					b.putSerializable("view", NorriTixActivity.ViewIndex.PICTURES_TIMELINE_VIEW);
					b.putSerializable("items", selected);
					// "multiple" is true only when more than one item is selected after this
					// press.
					b.putBoolean("multiple", (selected.size() > 1) ? true : false);						

					// When multi-select is already running, only the action mode title changes. No
					// new bundle is stored and no new action mode is started.
					if (NorriTixActivity.usesActionBar() && isMultiple) {
						if (selected.size() == 0 && getActionMode() != null) {
							getActionMode().finish();
						} else {
							getActionMode().setTitle(title);
						}
						return;
					}
					// On the first action-bar long-press the bundle is saved as the list view's
					// tag for menuItemCommandHandler, and multi-select is switched on before the
					// single-item menu opens. Without an action bar, dialog 10013 is shown
					// instead.
					if (NorriTixActivity.usesActionBar()) {
						lv.setTag(b);
						isMultiple = true;
						NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.PICTURES_TIMELINE_VIEW, R.menu.pictures_action_bar_menu_single, title);
					} else {
						NorriTixActivity.singletone.showDialog(10013, b);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				performTimelineLongClick(position, mAlbumAdapter);
			}
		}

		@Override
		public void onScroll(float scrollPosition) {
			// Ignore

		}

		@Override
		public void onStartScrolling(int itemPosition) {
			// Ignore

		}
	};
	/**
	 * Shows the dragged thumbnail passed to startDrag.
	 */
	private ImageView	shadowImage			= null;
	private TextView	shadowText			= null;
	/**
	 * Container of the drag shadow; it starts invisible.
	 */
	private RelativeLayout rl				= null;
	private NorriTixActivity activity;	
    private ListView lv;
    ToggleButton headerYear;
    ToggleButton headerMonth;
    ToggleButton headerDay;
    /**
     * Chooses the grouping used by updateHeaderAdapter and the checked header toggle.
     */
    PictureAlbumsAdapter.HEADER_MODE curHeaderMode;
    FastScrollView mFastScroll;
    /**
     * Format strings from resources, used with String.format to title the day, month and year
     * groups.
     */
    String mFormatDay;
    String mFormatMonth;
    String mFormatYear;
	
	/**
	 * Constructor. Initializes the timeline view.
	 * 
	 * @param view
	 *            The inflated timeline layout.
	 * @param n
	 *            The parent layout.
	 * @param a
	 *            The owning activity.
	 */
	public PicturesTimelineView(View view, RelativeLayout n, NorriTixActivity a) {
		// The views are looked up before updateListViewHeader and setHeaderClickListeners run,
		// because both use the toggle buttons.
		super (view, n);		
		activity = a;
			
		lv = (ListView) view.findViewById(R.id.TimelineListView);
		shadowImage = (ImageView) view.findViewById(R.id.ShadowImage);
		shadowText = (TextView) view.findViewById(R.id.ShadowText);
		shadowText.setText((CharSequence) "0 Picture");
		rl  = (RelativeLayout) view.findViewById(R.id.ShadowRelativeLayout);
		rl.setVisibility(View.INVISIBLE);	
		
        headerYear = (ToggleButton) view.findViewById(R.id.year);
        headerMonth = (ToggleButton) view.findViewById(R.id.month);
        headerDay = (ToggleButton) view.findViewById(R.id.day);
        curHeaderMode = PictureAlbumsAdapter.HEADER_MODE.YEAR;
		mFastScroll = (FastScrollView) view.findViewById(R.id.listContainer);
		mFastScroll.setFastScrollListener((FastScrollView.FastScrollListener) this);
		
		mFormatDay =  activity.getResources().getString(R.string.timeline_day_format);
		mFormatMonth =  activity.getResources().getString(R.string.timeline_month_format);
		mFormatYear =  activity.getResources().getString(R.string.timeline_year_format);		
		
        // A long-press on a group row starts a group action. It returns false without an adapter,
        // so the event is not consumed.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
				final PictureAlbumsAdapter adapter = (PictureAlbumsAdapter) parent.getAdapter();
				if (adapter != null) {
					performTimelineLongClick(position, adapter);
					return true;
				}
				return false;
			}
		});
        updateListViewHeader();
        setHeaderClickListeners();
	}

	@Override
	public void cancelMultipleSelect() {
		isMultiple = false;
	}

	/**
	 * Discards the adapter's groups and rebuilds them from the whole photo list with a fresh
	 * adapter.
	 */
	public void deleteItem() {
		mAlbumAdapter.clear();
		updateAdapter(NorriTixActivity.getPhotoList().getList());
	}

	@Override
	public void deselectAll() {
		try {
			ContentList cl = NorriTixActivity.getPhotoList();
			if (cl != null) {
				ArrayList<ContentItem> items = cl.getList();
				if (items != null) {
					for (ContentItem ci : items) {
						ci.clearSelected();
					}
					if (lv != null) {
						lv.invalidateViews();
					}
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * args[0] is an index into the photo list whose item keeps its selection, and args[1] is a
	 * group position whose members keep theirs. With (3, 1), the item at index 3 and every item in
	 * group 1 stay selected and all others are cleared. Rows are not redrawn here.
	 */
	public void deselectAll(final Object... args) {
		int index = -1;
		Playlist album = null;
		if (args != null) {
			if (args.length > 0) {
				index = ((Integer) args[0]).intValue();
			}
			if (args.length > 1) {
				album = mAlbumAdapter.getItem(((Integer) args[1]).intValue());
			}
		}
		final ContentList allItems = NorriTixActivity.getPhotoList();
		if (allItems != null) {
			final ArrayList<ContentItem> items = allItems.getList();
			if (items != null) {
				final int count = allItems.getList().size();
				for (int i = 0; i < count; i++) {
					final ContentItem item = items.get(i);
					if (i != index) {
						// Clears the item when no group was given or when the item is not in that
						// group.
						if ((album != null && album.getList().indexOf(item) < 0) || album == null) {
							item.clearSelected();
						}
					}
				}
			}
		}
	}

	@Override
	public BaseAdapter getAdapter() {
		return null;
	}

	public int getChoiceMode() {
		// Converts the multi-select flag into a ListView choice mode.
		return isMultiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE;
	}

	@Override
	public ArrayList<ContentItem> getSelected() {
		final ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		try {
			ArrayList<ContentItem> list = NorriTixActivity.getPhotoList().getList();
			for (ContentItem pi : list) {
				if (pi.getSelected()) {
					items.add(pi);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	@Override
	public void hideView() 
	{
		if(mAlbumAdapter != null)
			mAlbumAdapter.clear();
		super.hideView();
	}

	/**
	 * Gives an empty string for no selection, the item's title for one, and the count plus the
	 * pictures label for more, e.g. "3 " followed by that label.
	 */
	private String getMenuTitle() {
		String title = "";
		ArrayList<ContentItem> selected = getSelected();
		if (selected.size() > 1) {
			title = selected.size() + " " + activity.getApplicationContext().getString(R.string.title_pictures);
		}
		if (selected.size() == 1) {
			ContentItem item = selected.get(0);
			title = item.getTitle();
		}
		return title;
	}
		
	@Override
	public void menuItemCommandHandler(final MenuItem item) {
		// Every handled case except share ends the action mode
		final Bundle args;
		args = (Bundle)lv.getTag();
		if(!args.containsKey("ContentType")) {
			args.putSerializable("ContentType", ContentItem.ContentType.Photo);
		}
		ArrayList<ContentItem> items = getSelected();
		// With more than one item selected, the current selection replaces whatever "items" the
		// long-press stored.
		if (items.size() > 1) {
			args.putSerializable("items", items);
			args.putBoolean("multiple", true);
		}
		final NodeBase currentNode = NorriTixActivity.singletone.getCurrentNode();		
		switch (item.getItemId()) {
		case R.id.menu_share:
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
			args.putString("title", this.activity.getString(R.string.label_transfer_to));
			args.putInt("transfer", 1);
			NorriTixActivity.singletone.showDialog(10006, args);
			break;			
		case R.id.menu_slideshow:
			// "slideshow" is set only by a group long-press, so a group plays all its pictures.
			// Otherwise the current selection is used.
			ArrayList<ContentItem> slideshowitems = (ArrayList<ContentItem>)args.getSerializable("slideshow");
			if(slideshowitems == null)
				slideshowitems = getSelected();
			if(slideshowitems == null || slideshowitems.size() == 0)
				break;
			final ContentItem ci = slideshowitems.get(0);				
			// A single picture is opened with a null list and only its start item.
			if(slideshowitems.size() < 2)
				slideshowitems = null;
			NorriTixActivity.singletone.openSlideShow(slideshowitems, ci);
			break;	
		case R.id.menu_album:
			// The album dialog is told which node and node id the pictures come from.
			args.putSerializable("destinationNode", NodeFactory.getNodeType(currentNode));
			args.putSerializable("destinationNodeId", currentNode.getNodeId());
			args.putString("title", this.activity.getString(R.string.label_add_to_album));
			NorriTixActivity.singletone.showDialog(10007, args);	
	        break;	
		default:
			break;
		}
		
		if (getActionMode() != null)
			getActionMode().finish();
	}	
	
	@Override
	public void actionModeClose() {
		// Clears the group flag so item taps work again; isMultiple is not reset here.
		super.actionModeClose();
		timelineSelected = false;		
	}

	@Override
	public void onDrawBorder(final Canvas c, final ContentItem item) {
		// Null items get no overlay; drawing errors are printed and skipped.
		if (item != null) {
			try {
				c.drawBitmap(mOverlays[item.getSelected() ? OVERLAY_SELECTED : OVERLAY_NOT_SELECTED], 0f, 0f, null);
			} catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFastScrollFinished() {
		
	}

	@Override
	public void onFastScrollStarted() {
		
	}
	
	/**
	 * Refuses with a toast while a group is already selected or while action-bar multi-select is
	 * active. Otherwise it builds a bundle holding the group's name and its whole list under
	 * "slideshow".
	 */
	void performTimelineLongClick(final int position, final PictureAlbumsAdapter adapter) {
		try {
			if (timelineSelected) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.only_one_timeline_selection), Toast.LENGTH_LONG).show();
			} else if (NorriTixActivity.usesActionBar() && isMultiple) {
				Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.picture_selection_enabled), Toast.LENGTH_LONG).show();
			} else {
				Bundle b = new Bundle();

				b.putSerializable("ContentType", ContentItem.ContentType.Photo);
				b.putInt("index", 0);
				Playlist pl = adapter.getItem(position);
				// Used as the title only when the adapter returns no group at that position.
				String title = "Photo Album";
				if (pl != null) {
					title = pl.getName();
				}
				b.putString("title", title);
				b.putInt("item", 0);
				b.putSerializable("slideshow", pl.getList());
				b.putString("name", pl.getName());
				b.putBoolean("opened", true);

				// On the action-bar path the bundle goes into the list view's tag for
				// menuItemCommandHandler, and timelineSelected then blocks item taps until
				// actionModeClose. Without an action bar, dialog 10017 is shown.
				if (NorriTixActivity.usesActionBar()) {
					lv.setTag(b);
					
					NorriTixActivity.singletone.getActionModeCallback(NorriTixActivity.ViewIndex.PICTURES_TIMELINE_VIEW, R.menu.pictures_album_action_bar_menu_group, title);
					timelineSelected = true;
				} else {
					NorriTixActivity.singletone.showDialog(10017, b);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	@Override
	public void resetData() {
		cancelMultipleSelect();
		deselectAll();
		if(mAlbumAdapter!=null)
			mAlbumAdapter.clear();
		updateAdapter(new ArrayList<ContentItem>());
	}

	/**
	 * Flips the item's selected flag and schedules a redraw, which works from any thread.
	 */
	public void selectItem(final ContentItem item) {
		try {
			item.toggleSelected();
			lv.postInvalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

	public void setChoiceMode(final int choiceMode) {
		// Both multiple-choice modes turn on multi-select; every other mode turns it off.
		switch (choiceMode) {
		case ListView.CHOICE_MODE_MULTIPLE_MODAL:
		case ListView.CHOICE_MODE_MULTIPLE:
			isMultiple = true;
			break;
		default:
			isMultiple = false;
			break;
		}
	}	
	
    /**
     * Each toggle first resyncs all three check states, because a ToggleButton flips itself on
     * click, and pressing the current mode again must leave it checked. Only a real mode change
     * clears the adapter and rebuilds the groups with a fresh adapter.
     */
    void setHeaderClickListeners() {
        headerYear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateListViewHeader();
                if (curHeaderMode != PictureAlbumsAdapter.HEADER_MODE.YEAR) {
                    mAlbumAdapter.clear();
                    curHeaderMode = PictureAlbumsAdapter.HEADER_MODE.YEAR;
                    updateListViewHeader();
                    updateHeaderAdapter(NorriTixActivity.getPhotoList().getList(), true);
                }
            }
        });
        headerMonth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateListViewHeader();
                if (curHeaderMode != PictureAlbumsAdapter.HEADER_MODE.MONTH) {
                    curHeaderMode = PictureAlbumsAdapter.HEADER_MODE.MONTH;
                    mAlbumAdapter.clear();
                    updateListViewHeader();
                    updateHeaderAdapter(NorriTixActivity.getPhotoList().getList(), true);
                }
            }
        });
        headerDay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                updateListViewHeader();
                if (curHeaderMode != PictureAlbumsAdapter.HEADER_MODE.DAY) {
                    curHeaderMode = PictureAlbumsAdapter.HEADER_MODE.DAY;
                    mAlbumAdapter.clear();
                    updateListViewHeader();
                    updateHeaderAdapter(NorriTixActivity.getPhotoList().getList(), true);
                }
            }
        });
    }	

	@Override
	public void showView() {
        // Each time the view is shown it goes back to yearly grouping and a fresh adapter before
        // the parent shows it.
        curHeaderMode = PictureAlbumsAdapter.HEADER_MODE.YEAR;
        updateListViewHeader();
        ContentList list = NorriTixActivity.getPhotoList();
        if (list != null) {
        	updateAdapter(list.getList());
        }        
		super.showView();
	}

	/**
	 * Appends every item of the second playlist to the first, one by one via addtoList.
	 */
	synchronized void syncPlaylistArrays(Playlist adplaylist, Playlist playlists) {
		ArrayList<ContentItem> items = playlists.getList();
		for (ContentItem i : items) {
			adplaylist.addtoList(i);
		}
	}	
	
	/**
	 * Merges newly built groups into the adapter's group list. Both binarySearch calls use
	 * Playlist's natural ordering and assume lists sorted by it. Matched groups get the new items,
	 * unmatched new groups are appended, and adapter groups missing from the new list are removed.
	 * The result is finally sorted by natural ordering.
	 */
	void syncWithAdapter(ArrayList<Playlist> playlists) {
		ArrayList<Playlist> adapterPlaylists = mAlbumAdapter.getItems();
		for(Iterator<Playlist> iterator = playlists.iterator();iterator.hasNext();) {			
			Playlist i = iterator.next();
			int index = Collections.binarySearch(adapterPlaylists, i);
			if(index >= 0) {
				Playlist adPlaylist = adapterPlaylists.get(index);
				if(adPlaylist != null) {
					syncPlaylistArrays(adPlaylist, i);
				}
				continue;
			}
			adapterPlaylists.add(i);
		}
		for(Iterator<Playlist> iterator = adapterPlaylists.iterator();iterator.hasNext();) {
			Playlist i = iterator.next();
			int index = Collections.binarySearch(playlists, i);
			if(index < 0) {
				iterator.remove();
			}
		}
		Collections.sort(adapterPlaylists);
	}
	
	/**
	 * Merges into the current adapter instead of replacing it.
	 */
	public synchronized void updateItems(ArrayList<ContentItem> items) {
		updateHeaderAdapter(items, false);
	}
	
	/**
	 * Always replaces the adapter with a newly built one.
	 */
	public synchronized void updateAdapter(ArrayList<ContentItem> items) {
		updateHeaderAdapter(items, true);
	}
	
	/**
	 * Groups photos by calendar day in a TreeMap keyed by a midnight Date, so the result runs
	 * oldest first. Each item is cast to PhotoItem, so any other item type throws.
	 */
	ArrayList<Playlist> updateAdapterDay(ArrayList<ContentItem> _items) {
        final String[] months = new DateFormatSymbols().getMonths();
        TreeMap<Date, Playlist> playlists = new TreeMap<Date, Playlist>();
        for (int i = 0; i < _items.size(); i++) {
            PhotoItem pi = (PhotoItem) _items.get(i);  
            //check whether we have photo in the current day
            Date d = new Date(pi._getDate().getYear(), pi._getDate().getMonth(), pi._getDate().getDate());
            Playlist pl = playlists.get(d);
            if (pl == null) {
                // Fallback title built from the year, the full month name in the default locale
                // and the day of the month, separated by slashes.
                String dayTitle = PictureAlbumsAdapter.translateYear(pi._getDate().getYear()) + "/" + months[pi._getDate().getMonth()] + "/" + pi._getDate().getDate();
                try {
                    // The year and day are passed as Integers and the month as a name. If the
                    // format string does not match these arguments, the exception is swallowed and
                    // the fallback title stays.
                    String fmtText = String.format(mFormatDay, Integer.valueOf(PictureAlbumsAdapter.translateYear(pi._getDate().getYear())), months[pi._getDate().getMonth()], (Integer) pi._getDate().getDate());
                    dayTitle = fmtText;
                } catch (Exception ex) {
                }
                pl = new Playlist(dayTitle, pi.getNode(), pi.getContentType());
                playlists.put(d, pl);
                pl.setDate(d);
                pl.addtoList(pi);
            } else {
                pl.addtoList(pi);
            }
        }
        final Set<Map.Entry<Date, Playlist>> entrySet = playlists.entrySet();
        final ArrayList<Playlist> plitems = new ArrayList<Playlist>();        
        for (Iterator<Map.Entry<Date, Playlist>> entryIterator = entrySet.iterator(); entryIterator.hasNext();) {
            Map.Entry<Date, Playlist> v = entryIterator.next();            
            plitems.add(v.getValue());
        }
        return plitems;
    }	

	ArrayList<Playlist> updateAdapterMonth(ArrayList<ContentItem> _items) {
        final String[] months = new DateFormatSymbols().getMonths();
        final TreeMap<Date, Playlist> playlists = new TreeMap<Date, Playlist>();
        for (int i = 0; i < _items.size(); i++) {
            PhotoItem pi = (PhotoItem) _items.get(i);
            // Setting the day to 1 gives every photo of a month the same key.
            Date d = new Date(pi._getDate().getYear(), pi._getDate().getMonth(), 1);
            Playlist pl = playlists.get(d);
            if (pl == null) {
                String monthTitle = PictureAlbumsAdapter.translateYear(pi._getDate().getYear()) + "/" + months[pi._getDate().getMonth()];
                try {
                    String fmtText = String.format(mFormatMonth, Integer.valueOf(PictureAlbumsAdapter.translateYear(pi._getDate().getYear())), months[pi._getDate().getMonth()]);
                    monthTitle = fmtText;
                } catch (Exception ex) {
                }
                pl = new Playlist(monthTitle, pi.getNode(), pi.getContentType());
                playlists.put(d, pl);
                pl.setDate(d);
                pl.addtoList(pi);
            } else {
                pl.addtoList(pi);
            }
        }
        final Set<Map.Entry<Date, Playlist>> entrySet = playlists.entrySet();
        final ArrayList<Playlist> plitems = new ArrayList<Playlist>();
        for (Iterator<Map.Entry<Date, Playlist>> entryIterator = entrySet.iterator(); entryIterator.hasNext();) {
            Map.Entry<Date, Playlist> v = entryIterator.next();
            plitems.add(v.getValue());
        }
        return plitems;
    }	
	
    ArrayList<Playlist> updateAdapterYear(ArrayList<ContentItem> _items) {
        final TreeMap<Date, Playlist> playlists = new TreeMap<Date, Playlist>();
        for (int i = 0; i < _items.size(); i++) {
            PhotoItem pi = (PhotoItem) _items.get(i);
            // January 1 of the photo's year is the key, so each year forms one group.
            Date d = new Date(pi._getDate().getYear(), 0, 1);
            Playlist pl = playlists.get(d);
            if (pl == null) {
                String yearTitle = Integer.toString(PictureAlbumsAdapter.translateYear(pi._getDate().getYear()));
                try {
                    // The year is passed as a String here, unlike the Integer used for day and
                    // month titles.
                    String fmtText = String.format(mFormatYear, Integer.toString(PictureAlbumsAdapter.translateYear(pi._getDate().getYear())));
                    yearTitle = fmtText;
                } catch (Exception ex) {
                }
                pl = new Playlist(yearTitle, pi.getNode(), pi.getContentType());
                pl.setDate(d);
                playlists.put(d, pl);
                pl.addtoList(pi);
            } else {
                pl.addtoList(pi);
            }
        }
        final Set<Map.Entry<Date, Playlist>> entrySet = playlists.entrySet();
        final ArrayList<Playlist> plitems = new ArrayList<Playlist>();
        for (Iterator<Map.Entry<Date, Playlist>> entryIterator = entrySet.iterator(); entryIterator.hasNext();) {
            Map.Entry<Date, Playlist> v = entryIterator.next();
            plitems.add(v.getValue());
        }
        return plitems;
    }	

    /**
     * When resetUdapter is true the old adapter is dropped, so the branch below builds a new one.
     * Otherwise the new groups are merged in. The fast-scroll sections are refreshed in both
     * cases.
     */
    void updateHeaderAdapter(final ArrayList<ContentItem> _items, final boolean resetUdapter) {
        ArrayList<Playlist> adapter = null;
        if(resetUdapter == true)
        	mAlbumAdapter = null;            
        switch (curHeaderMode) {
            case YEAR:
                adapter = updateAdapterYear(_items);
                break;
            case MONTH:
                adapter = updateAdapterMonth(_items);
                break;
            case DAY:
                adapter = updateAdapterDay(_items);
                break;
        }
        if(adapter != null) {
	        if(mAlbumAdapter == null) {            
	            mAlbumAdapter = new PictureAlbumsAdapter(NorriTixActivity.singletone, R.layout.pictures_folder, adapter, this, mThumbnailViewDrawAdapter, mThumbnailViewListener);
	            
	            // newest dates first
	            Collections.sort(adapter, new Comparator<Playlist>() {
	    			@Override
	    			public int compare(Playlist item1, Playlist item2) {
	    				final int ret;
	    				// Reverses date order so the newest group comes first: with item1 from an
	    				// earlier year than item2, item1 is before item2, so the result is 1 and
	    				// item1 sorts after item2.
	    				ret = (item1.getDate().before(item2.getDate()))?1:(item1.getDate().after(item2.getDate()))?-1:0;
	    				return ret;
	    			}
	    		});
	            
	            mAlbumAdapter.setFormatStrings( mFormatYear, mFormatMonth);
	            mAlbumAdapter.updateSections(curHeaderMode);
		        lv.setAdapter(mAlbumAdapter);
	        } else {
	        	syncWithAdapter(adapter);
	        	mAlbumAdapter.updateSections(curHeaderMode);
	        	mAlbumAdapter.notifyDataSetChanged();
	        }
	        mFastScroll.updateSections();
        }
	}	    
    
    void updateListViewHeader() {
        // Exactly one header toggle ends up checked, the one matching curHeaderMode.
        headerYear.setChecked(curHeaderMode == PictureAlbumsAdapter.HEADER_MODE.YEAR);
        headerMonth.setChecked(curHeaderMode == PictureAlbumsAdapter.HEADER_MODE.MONTH);
        headerDay.setChecked(curHeaderMode == PictureAlbumsAdapter.HEADER_MODE.DAY);
    }	
}
