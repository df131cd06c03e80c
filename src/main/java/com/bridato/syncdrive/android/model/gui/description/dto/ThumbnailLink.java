package com.bridato.syncdrive.android.model.gui.description.dto;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo.Link;

/**
 * Where an item's thumbnail is fetched from.
 */
public interface ThumbnailLink {

    /**
     * @param configManager the configuration that names the servers
     * @param isVideo       whether the item is a video (its thumbnail comes from another service)
     * @return the thumbnail's link, or null when there is none
     */
    Link getThumbnailLink(ApiConfigManager configManager, boolean isVideo);

    /** Whether the link can be built at all. */
    boolean isValid();
}
