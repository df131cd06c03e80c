/*
 * Lays blocks out vertically, one grid row per block, stacked at multiples of mBlockHeight (cell
 * spacing plus cell height). The constructor wires the shared fields and builds the placeholder
 * bitmap, a light-grey cell with the outline drawn over it. doDraw maps the scroll offset to the
 * first block in view and draws blocks downward until the viewport is filled, using cached blocks
 * where they exist and empty blocks elsewhere.
 */
package com.norritix.views.pictures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;

import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;

class ImageBlockManager extends IImageBlockManager {
	public ImageBlock getImageBlock(int index) {
		return mCache.get(index);
	}

	public int getColumns() {
		return mColumns;
	}

	ImageBlockManager(Handler handler, Runnable redrawCallback,
			ArrayList<ContentItem> images, ImageLoader loader, DrawAdapter adaper,
			LayoutSpec spec, int columns, int blockWidth, Bitmap outline, Bitmap failedThumb) {
		mFailedThumb = failedThumb;

		mHandler = handler;
		mRedrawCallback = redrawCallback;
		mImageList = images;
		mLoader = loader;
		mDrawAdapter = adaper;
		mSpec = spec;
		mColumns = columns;
		mBlockWidth = blockWidth;

		mOutline = outline;

		mBlockHeight = mSpec.mCellSpacing + mSpec.mCellHeight;
		mCount = images.size();
		mRows = (mCount + mColumns - 1) / mColumns;
		mCache = new HashMap<Integer, ImageBlock>();
		mPendingRequest = 0;
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setStyle(Paint.Style.FILL);
		// The paint's alpha is 0, so background fills drawn with it add no visible color.
		mBackgroundPaint.setARGB(0, 0xFF, 0, 0);
		
		mEmptyBitmap = Bitmap.createBitmap(mSpec.mCellWidth, mSpec.mCellHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas=new Canvas(mEmptyBitmap); 
		canvas.drawRGB(0xdd, 0xdd, 0xdd);
		canvas.drawBitmap(mOutline, 0, 0, null);
		initGraphics(mBackgroundPaint, mEmptyBitmap);
	}

	public void doDraw(Canvas canvas, int thisWidth, int thisHeight,
			int scrollPos) {
		int height = mBlockHeight;
		int currentBlock;

		if (scrollPos < 0) {
			// Rounds toward minus infinity for negative offsets. Example: scrollPos −50 and height
			// 120 give (−50 − 120 + 1) / 120 = −1, a block starting at −120.
			currentBlock = (scrollPos - height + 1) / height;
		} else {
			currentBlock = (scrollPos) / height;
		}
		int yPos;

		// Stops once a block's top reaches the viewport's bottom edge.
		while ((yPos = currentBlock * height) < scrollPos + thisHeight) {
			IImageBlockManager.ImageBlock blk = mCache.get(currentBlock);
			if (blk != null) {
				blk.doDraw(canvas, 0, yPos);
			} else {
				drawEmptyBlock(canvas, 0, yPos, currentBlock);
			}
			currentBlock++;
		}
	}

}
