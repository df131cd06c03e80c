/*
 * Contact database backed by ContactsDAOImpl. The constructor loads the content codec from the
 * bundle context. open then creates the snapshot, builds the DAO that shares it, applies the codec
 * options and opens the store, in that order, since each step uses the one before.
 * getModifiedRecordsCount prefers a pending count read from a cursor and falls back to probing a
 * fast-sync enumeration for at least one change.
 */
package com.torsavio.android.sync.glue.database;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;

import com.torsavio.android.sync.glue.dao.contacts.ContactsDAOImpl;
import com.torsavio.android.sync.glue.database.snapshot.DataSnapShotImpl;
import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.android.sync.glue.utils.CursorBuilder;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.versit.AggregatedVersitCodec;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class ContactDatabase extends BaseDatabase {

	private final static String LOG_TAG = ContactDatabase.class.getSimpleName();

	private String accountName;
	
	
	public ContactDatabase(BundleContext context) {
		super(context);
		setContactsCodec();
	}

	@Override
	public void open(String pSource, String pDatabaseURI) throws DatabaseException {
		log.verboseFormat(LOG_TAG, "opening database source is %s", pSource);
		
		initSnapShotAndCRC();

		dao = new ContactsDAOImpl(bundleContext, snapShot);

		accountName = pDatabaseURI;

		setCodecOptions();
		
		openContactStore();
	}

	private void setContactsCodec() {

		try {
			// A failure to get or cast the codec is only printed, which leaves the codec unset.
			setCodec((AggregatedVersitCodec) bundleContext.getService(ContentCodec.class.getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openContactStore() {
		dao.open();
	}

	@Override
	public int getMaxItemSize() {
		return dao.getMaxItemSize();
	}

	@Override
	public boolean supportsFieldLevel() {
		return false;
	}

	@Override
	public boolean supportsPhotoState() {
		return true;
	}

	@Override
	public boolean supportsHierarchy() {
		return false;
	}

	@Override
	public void addContentType(ContentType pType) {
		contentTypes.add(pType);
	}

	@Override
	public int getRecordsCount() throws DatabaseException {
		int itemCount = dao.getTotalItems();
		log.verboseFormat(LOG_TAG, "total records count is %d", itemCount);
		return itemCount;
	}

	@Override
	public void commitSnapshot(boolean pRollBackFlag) {

		// On rollback the snapshot's records are not committed, but the DAO commit still runs.
		if (!pRollBackFlag) {
			snapShot.commitRecords(this);
		}
		dao.commit();
	}
	@Override
	public int getModifiedRecordsCount() throws DatabaseException {
		int modified_count = getExistingPendingCount();
		// With no pending count, the result is 1 if the fast-sync enumeration finds any item and 0
		// otherwise, not a full count.
		if(modified_count==0){
			modified_count = calculateCountFromEnum();
		}
		log.verboseFormat(LOG_TAG,
				"modified records count is %d , skipped iteration to optimize if not a sync call ", modified_count);
		return modified_count;
	}

	private int calculateCountFromEnum() throws DatabaseException {
		// This probe reads from the snapshot returned by DataSnapShotImpl.getInstance, not from
		// the snapShot field.
		dao.initNativeEnum(true, true);
		
		SnapShot dataShapshot = DataSnapShotImpl.getInstance(context, log, documentStore);
		DatabaseEnumeration enumeration = new AndroidDBFastSyncEnum(this, dataShapshot, context, false, log);
		try {
			 return enumeration.hasMoreElements() ? 1 : 0;
		} catch (Exception e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}

	private int getExistingPendingCount(){
		int modified_count=0;
		Cursor cursor = CursorBuilder.getPendingCountCursor(context);
		if(cursor!=null)	{
			try {
				// Only the first column of the last row is kept; a null cursor or no rows gives 0,
				// and the cursor is closed even if reading fails.
				while (cursor.moveToNext()) {
					modified_count = cursor.getInt(0);
				}
			}finally{
				cursor.close();
			}
		}
		return modified_count;
	}
}
