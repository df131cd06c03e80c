/*
 * Displays a bitmap that is either set directly or fetched by URL through the shared ImageManager,
 * drawing a placeholder background and/or image until the fetched image arrives and then
 * cross-fading to it. onDraw drives loading: when a URL is set, no image is held, no request is
 * pending and the last load did not fail, it tries the manager synchronously and otherwise starts
 * an async request whose result imageRequestDidComplete posts back to the view's thread. A loaded
 * image is held only through a weak reference, so if it is collected the next draw loads it again.
 * Content and placeholder matrices are cached, nulled on layout, mode or image changes, and
 * rebuilt lazily while drawing. Size changes, configuration changes and detach drop a URL-loaded
 * image together with its pending request and fade.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.imagemanager.Image;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.URL;

import java.lang.ref.WeakReference;

/**
 * {@code ImageView} is a {@code View} subclass that displays images.
 * Images are loaded and cached using the {@link ImageManager}.
 */
public class ImageView extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, ImageRequestListener
{
    /**
     * Length of the cross-fade in milliseconds, passed to ValueAnimator.setDuration.
     */
    private static final int FADE_ANIMATION_DURATION = 350;
    
    /**
     * Retains the URL of the image to display.
     */
    private URL imageURL;
    
    /**
     * Retains the request for the image to be displayed.
     */
    private ImageRequest pendingRequest;

    /**
     * Retains a weak reference to the image to show.
     */
    private WeakReference<Image> contentRef;
    /**
     * Strong reference set only by setImage; a directly set bitmap has no URL to reload from, so
     * this keeps its Image alive behind the weak contentRef, while URL-loaded images are held only
     * weakly.
     */
    private Image contentImage;

    /**
     * Cached transform from image pixels to view coordinates; null means updateContentMatrix
     * rebuilds it on the next draw from the current content area.
     */
    private Matrix contentMatrix;

    /**
     * Retains the image to show while the main image is pending.
     */
    private Image placeholderImage;

    /**
     * Same as contentMatrix but for the placeholder, built from placeholderContentMode.
     */
    private Matrix placeholderMatrix;
    
    /**
     * Drawn after the content at the corner chosen by badgeLocation (0 to 3, default 0, the top
     * left).
     */
    private Bitmap badge;
    private int badgeLocation;

	/**
	 * Non-null only while a fade runs; onDraw uses this to draw the placeholder under the content
	 * and to blend their alphas.
	 */
	private ValueAnimator fadeAnimator;
	/**
	 * Runs from 0 to 1 during the fade, written by onAnimationUpdate.
	 */
	private float fadeProgress;

	/**
	 * Set to indicate image loading failed.
	 */
	private boolean loadFailed;
	
	/**
	 * Counts image reloads requested while a fade animation was running.
	 */
	private byte retryCount;
    
    /**
     * Retains the color drawn behind the placeholder.
     */
    private int placeholderBackgroundColor;
    
    /**
     * Stroke color used by drawBorder, only when borderWidth is above zero.
     */
    private int borderColor;
    /**
     * Per-view paint for the placeholder fill, bitmaps and badge; its color and alpha are
     * overwritten before every use, so each draw step must set them first.
     */
    private Paint bitmapPaint;

    /**
     * Passed to every async load from loadImage; the getter returns this same object, so callers
     * can change it before the next request.
     */
    private ImageOptions imageRequestOptions;
    
    /**
     * Both modes range from 0 to 11: modes 0 to 2 are passed to Image.scaledMatrix, the rest keep
     * the orientation matrix and only align the image.
     */
    private byte contentMode;
    private byte placeholderContentMode;
    /**
     * 0 draws a rectangular border, 1 masks bitmaps to a circle and draws a circular border, any
     * other value draws no border.
     */
    private byte maskType;
    
    /**
     * Retains the border width of the view.
     */
    private float borderWidth;
    
