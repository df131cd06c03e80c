/*
 * Response for a content query that adds to ContentResponse a display name, a description item and
 * a Location, which defaults to NONE until a setter changes it.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dv.user.resp;

import com.bridato.syncdrive.android.model.gui.description.dto.DescriptionItem;

public class ContentQueryResponse extends ContentResponse {
	
	public enum Location {
		NONE, SAL, ACCOUNT, LOCAL;
	}
	
	private DescriptionItem description;
	
	/**
	 * Starts as NONE rather than null, so a response whose location is never set still reports
	 * NONE unless setLocation is called with null.
	 */
	private Location location = Location.NONE;
	
	private String name;

	
	/**
	 * @return the location
	 */
	public final Location getLocation() {
		return location;
	}

	/**
	 * @param location the location to set
	 */
	public final void setLocation(final Location location) {
		this.location = location;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final DescriptionItem getDescription() {
		return description;
	}

	public final void setDescription(DescriptionItem description) {
		this.description = description;
	}    
    
}
