/*
 * Keeps the app's shared placeholder bitmaps, overlay icons and UI colors in static fields, and
 * hands them out through static getters and drawable factories. loadPlaceholderImages decodes
 * everything from Resources and fills the color tables. It must run before any getter that indexes
 * an overlay array, the icon caches or the group colors. releaseImages drops the bitmap references
 * again. Overlay getters take a style index of 0 or 1 that picks between two variants, and a media
 * entity's device-type bit mask decides which overlay set applies. Group icons are built on first
 * use by tinting a logo with one of five colors and drawing it over a background, then cached per
 * color index and size.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.ui.application.AppContext;
import com.altarel.IMP.ui.drawables.RoundedRectDrawable;
import com.altarel.IMP.ui.drawables.SolidColorDrawable;
import com.altarel.RealTimesSDK.R;

import java.util.Date;

/**
 * Holds only static state, so every caller in the process shares the same bitmaps, colors and icon
 * caches.
 */
public final class PlaceholderImages {
	
	/**
	 * Each two-element overlay array holds the plain resource at index 0 and the _dark resource at
	 * index 1, which is what the style argument of the getters indexes.
	 */
	private static Bitmap[] cloudOverlays = null;
	private static Bitmap[] tabletCloudOverlays = null;
	private static Bitmap[] tabletOverlays = null;
	private static Bitmap[] tabletConnectOverlays = null;
	private static Bitmap[] pcOverlays = null;
	private static Bitmap[] facebookOverlays = null;
	private static Bitmap playOverlay = null;
	private static Bitmap playBigOverlay = null;
	private static Bitmap realTimesBigOverlay = null;
	private static Bitmap realTimesOverlay = null;
	
	/**
	 * Five ARGB colors filled by loadPlaceholderImages. getIconIndex and getColorForSeed both
	 * produce an index from 0 to 4 into this table.
	 */
	private static int[] groupColors = null;
	/**
	 * Parallel to groupColors: slot i holds the composed icon for groupColors[i] once getCloudIcon
	 * has built it, and stays null until then.
	 */
	private static Bitmap[] iconCache = null;
	private static Bitmap[] smallIconCache = null;
	/**
	 * Single cached icon per size for getRealTimesIcon. The color it uses does not depend on the
	 * entity, so one bitmap per size serves every caller.
	 */
	private static Bitmap cachedIcon = null;
	private static Bitmap cachedSmallIcon = null;
	
	private static Bitmap noteIcon = null;
	private static Bitmap voiceIcon = null;
	private static Bitmap editTracksIcon = null;
	
	private static Bitmap[] collectionOverlays = null;
	private static Bitmap[] folderOverlays = null;

	private static Bitmap gradientTileImage = null;
	
	private static int titleOnDarkColor = 0;
	private static int storyPrerollBackgroundColor = 0;
	
	private static int storyAccentColor = 0;
	private static int scrimColor = 0;
	
	private static Bitmap blackAndWhiteFilterImage = null;
	private static Bitmap nightFallFilterImage = null;
	private static Bitmap originalFilterImage = null;
	private static Bitmap sepiaFilterImage = null;
	private static Bitmap vibrantFilterImage = null;
	private static Bitmap azureFilterImage = null;
	private static Bitmap posterFilterImage = null;
	private static Bitmap avantgardeFilterImage = null;
	private static Bitmap surrealFilterImage = null;
	
	private static Bitmap crossfadeTransitionImage = null;
	private static Bitmap cutTransitionImage = null;
	private static Bitmap swipeTransitionImage = null;
	private static Bitmap squaresTransitionImage = null;
	private static Bitmap flashTransitionImage = null;
	private static Bitmap actionTransitionImage = null;
	private static Bitmap barSwipeTransitionImage = null;
	
	private static int galleryNormalColor = 0;
	private static int galleryButtonPressedColor = 0;
	private static int gallerySelectedColor = 0;
	private static int galleryDisabledColor = 0;
	
