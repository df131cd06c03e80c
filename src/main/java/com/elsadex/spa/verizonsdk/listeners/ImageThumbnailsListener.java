/*
 * Callback that receives the loaded thumbnail list together with a SparseBooleanArray of selected
 * positions.
 */
package com.elsadex.spa.verizonsdk.listeners;

import android.util.SparseBooleanArray;

import com.elsadex.spa.verizonsdk.models.ThumbnailContent;

import java.util.ArrayList;

public interface ImageThumbnailsListener {
    void onThumbnailsLoaded (ArrayList<ThumbnailContent> list, SparseBooleanArray array);
}