    /**
     * Shared paints for the border and fills.
     */
    private static Paint strokePaint = null;
    /**
     * Static, so all instances share both paints; onDraw sets the stroke width and color again
     * before each border.
     */
    private static Paint fillPaint = null;
    
    /*
     * Constructors
     */
    
    public ImageView(Context context)
    {
        this(context, null);
    }

    public ImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public ImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Only the first constructed instance creates the shared paints; later instances reuse
        // them.
        if (fillPaint == null) {
        	strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	strokePaint.setColor(0xffffffff);
        	strokePaint.setStyle(Paint.Style.STROKE);
        	strokePaint.setStrokeWidth(0);
        	fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        	fillPaint.setColor(0xffffffff);
        	fillPaint.setStyle(Paint.Style.FILL);
		}
        
        placeholderBackgroundColor = Color.TRANSPARENT;
        contentMode = 2;
        placeholderContentMode = 1;
        maskType = 0;
        borderWidth = 0;
        borderColor = Color.WHITE;
        imageRequestOptions = new ImageOptions();
        // These defaults apply to every async request from this view unless changed through
        // getImageRequestOptions.
        imageRequestOptions.setQuality(10);
        imageRequestOptions.setPriority(0);
        imageRequestOptions.setScale(1);
        imageRequestOptions.setCacheInMemory(false);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setColor(Color.TRANSPARENT);
        // SRC_OVER blends the content over the placeholder drawn beneath it, so a partial alpha
        // during the fade shows both.
        bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Opts out of the drawing cache so each frame is rendered by onDraw.
        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false);
        
        // Initialize from specified attributes.
        if (attrs != null)
        {
        	// The styled array must be recycled; the finally block does so even if
        	// setImageResource throws.
        	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageView);
        	
        	try
        	{
                maskType = (byte)a.getInt(R.styleable.ImageView_maskType, maskType);
        		contentMode = (byte)a.getInt(R.styleable.ImageView_contentMode, contentMode);
                placeholderBackgroundColor = a.getColor(R.styleable.ImageView_placeholderBackgroundColor,
                										placeholderBackgroundColor);
                
                // android:src is read from the raw attribute set rather than the styled array; a
                // resource id of 0 means the attribute is absent.
                int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
                if (resId != 0)
                {
                	// Goes through setImage, so the view starts with a direct bitmap and no URL.
                	setImageResource(resId);
                }
        	}
        	finally
        	{
        		a.recycle();
        	}
        }
    }

    /*
     * Properties
     */

    public ImageOptions getImageRequestOptions()
    {
        return imageRequestOptions;
    }
    
    public int getMaskType()
    {
    	return maskType;
    }
    
    public void setMaskType(int maskType)
    {
    	// Values other than 0 and 1 draw no border and apply no circular mask.
    	if (this.maskType != maskType)
    	{
    		this.maskType = (byte)maskType;
    		invalidate();
    	}
    }
    
    public float getBorderWidth()
    {
    	return borderWidth;
    }
    
    public void setBorderWidth(float borderWidth)
    {
    	if (this.borderWidth != borderWidth)
    	{
    		this.borderWidth = borderWidth;
    		invalidate();
    	}
    }
    
    public void setBorderWidthDips(float borderWidth)
    {
        // Converts dips to pixels with the display density; for example 2 dip at density 2.0 gives
        // a 4 px border.
        setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics()));
    }
    
    public int getBorderColor()
    {
    	return borderColor;
    }
    
    public void setBorderColor(int color)
    {
    	if (this.borderColor != color)
    	{
    		this.borderColor = color;
    		invalidate();
    	}
    }
    
    /**
     * Gets the view content mode.
     * @return The view content mode, from 0 to 11.
     */
    public int getContentMode()
    {
        return contentMode;
    }
    
    /**
     * Sets the view content mode.
     * @param contentMode The content mode, from 0 to 11.
     */
    public void setContentMode(int contentMode)
    {
        // Out-of-range modes throw, e.g. 12 or -1.
        if (contentMode < 0 || contentMode > 11)
        {
            throw new IllegalArgumentException();
        }
        if (this.contentMode != contentMode)
        {
            this.contentMode = (byte) contentMode;
            // The cached matrix depends on the mode, so it is dropped and rebuilt on the next
            // draw.
            resetContentMatrix();
            invalidate();
        }
    }

    public URL getImageURL()
    {
    	return imageURL;
    }
    
    /**
     * Sets the URL of the image to display.
     * @param imageURL The URL of the image.
     */
    public void setImageURL(URL imageURL)
    {
        // Compares by reference, so an equal but distinct URL object also resets; passing the same
        // URL again after a failed load resets too, which gives a retry.
        boolean changed = ((this.imageURL != imageURL) || loadFailed);
        if (changed)
        {
        	// Cancelling first nulls pendingRequest, so a late result from the old request fails
        	// the identity check in imageRequestDidComplete.
        	cancelRequest();
            this.imageURL = imageURL;
            // With no image, no request and loadFailed cleared, the next onDraw starts a fresh
            // load.
            contentRef = null;
            contentImage = null;
            loadFailed = false;
            retryCount = 0;
            cancelFadeAnimation();
            resetContentMatrix();
            invalidate();
        }
    }
    
    public Bitmap getImage()
    {
    	return contentImage != null ? contentImage.getBitmap() : null;
    }

    public void setImage(Bitmap image)
    {
    	// Identity comparison against the current bitmap; passing the same bitmap again changes
    	// nothing.
    	if (getImage() != image)
    	{
    		cancelRequest();
    		// Held strongly as well as through contentRef, because clearing the URL means onDraw
    		// can never reload it.
    		contentImage = new Image(image);
    		contentRef = new WeakReference<Image>(contentImage);
    		imageURL = null;
    		loadFailed = false;
    		retryCount = 0;
    		cancelFadeAnimation();
            resetContentMatrix();
            invalidate();
    	}
    }
    
    public void setImageResource(int resourceID)
    {
        // Decodes the resource synchronously on the calling thread.
        setImage(BitmapFactory.decodeResource(getResources(), resourceID));
    }

    /**
     * Gets the view placeholder content mode.
     * @return The view placeholder content mode, from 0 to 11.
     */
    public int getPlaceholderContentMode()
    {
        return placeholderContentMode;
    }
    
    /**
     * Sets the view placeholder content mode.
     * @param placeholderContentMode The content mode, from 0 to 11.
     */
    public void setPlaceholderContentMode(int placeholderContentMode)
    {
        if (placeholderContentMode < 0 || placeholderContentMode > 11)
        {
            throw new IllegalArgumentException();
        }
        if (this.placeholderContentMode != placeholderContentMode)
        {
            this.placeholderContentMode = (byte) placeholderContentMode;
            resetPlaceholderMatrix();
            invalidate();
        }
    }
    
    /**
     * @return The view placeholder image.
     */
    public Bitmap getPlaceholderImage()
    {
    	return placeholderImage != null ? placeholderImage.getBitmap() : null;
    }

    /**
     * @param placeholderImage The view placeholder image.
     */
    public void setPlaceholderImage(Bitmap placeholderImage)
    {
    	if (getPlaceholderImage() != placeholderImage)
    	{
    		// A null argument clears the placeholder rather than wrapping null.
    		this.placeholderImage = (placeholderImage != null ? new Image(placeholderImage) : null);
            // Ends any running cross-fade, so the content is drawn at full alpha without the
            // placeholder under it.
            cancelFadeAnimation();
            resetPlaceholderMatrix();
            invalidate();
    	}
    }

    /**
     * Sets the color of the placeholder view background.
     * @param color The color of the placeholder view background.
     */
    public void setPlaceholderBackgroundColor(int color)
    {
        if (placeholderBackgroundColor != color)
        {
            placeholderBackgroundColor = color;
            // Ending the fade stops the placeholder showing under the loaded content.
            cancelFadeAnimation();
            invalidate();
        }
    }
    
    /**
     * @return The color of the placeholder view background.
     */
    public int getPlaceholderBackgroundColor()
    {
        return placeholderBackgroundColor;
    }
    
    /**
     * @return The view badge image.
     */
    public Bitmap getBadge()
    {
    	return badge;
    }
    
    /**
     * @param badge The view badge image.
     */
    public void setBadge(Bitmap badge)
    {
    	if (badge != this.badge)
    	{
			this.badge = badge;
    		invalidate();
    	}
    }
    
    /**
     * @param resourceID The view badge image.
     */
    public void setBadge(int resourceID)
    {
    	// Decodes the resource synchronously on the calling thread.
    	setBadge(BitmapFactory.decodeResource(getResources(), resourceID));
    }
    
    /**
     * @return The view badge location. One of 0 (top left), 1 (top right),
     * 2 (bottom right) or 3 (bottom left).
     */
    public int getBadgeLocation()
    {
    	return badgeLocation;
    }
    
    /**
     * @param location The view badge location. One of 0 (top left), 1 (top right),
     * 2 (bottom right) or 3 (bottom left).
     */
    public void setBadgeLocation(int location)
    {
    	// Out-of-range locations throw, e.g. 4 or -1.
    	if (location < 0 || location > 3)
    	{
    		throw new IllegalArgumentException();
    	}
    	
    	if (location != this.badgeLocation)
    	{
    		this.badgeLocation = location;
    		invalidate();
    	}
    }

    
    /**
     * Returns null when nothing is set, when an async load has not finished, or when a URL-loaded
     * image has been garbage-collected; onDraw then starts a reload if a URL is set.
     */
    private Image getContentImage()
    {
    	Image image = null;
    	
    	if (contentRef != null)
    	{
			image = contentRef.get();
    	}
    	
    	return image;
    }

    /*
     * Overrides
     */

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Adjust measurements to ensure padding is considered.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int	heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // If width mode is not restrained, measure content width plus padding.
        int measuredWidth = widthSize;
        // For AT_MOST and UNSPECIFIED, the width is the image display width plus padding, at least
        // the suggested minimum, and AT_MOST caps it; e.g. padding 8 and 8 around a 100 px image
        // under AT_MOST 90 gives 116, capped to 90. With no image held, only the padding is
        // counted.
        if (widthMode != MeasureSpec.EXACTLY)
        {
            Image image = getContentImage();
            int imageWidth = image != null ? image.getDisplayWidth() : 0;

            // Compute desired width.
            measuredWidth = getPaddingLeft() + imageWidth + getPaddingRight();
            measuredWidth = Math.max(measuredWidth, getSuggestedMinimumWidth());
            
            // Set width.
             if (widthMode == MeasureSpec.AT_MOST)
            {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
        }
        
        // If height mode is not restrained, measure content height plus padding.
        int measuredHeight = heightSize;
        // Height follows the same rule as width, using the image display height and vertical
        // padding.
        if (heightMode != MeasureSpec.EXACTLY)
        {
            Image image = getContentImage();
            int imageHeight = image != null ? image.getDisplayHeight() : 0;

            // Compute desired height.
            measuredHeight = getPaddingTop() + imageHeight + getPaddingBottom();
            measuredHeight = Math.max(measuredHeight, getSuggestedMinimumHeight());
            
            // Set height.
            if (heightMode == MeasureSpec.AT_MOST)
            {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        // Indicate desired size.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /* (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
    	// The load size depends on the content area, so the URL-loaded image is dropped and the
    	// next draw requests it again at the new size.
    	clearLoadedImage();
    }

	/* (non-Javadoc)
     * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
    	clearLoadedImage();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
    	// Releases the pending request and fade animation before the view leaves the window.
    	clearLoadedImage();
    	super.onDetachedFromWindow();
    }

    /**
     * Translates the matrix so the scaled image is aligned inside the given area
     * according to the content mode.
     */
    private void alignImage(int contentMode, int left, int top, int width, int height, Image image, Matrix m)
    {
        // Compute scaled image bounds.
    	RectF scaledBounds = new RectF(0, 0, image.getWidth(), image.getHeight());
    	// Mapping the image bounds through the matrix, which already holds the scale and
    	// orientation, gives the size as drawn.
    	m.mapRect(scaledBounds);
    	float scaledWidth = scaledBounds.width();
    	float scaledHeight = scaledBounds.height();

    	// Compute translation based on alignment.
    	float dx = 0, dy = 0;
    	// Modes 4 to 11 pick an edge or corner: 4 top center, 5 bottom center, 6 left middle, 7
    	// right middle, 8 top left, 9 top right, 10 bottom left, 11 bottom right; any other mode,
    	// including 0 to 2, centers. E.g. a 100 px wide image in a 200 px area with left 10
    	// centers at dx 60; an image larger than the area gets a negative offset and is cropped
    	// evenly.
    	switch (contentMode)
        {
            case 5:
            	dx = left + (width - scaledWidth) / 2;
            	dy = top + height - scaledHeight;
            	break;

            case 10:
            	dx = left;
            	dy = top + height - scaledHeight;
            	break;

            case 11:
            	dx = left + width - scaledWidth;
            	dy = top + height - scaledHeight;
            	break;

            case 6:
            	dx = left;
            	dy = top + (height - scaledHeight) / 2;
            	break;

            case 7:
            	dx = left + width - scaledWidth;
            	dy = top + (height - scaledHeight) / 2;
            	break;

            case 4:
            	dx = left + (width - scaledWidth) / 2;
            	dy = top;
            	break;

            case 8:
            	dx = left;
            	dy = top;
            	break;

            case 9:
            	dx = left + width - scaledWidth;
            	dy = top;
            	break;
            	
            default:
            	dx = left + (width - scaledWidth) / 2;
            	dy = top + (height - scaledHeight) / 2;
            	break;
        }
    	
    	// postTranslate applies after the existing scale, so the offsets are in view pixels.
    	m.postTranslate(dx, dy);
    }

    private void resetPlaceholderMatrix()
    {
    	placeholderMatrix = null;
    }

    /**
     * Builds the matrix only when it is null, so repeated draws reuse it until a reset.
     */
    private void updatePlaceholderMatrix(Image image, int left, int top, int width, int height)
    {
    	if (placeholderMatrix == null)
    	{
    		// Modes 0 to 2 scale into the content area through Image.scaledMatrix; every other
    		// mode uses only the orientation matrix at natural size.
    		switch (placeholderContentMode)
    		{
    		case 0:
    			placeholderMatrix = image.scaledMatrix(width, height, 0);
    			break;
    			
    		case 1:
    			placeholderMatrix = image.scaledMatrix(width, height, 1);
    			break;
    			
    		case 2:
    			placeholderMatrix = image.scaledMatrix(width, height, 2);
    			break;
    			
    		default:
    			placeholderMatrix = image.createOrientationMatrix();
    			break;
    		}
    		
    		// Alignment is applied after scaling so the offsets use the scaled size.
    		alignImage(placeholderContentMode, left, top, width, height, image, placeholderMatrix);
    	}
    }

    private void resetContentMatrix()
	{
		contentMatrix = null;
	}

    /**
     * Same lazy build as the placeholder matrix, driven by contentMode and the content image.
     */
    private void updateContentMatrix(Image image, int left, int top, int width, int height)
    {
    	if (contentMatrix == null)
    	{
    		switch (contentMode)
    		{
    		case 0:
    			contentMatrix = image.scaledMatrix(width, height, 0);
    			break;
    			
    		case 1:
    			contentMatrix = image.scaledMatrix(width, height, 1);
    			break;
    			
    		case 2:
    			contentMatrix = image.scaledMatrix(width, height, 2);
    			break;
    			
    		default:
    			contentMatrix = image.createOrientationMatrix();
    			break;
    		}
    		
    		alignImage(contentMode, left, top, width, height, image, contentMatrix);
    	}
    }

    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Matrices are rebuilt only when the bounds changed; a size change also clears the loaded
        // image through onSizeChanged.
        if (changed)
        {
            // Update content and placeholder matrices.
            resetContentMatrix();
            resetPlaceholderMatrix();
            
            // Schedule a redraw.
            invalidate();
        }
    }
    
    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
    	super.onDraw(canvas);
        
        // Compute content area width and height.
    	int left = getPaddingLeft();
    	int top = getPaddingTop();
        // Clamped so padding larger than the view gives an empty area rather than a negative size.
        int width = Math.max(getWidth() - left - getPaddingRight(), 0);
        int height = Math.max(getHeight() - top - getPaddingBottom(), 0);

        int contentAlpha = 255;
        int placeholderAlpha = 255;
        if (fadeAnimator != null)
        {
        	// E.g. fadeProgress 0.4 gives content alpha 102 and placeholder alpha 153, so the two
        	// always sum to 255.
        	contentAlpha = (int) (255 * fadeProgress);
        	placeholderAlpha = 255 - contentAlpha;
        }
        
        // The background is drawn only when the color's alpha byte is nonzero; the default
        // transparent color skips it.
        boolean hasPlaceholderBackground = (placeholderBackgroundColor & 0xff000000) != 0;
        
        // If content image has been unloaded, reload it.
        Image image = getContentImage();
        // pendingRequest blocks a duplicate request while one is in flight, and loadFailed stops a
        // failed URL from being retried on every frame.
        if (imageURL != null && image == null && pendingRequest == null && !loadFailed)
        {
            // Load image.
            image = loadImage(imageURL, width, height, contentMode);
    		// On an async miss this wraps null, so getContentImage keeps returning null until the
    		// request completes.
    		contentRef = new WeakReference<Image>(image);
        }

        // Draw placeholder as appropriate.
        if ((image == null || fadeAnimator != null) && (placeholderImage != null || hasPlaceholderBackground))
        {
        	// Draw placeholder background if requested.
        	if (hasPlaceholderBackground)
    		{
            	// The placeholder is drawn while no image is held or during the fade, so the
            	// content fades in over it.
            	bitmapPaint.setColor(placeholderBackgroundColor);
            	canvas.drawRect(left, top, left + width, top + height, bitmapPaint);
    		}
        	
        	// Draw placeholder image if available.
        	if (placeholderImage != null)
        	{
        		// Matrix is built lazily from the current content area.
        		updatePlaceholderMatrix(placeholderImage, left, top, width, height);
        		drawBitmapWithMatrix(placeholderImage.getBitmap(), placeholderMatrix, placeholderAlpha, canvas);
        	}
        }
        
        // Draw image if present.
        if (image != null || fadeAnimator != null && image != null)
        {
    		// Content is drawn after the placeholder so it covers it, at the fade alpha.
    		updateContentMatrix(image, left, top, width, height);
    		drawBitmapWithMatrix(image.getBitmap(), contentMatrix, contentAlpha, canvas);
        }
        
        if (badge != null)
        {
        	float x, y;
        	int badgeWidth = badge.getWidth();
        	int badgeHeight = badge.getHeight();

            // Badge corners are inside the padding; e.g. location 2 in a 200 by 100 area at
            // padding 0 puts a 20 by 20 badge at 180, 80.
            switch (badgeLocation) {
            case 1:
            	x = left + width - badgeWidth;
            	y = top;
                break;
            case 2:
            	x = left + width - badgeWidth;
            	y = top + height - badgeHeight;
                break;
            case 3:
            	x = left;
            	y = top + height - badgeHeight;
            	break;
            default:
            	x = left;
            	y = top;
            	break;
            }

            // The badge uses the content alpha, so it fades in with the content and is drawn at
            // full alpha when no fade runs, even without an image.
            drawBitmapAt(badge, x, y, contentAlpha, canvas);
        }
        
        // The border is drawn last so it sits on top of the image and badge.
        if (borderWidth > 0)
        {
        	// strokePaint is shared by all instances, so width and color are set again before
        	// every border.
        	strokePaint.setStrokeWidth(borderWidth);
        	strokePaint.setColor(borderColor);
        	
        	drawBorder(canvas, strokePaint, maskType);
        }
    }

	protected void drawBorder(Canvas canvas, Paint paint, int maskType) {
		// The border uses the full view bounds, not the padded content area.
		int width = getWidth();
		int height = getHeight();
		
    	switch (maskType)
        {
            case 0:
            	canvas.drawRect(0, 0, width, height, paint);
            	break;
            	
            case 1:
            	// Insetting by half the stroke keeps the whole stroke inside the view; e.g. a 100
            	// by 80 view with a 4 px stroke gets radius min(48, 38) = 38.
            	float inset = paint.getStrokeWidth() / 2;
            	canvas.drawCircle(width / 2, height / 2, Math.min(width / 2 - inset, height / 2 - inset), paint);
            	break;
            	
            default:
            	break;
        }
	}

    /**
     * Draws the bitmap transformed by the matrix, masked to a circle for the ellipse mask type.
     */
    private void drawBitmapWithMatrix(Bitmap bitmap, Matrix m, int alpha, Canvas canvas)
    {
        // Recycled bitmaps are skipped and any exception is swallowed, so a failed draw does not
        // escape onDraw.
        try
        {
        	if (!bitmap.isRecycled())
        	{
        		Bitmap bitmapToDraw = bitmap;

        		if (maskType == 1)
                {
                    // A new circular copy is made on every draw for mask type 1.
                    bitmapToDraw = makeCircleBitmap(bitmap);
            	}
        		
            	bitmapPaint.setAlpha(alpha);
        		canvas.drawBitmap(bitmapToDraw, m, bitmapPaint);
        	}
        }
        catch (Exception e)
        {
            // Drawing failures are ignored.
        }
    }

    private void drawBitmapAt(Bitmap bitmap, float x, float y, int alpha, Canvas canvas)
    {
        try
        {
        	if (!bitmap.isRecycled())
        	{
            	bitmapPaint.setAlpha(alpha);
            	canvas.drawBitmap(bitmap, x, y, bitmapPaint);
        	}
        }
        catch (Exception e)
        {
            // Drawing failures are ignored.
        }
    }
    
    /**
     * Draws an opaque circle of radius half the source width at the source center on a transparent
     * ARGB bitmap, then SRC_IN keeps source pixels only where the circle is.
     */
    private Bitmap makeCircleBitmap(Bitmap source)
    {
        Bitmap target = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2, source.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        
        return target;
    }
    
    private Image loadImage(URL url, int width, int height, int contentMode)
    {
        // Modes 0 to 2 request the content area with a resize method equal to the mode; every
        // other mode passes -1 for both frame sizes with resize method 1.
        int frameWidth = width;
        int frameHeight = -1;
        int resizeMethod = 1;
        
        switch (contentMode)
        {
            case 0:
                resizeMethod = 0;
                frameHeight = height;
                break;

            case 1:
                frameHeight = height;
                break;

            case 2:
                resizeMethod = 2;
                frameHeight = height;
                break;

            default:
                frameWidth = -1;
                break;
        }

        // Try to obtain the image right away.
        ImageManager imageManager = ImageManager.getInstance();
		// A synchronous lookup is tried first; only a miss starts an async request.
		Image image = imageManager.getImage(url, frameWidth, frameHeight, 3);
		if (image == null)
		{
	        // If fade animation has started, count retry.
		    if (fadeAnimator != null)
		    {
		        // A reload started while a fade runs is counted, saturating at 127 to stay within
		        // a byte; imageRequestDidComplete then shows the result without a second fade.
		        retryCount = (byte)Math.min(retryCount + 1, 127);
		    }
		    
		    // Otherwise, request the image asynchronously.
		    pendingRequest = imageManager.loadAsync(url, frameWidth, frameHeight, resizeMethod, imageRequestOptions, this);
		}
		else
		{
			// A synchronous hit gets a fresh matrix built for the new image on this draw.
			resetContentMatrix();
		}
		
		return image;
    }

    /**
     * Called when image request completes.
     */
    @Override
    public void imageRequestDidComplete(final ImageRequest request, final Image image, final Throwable error)
    {
        // Marshall result to main thread.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Results from requests that were cancelled or replaced are dropped, because
                // cancelRequest and setImageURL null or change pendingRequest.
                if (pendingRequest == request)
                {
                	pendingRequest = null;
                    // Only a weak reference is kept; an error sets loadFailed, which stops onDraw
                    // reloading until setImageURL or setImage resets it.
                    contentRef = image != null ? new WeakReference<Image>(image) : null;
                    loadFailed = error != null;
                    resetContentMatrix();
                    
					// Fades only when no reload was counted during a fade; e.g. an image collected
					// mid-fade and reloaded gives retryCount 1, so it appears at once and the
					// count returns to 0.
					if (image != null && retryCount <= 0)
					{
						startFadeAnimation();
					}
					else
					{
					    if (image != null)
					    {
					        retryCount = 0;
					    }
					    
						cancelFadeAnimation();
						invalidate();
					}
                }
            }
        });
    }
    
	/**
	 * Hands the pending request to ImageManager.submit and forgets it; the next onDraw may start a
	 * new load if no image is held.
	 */
	public void cancelRequest()
	{
        if (pendingRequest != null)
        {
        	ImageManager.getInstance().submit(pendingRequest);

        	// The request is always released, so its result is dropped by the identity check.
        	pendingRequest = null;
        }
	}
	
    private void clearLoadedImage()
    {
    	// Only URL-backed images are dropped; a directly set bitmap has no URL to reload from and
    	// is kept.
    	if (imageURL != null)
    	{
    		cancelRequest();
    		cancelFadeAnimation();
            resetContentMatrix();
            // Clearing the weak reference makes the next onDraw reload at the current size.
            contentRef = null;
    	}
    }
    
	private void startFadeAnimation()
	{
        // A new animator is created for each fade; its update callback redraws every frame and its
        // end callback releases it.
        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setDuration(FADE_ANIMATION_DURATION);
        fadeAnimator.addUpdateListener(this);
        fadeAnimator.addListener(this);
        fadeAnimator.start();
	}
	
	private void cancelFadeAnimation()
	{
		if (fadeAnimator != null)
		{
		    // Work on a local copy: cancel() may re-enter through onAnimationEnd.
		    ValueAnimator animator = fadeAnimator;
		    animator.cancel();
			animator.removeListener(this);
			animator.removeUpdateListener(this);
			// Once null, onDraw stops drawing the placeholder and draws content at full alpha.
			fadeAnimator = null;
		}
	}
	
    /*
     * AnimatorListener Methods
     */
    
	@Override
	public void onAnimationCancel(Animator animator)
	{
	}

	@Override
	public void onAnimationEnd(Animator animator)
	{
		// Releases the finished animator so later draws show only the content.
		cancelFadeAnimation();
	}

	@Override
	public void onAnimationRepeat(Animator animator)
	{
	}

	@Override
	public void onAnimationStart(Animator animator)
	{
	}

    /*
     * AnimatorUpdateListener Methods
     */
    
	@Override
	public void onAnimationUpdate(ValueAnimator animator)
	{
		// Stores the current 0 to 1 value and redraws, so onDraw recomputes both alphas each
		// frame.
		fadeProgress = (Float) animator.getAnimatedValue();
		invalidate();
	}

}
