/*
 * Works out how a still photo is moved or zoomed over its display time inside a width by height
 * target. start() reads the photo's size, upscales a small non-panoramic photo to fill the target,
 * and picks an animation. getFrameTransform() then turns the photo's progress into a DrawParams
 * offset and scale, computing pan offsets on the first frame after each start(). The last chosen
 * type is static and shared by all instances, so consecutive photos get different animations.
 */
package com.altarel.IMP.realtimes.engine;

import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.gles.DrawParams;
import com.altarel.util.TagLogger;

public class PhotoAnimation
{
	public enum PhotoAnimationType
	{
		MoveNW, MoveSE, ZoomIn, ZoomOut, None, Undefined;

		/**
		 * Cycles through the four moving types: any ordinal that reaches 4 wraps to MoveNW, so
		 * ZoomOut (3), None and Undefined all go to MoveNW, and None and Undefined are never
		 * returned.
		 */
		public final PhotoAnimationType next()
		{
			int max = values().length - 2;
			int next = ordinal() + 1;
			if (next >= max)
				next = 0;

			return values()[next];
		}
	}

	/**
	 * Divisor for the panorama pan distance; a larger value gives a shorter pan.
	 */
	static float panSpeed = 8000;
	static float zoomFactor = 1.25f;
	/**
	 * Pixels of pan per unit of duration/1000 for non-panoramic photos.
	 */
	static float frameRate = 24;
	private static PhotoAnimationType lastAnimationType = PhotoAnimationType.Undefined;
	int width, height;
	private int scaledWidth, scaledHeight;
	private boolean orientedAsTarget;
	private boolean panoramic;
	private PhotoTrackSection photo;
	float offsetX, offsetY;
	/**
	 * A scaleX of -1 marks the offsets as not yet computed for the current photo.
	 */
	float scaleX = -1, scaleY = -1;
	DrawParams transform = new DrawParams();
	private PhotoAnimationType animationType;

	public PhotoAnimation(int width, int height)
	{
		this.width = width;
		this.height = height;
		animationType = PhotoAnimationType.Undefined;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * True when both target and image are wider than tall, or neither is; a square counts as not
	 * wider.
	 */
	private boolean matchesOrientation(int imageWidth, int imageHeight)
	{
		boolean portrait = (width > height);
		boolean imagePortrait = (imageWidth > imageHeight);
		return imagePortrait == portrait;
	}

	public void start(PhotoTrackSection photo)
	{
		// A photo with no size yet leaves the previous setup untouched.
		if (!((photo.getWidth() != 0) && (photo.getHeight() != 0)))
		{
			TagLogger.warn("RP-RT-Engine", "Trying to start animation while image not ready yet.");
			return;
		}

		TagLogger.info("RP-RT-Engine", "Starting animation");

		// From track index 5 up, width and height are swapped.
		int originalWidth = photo.getTrackIndex() < 5 ? photo.getWidth() : photo.getHeight();
		int originalHeight = photo.getTrackIndex() < 5 ? photo.getHeight() : photo.getWidth();

		float scale = 1;
		// Only photos that are smaller than the target in some dimension and are not panoramic get
		// the aspect-fill factor, clamped to at least 1.
		if (originalWidth < width || originalHeight < height)
		{
			if (!photo.isSizeValid())
			{
				scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFill, originalWidth, originalHeight, width, height);
				if (scale < 1)
					scale = 1;
				else
					TagLogger.warn("RP-RT-Engine", "Upscaling picture to be able to animate it. Factor=" + scale);
			}
		}

		scaledWidth = (int)(originalWidth * scale);
		scaledHeight = (int)(originalHeight * scale);

		orientedAsTarget = matchesOrientation(scaledWidth, scaledHeight);
		panoramic = photo.isSizeValid();
		chooseAnimationType(photo);

		TagLogger.info("RP-RT-Engine", "Determined parameters for original photo (w/h): " + originalWidth + "/" + originalHeight + " AnimType=" + animationType + "  Scaled (w/h): " + scaledWidth + "/" + scaledHeight + "  Panoramic:" + panoramic + "  OrientedAsTgt:" + orientedAsTarget);

		this.photo = photo;

		// Forces computeOffsets() on the next pan frame.
		resetScale();
	}

