/*
 * Shows one media-library tile for a single item, a plain item group or a RealTimesGroup, in
 * either an overlay style (style 0, text and icons over the artwork) or a side-by-side style
 * (style 1, square cover on the left, details on the right). bindEntity clears the per-binding
 * state and hands the entity to a bind method chosen by its type and appearance; that method fills
 * the image slots, the details view, the badge and the placeholder. measureParts and onLayout then
 * size and place the children, storing icon and text positions in fields that onDraw reads to
 * paint the tint, play icon, selection icon and expand text. hitTest turns touch points into part
 * codes that the tint logic reads back through getTouchedPart, and onKey forwards key presses to
 * performAction. Icons and pixel sizes are static and shared by every tile, and setUp loads them
 * whenever disabledSelectIcon is null.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.AccountManager2;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.SharingUtils;
import com.altarel.IMP.ui.viewcontroller.DeviceHelper;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.LocaleDateFormats;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Registers itself as its own key listener in setUp, so key presses reach onKey without any
 * outside wiring.
 */
public final class MediaEntityTile extends MediaTileView implements View.OnKeyListener
{
    /**
     * Icons shared by every tile. loadResources decodes all four, releaseResources nulls all four,
     * and setUp reloads them by testing disabledSelectIcon alone.
     */
    private static Bitmap selectIcon = null;
    private static Bitmap disabledSelectIcon = null;
    private static Bitmap noConnectionIcon = null;
    private static Bitmap noConnectionSmallIcon = null;
    
    private MediaItem primaryItem; // item from current device
    private MediaItem alternateItem; // item from a different device
    /**
     * Set only by bindItemGroup, from expandCountToApply. A value above zero makes isExpandable
     * true, hides the selection icon, picks darker tints and makes onDraw print expandText.
     */
    private int expandToMoreCount; // count of how many additional items are available and not shown
    /**
     * Built by bindItemGroup from the x_items_more resource and expandToMoreCount; onDraw draws it
     * whenever that count is above zero, so both are set together.
     */
    private String expandText;

    /**
     * Only stored and returned by the social context accessors; no bind, layout or draw step here
     * reads it.
     */
    private ShareEvent socialEvent;
    private MediaTransferProgressView progressView;
    /**
     * Read at bind time: when true, updateBadge may show the sharer badge and name; when false,
     * both views are hidden and the badge bitmap is cleared.
     */
    private boolean sharingInfoShown;
    /**
     * Gates the date text in bindItem's overlay subtitle for non-story items and in the info text
     * of event groups.
     */
    private boolean showsDate;
    /**
     * Child that holds the title, subtitle, description, info text and location icons; every bind
     * path sets its appearance and texts.
     */
    private MediaTileView2 detailsView;
    private ImageView badgeView;
    private TextView sharerView;
    /**
     * Fills the tint rectangle in onDraw; its colour is reset on every draw from
     * getCurrentTintColor.
     */
    private Paint tintPaint;
    /**
     * Draws expandText; setUp picks white for overlay tiles and grey for side-by-side tiles.
     */
    private Paint textPaint;
    /**
     * Set by the layout methods and read by onDraw, so the play icon only moves after a layout
     * pass.
     */
    private int playIconX; // position of play icon, when one is shown
    private int playIconY;
    private int actionIconX; // position of action (select, deselect) icon, when one is shown
    private int actionIconY;
    /**
     * Centre point of the expand text, set during layout and used by onDraw with centre alignment;
     * the y value is the text baseline.
     */
    private int expandTextX;
    private int expandTextY;

    /**
     * Image slots; setUp sizes the array to 3 for compact tiles and 5 otherwise, and slot 0 is the
     * main image in every bind path.
     */
    private ImageView imageViews[];
    /**
     * Number of leading slots in use. measureOverlay measures exactly that many, and layoutOverlay
     * picks its image layout from it; clearBinding sets it to 0.
     */
    private byte imageCount;
    private boolean progressShown;
    /**
     * Staged by setExpandToMoreCount and consumed by the next MediaItemGroup bind; reset() sets it
     * back to 0.
     */
    private int expandCountToApply;
    /**
     * 0 selects the overlay style and 1 the side-by-side style throughout measuring, layout,
     * drawing and hit testing.
     */
    private int layoutStyle;
    /**
     * For RealTimesGroups, 1 selects bindDateRangeGroup and any other value bindRealTimesGroup;
     * for items, 1 and 2 let the title fall back to the location name.
     */
    private byte appearance;
    private String datePrefix;
    /**
     * Which date the formatters show: 0 release, 1 library insertion, 2 last modification, 3
     * share; any other value shows no date.
     */
    private byte dateToShow;
    /**
     * Offline indicator; only bindItem can make it visible, and every group bind hides it.
     */
    private OfflineHeaderView placeholderView;
    private boolean shouldShowShareIcon;
    private boolean shouldShowLocationIcon;
    private boolean showsAlbumsAsEvents;
    
    /**
     * Pixel sizes and measure specs filled by loadResources and shared by every tile;
     * releaseResources leaves them as they are.
     */
    private static int actionPaddingRight;
    private static int actionPaddingTop;
    private static int badgeHeightSpec;
    private static int badgeWidthSpec;
    private static int badgeInset;
    private static int heroLeftPadding;
    private static int heroBottomPadding;
    private static int smallBadgeHeightSpec;
    private static int smallBadgeWidthSpec;
    private static int progressInsetX;
    private static int progressInsetY;
    private static int badgeGap;
    private static int progressHeight;
    private static int progressLeftPadding;
    private static int progressRightPadding;
    private static int imageGap;
    private static int imagePadding;

    // constructor from code
    public MediaEntityTile(Context context, int style)
    {
        // All setup lives in setUp so that any other constructor can share it.
        super(context);
        setUp(context, style);
    }

