package com.elsadex.libs.spa.listeners;

/**
 * Defines a callback when "Add More Images" view type is clicked
 */
public interface AddMorePhotosListener {
    /**
     * Callback method for "Add More Images" view type button click
     */
    void onAddMorePhotos();
}
