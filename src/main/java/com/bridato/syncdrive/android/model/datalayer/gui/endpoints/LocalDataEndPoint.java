package com.bridato.syncdrive.android.model.datalayer.gui.endpoints;

import android.content.Context;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

import java.util.List;

/**
 * The handset's own items: the play-now list, and the lists of the last upload and download kept
 * in the app's files.
 */
public interface LocalDataEndPoint extends DataEndPoint<DescriptionItem> {

    /**
     * The number of requests running outside the endpoint's queue, or -1 when not counted.
     */
    int getExternalRunningCount();

    /**
     * Writes the items to the app's private file of that name (serialized).
     */
    void writeListToFile(Context context, List<DescriptionItem> items, String fileName);
}