    // common work for any constructor
    private void setUp(Context context, int style)
    {
        // Sets defaults, loads shared resources if needed, then creates and adds every child view
        // once; the bind methods later only show, hide and fill these children and never add new
        // ones.
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        float dp3 = 3.0f;
        dp3 = (float)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, metrics));

        float dp4 = 4.0f;
        dp4 = (float)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, metrics));

        // 6dp converted to pixels and rounded up, e.g. 9 pixels at density 1.5; it becomes the
        // sharer view's left padding.
        float dp6 = 6.0f;
        dp6 = (float)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, metrics));
        int marginLeft = (int)dp6;
        
        // Per-tile defaults: release date with no prefix, dates and share icon shown, appearance
        // 0.
        layoutStyle = style;
        appearance = 0;
        showsDate = true;
        dateToShow = 0; // release date
        datePrefix = "";
        shouldShowShareIcon = true;
        
        // Testing one icon suffices because releaseResources clears all four together; the first
        // tile after a release reloads them for everyone.
        if (MediaEntityTile.disabledSelectIcon == null)
            loadResources(resources, metrics);
        
        this.tintPaint = new Paint(Paint.DITHER_FLAG);
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);

        // Paint for the expand text: white over artwork in overlay style, grey on the lighter
        // side-by-side background; both use the same size.
        if (layoutStyle == 0) // overlay style
        {
            this.textPaint.setColor(Color.WHITE);
            this.textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_desc_spec));
        }
        else // side by side style
        {
            this.textPaint.setColor(0xff929292);
            this.textPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_desc_spec));
        }

        // Five slots for the five-image story grid, three in compact mode; e.g. a compact tile
        // gets an array of length 3.
        int size = isCompact() ? Math.max(3, 3) : Math.max(3, 5);

        this.imageViews = new ImageView[size];
        // Slots are added from the last index down, so slot 0 is added last and, by normal child
        // drawing order, draws on top of the others where they overlap, as in the stacked album
        // grid.
        for (int i = this.imageViews.length - 1 ; i >= 0 ; i--)
        {
            this.imageViews[i] = new ImageView(context);
            this.imageViews[i].setContentMode(2);
            this.imageViews[i].setVisibility(GONE);
            
            this.addView(this.imageViews[i]);
        }
        this.imageViews[0].getImageRequestOptions().setScale(9);

        this.detailsView = new MediaTileView2(context, style);
        // Overlay tiles stay transparent so the artwork shows through; side-by-side tiles get a
        // rounded background behind cover and text.
        if (style == 0) // Overlay
            this.setBackgroundColor(Color.TRANSPARENT);
        else // side-by-side
            this.setBackgroundDrawable(PlaceholderImages.createRoundedBackground());
        this.addView(this.detailsView);

        // Hidden until setProgressVisible(true); the layout methods place it only while
        // progressShown is set.
        this.progressView = new MediaTransferProgressView(context);
        this.progressView.setShouldShowCancelIcon(true);
        this.progressView.setVisibility(GONE);
        this.addView(this.progressView);
        // positioned in onLayout()

        this.sharerView = new TextView(context);
        // Sharer name size and colour follow the style, like the expand text paint above.
        if (this.layoutStyle == 0) // Overlay
        {
            this.sharerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.mv_s_sharer_spec));
            this.sharerView.setTextColor(Color.WHITE);
        }
        else // side by side
        {
            this.sharerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.mv_e_sharer_spec));
            this.sharerView.setTextColor(0xff646464);
        }
        this.sharerView.setSingleLine(true);
        this.sharerView.setEllipsize(TextUtils.TruncateAt.END);
        this.sharerView.setPadding(marginLeft, 0, 0, 0);
        this.sharerView.setVisibility(GONE);
        this.addView(this.sharerView);
        // positioned in onLayout()

        this.badgeView = new ImageView(context);
        // Badge avatar, placed next to the sharer name during layout; shown only by updateBadge.
        this.badgeView.setBadgeLocation(0);
        this.badgeView.setVisibility(GONE);
        this.addView(this.badgeView);
        // positioned in onLayout()
        
        this.placeholderView = new OfflineHeaderView(context, style);
        // Side-by-side tiles on phones get the small icon and a description only; all others get
        // the full icon, a title and a description, with the short title only for side-by-side
        // tiles on small screens.
        if (style == 1 && DeviceClassifier.getInstance().isPhone())
        {
            this.placeholderView.setIcon(this.noConnectionSmallIcon);
            this.placeholderView.setDescription(resources.getString(R.string.cv_co_noconnection_title));
        }
        else
        {
            boolean smallScreen = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
            this.placeholderView.setIcon(this.noConnectionIcon);
            this.placeholderView.setTitle(resources.getString(style == 1 && smallScreen ? R.string.cv_co_noconnection_title_short :
                    R.string.cv_co_noconnection_title));
            this.placeholderView.setDescription(resources.getString(R.string.cv_co_noconnection_description));
        }
        this.placeholderView.setVisibility(GONE);
        this.addView(this.placeholderView);
        
        // Key presses go to onKey, which maps them to performAction.
        this.setOnKeyListener(this);
    }

    /**
     * Decodes the four shared icons and converts dimension resources into pixel sizes and EXACTLY
     * measure specs kept in static fields. A call overwrites the values for every tile, including
     * tiles already laid out. Dip conversions here are truncated, unlike the rounded-up values in
     * setUp.
     */
    public static void loadResources(Resources res, DisplayMetrics metrics)
    {
        MediaEntityTile.selectIcon = BitmapFactory.decodeResource(res, R.drawable.icn_select_select);
        MediaEntityTile.disabledSelectIcon = BitmapFactory.decodeResource(res, R.drawable.icn_select_disabled);

        MediaEntityTile.noConnectionIcon = BitmapFactory.decodeResource(res, R.drawable.icn_noconnection);
        MediaEntityTile.noConnectionSmallIcon = BitmapFactory.decodeResource(res, R.drawable.icn_noconnection_small);

        // constants shared by all tiles/badges
        float badgeSize = res.getDimensionPixelSize(R.dimen.mv_s_sharer_image_size); 
        // The badge is measured as an exact square of the sharer image size, in both styles'
        // normal badge case.
        MediaEntityTile.badgeWidthSpec = View.MeasureSpec.makeMeasureSpec((int)badgeSize, View.MeasureSpec.EXACTLY);
        MediaEntityTile.badgeHeightSpec = View.MeasureSpec.makeMeasureSpec((int)badgeSize, View.MeasureSpec.EXACTLY);
        // 1dp truncated to whole pixels, e.g. 1 pixel at density 1.5; used to indent the badge
        // inside a bordered main image.
        MediaEntityTile.badgeInset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, metrics);

        MediaEntityTile.actionPaddingRight = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_right);
        MediaEntityTile.actionPaddingTop = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_top);

        MediaEntityTile.heroLeftPadding = res.getDimensionPixelSize(R.dimen.mv_s_hero_left_padding);
        MediaEntityTile.heroBottomPadding = res.getDimensionPixelSize(R.dimen.mv_s_hero_bottom_padding);

        MediaEntityTile.imageGap = res.getDimensionPixelSize(R.dimen.mv_s_rt_image_gap);
        // 5dp truncated, e.g. 7 pixels at density 1.5 (7.5 truncated); keeps the overlay progress
        // bar off the tile edges.
        MediaEntityTile.progressInsetX = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics);
        MediaEntityTile.progressInsetY = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, metrics);

        // Side-by-side badge at 65% of the full size, truncated: a 40-pixel badge gives 26 pixels.
        MediaEntityTile.smallBadgeWidthSpec = View.MeasureSpec.makeMeasureSpec((int)(badgeSize * 0.65), View.MeasureSpec.EXACTLY);
        MediaEntityTile.smallBadgeHeightSpec = View.MeasureSpec.makeMeasureSpec((int)(badgeSize * 0.65), View.MeasureSpec.EXACTLY);
        MediaEntityTile.badgeGap = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, metrics);
        
        MediaEntityTile.progressHeight = res.getDimensionPixelSize(R.dimen.mv_e_progress_height);
        MediaEntityTile.progressLeftPadding = res.getDimensionPixelSize(R.dimen.mv_e_progress_padding_left);
        MediaEntityTile.progressRightPadding = res.getDimensionPixelSize(R.dimen.mv_e_progress_padding_right);
        MediaEntityTile.imagePadding = res.getDimensionPixelSize(R.dimen.mv_e_image_padding);
    }
    
    /** Drops the icons loadResources shares among the tiles; the next tile or Home loads them again. */
    public static void releaseResources()
    {
        // Only the bitmaps are cleared; the pixel sizes and measure specs loaded with them keep
        // their values.
        MediaEntityTile.selectIcon = null;
        MediaEntityTile.disabledSelectIcon = null;
        MediaEntityTile.noConnectionIcon = null;
        MediaEntityTile.noConnectionSmallIcon = null;
    }

    /**
     * Besides the superclass reset, drops any staged expand count, so a reused tile binds its next
     * group without the expand mode.
     */
    @Override
    public final void reset()
    {
        super.reset();
        
        this.expandCountToApply = 0;
    }
    
    /**
     * Read by both RealTimesGroup bind paths; takes effect at the next bind.
     */
    public final void setShouldShowShareIcon(boolean want)
    {
        this.shouldShowShareIcon = want;
    }
    
    /**
     * Read only by bindItem, for both styles; takes effect at the next bind.
     */
    public final void setShouldShowLocationIcon(boolean want)
    {
        this.shouldShowLocationIcon = want;
    }
    
    /**
     * When true, bindItemGroup treats every plain group as an event and skips the location text,
     * always showing the group title as description.
     */
    public final void setShowsAlbumsAsEvents(boolean want)
    {
        this.showsAlbumsAsEvents = want;
    }
    
    /**
     * Takes effect at the next bind; see showsDate for where it applies.
     */
    public final void setShowsDate(boolean yesNo)
    {
        this.showsDate = yesNo;
    }
    
    public final int getDateToShow()
    {
        return this.dateToShow;
    }
    
    /**
     * Stored as a byte; a value outside 0 to 3 after that cast selects no date, so every formatted
     * date becomes an empty string.
     */
    public final void setDateToShow(int value)
    {
        this.dateToShow = (byte)value;
    }
    
    public final String getDatePrefix()
    {
        return this.datePrefix;
    }

    /**
     * Prepended to every non-empty formatted date by the four date formatters.
     */
    public final void setDatePrefix(String prefix)
    {
        this.datePrefix = prefix;
    }
    
    public final int getAppearance()
    {
        return this.appearance;
    }
    
    /**
     * Stored as a byte and read when the next entity is bound.
     */
    public final void setAppearance(int newAppearance)
    {
        this.appearance = (byte)newAppearance;
    }
    
    public final ShareEvent getSocialContext()
    {
        return this.socialEvent;
    }
    
    /**
     * Kept for callers only; binding and drawing ignore it.
     */
    public final void setSocialContext(ShareEvent context)
    {
        this.socialEvent = context;
    }

    // setting this causes the tile to show 1 image and "X more items" for groups
    public final int getExpandToMoreCount()
    {
        // Returns the count applied by the last bind, not the value staged by
        // setExpandToMoreCount.
        return this.expandToMoreCount;
    }
    
    /**
     * Only stages the count; it applies when the next MediaItemGroup is bound, and reset()
     * discards it.
     */
    public final void setExpandToMoreCount(int count)
    {
        this.expandCountToApply = count;
    }
    
    /**
     * Clears the results of the previous bind first, so a reused tile keeps no device items,
     * expand text or expand count from its last entity. Then one bind method fills the children,
     * and the badge is updated last so it sees what the bind method set.
     */
    @Override
    protected final void bindEntity(MediaEntity entity)
    {
        this.primaryItem = null;
        this.alternateItem = null;
        this.expandText = null;
        this.expandToMoreCount = 0;
    	
    	// RealTimesGroup is tested before MediaItemGroup, so a RealTimesGroup always reaches one
    	// of the story bind methods; an entity of none of these types binds no content.
    	if (entity instanceof MediaItem)
    	{
    		this.bindItem((MediaItem)entity);
    	}
    	else if (entity instanceof RealTimesGroup)
    	{
    		RealTimesGroup group = (RealTimesGroup)entity;

    		// Appearance 1 selects the date-range look; 0 and every other value select the story
    		// look.
    		switch (this.appearance)
    		{
    			case 1:
    				this.bindDateRangeGroup(group);
    				break;
    			case 0:
    			default:
    				this.bindRealTimesGroup(group);
    				break;
    		}
    	}
    	else if (entity instanceof MediaItemGroup)
    	{
    		this.bindItemGroup((MediaItemGroup)entity, this.expandCountToApply);
    	}

        // updateBadge shows the badge only for items with artist artwork; otherwise both views are
        // hidden and the badge bitmap cleared.
        if (this.sharingInfoShown)
        {
            this.updateBadge(entity);
        }
        else
        {
            this.badgeView.setVisibility(GONE);
            this.sharerView.setVisibility(GONE);

            this.setBadge(null);
        }
    }
    
    /**
     * Returns the text, icons, badge and id to the empty state. The image slots keep their URLs,
     * but with imageCount at 0 measureOverlay measures none of them.
     */
    @Override
    protected final void clearBinding()
    {
        super.clearBinding();

        this.imageCount = 0;

        this.detailsView.setAppearance(0);
        this.detailsView.setColorScheme(0);
        this.detailsView.setDescription(null);
        this.detailsView.setTitle(null);
        this.detailsView.setSubtitle(null);
        this.detailsView.setInfoText(null);
        this.detailsView.setLocationIcon(null);
        this.detailsView.setInfoLocationIcon(null);
        this.detailsView.setShouldShowShareIcon(false);
        this.badgeView.setImage(null);
        this.badgeView.setPlaceholderImage(null);
        this.sharerView.setText(null);

        this.setBadge(null);

        // Each bind replaces this id with one for its type; bindItem sets none for an item that is
        // neither photo, story video nor video.
        this.setId(R.id.empty_tile);
    }

    // return true if the specified item can be bound to the tile
    // note, we do not return true for empty entities
    @Override
    protected final boolean isBindable(MediaEntity entity)
    {
        // Items qualify by type alone; a group qualifies only when isRealTimesGroup() returns
        // true.
        return entity instanceof MediaItem
            || entity.isRealTimesGroup();
    }

    // binds the tile to an item
    private void bindItem(MediaItem item)
    {
    	// Binds a single item with one full-size image. Side-by-side tiles first resolve device
    	// copies so they can show per-device icons and a cloud line; custom actions get only the
    	// image, with details shown in side-by-side style and hidden in overlay style.
    	boolean customAction = item.isCustomAction();

        // Only side-by-side tiles look up device copies; overlay tiles leave primaryItem and
        // alternateItem null from bindEntity.
        if (this.layoutStyle == 1 && !customAction) // side by side
            this.resolveDeviceItems(item);

        ImageView anImageView;

        if (this.layoutStyle == 0) // overlay
            this.setBackgroundColor(Color.TRANSPARENT);

	    // Hides slots left visible by an earlier multi-image bind of this reused tile.
	    for (int i = 1 ; i < this.imageViews.length ; i++)
	    {
            anImageView = this.imageViews[i];
	    	anImageView.setVisibility(GONE);
	    }

        anImageView = this.imageViews[0];
        anImageView.setVisibility(VISIBLE);
        anImageView.setPlaceholderBackgroundColor(0xffdddddd);
        anImageView.setImageURL(item.getArtworkUrl());
        anImageView.setBorderWidth(0.0f);

        // One image in use, so measuring and layout treat this as a single-image tile.
        this.imageCount = 1;

        this.detailsView.setAppearance(0);
        this.detailsView.setColorScheme(0);

        this.detailsView.setShouldShowShareIcon(false);

        if (customAction == false)
        {
    	    String itemTitle = item.getTitle();
    	    boolean hasTitle = (itemTitle != null && itemTitle.length() > 0);

    	    // With appearance 1 or 2, an empty or null title falls back to the location name;
    	    // other appearances show the title as it is.
    	    if (this.appearance != 1 && this.appearance != 2)
    	    {
                this.detailsView.setDescription(null);
                this.detailsView.setTitle(item.getTitle());
    	    }
    	    else
    	    {
                this.detailsView.setTitle(hasTitle ? itemTitle : item.getLocationName());
                this.detailsView.setDescription(null);
    	    }

    	    this.detailsView.setVisibility(VISIBLE);

            if (this.layoutStyle == 0) // overlay
            {
        	    // Story videos always show a date, chosen by selectDateForInfo; other items show
        	    // one chosen by selectDate only when showsDate is set, else an empty string.
        	    String infoSubtitle = item.isRealTimesVideo() ? this.formatFullDateForItem(item) : (this.showsDate ? this.formatFullDateForEntity(item) : "");
        	    this.detailsView.setSubtitle(infoSubtitle);
                this.detailsView.setInfoText("");

        	    // Location icon comes from the placeholder bitmap for the tile's deviceTypeMask;
        	    // the second icon slot stays empty in overlay style.
        	    this.detailsView.setLocationIcon(this.shouldShowLocationIcon ? PlaceholderImages.getPlaceholderBitmap(item, 0, this.deviceTypeMask) : null);
                this.detailsView.setInfoLocationIcon(null);
            }
            else
            {
        	    Bitmap primaryIcon;
        	    Bitmap alternateIcon;

        	    // Primary icon uses the device copy when one was found, else the item itself; the
        	    // alternate icon exists only when resolveDeviceItems found an alternate.
        	    primaryIcon = PlaceholderImages.getPlaceholderBitmap(this.hasPrimaryItem() ? this.primaryItem : item, 1);

        	    alternateIcon = null;
        	    if (this.hasAlternateItem())
        	        alternateIcon = PlaceholderImages.getPlaceholderBitmap(this.alternateItem, 1);

                this.detailsView.setSubtitle(this.buildInfoText(item));
                // The cloud line is built only when there is an alternate icon, which in turn
                // needs an alternate item, so buildCloudInfo never sees null here.
                this.detailsView.setInfoText(alternateIcon != null ? this.buildCloudInfo(alternateItem) : "");

                if (this.shouldShowLocationIcon)
                {
                    this.detailsView.setLocationIcon(primaryIcon);
                    this.detailsView.setInfoLocationIcon(alternateIcon);
                }
                else
                {
                    this.detailsView.setLocationIcon(null);
                    this.detailsView.setInfoLocationIcon(null);
                }
            }
    	}
    	else
    	{
            // Custom actions clear the subtitle, info text and icons; their title and description
            // are not set here.
            this.detailsView.setVisibility(this.layoutStyle == 1 ? VISIBLE : GONE);
            this.detailsView.setSubtitle(null);
            this.detailsView.setInfoText(null);
            this.detailsView.setLocationIcon(null);
            this.detailsView.setInfoLocationIcon(null);
    	}

        // Offline placeholder is shown only for items; each group bind hides it.
        this.placeholderView.setVisibility(this.isOffline() ? VISIBLE : GONE);
        
        if (item.isPhoto())
            this.setId(R.id.photo_tile);
        else if (item.isRealTimesVideo())
            this.setId(R.id.story_video_tile);
        else if (item.isVideo())
            this.setId(R.id.video_tile);
    }

    /**
     * Binds a plain group in one of three ways: an expand tile when expandCount is above zero (one
     * image, no details, "more" text), an event (one image, location or title text, item count and
     * date), or an album (three stacked images in overlay style, title, count and folder icon).
     * Side-by-side tiles always use one cover image.
     */
    private void bindItemGroup(MediaItemGroup group, int expandCount)
    {
        // Events want one artwork URL and albums three; the group may return fewer, including
        // none.
        boolean asEvent = group.isEventGroup() || this.showsAlbumsAsEvents;
        int count = group.getCount();
        Resources resources = this.getResources();
        List<URL> images;
        int imageCount;
        
        if (expandCount == 0)
        {
            images = group.getArtworkURLs(asEvent ? 1 : 3);
            imageCount = images.size();
        }
        else
        {
            // Picks the first item not yet shown: with 10 items and expandCount 4 it is index 6.
            // expandCount must lie between 1 and the item count for this index to exist.
            URL imageURL = group.getItems().get(count - expandCount).getArtworkUrl();

            images = new ArrayList<URL>(1);
            images.add(imageURL);
            imageCount = 1;
        }

        if (this.layoutStyle == 0) // overlay
        {
            // we only display background colors and multiple images if there is more than 1 item
            if (asEvent || expandCount > 0)
            {
        	    // Events and expand tiles in overlay style use only slot 0, so the other slots are
        	    // hidden here.
        	    for (int i = 1 ; i < this.imageViews.length ; i++)
        	    {
        	        this.imageViews[i].setVisibility(GONE);
        	    }

                if (imageCount > 0)
                    this.imageViews[0].setImageURL(images.get(0));
                else
                    this.imageViews[0].setImageURL(null);
        	    this.imageViews[0].setPlaceholderBackgroundColor(0xffdddddd);
                this.imageViews[0].setBorderWidth(0.0f);
                this.imageViews[0].setVisibility(VISIBLE);

                this.imageCount = 1;
            }
            else
            {
                // Overlay albums always fill three slots, repeating URLs when fewer arrived: with
                // 2 URLs, slots 0, 1, 2 get URL 0, 1, 0. With none, all three show their
                // placeholder colours.
                this.imageCount = (byte)3;

                ImageView animageView;
                URL animageUrl;

                for (int i = 0 ; i < this.imageCount ; i++)
                {
                    animageUrl = imageCount > 0 ? images.get(i % imageCount) : null;

                    animageView = this.imageViews[i];
                    animageView.setPlaceholderBackgroundColor(PlaceholderImages.getPlaceholderColor(i)); 
                    animageView.setImageURL(animageUrl);
                    // The border separates the stacked images; layoutOverlay also reads it to
                    // indent the badge.
                    animageView.setBorderWidthDips(2.5f);
                    animageView.setVisibility(VISIBLE);
                }
            }
        }
        else // side-by-side
        {
            // Side-by-side groups use only the cover slot; the others are emptied as well as
            // hidden.
            this.imageCount = 1;

            this.imageViews[0].setPlaceholderBackgroundColor(0xff666666);
            this.imageViews[0].setImageURL(imageCount > 0 ? images.get(0) : null);
            this.imageViews[0].setBorderWidth(0.0f);
            this.imageViews[0].setVisibility(VISIBLE);
            
    	    for (int i = 1 ; i < this.imageViews.length ; i++)
    	    {
    	        this.imageViews[i].setPlaceholderImage(null);
    	        this.imageViews[i].setImageURL(null);
                this.imageViews[i].setBorderWidth(0.0f);
                this.imageViews[i].setVisibility(GONE);
    	    }
        }

        this.detailsView.setColorScheme(0);

        this.detailsView.setShouldShowShareIcon(false);
        
        if (expandCount > 0)
        {
            // album expanded to show a limited # of additional items
            this.expandToMoreCount = expandCount;
            // The details view is hidden, so only the image, tint and this centred text show.
            this.expandText = this.getResources().getString(R.string.x_items_more, this.expandToMoreCount);

            this.detailsView.setVisibility(GONE);
        }
        else if (asEvent)
        {
            // event
    	    String location = !this.showsAlbumsAsEvents ? group.getLocationName() : null;
            // Here the group title stands in as the description whenever no location is available
            // or showsAlbumsAsEvents skips it.
            String date = group.getTitle();

            this.detailsView.setVisibility(VISIBLE);
            this.detailsView.setAppearance(2);
            this.detailsView.setDescription((location != null && location.length() > 0) ? location : date);
            this.detailsView.setTitle(null);
            // A count of exactly 1 uses the singular resource; every other count, including 0,
            // uses the plural one.
            this.detailsView.setSubtitle(String.format(count != 1 ? resources.getString(R.string.cv_group_items) : resources.getString(R.string.cv_group_item), count));

            // Overlay tiles get the date with year, side-by-side tiles the long format; both come
            // from selectDate and carry datePrefix.
            if (this.showsDate)
            {
                if (this.layoutStyle == 0)
                    this.detailsView.setInfoText(this.formatFullDateForEntity(group));
                else
                    this.detailsView.setInfoText(this.formatShortDateForEntity(group));
            }
            else
            {
                this.detailsView.setInfoText(null);
            }

            this.detailsView.setLocationIcon(null);
            this.detailsView.setInfoLocationIcon(null);
        }
        else
        {
            // album
            this.detailsView.setVisibility(VISIBLE);
            this.detailsView.setAppearance(1);
            this.detailsView.setDescription(null);
            this.detailsView.setTitle(group.getTitle());
            this.detailsView.setSubtitle(String.format(count != 1 ? resources.getString(R.string.cv_group_items) : resources.getString(R.string.cv_group_item), count));
            this.detailsView.setInfoText(null);
            // Folder or collection overlay chosen from the group's device mask; the second
            // argument is 1 for side-by-side and 0 for overlay.
            this.detailsView.setLocationIcon(PlaceholderImages.getCollectionOrFolderOverlay(group.getDeviceTypeMask(), (this.layoutStyle != 0 ? 1 : 0)));
            this.detailsView.setInfoLocationIcon(null);
        }

        this.placeholderView.setVisibility(GONE);

        this.setId(R.id.album_tile);
    }
    
    /**
     * Binds a RealTimesGroup as a story tile. Overlay tiles fill three or five slots with artwork,
     * side-by-side tiles one cover. The details view gets the group or trip colour (as background
     * in overlay, as tint in side-by-side) and texts that depend on saved state, compact mode,
     * style and first-time state.
     */
    private void bindRealTimesGroup(RealTimesGroup group)
    {
        int scenes = group.getSceneCount();
        Resources resources = this.getResources();
        // Matches the slot count setUp allocates for the same compact setting, so the overlay loop
        // below stays inside the array.
        int wantedImages = this.isCompact() ? 3 : 5;
        List<URL> images = group.getArtworkURLs(wantedImages);
        ImageView anImageView;
        int imageCount = images.size();
        boolean isSaved = group.isSavedRealTimesGroup();
        
        if (this.layoutStyle == 0) // overlay
        {
            this.imageCount = (byte)wantedImages;

            for (int i = 0 ; i < this.imageCount ; i++)
            {
                // URLs repeat when fewer than the slots arrived: 3 URLs over 5 slots give 0, 1, 2,
                // 0, 1.
                URL animageUrl = imageCount > 0 ? images.get(i % imageCount) : null;

                anImageView = this.imageViews[i];
                anImageView.setPlaceholderBackgroundColor(PlaceholderImages.getPlaceholderColor(i)); 
                anImageView.setImageURL(animageUrl);
                anImageView.setBorderWidth(0.0f);
                anImageView.setVisibility(VISIBLE);
            }
        }
        else // side-by-side
        {
            this.imageCount = 1;
    
            this.imageViews[0].setPlaceholderBackgroundColor(0xff666666);
            this.imageViews[0].setImageURL(imageCount > 0 ? images.get(0) : null);
            this.imageViews[0].setBorderWidth(0.0f);
            this.imageViews[0].setVisibility(VISIBLE);
    
            for (int i = 1 ; i < this.imageViews.length ; i++)
            {
                anImageView = this.imageViews[i];
                anImageView.setPlaceholderImage(null);
                anImageView.setImageURL(null);
                anImageView.setBorderWidth(0.0f);
                anImageView.setVisibility(GONE);
            }
        }
        
        boolean isTrip = group.isTrip();

        this.detailsView.setVisibility(VISIBLE);
        // Appearance 5 marks a saved group and 3 an unsaved one; the colour scheme separates trips
        // from other groups.
        this.detailsView.setAppearance(isSaved ? 5 : 3);
        this.detailsView.setColorScheme(isTrip ? 1 : 0);
        this.detailsView.setShouldShowShareIcon(this.shouldShowShareIcon);
        if (this.layoutStyle == 0) // overlay
            this.detailsView.setBackgroundColor(isTrip ? PlaceholderImages.getRealTimesGroupColor(group) : PlaceholderImages.getGroupColor(group));
        else
            this.detailsView.setTintColor(isTrip ? PlaceholderImages.getRealTimesGroupColor(group) : PlaceholderImages.getGroupColor(group));
        // All four texts are cleared first, so each branch below sets only the texts it shows.
        this.detailsView.setTitle(null);
        this.detailsView.setSubtitle(null);
        this.detailsView.setDescription(null);
        this.detailsView.setInfoText(null);
        
        // First-time users see the two fixed hero lines instead of group text, unless the group is
        // saved.
        if (!this.isFirstTime() || isSaved)
        {
            String presentationTitle = group.getPresentationTitle();
            String presentationDescription = group.getPresentationDescription();

            // display scene subtitle that includes scene count
            String sceneSubtitle;
            if (this.layoutStyle == 0) // overlay
            {
                // Overlay tiles use the singular or plural scene resource (singular only for
                // exactly 1); side-by-side tiles show the bare number, e.g. "4".
                sceneSubtitle = String.format(scenes != 1 ?
                            resources.getString(R.string.cv_rt_scenes) :
                            resources.getString(R.string.cv_rt_scene),
                            Integer.valueOf(scenes));
            }
            else // side-by-side
            {
                sceneSubtitle = Integer.toString(scenes);
            }
            String savedSubtitle;
            savedSubtitle = isSaved ? resources.getString(R.string.rt_tile_saved) : null;
            
            // Compact tiles put the presentation title in the description and the presentation
            // description in the title; saved groups also get the saved label.
            if (this.isCompact())
            {
                this.detailsView.setDescription(presentationTitle);
                this.detailsView.setTitle(presentationDescription);
                this.detailsView.setInfoText(sceneSubtitle);
                if (isSaved)
                    this.detailsView.setSubtitle(savedSubtitle);
            }
            else
            {
                this.detailsView.setDescription(presentationTitle);
                // Unsaved overlay tiles show the presentation description as info text and the
                // scene count as subtitle; unsaved side-by-side tiles show only the count.
                if (isSaved == false)
                {
                    if (this.layoutStyle == 0)
                    {
                        this.detailsView.setInfoText(presentationDescription);
                        this.detailsView.setSubtitle(sceneSubtitle);
                    }
                    else
                    {
                        this.detailsView.setInfoText(sceneSubtitle);
                    }
                }
                else // saved group
                {
                    this.detailsView.setTitle(presentationDescription);
                    this.detailsView.setInfoText(sceneSubtitle);
                    this.detailsView.setSubtitle(savedSubtitle);
                }
            }
        }
        else // first-time user
        {
            this.detailsView.setDescription(resources.getString(R.string.rt_hero_tile_first_time_line1));
            this.detailsView.setInfoText(resources.getString(R.string.rt_hero_tile_first_time_line2));
        }
        
        this.detailsView.setLocationIcon(null);
        this.detailsView.setInfoLocationIcon(null);

        this.placeholderView.setVisibility(GONE);
        
        this.setId(R.id.story_tile);
    }
    
    /**
     * Appearance 1 look for a RealTimesGroup: one image in both styles and a date range or custom
     * title as description. The sharer badge is hidden and cleared here itself.
     */
    private void bindDateRangeGroup(RealTimesGroup group)
    {
        // Holds the item count from getCount, not a scene count, though it fills the scene-count
        // strings below.
        int scenes = group.getCount();
        Resources resources = this.getResources();
        List<URL> images = group.getArtworkURLs(1);
        ImageView anImageView;
        int imageCount = images.size();
        boolean isSaved = group.isSavedRealTimesGroup();

        this.imageCount = 1;
        this.imageViews[0].setPlaceholderBackgroundColor(0xffdddddd);
        this.imageViews[0].setImageURL(imageCount > 0 ? images.get(0) : null);
        this.imageViews[0].setBorderWidth(0.0f);
        this.imageViews[0].setVisibility(VISIBLE);

        for (int i = 1 ; i < this.imageViews.length ; i++)
        {
            anImageView = this.imageViews[i];
            anImageView.setPlaceholderImage(null);
            anImageView.setImageURL(null);
            anImageView.setBorderWidth(0.0f);
            anImageView.setVisibility(GONE);
        }
        
        this.badgeView.setVisibility(GONE);
        this.sharerView.setVisibility(GONE);
        this.setBadge(null);
        
        boolean isTrip = group.isTrip();
        String customTitle = group.getTitle();
        // The date range becomes a subtitle only when the group has a custom title and flag bit
        // 0x40 is clear. The description is the custom title if present, else the date range; so a
        // group with no title shows the range once, as description, with no subtitle.
        String subtitle = (group.getFlags() & 0x40) != 0x40 && customTitle != null ? MediaItemGroup.dateRangeStringForMediaItemGroup(group) : null;
        String description = customTitle != null ? customTitle : MediaItemGroup.dateRangeStringForMediaItemGroup(group);

        this.detailsView.setVisibility(VISIBLE);
        this.detailsView.setColorScheme(group.isTrip() ? 1 : 0);
        this.detailsView.setShouldShowShareIcon(this.shouldShowShareIcon);

        // Overlay tiles use appearance 6 or 4 and show the subtitle as info text; side-by-side
        // tiles use 5 or 3 and show the count as info text.
        if (this.layoutStyle == 0)
        {
            this.detailsView.setAppearance(isSaved ? 6 : 4);
            this.detailsView.setBackgroundColor(isTrip ? PlaceholderImages.getRealTimesGroupColor(group) : PlaceholderImages.getGroupColor(group));
            this.detailsView.setInfoText(subtitle);
        }
        else
        {
            this.detailsView.setAppearance(isSaved ? 5 : 3);
            this.detailsView.setTintColor(isTrip ? PlaceholderImages.getRealTimesGroupColor(group) : PlaceholderImages.getGroupColor(group));
            this.detailsView.setInfoText(Integer.toString(scenes));
        }
        
        this.detailsView.setDescription(description);
        this.detailsView.setTitle(null);
        // Saved groups show the saved label; others the singular or plural count text, singular
        // only for exactly 1.
        if (isSaved)
            this.detailsView.setSubtitle(resources.getString(R.string.rt_tile_saved));
        else
            this.detailsView.setSubtitle(String.format(scenes != 1 ? resources.getString(R.string.cv_rt_scenes) :
                    resources.getString(R.string.cv_rt_scene), Integer.valueOf(scenes)));

        this.detailsView.setLocationIcon(null);
        this.detailsView.setInfoLocationIcon(null);
        
        this.placeholderView.setVisibility(GONE);
        
        this.setId(R.id.story_tile);
    }

    // updates sharing info badge
    private void updateBadge(MediaEntity entity)
    {
        // Only an item with artist artwork gets a badge, named by its artist; groups and items
        // without that URL hide both views.
        boolean useBadge = false;

        if (entity instanceof MediaItem)
        {
            MediaItem item = (MediaItem)entity;
            URL artistUrl = item.getArtistArtworkUrl();

            if (artistUrl != null)
            {
                this.sharerView.setText(item.getArtist());
                this.badgeView.setImageURL(artistUrl);
                this.badgeView.setPlaceholderImage(SharingUtils.getAvatarPlaceholder());

                useBadge = true;
            }
        }
        
        if (useBadge)
        {
            this.sharerView.setVisibility(VISIBLE);
            this.badgeView.setVisibility(VISIBLE);
        }
        else
        {
            this.sharerView.setVisibility(GONE);
            this.badgeView.setVisibility(GONE);
        }
    }

    // returns date to use in UI for this tile
    private Date selectDate(MediaEntity entity)
    {
        // Maps dateToShow 0 to 3 to release, insertion, modification and share dates; any other
        // value returns null, which the formatters turn into an empty string.
        Date result = null;
        
        switch (this.dateToShow)
        {
            case 0:
                result = entity.getReleaseDate();
                break;
                
            case 1:
                result = entity.getLibraryInsertionDate();
                break;
                
            case 2:
                result = entity.getLastModificationDate();
                break;
                
            case 3:
                result = entity.getShareDate();
                break;
                
            default:
                break;
        }
        
        return result;
    }

    // returns date to use in UI for displaying metadata info
    private Date selectDateForInfo(MediaEntity entity)
    {
        // Same as selectDate except that value 1 also gives the release date, so info text never
        // shows the library insertion date.
        Date result = null;
        
        switch (this.dateToShow)
        {
            case 1:
            case 0:
                result = entity.getReleaseDate();
                break;
                
            case 2:
                result = entity.getLastModificationDate();
                break;
                
            case 3:
                result = entity.getShareDate();
                break;
                
            default:
                break;
        }
        
        return result;
    }
    
    /**
     * Date with year from selectDateForInfo, prefixed with datePrefix; empty when there is no
     * date, so callers can test the length.
     */
    private String formatFullDateForItem(MediaItem item)
    {
        Date insertDate = this.selectDateForInfo(item);
        
        return insertDate != null ? this.datePrefix +
                LocaleDateFormats.getInstance().getDateWithYearFormat().format(insertDate) : "";
    }
    
    /**
     * Like formatFullDateForItem but picks the date with selectDate.
     */
    private String formatFullDateForEntity(MediaEntity entity)
    {
        Date insertDate = this.selectDate(entity);
        
        return insertDate != null ? this.datePrefix +
                LocaleDateFormats.getInstance().getDateWithYearFormat().format(insertDate) : "";
    }

    /**
     * Long date format from selectDateForInfo, prefixed; empty when there is no date.
     */
    private String formatShortDateForItem(MediaItem item)
    {
        Date insertDate = this.selectDateForInfo(item);

        return insertDate != null ? this.datePrefix + 
                LocaleDateFormats.getInstance().getLongDateFormat().format(insertDate) : "";
    }
    
    /**
     * Long date format from selectDate, prefixed; empty when there is no date.
     */
    private String formatShortDateForEntity(MediaEntity entity)
    {
        Date insertDate = this.selectDate(entity);

        return insertDate != null ? this.datePrefix + 
                LocaleDateFormats.getInstance().getLongDateFormat().format(insertDate) : "";
    }

    /**
     * Joins up to four parts (duration, date, file size, format label) with "  |  ", adding a
     * separator only when text already precedes and the next part is non-empty. Example: 65.5 s,
     * date D, size 0, label L gives the 65500 ms duration text, then "  |  D  |  L". Durations of
     * 0.5 s or less are left out.
     */
    private String buildInfoText(MediaItem item)
    {
        boolean isMomentsItem = item.isRealTimesVideo();
        StringBuilder infoText = new StringBuilder();
        double duration = item.getPlaybackDuration();
        long fileSize = item.getFileSize();
        
        String fileTypeLabel = AccountManager2.getFormatLabel(item);

        // show only the date without the time
        String insertDate = !isMomentsItem ? this.formatShortDateForEntity(item) : this.formatShortDateForItem(item);
        
        // Duration is in seconds and formatted from milliseconds rounded up: 65.5 s becomes 65500
        // ms.
        if (duration > 0.5)
            infoText.append(IMPUtil.formatDuration((long)Math.ceil(1000 * duration)));
        if (infoText.length() > 0 && insertDate.length() > 0)
            infoText.append("  |  ");

        infoText.append(insertDate);
        if (infoText.length() > 0 && fileSize > 0)
            infoText.append("  |  ");

        if (fileSize > 0)
            infoText.append(DeviceHelper.formatSize(fileSize));
        if (infoText.length() > 0 && fileTypeLabel.length() > 0)
            infoText.append("  |  ");

        if (fileTypeLabel.length() > 0)
            infoText.append(fileTypeLabel);
        
        return infoText.toString();
    }
    
    /**
     * Builds the cloud line for the alternate copy: one resource string chosen by device-mask bits
     * (and, for some masks, local-file-location bits), then, when a date is known, combined with
     * it in the long format through cv_cloud_info. When no bit matches, the place text stays empty
     * but a date is still formatted in.
     */
    private String buildCloudInfo(MediaItem item)
    {
        Resources resources = this.getResources();
        int mask = item.getDeviceTypeMask();
        Date date = item.getLibraryInsertionDate();
        String where = "";
        
        // Bit tests are ordered: the first branch wins even if the second mask also matches.
        if ((mask & 8) != 0)
        {
            where = resources.getString(R.string.cv_cloud_info_uploaded);
        }
        else if ((mask & 0x8003) != 0)
        {
            int locationMask = item.getLocalFileLocation();

            if ((locationMask & 8) != 0)
            {
                where = resources.getString(R.string.cv_cloud_info_recorded);
                // Only this branch swaps the insertion date for the release date.
                date = item.getReleaseDate();
            }
            else
            {
                where = resources.getString(R.string.cv_cloud_info_downloaded);
            }
        }

        if (date != null)
        {
            String dateString = LocaleDateFormats.getInstance().getLongDateFormat().format(date);

            where = String.format(resources.getString(R.string.cv_cloud_info), where, dateString);
        }
        
        return where;
    }
    
    /**
     * A chosen device's type wins over the tile's deviceTypeMask.
     */
    private int getCurrentDeviceTypeMask()
    {
        return this.device != null ? this.device.getType() : this.deviceTypeMask;
    }
    
    /**
     * Fills primaryItem and alternateItem for side-by-side items. A virtual item expands to the
     * list from loadOrientationFromFile; any other item is its only candidate. Both searches keep
     * the first match.
     */
    private void resolveDeviceItems(MediaItem item)
    {
    	int mask = this.getCurrentDeviceTypeMask();
        List<MediaItem> items;
        
        if (item.isVirtual())
        {
            VirtualMediaItem virtualItem = (VirtualMediaItem)item;

            items = virtualItem.loadOrientationFromFile();
        }
        else
        {
            items = new ArrayList<MediaItem>(1);
            items.add(item);
        }

        // find an item to be displayed in current device (if it exists)
        for (MediaItem deviceItem : items)
        {
        	// The primary copy must share a mask bit with the current device and, when a device is
        	// set, carry its identifier; with no device, the first mask match wins.
        	if ((deviceItem.getDeviceTypeMask() & mask) != 0)
        	{
                if (this.device == null || this.device.getIdentifier().equals(deviceItem.getDeviceID()))
                {
                    this.primaryItem = deviceItem;
                    break;
                }
            }
        }

        // find an alternate item to be displayed if needed
        mask = this.primaryItem != null ? this.primaryItem.getDeviceTypeMask() : 0;
        
        // The alternate is the first candidate with any bit of 0x800b whose mask differs from the
        // primary's (0 when there is none). A lone item that became primary can never also be
        // alternate, since its mask equals the primary's.
        for (MediaItem deviceItem : items)
        {
            int anotherMask = deviceItem.getDeviceTypeMask();
            
            if ((anotherMask & 0x800b) != 0 && anotherMask != mask)
            {
                this.alternateItem = deviceItem;
                break;
            }
        }
    }

    private boolean hasAlternateItem()
    {
    	return this.alternateItem != null; 
    }
    
    private boolean hasPrimaryItem()
    {
    	return this.primaryItem != null; 
    }
    
    /**
     * Cancels requests on every slot, hidden ones included, since a hidden slot may still hold a
     * pending URL.
     */
    @Override
    public final void cancelImages()
    {
        for (ImageView anImage : this.imageViews)
        {
            if (anImage != null)
                anImage.cancelRequest();
        }
    }
    
    /**
     * Takes effect at the next bind, which decides badge visibility.
     */
    public final void setShowsSharingInfo(boolean yesNo)
    {
        sharingInfoShown = yesNo;
    }

    /**
     * Returns early when nothing changes, so repeated calls cause no extra layout passes. Showing
     * hides the details bottom row so the bar does not overlap it; hiding resets progress to 0 so
     * the next show starts empty.
     */
    public final void setProgressVisible(boolean visible)
    {
        if (this.progressShown != visible)
        {
            this.progressShown = visible;

            if (visible)
            {
                this.progressView.setVisibility(VISIBLE);
                this.detailsView.setBottomRowHidden(true);
            }
            else
            {
                this.progressView.setVisibility(GONE);
                this.progressView.setProgress(0);
                this.detailsView.setBottomRowHidden(false);
            }
            // Needed because the layout methods place the progress view only while progressShown
            // is set.
            this.requestLayout();
        }
    }

    @Override
    protected final MediaTransferProgressView getProgressView()
    {
        return this.progressView;
    }

    /**
     * Progress visibility follows the loading flag alone; the slow flag does not change it.
     */
    @Override
    protected final void onLoadingChanged(boolean isLoading, boolean isSlow)
    {
        this.setProgressVisible(isLoading);
    }
    
    /**
     * The badge bitmap lives in badgeView; these accessors only forward to it.
     */
    public final Bitmap getBadge()
    {
        return this.badgeView.getBadge();
    }
    
    public final void setBadge(Bitmap newBadge)
    {
        this.badgeView.setBadge(newBadge);
    }
    
    /**
     * True only after a group bind with a staged count; item and story binds always leave it
     * false.
     */
    @Override
    public final boolean isExpandable()
    {
        return (this.expandToMoreCount > 0);
    }
    
    /**
     * The cancel icon shows only when the tile is not selectable, and both hit tests read that
     * flag, so this also turns the cancel target on and off.
     */
    @Override
    protected final void onSelectableChanged(boolean isSelectable)
    {
        this.progressView.setShouldShowCancelIcon(!isSelectable);
        this.invalidate();
    }
    
    /**
     * Videos get the story overlay or the play overlay depending on bit 0x100 of the local file
     * origin; RealTimesGroups get the trip icon or the cloud icon; anything else gets none. Both
     * layout and onDraw call this, so one choice drives both position and drawing.
     */
    private Bitmap getCurrentPlayIcon()
    {
        Bitmap icon = null;
        boolean s = this.layoutStyle == 1;
        
        if (this.boundEntity != null)
        {
            if (this.boundEntity.isVideo())
            {
                MediaItem item = (MediaItem)this.boundEntity;
                int origin = item.getLocalFileOrigin();

                icon = (origin & 0x100) != 0 ? PlaceholderImages.getRealTimesOverlay(s) : PlaceholderImages.getPlayOverlay(s);
            }
            else if (this.boundEntity.isRealTimesGroup())
            {
                RealTimesGroup group = (RealTimesGroup)this.boundEntity;
                
                icon = group.isTrip() ? PlaceholderImages.getRealTimesIcon(group, s) : PlaceholderImages.getCloudIcon(group, s);
            }
        }

        return icon;
    }
    
    /**
     * An icon shows only for an enabled, bound, non-expand tile in selection mode: the select icon
     * when selected, else the disabled icon.
     */
    private Bitmap getCurrentActionIcon()
    {
        Bitmap icon = null;

        if (this.isEnabled() && this.boundEntity != null && this.expandToMoreCount <= 0 && this.isSelectionMode())
        {
            icon = this.isSelected() ? MediaEntityTile.selectIcon : MediaEntityTile.disabledSelectIcon;
        }
        
        return icon;
    }

    /**
     * ARGB tint over the tile. Disabled tiles get white at alpha 0x60; enabled tiles in selection
     * mode get none unless they are expand tiles. Otherwise the touched part decides: overlay part
     * 0 gives black at alpha 0x40 (0x80 for expand tiles) and any other part nothing (0x90 for
     * expand tiles); side-by-side parts 0 and 1 give alpha 0x10 (0x70) and others nothing (0x80).
     */
    private int getCurrentTintColor()
    {
        int backgroundTint = 0x60ffffff;
        
        if (this.layoutStyle == 0) // overlay style
        {
            if (this.isEnabled())
            {
                if (this.isSelectionMode() && this.expandToMoreCount == 0) // add to selection
                {
                    backgroundTint = Color.TRANSPARENT;
                }
                else // hovering, does not apply to add to selection
                {
                    if (this.getTouchedPart() == 0)
                        backgroundTint = this.expandToMoreCount > 0 ? 0x80000000 : 0x40000000;
                    else
                        backgroundTint = this.expandToMoreCount > 0 ? 0x90000000 : 0;
                }
            }
        }
        else // side-by-side style
        {
            if (this.isEnabled())
            {
                if (this.isSelectionMode() && this.expandToMoreCount == 0)
                {
                    backgroundTint = Color.TRANSPARENT;
                }
                else if (this.getTouchedPart() == 0 || this.getTouchedPart() == 1)
                {
                    backgroundTint = this.expandToMoreCount > 0 ? 0x70000000 : 0x10000000;
                }
                else // hovering outside the tappable area
                {
                    backgroundTint = this.expandToMoreCount > 0 ? 0x80000000 : Color.TRANSPARENT;
                }
            }
        }

        return backgroundTint;
    }
    
    /**
     * Overlay tiles tint the whole tile. Side-by-side tiles tint just the cover in selection mode
     * or when an untouched expand tile is shown, and the whole tile otherwise.
     */
    private Rect getCurrentTintRect()
    {
        Rect rect;
        
        if (this.layoutStyle == 0) // overlay style
        {
            rect  = new Rect(0, 0, this.getWidth(), this.getHeight());
        }
        else if (this.isSelectionMode() || (this.expandToMoreCount > 0 && this.getTouchedPart() == -1))
        {
            rect = new Rect(this.imageViews[0].getLeft(), this.imageViews[0].getTop(), this.imageViews[0].getRight(), this.imageViews[0].getBottom());
        }
        else
        {
            rect = new Rect(0, 0, this.getWidth(), this.getHeight());
        }
        
        return rect;
    }

    @Override
    protected final void measureParts(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (this.layoutStyle == 0)
            this.measureOverlay(widthMeasureSpec, heightMeasureSpec);
        else
            this.measureSideBySide(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Images and placeholder get the parent's specs unchanged, the sharer name at most half the
     * width, the badge its fixed square, and the details the exact width (or unconstrained) with
     * free height. The tile takes the larger of main image and details in each direction: images
     * 300x200 and details 300x80 give 300x200.
     */
    private void measureOverlay(int widthMeasureSpec, int heightMeasureSpec)
    {
        int layoutPadding = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        
        for (int i = 0 ; i < this.imageCount ; i++)
        {
            this.imageViews[i].measure(widthMeasureSpec, heightMeasureSpec);
        }
        
        this.placeholderView.measure(widthMeasureSpec, heightMeasureSpec);
        
        // E.g. a 400-pixel width lets the sharer name take up to 200 pixels before it is
        // ellipsized.
        this.sharerView.measure(View.MeasureSpec.makeMeasureSpec((int)(widthSize * 0.50f), View.MeasureSpec.AT_MOST), unspecified);
        this.badgeView.measure(MediaEntityTile.badgeWidthSpec, MediaEntityTile.badgeHeightSpec);

        // Non-exact widths become UNSPECIFIED so the details report their natural width.
        widthMeasureSpec = widthMode == View.MeasureSpec.EXACTLY ? widthMeasureSpec : unspecified;
        this.detailsView.measure(widthMeasureSpec, unspecified);

        this.progressView.measure(unspecified, unspecified);

        widthSize = this.imageViews[0].getMeasuredWidth();
        widthSize = Math.max(widthSize, this.detailsView.getMeasuredWidth()) + layoutPadding * 2;

        heightSize = this.imageViews[0].getMeasuredHeight();
        heightSize = Math.max(heightSize, this.detailsView.getMeasuredHeight()) + layoutPadding * 2;
        
        this.setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Details are measured first because the square cover takes its side from their height (or the
     * exact parent height), less imagePadding on both sides for non-story entities, never below 0.
     * E.g. details 600x120 and padding 8 give a 104-pixel cover and a tile of 120 + 600 = 720 by
     * 120.
     */
    private void measureSideBySide(int widthMeasureSpec, int heightMeasureSpec)
    {
        // boundEntity is read without a null check, so a side-by-side tile is measured only while
        // bound.
        boolean isGroup = this.boundEntity.isRealTimesGroup();

        int layoutPadding = 0;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        
        widthMeasureSpec = widthMode == View.MeasureSpec.EXACTLY ? widthMeasureSpec : unspecified;
        this.detailsView.measure(widthMeasureSpec, unspecified);

        // This should be a plain copy of what the overlay mode measurement does, with the addition of resizing
        // the image view to match the details view height
        heightSize = heightMode == View.MeasureSpec.EXACTLY ? heightSize : this.detailsView.getMeasuredHeight();

        if (isGroup == false)
            heightSize = heightSize - (MediaEntityTile.imagePadding * 2);
        heightSize = Math.max(heightSize, 0);
        // The value becomes one EXACTLY spec passed as both width and height, which keeps the
        // cover and placeholder square.
        heightSize = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
        this.imageViews[0].measure(heightSize, heightSize);

        this.placeholderView.measure(heightSize, heightSize);
        this.progressView.measure(unspecified, unspecified);
        this.sharerView.measure(unspecified, unspecified);
        
        this.badgeView.measure(MediaEntityTile.smallBadgeWidthSpec, MediaEntityTile.smallBadgeHeightSpec);

        widthSize = this.detailsView.getMeasuredHeight(); // we use this height as a border around the left side of the cell
        widthSize += this.detailsView.getMeasuredWidth();

        heightSize = this.imageViews[0].getMeasuredHeight();
        heightSize = Math.max(heightSize, this.detailsView.getMeasuredHeight()) + layoutPadding * 2;

        this.setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * The layout methods treat right and bottom as the tile's width and height, placing children
     * from left and top.
     */
    @Override
    protected final void onLayout(int left, int top, int right, int bottom)
    {
        if (this.layoutStyle == 0) // overlay
            this.layoutOverlay(left, top, right, bottom);
        else // side-by-side
            this.layoutSideBySide(left, top, right, bottom);

        // Icon and text positions change with layout, so the tile is redrawn with the new values.
        this.invalidate();
    }

    /**
     * Places the images for the bound type and count, then computes the play icon, action icon and
     * expand text positions, lays out details, progress bar, badge and placeholder. Images go
     * first because later steps read their laid-out bounds.
     */
    protected final void layoutOverlay(int left, int top, int right, int bottom)
    {
        boolean isRealTimesGroup = this.boundEntity.isRealTimesGroup();
        int detailsViewHeight = this.detailsView.getMeasuredHeight();
        int offset = 0;
        Bitmap icon;
        int width = right;
        int height = bottom;
        
        ImageView mainImageView;
        if (this.imageCount > 0)
            mainImageView = this.imageViews[0];
        else
            mainImageView = null;

        offset = left;
        
        // Wide tiles with an appearance-0 story put the images in the left 64% and the details to
        // the right: width 500 gives 320 pixels of images.
        boolean sideBySide = this.isWide();
        boolean realTimesGroup = isRealTimesGroup && this.appearance == 0;
        float sideBySideRatio = 0.64f;
        int sideBySideWidth = (int)(width * sideBySideRatio);
        
        // layout images
        if (this.imageCount == 1)
        {
            // Story groups keep the details strip below the image; everything else fills the tile
            // and the details sit over the artwork.
            if (isRealTimesGroup)
                this.imageViews[0].layout(left, top, left + width, top + height - detailsViewHeight);
            else
                this.imageViews[0].layout(left, top, left + width, top + height);
        }
        else if (isRealTimesGroup)
        {
            // Compact stories use three images and others five, above the details or, when wide,
            // beside them.
            if (this.isCompact())
                this.layoutThreeImages(left, top, width, height, detailsViewHeight);
            else if (sideBySide && realTimesGroup)
                this.layoutFiveImages(left, top, sideBySideWidth, height);
            else
                this.layoutFiveImages(left, top, width, height - detailsViewHeight);
        }
        else
        {
            // Albums use the stacked grid across the full tile.
            this.layoutImageGrid(left, top, width, height);
        }

        // layout play icon
        icon = this.getCurrentPlayIcon();
        // Story videos are centred on the whole tile; non-compact stories on their image area.
        if (icon != null)
        {
            boolean isVideo = (this.boundEntity != null && this.boundEntity.isRealTimesVideo());

            if (isVideo && this.layoutStyle == 0) // story clips are shown in the middle of the tile
            {
                this.playIconX = width / 2 + offset - icon.getWidth() / 2;
                this.playIconY = height / 2 + top - icon.getHeight() / 2;
            }
            else if (isRealTimesGroup && this.isCompact() == false)
            {
                // Wide stories centre the icon in the left image area: width 500 gives an x centre
                // of 160 from left.
                if (sideBySide && realTimesGroup)
                {
                    this.playIconX = sideBySideWidth / 2 + offset - icon.getWidth() / 2;
                    this.playIconY = height / 2 + top - icon.getHeight() / 2;
                }
                else
                {
                    this.playIconX = width / 2 + offset - icon.getWidth() / 2;
    
                    // layout play icon in center of top half-section of cell
                    this.playIconY = (height - detailsViewHeight) / 2 + top - icon.getHeight() / 2;
                }
            }
            else if (isRealTimesGroup && this.imageCount > 1)
            {
                // Compact stories centre the icon on the main image's bottom-right corner, so it
                // straddles the image edges.
                this.playIconX = (mainImageView.getRight() - icon.getWidth() / 2);
                this.playIconY = (mainImageView.getBottom() - icon.getHeight() / 2);
            }
            else
            {
                // Every other case centres the icon on the main image.
                this.playIconX = mainImageView.getLeft() + (mainImageView.getWidth() - icon.getWidth()) / 2;
                this.playIconY = mainImageView.getTop() + (mainImageView.getHeight() - icon.getHeight()) / 2;
            }
        }
        
        boolean isMultiImage = this.imageCount > 1 && !isRealTimesGroup;
        
        // layout details
        int detailsViewWidth = width;
        // For stacked albums the details match slot 2's width, which layoutImageGrid set just
        // above, so this must follow the image layout.
        if (isMultiImage)
            detailsViewWidth = this.imageViews[2].getWidth();

        // layout action icon
        icon = this.getCurrentActionIcon();
        // On stacked albums the icon moves down by the difference between the tile height and slot
        // 2's height, its inset from the top of the tile.
        if (icon != null)
        {
            int iconWidth = icon.getWidth();
            int sizeOffset = isMultiImage ? (height - this.imageViews[2].getHeight()) : 0;
            this.actionIconX = left + detailsViewWidth - iconWidth - MediaEntityTile.actionPaddingRight;
            this.actionIconY = top + sizeOffset + MediaEntityTile.actionPaddingTop;
        }

        // layout expand text
        if (this.expandToMoreCount > 0)
        {
            // Centred on the tile; onDraw sets centre alignment and uses the y value as the
            // baseline.
            this.expandTextX = width / 2;
            this.expandTextY = height / 2;
        }

        // Non-compact wide stories put the details in the right 36% at full height; otherwise they
        // sit at the bottom with their measured height.
        if (sideBySide && realTimesGroup && !isCompact())
            this.detailsView.layout(left + sideBySideWidth, top, left + width, top + height);
        else
            this.detailsView.layout(left, top + height - detailsViewHeight, left + detailsViewWidth, top + height);

        // layout playback progress view
        if (this.progressShown)
        {
            // Uses the view's own width and height, inset on each side, with the bar's bottom at
            // progressInsetY above the tile bottom.
            int progressLeft = MediaEntityTile.progressInsetX;
            int progressRight = this.getWidth() - MediaEntityTile.progressInsetX;
            int progressBottom = this.getHeight() - MediaEntityTile.progressInsetY;
            int progressTop = progressBottom - MediaEntityTile.progressHeight;
            
            this.progressView.layout(progressLeft, progressTop, progressRight, progressBottom);
        }
        
        // layout sharer badge
        if (this.badgeView.getVisibility() == VISIBLE)
        {
            // A bordered main image (the stacked album) indents the badge by badgeInset so it sits
            // inside the border.
            boolean hasBorder = mainImageView != null && mainImageView.getBorderWidth() > 0.0f;
            int indent = hasBorder ? MediaEntityTile.badgeInset : 0;

            int badgeLeft = mainImageView != null ? mainImageView.getLeft() + indent : left;
            int badgeTop = mainImageView != null ? mainImageView.getTop() + indent : top;
            
            int sharerWidth = this.sharerView.getMeasuredWidth();
            int sharerHeight = this.sharerView.getMeasuredHeight();
            
            int badgeWidth = this.badgeView.getMeasuredWidth();
            int badgeHeight = this.badgeView.getMeasuredHeight();
            
            // Centres the name vertically on the badge: badge 40, text 20 gives an offset of 10.
            int sharerOffset = (badgeHeight - sharerHeight) / 2;
            
            this.badgeView.layout(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + badgeHeight);
            this.sharerView.layout(badgeLeft + badgeWidth, badgeTop + sharerOffset, badgeLeft + badgeWidth + sharerWidth, badgeTop + sharerOffset + sharerHeight);
        }

        // layout empty tile indicator
        if (this.placeholderView.getVisibility() == VISIBLE)
        {
            // The placeholder covers the whole tile over the artwork.
            this.placeholderView.layout(left, top, left + width, top + height);
        }
    }
    
    /**
     * Stacks the images with a step of 3% of width and height: slot i moves right by i steps and
     * its top down by count-1-i steps, while its right and bottom edges pull in by the opposite
     * counts. Example 300x200 with 3 images: slot 0 at (0,12)-(282,200), slot 1 at
     * (9,6)-(291,194), slot 2 at (18,0)-(300,188).
     */
    private void layoutImageGrid(int left, int top, int width, int height)
    {
        float marginX = width * 0.01f * 3.0f;
        float marginY = height * 0.01f * 3.0f;
        int count = this.imageCount;

        for (int i = 0 ; i < count ; i++)
        {
            int lt = (int)Math.ceil(i * marginX) + left;
            int rt = width + left - (int)Math.ceil((count - 1 - i) * marginX);
            int tp = top + (int)Math.ceil((count - 1 - i) * marginY);
            int bm = top + height - (int)Math.ceil(i * marginY);

            this.imageViews[i].layout(lt, tp, rt, bm);
        }
    }

    /**
     * Two images stacked in the left half and one tall image on the right, all above the details
     * strip and split by imageGap. Example width 300, height 250, details 50, gap 4: slot 0 at
     * (0,0)-(148,98), slot 1 at (0,102)-(148,200), slot 2 at (152,0)-(300,200).
     */
    private void layoutThreeImages(int left, int top, int width, int height, int detailsViewHeight)
    {
        int offset = imageGap;
        // Clamped at 0 so a details strip taller than the tile gives empty images, not inverted
        // bounds.
        int availableHeight = Math.max(height - detailsViewHeight, 0);
        int halfHeight = availableHeight / 2;
        int halfWidth = width / 2;
        
        this.imageViews[0].layout(left, top, left + halfWidth - offset / 2,
                top + halfHeight - offset / 2);

        this.imageViews[1].layout(left, top + halfHeight + offset / 2, left + halfWidth - offset / 2,
                top + availableHeight);

        this.imageViews[2].layout(left + halfWidth + offset / 2, top, left + width,
                top + availableHeight);
    }
    
    /**
     * Two columns of two small images, then one tall image taking the remaining width. Example
     * 300x200 with gap 4: small cells are 97 wide and 98 high; columns start at x 0 and 101, and
     * slot 4 runs from 202 to 300, absorbing the rounding. Later slots read earlier slots' right
     * edges, so the call order matters.
     */
    private void layoutFiveImages(int left, int top, int width, int height)
    {
        int offset = MediaEntityTile.imageGap;
        int smallGridWidth = (width - offset * 2) / 3;
        int smallGridHeight = (height - offset) / 2;

        this.imageViews[0].layout(left, top, left + smallGridWidth, top + smallGridHeight);
        this.imageViews[1].layout(left, top + smallGridHeight + offset, left + smallGridWidth, top + height);
        this.imageViews[2].layout(this.imageViews[1].getRight() + offset, top, this.imageViews[1].getRight() + offset + smallGridWidth, top + smallGridHeight);
        this.imageViews[3].layout(this.imageViews[1].getRight() + offset, top + smallGridHeight + offset, this.imageViews[1].getRight() + offset + smallGridWidth, top + height);
        this.imageViews[4].layout(this.imageViews[2].getRight() + offset, top, left + width, top + height);
    }
    
    /**
     * Square cover on the left, inset by imagePadding except for RealTimesGroups, with details
     * filling the rest. Height 120 and padding 8 give a 104-pixel cover and details from x 120,
     * matching the width measureSideBySide reserved.
     */
    protected final void layoutSideBySide(int left, int top, int right, int bottom)
    {
        int layoutPadding = !(this.boundEntity instanceof RealTimesGroup) ? MediaEntityTile.imagePadding : 0;
        int width = right;
        int height = bottom;
        int titleOffsetY = 0;

        // layout cover
        int coverWidth = Math.max(height - layoutPadding * 2, 0);
        // Clamped at 0 so padding larger than half the height gives an empty cover.
        int coverHeight = Math.max(height - layoutPadding * 2, 0);
        int detailsLeft = left + coverWidth + layoutPadding * 2;
        
        this.imageViews[0].layout(left + layoutPadding, top + layoutPadding, left + layoutPadding + coverWidth, top + layoutPadding + coverHeight);
        this.placeholderView.layout(left + layoutPadding, top + layoutPadding, left + layoutPadding + coverWidth, top + layoutPadding + coverHeight);
        
        Bitmap icon = this.getCurrentPlayIcon();
        if (icon != null)
        {
            this.playIconX = this.imageViews[0].getLeft() + ((this.imageViews[0].getWidth() - icon.getWidth()) / 2);
            this.playIconY = this.imageViews[0].getTop() + ((this.imageViews[0].getHeight() - icon.getHeight()) / 2);
        }

        // layout playback progress bar
        if (this.progressShown)
        {
            // The bar spans from just right of the cover to near the right edge, sitting
            // imagePadding above the bottom.
            int progressLeft = this.imageViews[0].getRight() + MediaEntityTile.progressLeftPadding;
            int progressTop = top + height - MediaEntityTile.imagePadding - MediaEntityTile.progressHeight;
            int progressRight = left + width - MediaEntityTile.progressRightPadding;
            int progressBottom = progressTop + MediaEntityTile.progressHeight;
            
            this.progressView.layout(progressLeft, progressTop, progressRight, progressBottom);
        }

        // layout sharer badge
        if (this.badgeView.getVisibility() == VISIBLE)
        {
            // Badge and name go at the top-left of the details area, and the title is pushed below
            // them.
            int sharerWidth = this.sharerView.getMeasuredWidth();
            int sharerHeight = this.sharerView.getMeasuredHeight();

            int badgeWidth = this.badgeView.getMeasuredWidth();
            int badgeHeight = this.badgeView.getMeasuredHeight();

            int sharerOffset = (badgeHeight - sharerHeight) / 2;

            this.badgeView.layout(detailsLeft, top + layoutPadding, detailsLeft + badgeWidth, top + layoutPadding + badgeHeight);
            this.sharerView.layout(detailsLeft + badgeWidth, top + layoutPadding + sharerOffset, detailsLeft + badgeWidth + sharerWidth, top + layoutPadding + sharerOffset + sharerHeight);
            
            titleOffsetY = MediaEntityTile.badgeGap + badgeHeight;
        }
        
        // layout action icon
        int actionWidth = 0;
        // The action icon sits in the details view's top-right padding corner, and its width is
        // reserved there so text does not run under it.
        Bitmap actionIcon = this.getCurrentActionIcon();
        if (actionIcon != null)
        {
            actionWidth = actionIcon.getWidth();
            
            this.actionIconX = left + width - actionWidth - this.detailsView.getPaddingRight();
            this.actionIconY = this.detailsView.getPaddingTop() + top;
        }
        
        // Set before layout so the details view uses both values in this pass.
        this.detailsView.setTitleOffsetY(titleOffsetY);
        this.detailsView.setActionAreaWidth(actionWidth);
        this.detailsView.layout(detailsLeft, top, left + width, top + height);

        // layout expand text
        if (this.expandToMoreCount > 0)
        {
            // Centred over the details area: left 0, width 600 and details from 120 give x 360.
            this.expandTextX = (left + width - detailsLeft) / 2 + detailsLeft;
            this.expandTextY = height / 2;
        }
    }

    /**
     * Draws over the children: the tint first, then play icon, action icon and expand text, so
     * icons and text stay clear of the tint.
     */
    @Override
    protected final void onDraw(Canvas canvas, int offsetX, int offsetY, int viewportWidth, int viewportHeight)
    {
        int color = this.getCurrentTintColor();

        // A colour of 0 (transparent) skips the fill; otherwise the rectangle from
        // getCurrentTintRect is painted.
        if (color != 0)
        {
            this.tintPaint.setColor(color);
            this.tintPaint.setStyle(Paint.Style.FILL);

            canvas.drawRect(this.getCurrentTintRect(), this.tintPaint);
        }

        Bitmap icon = this.getCurrentPlayIcon();
        if (icon != null)
            canvas.drawBitmap(icon, this.playIconX, this.playIconY, null);
        icon = this.getCurrentActionIcon();
        if (icon != null)
            canvas.drawBitmap(icon, this.actionIconX, this.actionIconY, null);
        
        if (this.expandToMoreCount > 0)
        {
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(this.expandText, this.expandTextX, this.expandTextY, this.textPaint);
        }
    }

    /**
     * Part codes: -1 outside, 0 body, 1 select, 2 cancel transfer, 4 share.
     */
    @Override
    protected final int hitTest(float lt, float tp)
    {
        return this.layoutStyle == 0 ? this.hitTestOverlay(lt, tp) : this.hitTestSideBySide(lt, tp);
    }

    /**
     * Checks targets in priority order: selection icon, cancel area, share icon, then body. Each
     * target is larger than what is drawn, to ease touch.
     */
    private int hitTestOverlay(float px, float py)
    {
        int result = -1;
        int width = this.getWidth();
        int height = this.getHeight();
        
        if (px < 0 || px >= width || py < 0 || py >= height)
            return -1;
            
        Bitmap icon;
        int left, right, top, bottom;

        result = 0;

        icon = this.getCurrentActionIcon();
        if (icon != null)
        {
            // The select target is a square twice the icon's larger side at the top-right corner:
            // a 30x24 icon gives a 60-pixel square.
            width = Math.max(icon.getWidth(), icon.getHeight());
            width = width * 2;

            left = this.getWidth() - width;
            right = this.getWidth();
            top = 0;
            bottom = width;
            
            if (left <= px && right > px && top <= py && bottom > py)
                return 1; // select or deselect
        }

        if (this.progressView.getVisibility() == View.VISIBLE)
        {
            if (this.progressView.getShouldShowCancelIcon())
            {
                width = this.progressView.getHeight();
                
                // The cancel target extends from two bar heights left of the bar's right end to
                // one height beyond it on each side: a 10-pixel bar gives a 30x30 area.
                left = this.progressView.getRight() - width * 2;
                right = this.progressView.getRight() + width;
                top = this.progressView.getTop() - width;
                bottom = this.progressView.getBottom() + width;

                if (left <= px && right > px && top <= py && bottom > py)
                    return 2; // cancel transfer
            }
        }
        
        if (!this.isSelectionMode())
        {
            Rect rect = new Rect();

            this.detailsView.getShareIconBounds(rect);
            if (!rect.isEmpty())
            {
                rect.offset(this.detailsView.getLeft(), this.detailsView.getTop());
                // Negative insets grow the share bounds by their own size on every side: a 20x20
                // icon becomes a 60x60 target.
                rect.inset(-rect.width(), -rect.height());

                if (rect.left <= px && rect.right > px && rect.top <= py && rect.bottom > py)
                    return 4; // share
            }
        }

        return result;
    }
    
    /**
     * Same targets as the overlay test, but the select target is the whole details view and is
     * checked last; since an action icon exists only in selection mode, where the share test is
     * skipped, cancel and share never compete with it.
     */
    private int hitTestSideBySide(float px, float py)
    {
        int result = -1;
        int width = this.getWidth();
        int height = this.getHeight();

        if (px < 0 || px >= width || py < 0 || py >= height)
            return -1;

        int left, right, top, bottom;

        result = 0;

        if (this.progressView.getVisibility() == View.VISIBLE)
        {
            if (this.progressView.getShouldShowCancelIcon())
            {
                width = this.progressView.getHeight();
                left = this.progressView.getRight() - width * 2;
                right = this.progressView.getRight() + width;
                top = this.progressView.getTop() - width;
                bottom = this.progressView.getBottom() + width;

                if (left <= px && right > px && top <= py && bottom > py)
                    return 2; // cancel transfer
            }
        }

        if (!this.isSelectionMode())
        {
            Rect rect = new Rect();

            this.detailsView.getShareIconBounds(rect);
            if (!rect.isEmpty())
            {
                rect.offset(this.detailsView.getLeft(), this.detailsView.getTop());
                rect.inset(-rect.width(), -rect.height());

                if (rect.left <= px && rect.right > px && rect.top <= py && rect.bottom > py)
                    return 4; // share
            }
        }

        if (this.getCurrentActionIcon() != null)
        {
            left = this.detailsView.getLeft();
            right = this.detailsView.getRight();
            top = this.detailsView.getTop();
            bottom = this.detailsView.getBottom();

            if (left <= px && right > px && top <= py && bottom > py)
                return 1; // select or deselect
        }

        return result;
    }

    /**
     * Redraws so the tint follows the newly touched part.
     */
    @Override
    protected final void onTouchStateChanged(int newTouchState)
    {
        this.invalidate();
    }

    /**
     * Acts only on the first down event, ignoring auto-repeat. Centre, enter and play keys run
     * action 0; the menu key runs action 1 except for custom actions, and reads boundEntity
     * without a null check. Unhandled keys return false so other handlers still get them.
     */
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event)
    {
        boolean result = false;
        
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                result = this.performAction(0);
                break;

            case KeyEvent.KEYCODE_MENU:
            	// no menu for custom actions
            	if (!this.boundEntity.isCustomAction()) {
            		result = this.performAction(1);
            	}
            	break;

            default:
                break;
            }
        }
        
        return result;
    }
}