	public boolean isPhoto(PhotoTrackSection photo)
	{
		return this.photo != null && this.photo == photo;
	}

	/**
	 * A type stored on the photo wins and leaves lastAnimationType unchanged; otherwise next() is
	 * stepped from the last type, skipping rejected types. For example, after MoveSE a panorama
	 * skips ZoomIn and ZoomOut and gets MoveNW. After ZoomOut, a non-panoramic photo whose
	 * orientation differs from the target skips MoveNW and MoveSE and gets ZoomIn.
	 */
	public PhotoAnimationType chooseAnimationType(PhotoTrackSection photo)
	{
		// Choose a known animation to use for the photo
		if (photo.getAnimationType() != PhotoAnimationType.Undefined)
		{
			animationType = photo.getAnimationType();
		}
		else
		{
			PhotoAnimationType selectedType = lastAnimationType;
			int image_width = photo.getTrackIndex() < 5 ? photo.getWidth() : photo.getHeight();
			int image_height = photo.getTrackIndex() < 5 ? photo.getHeight() : photo.getWidth();

			// Choose an animation different than last one
			do
			{
				selectedType = selectedType.next();
			}
			while (selectedType == lastAnimationType ||    

					// Skip NW/SE pans for non-panoramic photos whose orientation differs from the target
					((!matchesOrientation(image_width, image_height) && !photo.isSizeValid())
					&& (selectedType == PhotoAnimationType.MoveNW || selectedType == PhotoAnimationType.MoveSE)) ||    

					// Panoramas don't use zoom animations
					(photo.isSizeValid() &&
					(selectedType == PhotoAnimationType.ZoomIn || selectedType == PhotoAnimationType.ZoomOut)));

			animationType = selectedType;
			lastAnimationType = selectedType;

			TagLogger.debug("RP-RT-Engine", "Determined animation for photo: " + photo.toString() + " Animation is: " + animationType);
		}
		return animationType;
	}

	public void resetScale()
	{
		scaleX = -1;
	}

