/*
 * Mutable holder for one raw item of an aggregated record, passed between the DAO, the sync
 * enumerations and the snapshot code. Setters store values as given and getters return them
 * unchanged, so the list from getFields is the same list that was passed to setFields.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;

import java.util.List;

public class AndroidDBItem implements DBItem {


	/**
	 * AndroidDBFullSyncEnum sets this to the item's own id.
	 */
	private String fSourceId;
	private List<DataBaseField> fFields;
	/**
	 * Change code set by the enumerations: 1 added, 2 modified, 3 deleted, and 0 unchanged.
	 */
	private int fModification;
	private int fVersion;
	private String fId;
	private String fContentType;
	/**
	 * CrcCalculator treats 0 as not yet calculated and computes the checksum afresh in that case.
	 */
	private long fCrc;
	private long photocrc;
	/**
	 * CrcCalculator.checkForPhotoItem moves the first field of type 501 out of the field list into
	 * this field and sets contactHasPhoto.
	 */
	private DataBaseField photofield;
	private boolean contactHasPhoto;
	private String sourceAccountName;
	private List<String> groupIds;

	@Override
	public void setContentType(String pType) {
		fContentType = pType;		
	}

	@Override
	public String getSourceId() {
		return fSourceId;
	}

	@Override
	public void setSourceId(String pSourceId) {
		fSourceId = pSourceId;
	}

	@Override
	public List<DataBaseField> getFields() {
		return fFields;
	}

	@Override
	public void setFields(List<DataBaseField> pFields) {
		fFields = pFields;		
	}

	@Override
	public String getId() {
		return fId;
	}

	@Override
	public void setId(String pId) {
		fId = pId;		
	}

	@Override
	public long getCrc() {
		return fCrc;
	}

	@Override
	public void setCrc(long pCrc) {
		fCrc = pCrc;		
	}

	@Override
	public int modification() {
		return fModification;
	}

	@Override
	public void setModification(int pModification) {
		fModification = pModification;		
	}

	@Override
	public int getVersion() {
		return fVersion;		
	}

	@Override
	public void setVersion(int pVersion) {
		fVersion = pVersion;		
	}
	
	@Override
	public boolean isPhotoExists() {
		return contactHasPhoto;
	}
	
	@Override
	public DataBaseField getPhotoField(){
		return this.photofield;
	}

	@Override
	public void setPhotoField(DataBaseField field) {
		this.photofield = field;
	}

	@Override
	public void setPhotoexistance(boolean value) {
		contactHasPhoto = value;
	}

	@Override
	public void setPhotocrc(long value) {
		photocrc = value;
	}

	@Override
	public String getSourceAccountName() {
		return sourceAccountName;
	}

	@Override
	public void setSourceAccountName(String name) {
		sourceAccountName = name;
		
	}

	@Override
	public List<String> getGroupIds() {
		return groupIds;
	}

	@Override
	public void setGroupIds(List<String> groupList) {
		groupIds = groupList;
	}

}
