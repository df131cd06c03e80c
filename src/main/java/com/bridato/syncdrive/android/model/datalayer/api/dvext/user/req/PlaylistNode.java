/*
 * Holds one page of playlist elements together with a total count.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import java.util.List;

public class PlaylistNode {

	private int total;

	protected List<PlaylistElement> elements;

	public final List<PlaylistElement> getElements() {
		return elements;
	}

	public final void setElements(List<PlaylistElement> elements) {
		this.elements = elements;
	}

	public final int getTotal() {
		return total;
	}

	/**
	 * The long is narrowed to int by a cast, so only its low 32 bits are kept.
	 */
	public final void setTotal(long count) {
		this.total = (int) count;
	}

	public final void reset(int total) {
		this.total = 0;
	}

}