	/**
	 * Only pan types are handled. For a non-panoramic photo with duration 5000, scaled to 1920 by
	 * 1080 in a 1920 by 1080 target, the pan is 120 pixels. The scales are 2040/1920 = 1.0625 and
	 * 1200/1080 ≈ 1.111, the overflow and both offsets are 120, and the shared scale becomes about
	 * 1.111.
	 */
	public void computeOffsets(PhotoTrackSection photo, float view_region_width_ratio, float view_region_height_ratio)
	{
		if (animationType == PhotoAnimationType.MoveNW || animationType == PhotoAnimationType.MoveSE)
		{
			if (!panoramic)
			{
				// Perform an image panning of 1 pixel per frame
				int pixelsCount = (int)((photo.getDuration() / 1000)  * frameRate);

				// Calculate size of scaled image required for the pan

				int newWidth = scaledWidth + pixelsCount;
				int newHeight = scaledHeight + pixelsCount;

				scaleX = (float)newWidth / (float)scaledWidth;
				scaleY = (float)newHeight / (float)scaledHeight;

				int newScaledWidth = (int)Math.ceil(scaledWidth * scaleX);
				int newScaledHeight = (int)Math.ceil(scaledHeight * scaleY);

				float totalWidth = Math.max(newScaledWidth - width, 0);
				float totalHeight = Math.max(newScaledHeight - height, 0);

				// Offsets are limited by the image overflow in each direction
				offsetX = Math.min(pixelsCount, totalWidth);
				offsetY = Math.min(pixelsCount, totalHeight);

				if (offsetX < pixelsCount)
				{
					offsetY = Math.min(pixelsCount, totalHeight);
				}
				else if (offsetY < pixelsCount)
				{
					offsetX = Math.min(pixelsCount, totalWidth);
				}
			}
			else
			{
				// A panorama moves along its long side only, by duration times that side times the
				// view ratio over panSpeed: duration 8000, side 4000 and ratio 0.5 give 2000. From
				// track index 5 up, the other ratio is used.
				if (scaledWidth > scaledHeight)
				{
					offsetY = 0;
					// Pan panoramic pictures taking the window/view ratio into account.
					if (photo.getTrackIndex() < 5)
					{
						offsetX = ((photo.getDuration() * scaledWidth * view_region_width_ratio ) / panSpeed);
					}
					else
					{
						offsetX = ((photo.getDuration() * scaledWidth * view_region_height_ratio ) / panSpeed);
					}

					// Landscape panoramas pan in X at a scale of 1
					scaleY = 1;
					scaleX = 1;
				}
				else
				{
					offsetX = 0;

					if (photo.getTrackIndex() < 5)
					{
						offsetY = ((photo.getDuration() * scaledHeight * view_region_height_ratio ) / panSpeed);
					}
					else
					{
						offsetY = ((photo.getDuration() * scaledHeight * view_region_width_ratio ) / panSpeed);
					}

					scaleY = 1;
					scaleX = 1;
				}
			}

			// Scales should be identical - use the largest
			scaleX = scaleY = Math.max(scaleX, scaleY);
		}
	}

	/**
	 * Configures the one shared transform for this frame, so each call overwrites the previous
	 * frame's values.
	 */
	public DrawParams getFrameTransform(PhotoTrackSection photo, long currentTime, float view_region_width_ratio, float view_region_height_ratio)
	{
		if (animationType == PhotoAnimationType.None)
		{
			// No animation, display the image in its entirety
			// May not correspond to the size of the frame
			return transform.configure(0, 0, scaledWidth, scaledHeight, 1, 1);
		}

		// Get image progress
		float progress = photo.getProgress(currentTime);
		float inverseProgress = 1 - progress;

		if (animationType == PhotoAnimationType.MoveNW || animationType == PhotoAnimationType.MoveSE)
		{
			// Offsets are computed once per start(), on the first pan frame.
			if (scaleX == -1) // Compute scale and offsets in function of the image size
				computeOffsets(photo, view_region_width_ratio, view_region_height_ratio);

			if (animationType == PhotoAnimationType.MoveNW)
			{
				// MoveNW moves each offset from -offset/2 at progress 0 to +offset/2 at progress
				// 1, and MoveSE moves it the other way: with offsetX 120, NW goes from -60 to 60
				// and SE from 60 to -60.
				return transform.configure((int)(-offsetX * inverseProgress) + ((int)offsetX / 2), (int)(-offsetY * inverseProgress) + ((int)offsetY / 2), scaledWidth, scaledHeight, scaleX, scaleY);
			}
			else
			{
				return transform.configure(-(int)(offsetX * progress) + ((int)offsetX / 2), -(int)(offsetY * progress) + ((int)offsetY / 2), scaledWidth, scaledHeight, scaleX, scaleY);
			}
		}

		// Zoom animation

		// Get scaled image bitmap size
		int bitmapWidth = (int)Math.ceil(scaledWidth * zoomFactor);
		int bitmapHeight = (int)Math.ceil(scaledHeight * zoomFactor);

		float scale;
		if (animationType == PhotoAnimationType.ZoomIn)
		{
			scale = 1 + (zoomFactor - 1) * progress;
		}
		else  // ZoomOut
		{
			scale = 1 + (zoomFactor - 1) * inverseProgress;
		}

		return transform.configure(0, 0, bitmapWidth, bitmapHeight, scale, scale);
	}
}
