package com.torsavio.android.sync.glue.database;

import com.torsavio.android.sync.glue.dao.groups.GroupsDAOImpl;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.ItemList;
import com.torsavio.syncml.sdk.datacodecs.versit.VersitCodecGroup;

import java.util.List;

/**
 * Group store built on GroupsDAOImpl and the versit group codec; capability and count queries
 * return fixed values.
 */
public class GroupDatabase extends BaseDatabase {
	
	private static final String LOG_TAG = "GroupDataBase";
	/**
	* Group database
	*/			
	public GroupDatabase(BundleContext context) {
		super(context);
		// Group Properties
		initGroupProperties(context);
	}

	/**
	* Set up the group DAO and codec
	*/	
	private void initGroupProperties(BundleContext context) {
		// The DAO is built from the snapShot field as it stands after super(context) returns.
		dao = new GroupsDAOImpl(context, snapShot);
		setGroupsCodec();
	}

	/**
	* Initialize group codec for GroupDatabase
	*/	
	private void setGroupsCodec() {
		// A failing codec constructor is printed and swallowed, so construction still completes
		// with no group codec set.
		try {
			VersitCodecGroup codec = new VersitCodecGroup();
			setCodec(codec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public List<ContentType> getContentTypes() {
		return null;
	}

	@Override
	public boolean supportsFieldLevel() {
		return false;
	}

	//For group photos
	@Override
	public boolean supportsPhotoState() {
		return false;
	}

	@Override
	public boolean supportsHierarchy() {
		return false;
	}

	@Override
	public int getMaxItemSize() {
		return 0;
	}

	@Override
	public int getModifiedRecordsCount() throws DatabaseException {
		return 0;
	}

	@Override
	public int getSyncedRecordsCount() throws DatabaseException {
		return 0;
	}
	
	@Override
	public void commitSnapshot(boolean commit)
	{

	}

	/**
	* @return An Aggregated DBItem list, having all the Groups which have been modified
	*/	
	@Override
	public ItemList getModifiedRecords() throws DatabaseException {

		// Both list methods call initNativeEnum with the same flags; only the enum differs:
		// fast-sync for modified, full for all records. Each call replaces dbEnum.
		dao.initNativeEnum(true, false);
		dbEnum = new AndroidGroupsFastSyncEnum(this, snapShot);

		return new AggregatedDBItemListImpl(dao, dbEnum);
	}

	/**
	* @return An Aggregated DBItem list, having all the Groups
	*/		
	@Override
	public ItemList getRecords() throws DatabaseException {
		log.debug(LOG_TAG,"setting state to ALL RECORDS");
		dao.initNativeEnum(true, false);
		dbEnum = new AndroidGroupFullSyncEnum(this, snapShot);
		return new AggregatedDBItemListImpl(dao, dbEnum);
	}

	/**
	* Open up a database
	*/	
	@Override
	public void open(String source, String identifier) throws DatabaseException {
		// Steps run in a fixed order: codec options, then the DAO is opened, then snapshot and CRC
		// state are initialised.
		log.debug(LOG_TAG,"opening database source is ", source);
		setCodecOptions();
		openGroupStore();
		initSnapShotAndCRC();
	}
	
	// open up a group access data object
	private void openGroupStore() {
		dao.open();
	}

}
