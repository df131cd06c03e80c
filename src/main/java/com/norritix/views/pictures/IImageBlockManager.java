/*
 * Caches rows of a thumbnail grid as off-screen bitmaps ("blocks"), fills each cell asynchronously
 * through an ImageLoader, and paints the blocks onto a caller's canvas. setVisibleRows records the
 * visible window and calls startLoading, which drops queued loader work and then calls
 * continueLoading. continueLoading scans the visible rows, then rows alternately after and before
 * them, keeping mPendingRequest between REQUESTS_LOW and REQUESTS_HIGH. Loader results are posted
 * to mHandler, so loadImageDone runs on the handler's thread; it draws the cell, updates the
 * block's masks, requests a redraw and continues loading. Subclasses must set the protected fields
 * and implement doDraw.
 */
package com.norritix.views.pictures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class IImageBlockManager {
    public interface DrawAdapter {
        /**
         * b may be null when cropping the loaded bitmap failed, so implementations must cope with
         * a missing image.
         */
        public void drawImage(Canvas canvas, ContentItem item, Bitmap b,
                int xPos, int yPos, int cellWidth, int cellHeight);

        public boolean needsDecoration();

        public void drawDecoration(Canvas canvas, ContentItem item, int xPos,
                int yPos, int cellWidth, int cellHeight);
    }

    /**
     * One grid row rendered into its own mBlockWidth × mBlockHeight bitmap. Bit i of each mask
     * refers to column i, so the masks only work while mColumns is below 32.
     */
    public class ImageBlock {

        private Bitmap mBitmap;

        private Canvas mCanvas;

        /**
         * Columns whose load has been issued but has not yet finished or been cancelled.
         */
        private int mRequestedMask;

        /**
         * Columns already drawn into mBitmap; doDraw paints a placeholder over any column not set
         * here.
         */
        private int mCompletedMask;

        private int mRow;

        /**
         * If allocation fails, it is retried once after System.gc(); a second OutOfMemoryError
         * propagates to the caller.
         */
        public ImageBlock() {

            try {
                mBitmap = Bitmap.createBitmap(mBlockWidth, mBlockHeight,
                        Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                mRow = -1;
            } catch (OutOfMemoryError e) {
                System.gc();
                mBitmap = Bitmap.createBitmap(mBlockWidth, mBlockHeight,
                        Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
                mRow = -1;
            }

        }

        public void setRow(int row) {
            mRow = row;
        }

        /**
         * Clears only the completed bits, not the pixels, so old content stays until each cell is
         * redrawn; the next loadImages then requests every cell again.
         */
        public void invalidate() {
            mCompletedMask = 0;
        }

        /**
         * After this call mBitmap is null, and loadImageDone checks for that so it ignores
         * callbacks that arrive late.
         */
        public void recycle() {
            cancelAllRequests();
            mBitmap.recycle();
            mBitmap = null;
            mCanvas = null;
        }

        /**
         * Visibility uses a half-open window: mStartRow is included and mEndRow is not.
         */
        private boolean isVisible() {
            return (mRow >= mStartRow && mRow < mEndRow);
        }

        /**
         * Requests each column that is neither completed nor in flight, and returns the number of
         * requests it counted. Example: with 3 columns, completed 0b001 and requested 0b010,
         * needMask = 0b111 & ~0b011 = 0b100, so only column 2 is requested.
         */
        public int loadImages() {
            int columns = numColumns(mRow);
            int needMask = (1 << columns) - 1;
            needMask &= ~(mCompletedMask | mRequestedMask);
            if (needMask == 0) {
                return 0;
            } else {
                // A cell's flat list position is row * mColumns + col; clearLoaderQueue and
                // cancelAllRequests reverse this mapping.
                int baseIndex = mRow * mColumns;
                int retVal = 0;
                for (int col = 0; col < columns; col++) {
                    if ((needMask & (1 << col)) != 0) {
                        final int pos = baseIndex + col;
                        final ContentItem image = mImageList.get(pos);
                        // A null item leaves its bit clear, so every later scan of this row sees
                        // it again.
                        if(image == null)
                        	continue;
                        final int colFinal = col;
                        final int row = mRow;
                        // colFinal is captured so the result is drawn into the right cell. A null
                        // result is replaced by the shared mFailedThumb, and posting to mHandler
                        // moves the drawing onto the handler's thread.
                        ImageLoader.LoadedCallback cb = new ImageLoader.LoadedCallback() {
                            public void run(final Bitmap b) {
                                final Bitmap bitmap = b == null ? mFailedThumb
                                        : b;
                                mHandler.post(new Runnable() {

                                	public void run() {
                                		loadImageDone(image, bitmap, colFinal, row);
                                	}
                                });
                            }
                        };
                        // While scrolling, nothing is requested and the bit stays clear, so a
                        // later scan picks the cell up once scrolling ends.
                        if (inScroll)
                            continue;
                        // start loading the image
                        try {
                        	if(!inScroll)
                        		mLoader.getBitmap(image, pos, cb, true, false);
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Marking the column as in flight keeps later scans from requesting it
                        // again until loadImageDone or a cancel clears the bit.
                        mRequestedMask |= (1 << col);
                        retVal++;
                    }
                }
                return retVal;
            }
        }

        public boolean hasPendingRequests() {
            return mRequestedMask != 0;
        }

        /**
         * Center-crops src to the cell's aspect ratio and returns null on any exception or error.
         * Example: for a 100×150 cell and a 400×300 source, width = 300 × 100/150 = 200, so a
         * 200×300 region is cut starting at x = 100. For a 300×400 source, the height becomes 450,
         * y is clamped to 0 and the height to 400.
         */
        public Bitmap thumbBitmap(Bitmap src) {
            if (src == null)
                return null;
            Bitmap ret = null;
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inDither = false;
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                int bWidth = src.getWidth();
                int bHeight = src.getHeight();

                int x;
                int y;
                int width;
                int height;
                if (bWidth > bHeight) {
                    float aspectRationXml = (float) mSpec.mCellWidth
                            / (float) mSpec.mCellHeight;
                    width = (int) ((float) bHeight * aspectRationXml);
                    height = bHeight;
                } else {
                    float aspectRationXml = (float) mSpec.mCellHeight
                            / (float) mSpec.mCellWidth;
                    width = bWidth;
                    height = (int) ((float) bWidth * aspectRationXml);
                }
                x = Math.max(0, bWidth / 2 - width / 2);
                y = Math.max(0, bHeight / 2 - height / 2);
                width = Math.min(width, bWidth);
                height = Math.min(height, bHeight);

                ret = Bitmap.createBitmap(src, x, y, width, height, null, false);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * Cells sit at y = mCellSpacing inside the block, and x = padding + col × (cellWidth +
         * spacing); for example, padding 4, width 100, spacing 8 and col 2 give x = 220.
         */
        public synchronized void loadImageDone(ContentItem image, Bitmap b,
                int col, int row) {
            // check the bitmap is still valid in case the block was recycled
            // during this callback
            try {
                if (mBitmap != null) {
                    int yPos = mSpec.mCellSpacing;
                    int xPos = mSpec.mLeftEdgePadding
                            + col
                            * (mSpec.mCellWidth + mSpec.mCellSpacing);
                    Bitmap t = null;
                    try {
                        t = thumbBitmap(b);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                        t = null;
                    }
                    drawBitmap(image, t, xPos, yPos);
                    if (t != null) {
                        t.recycle();
                    }
                    // mFailedThumb is shared by every failed cell, so it must never be recycled
                    // here.
                    if (b != null && !b.equals(mFailedThumb)) {
                        b.recycle();
                    }
                    int mask = 1 << col;
                    mRequestedMask &= ~mask;
                    mCompletedMask |= mask;
                    // Lowering the pending count lets the continueLoading call below issue the
                    // next request, which keeps loading going one result at a time.
                    mPendingRequest--;
                    if (isVisible()) {
                        mRedrawCallback.run();
                    }
                    continueLoading();
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The adapter paints the cell first, then mOutline is drawn over it at the same origin.
         */
        synchronized private void drawBitmap(ContentItem image, Bitmap b,
                int xPos, int yPos) {
            mDrawAdapter.drawImage(mCanvas, image, b, xPos, yPos,
                    mSpec.mCellWidth, mSpec.mCellHeight);
            mCanvas.drawBitmap(mOutline, xPos, yPos, null);
        }

        /**
         * Example of a partial last row: with 2 of 4 columns filled, padding 4, cell 100 and
         * spacing 8, w = 4 + 108 × 2 = 220 pixels of the block are copied.
         */
        public void doDraw(Canvas canvas, int xPos, int yPos) {
            int cols = numColumns(mRow);
            if (cols == mColumns) {
                canvas.drawBitmap(mBitmap, xPos, yPos, null);
            } else {
                // last row has last few columns empty, so only draw the left
                // part
                canvas.drawRect(xPos, yPos, xPos + mBlockWidth,
                        yPos + mBlockHeight, mBackgroundPaint);
                int w = mSpec.mLeftEdgePadding
                        + (mSpec.mCellWidth + mSpec.mCellSpacing) * cols;
                Rect srcRect = new Rect(0, 0, w, mBlockHeight);
                Rect dstRect = new Rect(srcRect);
                dstRect.offset(xPos, yPos);
                canvas.drawBitmap(mBitmap, srcRect, dstRect, null);
            }
            // draw empty cells that haven't loaded yet
            int isEmpty = ((1 << cols) - 1) & ~mCompletedMask;
            if (isEmpty != 0) {
                int x = xPos + mSpec.mLeftEdgePadding;
                int y = yPos + mSpec.mCellSpacing;
                for (int i = 0; i < cols; i++) {
                    if ((isEmpty & (1 << i)) != 0) {
                        canvas.drawBitmap(mEmptyBitmap, x, y, null);
                    }
                    x += mSpec.mCellWidth + mSpec.mCellSpacing;
                }
            }
        }

        /**
         * The pending count is decremented unconditionally, so callers should pass only columns
         * that have a queued request.
         */
        public void cancelRequest(int col) {
            int mask = 1 << col;
            mRequestedMask &= ~mask;
            mPendingRequest--;
        }

        /**
         * A bit is cleared and counted down only when the loader confirms the cancel; any
         * exception is swallowed.
         */
        private void cancelAllRequests() {
        	try {
        		for (int i = 0; i < mColumns; i++) {
        			int mask = 1 << i;
        			if ((mRequestedMask & mask) != 0) {
        				int pos = mRow * mColumns + i;
        				if (mImageList.size() > pos && mLoader.cancel(mImageList.get(pos))) {
        					mRequestedMask &= ~mask;
        					mPendingRequest--;
        				}
        			}
        		}
        	} catch(Exception ex) {
        	}
        }
    }

    /**
     * The metrics argument is accepted but not stored. mCellSpacing and mLeftEdgePadding are
     * package-private, so only this package can read them.
     */
    public static class LayoutSpec {
        public int mCellWidth;

        public int mCellHeight;

        int mCellSpacing;

        int mLeftEdgePadding;

        LayoutSpec(int w, int h, int intercellSpacing, int leftEdgePadding,
                DisplayMetrics metrics) {
            mCellWidth = w;
            mCellHeight = h;
            mCellSpacing = intercellSpacing;
            mLeftEdgePadding = leftEdgePadding;
        }

    }

    public interface Listener {
        public void onImageTapped(int index);

        public void onImageTapped(ContentItem item);

        public void onLayoutComplete(boolean changed);

        public void onLongTap(int index);

        public void onLongTap(int index, ContentItem item);

        public void onStartScrolling(int yPos);

        public void onEndScrolling();

        public void onScroll(float xMove);
    }

    /**
     * Maps row index to its block; a row that has no entry is drawn as an empty block.
     */
    protected HashMap<Integer, ImageBlock> mCache;
    protected ArrayList<ContentItem> mImageList;
    protected LayoutSpec mSpec;
    protected Handler mHandler;
    protected Runnable mRedrawCallback;
    protected ImageLoader mLoader;
    protected DrawAdapter mDrawAdapter;
    protected int mRows;
    protected int mColumns;
    protected int mBlockHeight;
    protected int mCount;
    protected int backgroundColor;
    protected int mBlockWidth;
    protected Bitmap mEmptyBitmap;
    protected Bitmap mOutline;
    protected Bitmap mFailedThumb;

    /**
     * Limits the number of cached blocks and, in continueLoading, sets how many rows around the
     * visible window are prefetched.
     */
    protected int CACHE_ROWS = 10;
    /**
     * continueLoading starts only when fewer than REQUESTS_LOW requests are pending, and scanOne
     * stops the scan once REQUESTS_HIGH is reached.
     */
    static final int REQUESTS_LOW = 1;
    static final int REQUESTS_HIGH = 2;

    boolean inScroll;

    int mPendingRequest;

    Paint mBackgroundPaint;
    protected int mStartRow = 0;
    protected int mEndRow = 0;

    public void setInScroll(boolean inScroll) {
        this.inScroll = inScroll;
    }
    
    /**
     * Any later non-empty window then differs from (0, 0), so setVisibleRows will reload.
     */
    public void reset() {
    	mStartRow = mEndRow = 0;
    }

    public void setRedrawCallback(Runnable callback) {
        mRedrawCallback = callback;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Setting the window to -1 makes the next setVisibleRows differ even for (0, 0), which forces
     * loading to restart. Cached blocks are not cleared here.
     */
    public void setImages(ArrayList<ContentItem> images) {
    	mStartRow = mEndRow = -1;
        mImageList = images;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * endRow is exclusive. An unchanged window does nothing, so repeated calls while idle cost
     * nothing.
     */
    public void setVisibleRows(int startRow, int endRow) {
        if (startRow != mStartRow || endRow != mEndRow) {
            mStartRow = startRow;
            mEndRow = endRow;

            startLoading();
        }
    }

    private void startLoading() {
        clearLoaderQueue();
        continueLoading();
    }

    /**
     * Each tag is a list position. Example: with mColumns = 4, pos 9 gives row 2 and col 1, and
     * that block's request bit is released.
     */
    private void clearLoaderQueue() {
        int[] tags = mLoader.clearQueue();
        for (int pos : tags) {
            int row = pos / mColumns;
            int col = pos - row * mColumns;
            ImageBlock blk = mCache.get(row);
            if (blk != null) {
                blk.cancelRequest(col);
            }
        }
    }

    /**
     * Example: CACHE_ROWS 10 and window 3..7 (rows 3 to 6) give range (10 − 4) / 2 = 3, so the
     * prefetch order is rows 7, 2, 8, 1, 9, 0, with each side skipped once it leaves 0..mRows−1.
     */
    private void continueLoading() {
        if (mPendingRequest < REQUESTS_LOW) {
            for (int i = mStartRow; i < mEndRow; i++) {
                if (scanOne(i))
                    return;

            }
            int range = (CACHE_ROWS - (mEndRow - mStartRow)) / 2;
            for (int d = 1; d <= range; d++) {
                int after = mEndRow - 1 + d;
                int before = mStartRow - d;
                if (after >= mRows && before < 0)
                    break;
                if (after < mRows) {
                    if (scanOne(after))
                        return;
                }
                if (before >= 0) {
                    if (scanOne(before)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true once enough requests are in flight, which ends the current scan.
     */
    private boolean scanOne(int i) {
        mPendingRequest += tryToLoad(i);
        if (mPendingRequest >= REQUESTS_HIGH)
            return true;
        else
            return false;
    }

    /**
     * A row without a block gets a reused or new one, which is then retargeted to this row and
     * invalidated so all of its cells load afresh.
     */
    private int tryToLoad(int yPos) {
        ImageBlock blk = mCache.get(yPos);
        if (blk == null) {
            try {
                blk = getEmptyBlock();
                if (blk == null) {
                    blk = new ImageBlock();
                }
            } catch (OutOfMemoryError e) {
                System.gc();
                blk = getEmptyBlock();
            } catch (Exception e) {
                e.printStackTrace();
            }
            blk.setRow(yPos);
            blk.invalidate();
            mCache.put(yPos, blk);
        }
        return blk.loadImages();
    }

    /**
     * Below CACHE_ROWS a new block is made. Otherwise the idle, non-visible block farthest from
     * the window is evicted. Example: with window 3..7, row 9 and row 0 both have distance 3, and
     * the first one found in HashMap order wins. If none qualifies, remove(-1) returns null and
     * tryToLoad allocates a new block.
     */
    private ImageBlock getEmptyBlock() {
        ImageBlock block;
        if (mCache.size() < CACHE_ROWS) {
            block = new ImageBlock();
        } else {
            // Pick the furthest non-visible entry
            int bestDistance = -1;
            int bestIndex = -1;
            try {
	            for (int index : mCache.keySet()) {
	                if (mCache.get(index).hasPendingRequests())
	                    continue;
	                int dist;
	                if (index >= mEndRow) {
	                    dist = (index - mEndRow + 1);
	                } else if (index < mStartRow) {
	                    dist = (mStartRow - index);
	                } else {
	                    // visible, skip it
	                    continue;
	                }
	                if (dist > bestDistance) {
	                    bestIndex = index;
	                    bestDistance = dist;
	                }
	            }
	
	            if (bestIndex != -1) {
	                mCache.get(bestIndex).cancelAllRequests();
	            }
	            block = mCache.remove(bestIndex);
            } catch(Exception ex) {
            	ex.printStackTrace();
            	block = null;
            }
        }
        return block;
    }

    /**
     * Has effect only when the row is cached: it clears the cell's completed bit and restarts
     * loading so the cell is fetched again.
     */
    public void invalidateImage(int index) {
        int row = index / mColumns;
        int col = index - row * mColumns;
        ImageBlock blk = mCache.get(row);
        if (blk != null) {
            if ((blk.mCompletedMask & (1 << col)) != 0) {
                blk.mCompletedMask &= ~(1 << col);
            }
            startLoading();
        }
    }

    /**
     * Cancels and frees every block bitmap; the cache is empty afterwards.
     */
    public void recycle() {
        for (ImageBlock blk : mCache.values()) {
            blk.recycle();
        }
        mCache.clear();
        System.gc();
    }

    public int getStartRow() {
        return mStartRow;
    }

    public int getBlockHeight() {
        return mBlockHeight;
    }

    public abstract void doDraw(Canvas canvas, int thisWidth, int thisHeight,
            int scrollPos);

    /**
     * Also refreshes mCount and mRows from the current list. Example: 10 items and 4 columns give
     * mRows = 3, and row 2 has min(4, 10 − 8) = 2 columns.
     */
    protected int numColumns(int row) {
        mCount = mImageList.size();
        mRows = (mCount + mColumns - 1) / mColumns;
        return Math.min(mColumns, mCount - row * mColumns);
    }

    // Draw a row with all the thumbnails missing
    protected void drawEmptyBlock(Canvas canvas, int xPos, int yPos, int row) {
        // Cells are placed exactly as in a loaded block, so the placeholders line up with the
        // images that replace them.
        canvas.drawRect(xPos, yPos, xPos + mBlockWidth, yPos + mBlockHeight,
                mBackgroundPaint);
        xPos += mSpec.mLeftEdgePadding;
        yPos += mSpec.mCellSpacing;
        int cols = numColumns(row);
        for (int i = 0; i < cols; i++) {
            canvas.drawBitmap(mEmptyBitmap, xPos, yPos, null);
            xPos += mSpec.mCellWidth + mSpec.mCellSpacing;
        }

    }

    protected void initGraphics(Paint backgroundPaint, Bitmap emptyBitmap) {
        mBackgroundPaint = backgroundPaint;
        mEmptyBitmap = emptyBitmap;
    }
}
