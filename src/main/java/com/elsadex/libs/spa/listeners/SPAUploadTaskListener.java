package com.elsadex.libs.spa.listeners;

import com.elsadex.libs.spa.FFImage;

/**
 * Listens for success or failure of a resource upload task.
 */
public interface SPAUploadTaskListener {

    /**
     * Called when upload completes successfully.
     * @param image the image that was uploaded
     */
    void onUploadSuccess(FFImage image);

    /**
     * Called when upload fails
     * @param image the image that failed to upload
     */
    void onUploadFailure(FFImage image);
}
