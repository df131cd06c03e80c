/*
 * A mutable holder for one playlist definition: its name, id, date, count and list of string
 * values.
 */
package com.bridato.syncdrive.android.model.datalayer.api.dvext.user.req;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaylistDefinition {
	/**
	 * Starts as an empty list, so getValues returns non-null until setValues stores something
	 * else; setValues keeps the list it is given rather than a copy.
	 */
	private List<String> values = new ArrayList<String>();

	private String name;

	private String id;

	private Date date;

	private int count;

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final List<String> getValues() {
		return values;
	}

	public final void setValues(List<String> assets) {
		this.values = assets;
	}

	public final int getCount() {
		return count;
	}

	public final void setCount(int count) {
		this.count = count;
	}

}
