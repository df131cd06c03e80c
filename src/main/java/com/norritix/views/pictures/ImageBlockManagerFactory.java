/*
 * Creates a block manager for an album along with the ImageLoader it uses, passing the same
 * dependencies the manager constructors take plus an album id.
 */
package com.norritix.views.pictures;

import android.graphics.Bitmap;
import android.os.Handler;

import com.jalrorio.providers.ContentItem;

import java.util.ArrayList;

public interface ImageBlockManagerFactory {
    public IImageBlockManager create(int albumId, Handler handler, Runnable redrawCallback, 
    		ArrayList<ContentItem> images, ImageLoader loader, IImageBlockManager.DrawAdapter adaper,
            IImageBlockManager.LayoutSpec spec, int columns, int panelWidth, Bitmap outline, Bitmap failedThumb);

    public ImageLoader createLoader(Handler handler);
}
