/*
 * Holds one page of playlist definitions together with a total count.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import java.util.List;

public class PlaylistDefinitions {

	private int total;

	private List<PlaylistDefinition> definitions;

	public final List<PlaylistDefinition> getDefinitions() {
		return definitions;
	}

	public final void setDefinitions(List<PlaylistDefinition> definitions) {
		this.definitions = definitions;
	}

	public final int getTotal() {
		return total;
	}

	/**
	 * Takes a long but stores an int through a narrowing cast, so values above Integer.MAX_VALUE
	 * lose their high bits.
	 */
	public final void setTotal(long count) {
		this.total = (int) count;
	}

	public final void reset(int total) {
		this.total = 0;
	}

}