	private static int smallGalleryNormalColor = 0;
	private static int smallGalleryButtonPressedColor = 0;
	private static int smallGallerySelectedColor = 0;
	private static int smallGalleryDisabledColor = 0;
	
	private static int largeGalleryNormalColor = 0;
	private static int largeGalleryButtonPressedColor = 0;
	private static int largeGallerySelectedColor = 0;
	private static int largeGalleryDisabledColor = 0;
	
	private static Bitmap premiumBadgeImage = null;
	
	/**
	 * Per-style height of the tallest device overlay, so callers can reserve one fixed height
	 * whichever overlay is drawn.
	 */
	private static int[] overlayHeights = null;
	
	public static Drawable createRoundedBackground()
	{
		return new RoundedRectDrawable(Color.WHITE, Color.LTGRAY, 4, 2f);
	}

	public static Drawable createGradientBackground()
	{
		// Wraps whatever gradientTileImage holds at call time, which is null before
		// loadPlaceholderImages and after releaseImages.
		return new BitmapDrawable(gradientTileImage);
	}
	
	public static Drawable createEventInfoBackground()
	{
		Resources res = AppContext.getInstance().getResources();
		return new ColorDrawable(res.getColor(R.color.event_info_color));
	}

	public static Drawable createDimBackground()
	{
		SolidColorDrawable dim = new SolidColorDrawable(Color.BLACK);
		// 144 out of 255 gives roughly 56% opacity black.
		dim.setAlpha(144);
		return dim;
	}
	
	public static int getTitleOnDarkColor()
	{
		return titleOnDarkColor;
	}
	
	public static int getStoryPrerollBackgroundColor()
	{
		return storyPrerollBackgroundColor;
	}
	
	// cycles through three gray shades
	public static int getPlaceholderColor(int index) {
	    
	    // For example, index 4 gives 4 % 3 = 1 and so the middle shade. A negative index gives a
	    // negative remainder, matches neither case and falls to LTGRAY.
	    switch (index % 3) {
	        case 0:
	            return 0xFF666666;
	            
	        case 1:
	            return 0xFFA1A1A1;
	            
	        default:
	            return Color.LTGRAY;
	    }
	}
	
	public static Bitmap getEditTracksIcon(){
		return editTracksIcon;
	}
	
	public static Bitmap getNoteIcon(){
		return noteIcon;
	}
	
	public static Bitmap getVoiceIcon(){
		return voiceIcon;
	}
	
	public static int getOverlayHeight(int style)
	{
		// style must be 0 or 1, and loadPlaceholderImages must already have created the array.
		return overlayHeights[style];
	}
	
	public static Bitmap getPlaceholderBitmap(MediaEntity mediaEntity, int style) {
	    return getPlaceholderBitmap(mediaEntity, style, 0);
	}

	public static Bitmap getPlaceholderBitmap(MediaEntity mediaEntity, int style, int deviceType) {	
		// A non-zero mask on the entity overrides the caller's deviceType. The parameter only
		// applies when the entity reports 0.
		int type = mediaEntity.getDeviceTypeMask();
		if (type != 0) {
		    deviceType = type;
		}
		
		// The three flags come from independent bits, so one mask can set several of them at once.
		boolean video = (deviceType & 8) != 0;
		boolean realTimes = (deviceType & 0x8003) != 0;
		boolean facebook = (deviceType & 0x200) != 0;

		// A received share never gets the cloud-style overlays. It can still get the third set if
		// a realTimes bit is present.
		if (SharingUtils.isReceivedShare(mediaEntity)) {
		    video = false;
		}
		
		Bitmap ovl = null;
		// The four branches are mutually exclusive on the flags. For example, mask 8 selects
		// cloudOverlays, 8 plus bit 1 selects tabletCloudOverlays, bit 1 alone selects
		// tabletOverlays, and 0x200 alone selects facebookOverlays.
		if (video && !realTimes) {
			ovl = cloudOverlays[style];
		}
		if (ovl == null && video && realTimes) {
			ovl = tabletCloudOverlays[style];
		}
		if (ovl == null && !video && realTimes) {
			ovl = tabletOverlays[style];
		}
		if (ovl == null && facebook && !video && !realTimes) {
			ovl = facebookOverlays[style];
		}
		
		// Returns null when no branch matches, such as a mask of 0 with deviceType 0, or 0x200
		// together with the video bit.
		return ovl;
	}

