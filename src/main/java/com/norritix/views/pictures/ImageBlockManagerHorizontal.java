/*
 * Lays blocks out side by side along x, each one mBlockWidth wide. The caller supplies the
 * background paint and placeholder bitmap instead of having them built here. doDraw walks from the
 * block at the scroll offset to the right edge of the view, drawing cached blocks or empty ones,
 * and logs how long each pass took.
 */
package com.norritix.views.pictures;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;

import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageBlockManagerHorizontal extends IImageBlockManager {
    public ImageBlockManagerHorizontal(
    		Handler handler, 
    		Runnable redrawCallback, 
            ArrayList<ContentItem> images, 
            ImageLoader loader,
            DrawAdapter adaper, 
            LayoutSpec spec, 
            int columns, 
            int panelHeight,
            Bitmap outline,
            Bitmap failedThumb,
            Paint backgroundPaint, 
            Bitmap emptyBitmap) {
      
    	// Reassigning CACHE_ROWS here lets a subclass tune how many blocks are kept and how far
    	// ahead rows are prefetched.
    	CACHE_ROWS = 10;
    	backgroundColor = Color.TRANSPARENT; 

        mHandler = handler;
        mRedrawCallback = redrawCallback;
        mImageList = images;
        mLoader = loader;
        mDrawAdapter = adaper;
        mSpec = spec;
        mColumns = columns;
        // The panel height becomes the block's width, which is also the step between blocks in
        // doDraw.
        mBlockWidth = panelHeight;
        mOutline = outline;

        // The block height covers the cell width plus spacing on both sides.
        mBlockHeight = mSpec.mCellSpacing * 2 + mSpec.mCellWidth;
        mCount = images.size();
        mRows = (mCount + mColumns - 1) / mColumns;
        mCache = new HashMap<Integer, ImageBlock>();
        mPendingRequest = 0;
        mFailedThumb = failedThumb;
        initGraphics(backgroundPaint, emptyBitmap);
    }
    
    public void doDraw(Canvas canvas, int thisWidth, int thisHeight,
			int scrollPos) {
		int width = mBlockWidth;
		int currentBlock;
		long startTime = System.currentTimeMillis();
		if (scrollPos < 0) {
			// Rounds toward minus infinity so a partly visible block to the left is still drawn;
			// for example, −30 with width 200 gives block −1.
			currentBlock = (scrollPos - width + 1) / width;
		} else {
			currentBlock = (scrollPos) / width;
		}
		int xPos;

		while ((xPos = currentBlock * width) < scrollPos + thisWidth) {
			IImageBlockManager.ImageBlock blk = mCache.get(currentBlock);
			if (blk != null) {
				blk.doDraw(canvas, xPos, 0);
			} else {
				drawEmptyBlock(canvas, xPos, 0, currentBlock);
			}
			currentBlock++;
		}

		long endTime = System.currentTimeMillis();
		long duration = endTime - startTime;
		// Logs the draw time in milliseconds on every call.
		Log.v("PictureAlbumsAdapter", "Duration " + duration);
	}

}
