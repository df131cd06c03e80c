/*
 * Shows each Playlist as a row with a caption, a picture count and a horizontally scrolling
 * PictureAlbumView gallery. getView rebinds a reused gallery to a row: it saves the offset of the
 * row it last showed, stops it, gives it this adapter as block-manager factory and outline
 * provider, sets the items, restarts it and restores this row's own offset. create keeps one
 * IImageBlockManager per row index and recycles all of them once more than ten are held. clear
 * recycles them and forgets the offsets. updateSections builds fast-scroll labels from album dates
 * or first letters. create draws mOutline[0], so generateOutLine must have run before its first
 * call.
 */
package com.norritix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norritix.views.FastScrollView;
import com.norritix.views.pictures.IImageBlockManager;
import com.norritix.views.pictures.ImageBlockManagerFactory;
import com.norritix.views.pictures.ImageBlockManagerHorizontal;
import com.norritix.views.pictures.ImageLoader;
import com.norritix.views.pictures.PictureAlbumView;
import com.norritix.views.pictures.albumcontrols.AdapterView;
import com.norritix.views.pictures.albumcontrols.AlbumImageView;
import com.jalrorio.providers.ContentItem;
import com.jalrorio.providers.Playlist;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

// this Adapter displays list of items like horizontal gallery for example.

public class PictureAlbumsAdapter extends ArrayAdapter<Playlist> implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FastScrollView.SectionIndexer, PictureAlbumView.OutLineInterface, ImageBlockManagerFactory
{
	public final static boolean USE_COLLAPSE = false;
	
	/**
	 * The list given to the constructor, which is also handed to ArrayAdapter; getCount, getItem
	 * and getView read it directly.
	 */
	private ArrayList<Playlist> items;

	// Context in which the adapter is being used.
	private Context mContext;


	/**
	 * Labels returned by getSections; index i matches alphaIndexer entry i, and the array is empty
	 * in YEAR mode.
	 */
	String[] sections;
	/**
	 * Label paired with the position of the first item carrying it, in order of first appearance;
	 * only non-YEAR modes build it, so it stays null until then.
	 */
	ArrayList<Pair<String, Integer>> alphaIndexer;
	/**
	 * One loader shared by every gallery, created on the first createLoader call.
	 */
	ImageLoader mImageLoader;
	
	Bitmap mFailedThumb;
	
	int iImageWidth;
	
	public int getiImageWidth() 
	{
		return iImageWidth;
	}

	public void setiImageWidth(int iImageWidth) 
	{
		this.iImageWidth = iImageWidth;
	}

	public int getiImageHeight() 
	{
		return iImageHeight;
	}

	public void setiImageHeight(int iImageHeight) 
	{
		this.iImageHeight = iImageHeight;
	}

	int iImageHeight;

	/**
	 * Copied into each gallery as getView binds it, so only views bound after setInScroll get the
	 * new value.
	 */
	boolean inScroll = false;
	
	public void setInScroll(boolean value)
	{
		inScroll = value;
	}
	
	AlbumImageView.AlbumImageDrawer mDrawer;
	
	/**
	 * Both are handed unchanged to every gallery in getView.
	 */
	IImageBlockManager.Listener		mListener;
	IImageBlockManager.DrawAdapter	mDrawAdapter;
	
	/**
	 * Row index to that row's block manager; create fills it, clear recycles the managers and sets
	 * it to null, and create makes a new map when it finds null.
	 */
	HashMap<Integer, IImageBlockManager> blockManager;
	
	/**
	 * mBackgroundPaint is made once in create with alpha 0, so its fill is fully transparent.
	 */
	Paint mPaint, mBackgroundPaint;
	
	/**
	 * A row whose entry is true has its gallery hidden; a missing or false entry shows it.
	 */
	HashMap<Integer, Boolean> mCollapsedItems;
	/**
	 * Row index to the gallery's last horizontal offset, saved when a view moves to another row
	 * and emptied by clear.
	 */
	HashMap<Integer, Integer> scrollPos;
	
	/**
	 * Filled once by generateOutlineBitmap: slots 0 and 1 get the normal border colour, slot 2 the
	 * active colour.
	 */
	public Bitmap[] mOutline = new Bitmap[3];

	/**
	 * How updateSections labels items: ALBUMS by first letter of the name, DAY by year plus month
	 * name, MONTH by year only, YEAR with no sections at all.
	 */
	public static enum HEADER_MODE
	{
		ALBUMS,
		DAY,
		MONTH,
		YEAR
	}