	public static Bitmap getPlayOverlay(boolean big)
	{
		return big ? playBigOverlay : playOverlay;
	}
	
	public static Bitmap getRealTimesOverlay(boolean big)
	{
		return big ? realTimesBigOverlay : realTimesOverlay; 
	}
	
	public static Bitmap getCloudIcon(MediaEntity mediaEntity, boolean small) {
		
		// Index 0 to 4 derived from the entity's date, so entities with the same date bucket share
		// an icon.
		int index = getIconIndex(mediaEntity);
		
		// Small and normal icons use the same index but separate caches, because they are composed
		// from different background and logo resources.
		Bitmap[] cache = small ? smallIconCache : iconCache;
		
		// Built on first request for this color and size, then reused. The cache arrays are
		// replaced with empty ones on each loadPlaceholderImages call.
		if (cache[index] == null) {
			int color = groupColors[index];
			int bg = small ? R.drawable.icon_rt_bg_small : R.drawable.icon_rt_bg;
			int logo = small ? R.drawable.icon_rt_logo_small : R.drawable.icon_rt_logo;
			
			cache[index] = composeIcon(bg, logo, color);
		}
		
		return cache[index];		
	}
	
	public static int getGroupColor(MediaEntity mediaEntity)
	{
		int index = getIconIndex(mediaEntity);
		return groupColors[index];		
	}
	
	public static int getRealTimesGroupColor(MediaEntity mediaEntity)
	{
	    return 0xFF00A1FF;
	}
	
	public static Bitmap getRealTimesIcon(MediaEntity mediaEntity, boolean small) {
		
		// Reads the cached bitmap into a local, so only the matching field is written back after
		// composing.
		Bitmap icon = small ? cachedSmallIcon : cachedIcon;
		
		if (icon == null) {
			int color = getRealTimesGroupColor(mediaEntity);
			
			int bg = small ? R.drawable.icon_rt_bg_small : R.drawable.icon_rt_bg;
			int logo = small ? R.drawable.icon_rt_logo_small : R.drawable.icon_rt_logo;
			
			icon = composeIcon(bg, logo, color);
			
			if (small) {
				cachedSmallIcon = icon;
			} else {
				cachedIcon = icon;
			}
		}

		return icon;
	}	
		
	// picks one of the five group colors from the entity's date
	private static int getIconIndex(MediaEntity mediaEntity)
	{
		// Entities that are neither video nor RealTimes group get index 0.
		int index = 0;
		
		if (mediaEntity.isVideo()) {
			Date date = mediaEntity.getReleaseDate();
			// Seconds since the epoch modulo 5. For example, a release time of 1234567000 ms gives
			// 1234567 s, and 1234567 % 5 = 2. abs keeps dates before the epoch in range.
			index = date != null ? (int)(Math.abs(date.getTime() / 1000) % 5) : 0;
		}
		else if (mediaEntity.isRealTimesGroup()) {
			Date startDate = ((RealTimesGroup)mediaEntity).getStartDate();
			
			long seconds = startDate != null ? (startDate.getTime() / 1000) : 0;
			int offset = mediaEntity.isSavedRealTimesGroup() ? 1 : 0;
			// A saved group is shifted by one color. For example, 1234567 s gives 2, plus offset 1
			// gives 3, and a bucket of 4 plus 1 wraps back to 0.
			index = (int) (((seconds % 5) + offset) % 5);
		}
		
		return index;
	}

