/*
 * Keeps description containers in a Hashtable keyed by Integer id and offers lookup, clearing of
 * every item's selection, and removal of everything. Being a singleton, one table is shared by all
 * users, and Hashtable synchronizes each single call.
 */
package com.bridato.syncdrive.android.model.adapters;

import com.bridato.syncdrive.android.model.configuration.DeviceProperties;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionContainer;
import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;
import com.minonia.android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * In-memory cache of description containers, keyed by id.
 */
@Singleton
public class RamDescriptionContainerHandler {

	/**
	 * Hashtable rejects null keys and values, so getContainer(null) throws NullPointerException,
	 * and a missing id returns null.
	 */
	private final Hashtable<Integer, DescriptionContainer<DescriptionItem>> containers;

	private final Log log;

    @Inject
	public  RamDescriptionContainerHandler (Log log,
                                            DeviceProperties deviceProperties) {
		this.log = log;

		// Both device values are only written to the verbose log; neither is stored nor used to
		// cap the table.
		int	maxAllowedDCCount = deviceProperties.getMediumThumbnailQuality();
		int maxAllowedItemsCount = deviceProperties.getLargeThumbnailQuality();

		containers = new Hashtable<Integer, DescriptionContainer<DescriptionItem>>();
		this.log.verboseFormat("RamDescriptionContainerHandler", "maxAllowedDCCount: %d, maxAllowedItemsCount: %d", maxAllowedDCCount, maxAllowedItemsCount);
	}

	public final DescriptionContainer<DescriptionItem> getContainer(Integer id) {
		return containers.get(id);
	}

	/**
	 * Walks every container and sets each item's selected flag to false; a container whose result
	 * list is null is skipped. The table itself is left unchanged.
	 */
	public final void deselectAll() {
		if (!containers.isEmpty()) {
			for (Enumeration<Integer> e = containers.keys();
					e.hasMoreElements();) {
				Object key = e.nextElement();
				DescriptionContainer<DescriptionItem> dc = containers.get(key);
				boolean v = false;
				if (dc.getResultList() != null)
                for (DescriptionItem item : dc.getResultList()) {
                    item.setSelected(v);
                }
			}
		}
	}

	/**
	 * Drops every container, so getContainer returns null for any id afterwards.
	 */
	public final void clearAll() {
	    log.verboseFormat("RamDescriptionContainerHandler", "clearAllCache.called");
		containers.clear();
	}


}