	@Override
	public Bitmap[] getOutLine() 
	{
		return mOutline;
	}
	
	/**
	 * Date.getYear counts from 1900, so values under 2000 get 1900 added: 114 becomes 2014 and 99
	 * becomes 1999, while 2000 or above is returned as is.
	 */
	public static int translateYear(int year)
	{
		if(year < 2000)
			year += 1900;
		return year;
	}
	
	public PictureAlbumsAdapter(Context context, int textViewResourceId, ArrayList<Playlist> objects, AlbumImageView.AlbumImageDrawer drawer, IImageBlockManager.DrawAdapter drawadapter, IImageBlockManager.Listener listener)
	{
		super(context, textViewResourceId, objects);
		items = objects;
		mContext = context;
		mDrawer = drawer;
		mListener = listener;
		mDrawAdapter = drawadapter;
		// YEAR only sets an empty sections array, so this works before the maps below exist and
		// before any format strings are set.
		updateSections(HEADER_MODE.YEAR);
		
		blockManager = new HashMap<Integer, IImageBlockManager>();
		mCollapsedItems = new HashMap<Integer, Boolean>();	
		scrollPos = new HashMap<Integer, Integer>();
	}

	@Override
	public int getCount() 
	{
		return items.size();
	}

	  @Override
	  public Playlist getItem(int position) 
	  {
	    return items.get(position);
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
		  
		View v = convertView;
		// Only a newly inflated view gets its row index here; the rebinding below sets it again
		// for reused views.
		if (v == null) 
		{
	        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = vi.inflate(R.layout.photoalbum_item, null);
	        
			PictureAlbumView lv = (PictureAlbumView) v.findViewById(R.id.photoalbum_gallery);
			lv.setRowIndex(position);
				
		}
	
		Playlist album = items.get(position);	
		// A null album returns the view without rebinding, so it keeps whatever row it showed
		// before.
		if (album != null) 
		{
			  
            TextView tv = (TextView)v.findViewById(R.id.photoalbum_item_caption);
            if(tv!=null)
            {
            	tv.setText(album.getName());
            }
            
            TextView tv2 = (TextView)v.findViewById(R.id.photoalbum_items_count);
            if(tv2!=null)
            {
            	tv2.setText(String.format(mContext.getString(R.string.album_title_num_pictures_subtitle), album.getList().size()));
            }	

			PictureAlbumView lv = (PictureAlbumView) v.findViewById(R.id.photoalbum_gallery);
		    // Records the gallery's horizontal offset under the row it last showed so the scrollTo
		    // below can restore this row's own offset after the gallery is restarted.
		    Integer prevRow = (Integer) lv.getTag(R.id.photoalbum_gallery);
		    if(prevRow != null)
		    	scrollPos.put(prevRow, lv.getScrollX());
		    lv.setTag(R.id.photoalbum_gallery, position);

			// The caption's tag holds this row's gallery.
			tv.setTag( lv);

            lv.setVisibility(mCollapsedItems.get(position)!=null && mCollapsedItems.get(position)?View.GONE:View.VISIBLE);

			// Stop, rebind, start: the row index, outline provider, adapters and items are
			// replaced only while the gallery is stopped.
			lv.setImageBlockManagerFactory(this);
			lv.stop();
			lv.setRowIndex(position);
			lv.setOutLineInterface(this);

			lv.setDrawAdapter(mDrawAdapter);
			lv.setListener(mListener);
			lv.setItems(album.getList());
			lv.start();
			
			lv.setInScroll(inScroll);
			
			Integer savedScroll = scrollPos.get(position);
			// A row with no saved offset goes to 0, so a reused gallery does not keep the previous
			// row's offset.
			lv.scrollTo(savedScroll != null ? savedScroll : 0, 0);
			
		}
 	    
	  	
	    return v;
	  }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
	}

	/**
	 * Returns true so the long press counts as handled, with no other action.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> holder, View row, int position, long id) 
	{
		return true;
	}

	/**
	 * Looks up the label at this index, then the first position carrying it; section must be a
	 * valid index into sections.
	 */
	@Override
	public int getPositionForSection(int section) 
	{
		String letter = sections[section];
		Pair<String, Integer> current = findPair(letter);
		return current.second;
	}

	/**
	 * Linear search that returns the first pair with an equal label, or null.
	 */
	Pair<String, Integer> findPair(String value)
	{
		for (Pair<String, Integer> i : alphaIndexer) 
		{
			if(i.first.equals(value))
				return i;
		}
		return null;
	}
	
	@Override
	public int getSectionForPosition(int position) 
	{
		// Every position maps to section 0.
		return 0;
	}

	@Override
	public Object[] getSections() 
	{
		return sections;
	}

	
	/**
	 * The month format takes one year argument, and the day format takes a year and a month name;
	 * both must be set before MONTH or DAY updates, or the fallback labels are used.
	 */
	public void setFormatStrings(String formatMonth, String formatDay)
	{
		mFormatMonth = formatMonth;
		mFormatDay = formatDay;
	}
	
	String mFormatMonth, mFormatDay;
	
	/**
	 * Rebuilds sections from the current items; modes other than YEAR also replace alphaIndexer.
	 */
	public void updateSections(HEADER_MODE mode)
	{
		
		switch(mode)
		{
			case YEAR:
				sections = new String[0];
				break;
				
			default:
			{
				alphaIndexer = new ArrayList<Pair<String,Integer>>();
				int size = getCount();
				
				// Month names follow the default locale and are indexed by Date.getMonth, which
				// runs from 0 to 11.
				String[] months = new DateFormatSymbols().getMonths();

				for ( int i = 0; i < size; i++ ) 
				{
					Playlist p = getItem(i);
					Date pdate = p.getDate();
					
					if(mode == HEADER_MODE.MONTH)
					{
						// Fallback label, e.g. "2014"; it is kept if the format is null or throws,
						// because the exception is swallowed.
						String formatMonth = Integer.toString(translateYear(pdate.getYear()));

						try
						{
							formatMonth = String.format(mFormatMonth, Integer.toString(translateYear(pdate.getYear())));
						}
						catch(Exception ex)
						{}
						// Only the first item with a label is recorded, so its position is where
						// that section starts; unsorted items give labels in order of first
						// appearance.
						if(findPair(formatMonth) == null)
						{
							alphaIndexer.add(new Pair<String, Integer>(formatMonth, i));
						}
				    }
					
					if(mode == HEADER_MODE.DAY)
					{
						// Fallback label such as "2014/March" in an English locale, used when
						// formatting fails.
						String formatDay = Integer.toString(translateYear(pdate.getYear())) + "/" + months[pdate.getMonth()];
						try
						{
							formatDay = String.format(mFormatDay, Integer.toString(translateYear(pdate.getYear())), months[pdate.getMonth()]);
						}
						catch(Exception ex)
						{
							
						}
						if(findPair(formatDay) == null)
						{
							alphaIndexer.add(new Pair<String, Integer>(formatDay, i));
						}
					}
					
					if(mode == HEADER_MODE.ALBUMS)
					{
						// Takes the first character of the name, so the name must not be empty;
						// "a" and "A" become separate sections.
						String c = p.getName().substring(0, 1);
            
						if(findPair(c) == null)
						{
							alphaIndexer.add(new Pair<String, Integer>(c, i));
						}
					}
					
				}
				
				// Copying the keys in list order keeps section index i aligned with alphaIndexer
				// entry i.
				ArrayList<String> keyList = new ArrayList<String>();
				for (Pair<String, Integer> i : alphaIndexer) 
				{
					String key = i.first;
					keyList.add(key);
				}
				
				sections = new String[keyList.size()];
				keyList.toArray(sections);
			}
		}
	}

	public void closeItem(int row)
	{
		
	}
	
	public void openItem(int row)
	{
		
	}
	
	/**
	 * Paints four bars lineWidth thick along the edges and leaves the inside untouched; for a
	 * 100x80 bitmap with width 2 they cover x 0–2, y 0–2, x 98–100 and y 78–80.
	 */
	private void drawOverlay(Bitmap bmp, int color, int lineWidth)
	{
		
		final int w = bmp.getWidth();
		final int h = bmp.getHeight();
		
		Canvas canvas = new Canvas(bmp);		
		Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setColor(color);
		canvas.drawRect(0, 0, lineWidth, h, p);
		canvas.drawRect(0, 0, w, lineWidth, p);
		canvas.drawRect(w - lineWidth, 0, w, h, p);
		canvas.drawRect(0, h - lineWidth, w, h, p);		
	}
	@Override
	public void generateOutLine(int width, int height, int normalBorderColor, int activeBorderColor, int iBorderWidth)
	{
		generateOutlineBitmap(width, height, normalBorderColor, activeBorderColor, iBorderWidth);
	}
	
	/**
	 * Only the first call draws; later calls with another size or other colours are ignored, so
	 * every gallery uses the first size.
	 */
	private void generateOutlineBitmap(int width, int height, int normalBorderColor, int activeBorderColor, int iBorderWidth)
	{
		if(mOutline[0] == null)
		{
			final int w = width;
			final int h = height;
			
			for(int ll =0; ll < mOutline.length; ll++)
			{
				mOutline[ll] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			
			drawOverlay(mOutline[0], normalBorderColor, iBorderWidth);
			drawOverlay(mOutline[1], normalBorderColor, iBorderWidth);
			drawOverlay(mOutline[2], activeBorderColor, iBorderWidth);	
		}
	}
	
	/**
	 * Returns the cached manager for rowId or makes one; the paint and empty bitmap are shared by
	 * all managers.
	 */
	@Override
	public IImageBlockManager create(int rowId, Handler handler, Runnable redrawCallback, ArrayList<ContentItem> imageList, ImageLoader loader, IImageBlockManager.DrawAdapter adapter, IImageBlockManager.LayoutSpec spec, int columns, int blockWidth, Bitmap outline, Bitmap failedThumb) 
	{
		
		// The map is null after clear.
		if(blockManager == null)
		  blockManager = new HashMap<Integer, IImageBlockManager>();
		
		IImageBlockManager manager = blockManager.get(rowId);
		
		// On the first call, makes the empty-cell bitmap at spec's cell size: a light grey fill
		// with the normal outline drawn over it.
		if(mBackgroundPaint == null)
		{
			mBackgroundPaint = new Paint();
			mBackgroundPaint.setStyle(Paint.Style.FILL);
			mBackgroundPaint.setARGB(0,255,0,0);
			
			mEmptyBitmap = Bitmap.createBitmap(spec.mCellWidth, spec.mCellHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(mEmptyBitmap);
			c.drawRGB(0xdd, 0xdd, 0xdd);
			c.drawBitmap(mOutline[0], 0, 0, null);
		}
		
		if(manager == null)
		{
			manager = new ImageBlockManagerHorizontal(handler, redrawCallback, imageList, loader, adapter, spec, columns, blockWidth, outline, failedThumb, mBackgroundPaint, mEmptyBitmap);
			blockManager.put(rowId, manager);
		}
		
		// Once more than 10 rows are cached, every other manager is recycled and the map restarts
		// holding only the current one.
		if(blockManager.size() > 10)
		{
			// The current manager is taken out before clear so it is not recycled; clear also
			// drops every saved offset, so all rows restart at 0.
			blockManager.remove(rowId);
			clear();
			blockManager = new HashMap<Integer, IImageBlockManager>();
			blockManager.put(rowId, manager);
		}
		
		// Applied on every call, including reuse, so a cached manager takes the caller's current
		// callback and image list.
		manager.setRedrawCallback(redrawCallback);
		manager.setImages(imageList);
		
		return manager;
	}
	
	/**
	 * Does not call super, so the Playlist items stay; only managers and saved offsets are
	 * dropped.
	 */
	@Override
	public void clear()
	{
		if(blockManager!=null)
		{	
			Set<Integer> blocks = blockManager.keySet();
			for(Integer i : blocks)
			{
				IImageBlockManager bmanager = blockManager.get(i);
				bmanager.recycle();
			}
			blockManager.clear();
		}
		blockManager = null;
		scrollPos.clear();
	}

	Bitmap mEmptyBitmap;

	/**
	 * The handler from the first call is kept, and later handlers are ignored.
	 */
	@Override
	public ImageLoader createLoader(Handler handler) 
	{
		if(mImageLoader == null)
		{
			mImageLoader = new ImageLoader(handler, 10);
		}
		return mImageLoader;
	}

	
	
	/**
	 * The bitmap is cached after the first call and shared by all galleries.
	 */
	@Override
	public Bitmap getFailedThumb()
	{
		if(mFailedThumb == null){
		    // Lazily taken from the activity's resources, so NorriTixActivity.singletone must be
		    // live on the first call.
		    mFailedThumb = ((BitmapDrawable)(NorriTixActivity.singletone.getResources().getDrawable(R.drawable.photo_nothumb))).getBitmap();
		}
		return mFailedThumb;
		
	}
	
	/**
	 * Returns the backing list itself, so changes made through it affect the adapter directly.
	 */
	public ArrayList<Playlist> getItems()
	{
		return items;
	}
}