	public static int getColorForSeed(long seed)
	{
		// The remainder is taken before abs. For example, seed -7 gives -7 % 5 = -2 and abs gives
		// index 2.
		return groupColors[ (int) Math.abs(seed % 5) ];
	}
	
	public static Bitmap getCollectionOrFolderOverlay(int resourceType, int style)
	{
		// Only resourceType 8 selects the collection icons. Every other value falls back to the
		// folder icons.
		return resourceType == 8 ? collectionOverlays[style] : folderOverlays[style];
	}
	
	public static int getStoryAccentColor() { return storyAccentColor; }
	
	public static int getScrimColor() { return scrimColor; }
		
	public static void loadPlaceholderImages(Resources res)
	{
		// Starts at zeros, and each max below raises a slot to the tallest overlay seen so far for
		// that style. Collection, folder and play overlays are not counted.
		overlayHeights = new int[2];
		
		cloudOverlays = new Bitmap[2];
		cloudOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_cloud);
		cloudOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_cloud_dark);
		
		// Reading getHeight right after decoding requires each decode to succeed, since a failed
		// decode would leave the array slot null here.
		overlayHeights[0] = Math.max(overlayHeights[0], cloudOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], cloudOverlays[1].getHeight());
		
		tabletCloudOverlays = new Bitmap[2];
		tabletCloudOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_tablet_cloud);
		tabletCloudOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_tablet_cloud_dark);
		
		overlayHeights[0] = Math.max(overlayHeights[0], tabletCloudOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletCloudOverlays[1].getHeight());
		
		tabletOverlays = new Bitmap[2];
		tabletOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_tablet);
		tabletOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_tablet_dark);
		
		overlayHeights[0] = Math.max(overlayHeights[0], tabletOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletOverlays[1].getHeight());
		
		tabletConnectOverlays = new Bitmap[2];
		tabletConnectOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_tablet_connect);
		tabletConnectOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_tablet_connect_dark);
		
		overlayHeights[0] = Math.max(overlayHeights[0], tabletConnectOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], tabletConnectOverlays[1].getHeight());
		
		pcOverlays = new Bitmap[2];
		pcOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_pc);
		pcOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_pc_dark);
		
		overlayHeights[0] = Math.max(overlayHeights[0], pcOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], pcOverlays[1].getHeight());
		
		facebookOverlays = new Bitmap[2];
		facebookOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_facebook);
		facebookOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_facebook_dark);
		
		overlayHeights[0] = Math.max(overlayHeights[0], facebookOverlays[0].getHeight());
		overlayHeights[1] = Math.max(overlayHeights[1], facebookOverlays[1].getHeight());
		
		collectionOverlays = new Bitmap[2];
		collectionOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_collection_white);
		collectionOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_collection);
		
		folderOverlays = new Bitmap[2];
		folderOverlays[0] = BitmapFactory.decodeResource(res, R.drawable.icn_folder_white);
		folderOverlays[1] = BitmapFactory.decodeResource(res, R.drawable.icn_folder);
		
		playBigOverlay = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_play_big);
		playOverlay = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_play);
		
		realTimesBigOverlay = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_realtimes_big);
		realTimesOverlay = BitmapFactory.decodeResource(res, R.drawable.icn_overlay_realtimes);
		
		noteIcon = BitmapFactory.decodeResource(res, R.drawable.icn_note);
		editTracksIcon = BitmapFactory.decodeResource(res, R.drawable.img_edit_tracks);
		
		scrimColor = 0x99000000;
		voiceIcon = BitmapFactory.decodeResource(res, R.drawable.icn_voice);
		
		storyAccentColor = 0xFFFF4D4D;
		gradientTileImage = BitmapFactory.decodeResource(res, R.drawable.tile_bg_gradient);
		
		storyPrerollBackgroundColor = res.getColor(R.color.story_preroll_background_color);
		titleOnDarkColor = res.getColor(R.color.text_title_on_dark);
		
		// Fresh empty caches on each load, so icons are recomposed lazily after the next request.
		iconCache = new Bitmap[5];
		smallIconCache = new Bitmap[5];		
		
		// Order matters: getIconIndex's worked indices map directly onto these five slots.
		groupColors = new int[5];
		groupColors[0] = 0xFFAA66CC;
		
		groupColors[1] = 0xFFF18815;
		groupColors[2] = 0xFF00B2B2;
		groupColors[3] = 0xFF4AB471;
		groupColors[4] = 0xFFFF4D4D;
		
		blackAndWhiteFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_black_and_white);
		nightFallFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_nightfall);
		originalFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_original);
		sepiaFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_sepia);
		vibrantFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_vibrant);
		azureFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_azure);
		posterFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_poster);
		avantgardeFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_avantgarde);
		surrealFilterImage = BitmapFactory.decodeResource(res, R.drawable.img_filter_surreal);
		
		crossfadeTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_crossfade);
		cutTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_cut);
		barSwipeTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_barswipe);
		swipeTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_swipe);
		squaresTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_squares);
		flashTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_flash);
		actionTransitionImage = BitmapFactory.decodeResource(res, R.drawable.img_transition_action);
		
		galleryNormalColor = res.getColor(R.color.gallery_button_color_normal);
		galleryButtonPressedColor = res.getColor(R.color.gallery_button_color_pressed);
		gallerySelectedColor = res.getColor(R.color.gallery_button_color_selected);
		galleryDisabledColor = res.getColor(R.color.gallery_button_color_disabled);
		
		smallGalleryNormalColor = res.getColor(R.color.gallery_small_button_color_normal);
		smallGalleryButtonPressedColor = res.getColor(R.color.gallery_small_button_color_pressed);
		smallGallerySelectedColor = res.getColor(R.color.gallery_small_button_color_selected);
		smallGalleryDisabledColor = res.getColor(R.color.gallery_small_button_color_disabled);
		
		largeGalleryNormalColor = res.getColor(R.color.gallery_large_button_color_normal);
		largeGalleryButtonPressedColor = res.getColor(R.color.gallery_large_button_color_pressed);
		largeGallerySelectedColor = res.getColor(R.color.gallery_large_button_color_selected);
		largeGalleryDisabledColor = res.getColor(R.color.gallery_large_button_color_disabled);
		
		premiumBadgeImage = BitmapFactory.decodeResource(res, R.drawable.img_badge_premium);
	}
	
	// draws the tinted logo over the background image
	private static Bitmap composeIcon(int bgId, int logoId, int logoColor) {
	
		Resources res = AppContext.getInstance().getResources();
		
		// Both resources are decoded fresh on every compose, and recycled below once drawn.
		Bitmap bmp1 = BitmapFactory.decodeResource(res, bgId);
		Bitmap bmp = BitmapFactory.decodeResource(res, logoId);		

		// The output takes the background's size and config, so the logo must fit within the
		// background when drawn at the top-left corner.
		Bitmap bmp2 = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		Canvas canvas = new Canvas(bmp2);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		// SRC_OVER onto the empty bitmap copies the background as is, and the tinted logo is then
		// blended over it.
		canvas.drawBitmap(bmp1, 0, 0, paint);
		
		Bitmap logo = tintBitmap(bmp, logoColor);
		canvas.drawBitmap(logo, 0, 0, paint);
		
		// The temporaries are recycled only after both draws are done. The returned bmp2 is a
		// separate bitmap, so it stays usable.
		bmp1.recycle();
		bmp.recycle();
		logo.recycle();
	
		return bmp2;
	}
	
	private static Bitmap tintBitmap(Bitmap source, int color) {
		
	    int width = source.getWidth();
	    int height = source.getHeight();
		
	    // Always ARGB_8888 whatever the source config, so the alpha channel is kept for the SRC_IN
	    // step.
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
	    Canvas canvas = new Canvas(bitmap);
	    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	    canvas.drawBitmap(source, 0, 0, paint);
	    // SRC_IN keeps the fill color only where the drawn source has alpha. The result is the
	    // source's shape in one flat color: a pixel with alpha 128 becomes the color at alpha 128,
	    // and transparent pixels stay transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    paint.setColor(color);
	    canvas.drawRect(0, 0, width, height, paint);
		
	    return bitmap;
	}
	
	public static Bitmap getTransitionPlaceholder(RealTimesTransition type)
	{
		Bitmap bitmap = null;
		
		// Every case listed maps to a preloaded bitmap. A constant not listed reaches the default
		// and throws, and a null type fails in the enum switch itself.
		switch (type) {
			case BLEND: bitmap = crossfadeTransitionImage; break;
			case CUT: bitmap = cutTransitionImage; break;
			case SWIPE: bitmap = swipeTransitionImage; break;
			case BAR_SWIPE: bitmap = barSwipeTransitionImage; break;
			case SQUARES: bitmap = squaresTransitionImage; break;
			case FLASH: bitmap = flashTransitionImage; break;
			case ACTION: bitmap = actionTransitionImage; break;
			default: throw new IllegalArgumentException("getPlaceholderImageForTransitionType invalid transition: " + type);
		}

		return bitmap;
	}
	
	
	
	public static Bitmap getFilterPlaceholder(RealTimesFilter type)
	{
		Bitmap bitmap = null;
		
		// Same pattern as the transition lookup: unlisted filters throw, and the bitmap is null
		// before loading or after release.
		switch (type) {
			case BLACK_AND_WHITE: bitmap = blackAndWhiteFilterImage; break;
			case NIGHT_FALL: bitmap = nightFallFilterImage; break;
			case ORIGINAL: bitmap = originalFilterImage; break;
			case SEPIA: bitmap = sepiaFilterImage; break;
			case VIBRANT: bitmap = vibrantFilterImage; break;
			case AZURE: bitmap = azureFilterImage; break;
			case POSTER: bitmap = posterFilterImage; break;
			case AVANTGARDE: bitmap = avantgardeFilterImage; break;
			case SURREAL: bitmap = surrealFilterImage; break;
			default: throw new IllegalArgumentException("getPlaceholderImageForFilterType invalid filter: " + type);
		}

		return bitmap;
	}
	
	public static StateListDrawable createGalleryButtonBackground() {
	    // 0xB2 is 178 of 255, about 70% opacity, applied to every state of the button.
	    return createStateBackground(galleryButtonPressedColor, gallerySelectedColor, galleryNormalColor, galleryDisabledColor, 0xB2);
    }
	
	public static StateListDrawable createSmallGalleryButtonBackground(int galleryButtonAlpha) {
	    return createStateBackground(smallGalleryButtonPressedColor, smallGallerySelectedColor, smallGalleryNormalColor, smallGalleryDisabledColor, galleryButtonAlpha);
	}
	
	public static StateListDrawable createSmallGalleryButtonBackgroundDefault() {
	    int galleryButtonAlpha = 0xB2;
        return createStateBackground(smallGalleryButtonPressedColor, smallGallerySelectedColor, smallGalleryNormalColor, smallGalleryDisabledColor, galleryButtonAlpha);
    }
    
	public static StateListDrawable createLargeGalleryButtonBackground() {
	    int galleryButtonAlpha = 0xB2;
        return createStateBackground(largeGalleryButtonPressedColor, largeGallerySelectedColor, largeGalleryNormalColor, largeGalleryDisabledColor, galleryButtonAlpha);
    }
	/**
	 * Each state gets its own SolidColorDrawable with the same alpha, so all four states share one
	 * opacity and differ only in color.
	 */
	public static StateListDrawable createStateBackground(int pressedColor, int selectedColor, int normalColor, int disabledColor, int alpha) {
        SolidColorDrawable pressedBG = new SolidColorDrawable(pressedColor);
        pressedBG.setAlpha(alpha);
                
        SolidColorDrawable selectedBG = new SolidColorDrawable(selectedColor);
        selectedBG.setAlpha(alpha);
        
        SolidColorDrawable normalBG = new SolidColorDrawable(normalColor);
        normalBG.setAlpha(alpha);
        
        SolidColorDrawable disabledBG = new SolidColorDrawable(disabledColor);
        disabledBG.setAlpha(alpha);
        
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so pressed wins over
        // selected, and selected wins over disabled.
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressedBG);
        drawable.addState(new int[] {android.R.attr.state_selected}, selectedBG);
        // The negated attribute matches views that are not enabled.
        drawable.addState(new int[] {-android.R.attr.state_enabled}, disabledBG);
        // An empty state set matches every view, so it must be added last, or it would hide all
        // the entries after it.
        drawable.addState(new int[] {}, normalBG);
        
        return drawable;
    }
	
	public static Bitmap getPremiumBadge() {
	    return premiumBadgeImage;
	}
	
	@SuppressLint("NewApi")
	public static Drawable getDrawableCompat(int resId) {
	    Resources res = AppContext.getInstance().getResources();
        // The getDrawable overload that takes a theme exists only from Lollipop, so older devices
        // use the single-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return res.getDrawable(resId);
        }

        return res.getDrawable(resId, null);
	}

	@SuppressLint("NewApi")
	public static void setBackgroundCompat(View v, int resId) {
	    // setBackground only exists from Jelly Bean, so older devices go through
	    // setBackgroundDrawable.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        v.setBackgroundDrawable(getDrawableCompat(resId));
	    } else {
	        v.setBackground(getDrawableCompat(resId));
	    }
	}
	
	/**
	 * Dereferences the overlay arrays directly, so it must only follow a loadPlaceholderImages
	 * call. The color fields and groupColors are left as they are.
	 */
	public static void releaseImages()
	{
		cloudOverlays[0] = cloudOverlays[1] = null;
		cloudOverlays = null;
		
		tabletCloudOverlays[0] = tabletCloudOverlays[1] = null;
		tabletCloudOverlays = null;
		
		tabletOverlays[0] = tabletOverlays[1] = null;
		tabletOverlays = null;

		tabletConnectOverlays[0] = tabletConnectOverlays[1] = null;
		tabletConnectOverlays = null;

		pcOverlays[0] = pcOverlays[1] = null;
		pcOverlays = null;

		facebookOverlays[0] = facebookOverlays[1] = null;
		facebookOverlays = null;
		
		collectionOverlays[0] = collectionOverlays[1] = null;
		collectionOverlays = null;
		
		folderOverlays[0] = folderOverlays[1] = null;
		folderOverlays = null;
		
		playBigOverlay = null;
		playOverlay = null;
		
		realTimesBigOverlay = null;
		realTimesOverlay = null;
		
		noteIcon = null;
		editTracksIcon = null;
		voiceIcon = null;
		
		gradientTileImage = null;
		
		// Dropping the caches means getCloudIcon needs a new loadPlaceholderImages call before it
		// can be used again.
		iconCache = null;
		smallIconCache = null;

		blackAndWhiteFilterImage = null;
		nightFallFilterImage = null;
		originalFilterImage = null;
		sepiaFilterImage = null;
		vibrantFilterImage = null;
		azureFilterImage = null;
		posterFilterImage = null;
		avantgardeFilterImage = null;
		surrealFilterImage = null;
		
		crossfadeTransitionImage = null;
		cutTransitionImage = null;
		barSwipeTransitionImage = null;
		swipeTransitionImage = null;
		squaresTransitionImage = null;
		flashTransitionImage = null;
		actionTransitionImage = null;
		
		premiumBadgeImage = null;
	}

}
