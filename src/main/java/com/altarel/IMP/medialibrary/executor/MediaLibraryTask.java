/*
 * Carries a type code, an arbitrary value and a query, which MediaLibrarySynchronousQueue compares
 * to drop or replace duplicate tasks. run throws UnsupportedOperationException, so subclasses must
 * override it.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.IMP.medialibrary.MediaQuery;

public class MediaLibraryTask implements Runnable{
	
	private int type;
	private Object value;
	private MediaQuery query;

	/**
	 * Type 1 is never rejected as a duplicate by that queue.
	 */
	public MediaLibraryTask(){
		this(1, null, null);
	}
	
	public MediaLibraryTask(int type, Object item, MediaQuery query){
		this.setType(type);
		this.setValue(item);
		this.setQuery(query);
	}
	
	public void run() {
		throw new UnsupportedOperationException();
	}
		
		
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}


	public void setValue(Object value) {
		this.value = value;
	}

	public MediaQuery getQuery() {
		return query;
	}

	public void setQuery(MediaQuery query) {
		this.query = query;
	}
}
