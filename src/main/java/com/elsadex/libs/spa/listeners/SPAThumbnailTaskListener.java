/*
 * Single callback that receives an image, a thumbnail path and a success flag.
 */
package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.FFImage;

/**
 * Callback method
 */
public interface SPAThumbnailTaskListener {

    void onThumbnailReady(FFImage image, String thumbnailPath, boolean success);

}
