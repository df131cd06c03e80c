/*
 * Keeps a map from uri string to StoryDescriptionItem, and every put and get locks the map itself,
 * so threads can share it. A null uri is ignored on put, a later put for the same uri replaces the
 * earlier item, and an unknown uri returns null.
 */
package com.bridato.syncdrive.android.model.gui.description.local;

import com.bridato.syncdrive.android.model.gui.description.dto.StoryDescriptionItem;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StoryDescriptionItemManager {

    private final Map<String, StoryDescriptionItem> items = new HashMap<String, StoryDescriptionItem>();

    @Inject
    public StoryDescriptionItemManager() {
    }

    public final void putItem(String uri, StoryDescriptionItem item) {
        if (null != uri) {
            synchronized (items) {
                items.put(uri, item);
            }
        }
    }

    public final StoryDescriptionItem getItem(String uri) {
        synchronized (items) {
            return items.get(uri);
        }
    }
}
