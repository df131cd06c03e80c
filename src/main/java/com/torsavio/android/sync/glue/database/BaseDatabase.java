/*
 * Shared base for the Android sync databases. It holds the services taken from the bundle context,
 * the snapshot, the DAO and the content codec, and builds anchors, record listing, counts, reset
 * and close on them. Subclasses must set dao, and snapShot through initSnapShotAndCRC, before the
 * listing, anchor and count methods are used. getRecords and getModifiedRecords each prime the
 * DAO's native enumeration, wrap it in a full-sync or fast-sync enumeration and return a list over
 * both.
 */
package com.torsavio.android.sync.glue.database;

import android.content.Context;

import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.dsp.session.SessionManager;
import com.torsavio.android.sync.glue.dao.AndroidDAO;
import com.torsavio.android.sync.glue.database.snapshot.DataSnapShotImpl;
import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.android.wsg.Params;
import com.torsavio.dsp.framework.BundleContext;
import com.torsavio.syncml.sdk.core.SupportedField;
import com.torsavio.syncml.sdk.database.ContentType;
import com.torsavio.syncml.sdk.database.Database;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseSupportedField;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.ItemList;
import com.torsavio.syncml.sdk.datacodecs.ContentCodec;
import com.torsavio.syncml.sdk.datacodecs.ContentCodecException;
import com.torsavio.syncml.sdk.datacodecs.versit.AggregatedVersitCodec;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDatabase implements Database, Params {

	private static final String LOG_TAG = "BaseDatabase";
	protected Context context;
	DocumentStore documentStore;
	protected Log log;
	protected SnapShot snapShot;
	protected BundleContext bundleContext;
	List<ContentType> contentTypes;
	/**
	 * Enumeration built by the latest getRecords or getModifiedRecords call.
	 */
	DatabaseEnumeration dbEnum;
	protected AndroidDAO dao;
	private ContentCodec codec;

	/**
	 * Registers the two content types that getSupportedFields accepts.
	 */
	BaseDatabase(BundleContext context) {
		initialize(context);
		addContentType(new ContentType("text/x-vcard", "2.1", true));
		addContentType(new ContentType("text/x-f1-mobilecontactgroup", "1.0", true));
	}

	private void initialize(BundleContext context) {
		contentTypes = new ArrayList<ContentType>();
		this.bundleContext = context;
		this.context = (Context) context.getService(Context.class.getName());
		this.log = (Log) context.getService(Log.class.getName());
		this.documentStore = (DocumentStore) context.getService(DocumentStore.class.getName());
	}

	/**
	 * Needs dao and codec already set; a ContentCodecException from the codec is rethrown as a
	 * DatabaseException.
	 */
	void setCodecOptions() throws DatabaseException {
		try {
			// 2 = use UTC dates
			if (dao.isUsingUtcDates())
				this.codec.setCodecFlags(2);
		} catch (ContentCodecException e) {
			throw new DatabaseException("Content codec exception", e);
		}

	}

	@Override
	public ItemList getModifiedRecords() throws DatabaseException {
		dao.initNativeEnum(true, false);
		dbEnum = new AndroidDBFastSyncEnum(this, snapShot, context, true, log);
		return new AggregatedDBItemListImpl(dao, dbEnum);
	}

	@Override
	public ItemList getRecords() throws DatabaseException {
		log.verboseFormat(LOG_TAG, "setting state to ALL RECORDS");
		dao.initNativeEnum(true, false);
		dbEnum = new AndroidDBFullSyncEnum(this, snapShot, context);
		SessionManager sessionManager = (SessionManager) bundleContext
				.getService(SessionManager.class.getName());
		// Writes 201 under "smSyncMode" in the session manager each time a full record list is
		// requested.
		sessionManager.putInt("smSyncMode", 201);
		return new AggregatedDBItemListImpl(dao, dbEnum);
	}

	@Override
	public String getNextAnchor() throws DatabaseException {
		// The next anchor is the current snapshot anchor plus one, converted to and from text by
		// the Utils helpers.
		int anchorVal = Utils.stringToInt(getAnchor());
		String newAnchor = Utils.intToString(anchorVal + 1);
		return newAnchor;
	}

	@Override
	public String getAnchor() throws DatabaseException {
		return snapShot.getAnchor();
	}

	@Override
	public void setAnchor(String anchor) throws DatabaseException {
		log.verboseFormat(LOG_TAG, "AndroidDatabase: updating anchor is %s", anchor);
		// Integer.valueOf throws NumberFormatException for text that is not a decimal integer,
		// including null.
		snapShot.setAnchor(Integer.valueOf(anchor));
	}

	@Override
	public int getRecordsCount() throws DatabaseException {
		// Base value; ContactDatabase overrides it with the DAO's item count.
		return 0;
	}

	void initSnapShotAndCRC() {
		// Must run before the DAO is created, since ContactDatabase passes this snapshot to it.
		snapShot = DataSnapShotImpl.getInstance(context, log, documentStore);
	}

	public  void addContentType(ContentType pType)
	{
		contentTypes.add(pType);
	}

	void setCodec(AggregatedVersitCodec instance) throws ContentCodecException {
		this.codec = instance;
	}

	@Override
	public void reset() throws DatabaseException {
		log.verboseFormat(LOG_TAG, "resetting database");
		// Reset works on the contact snapshots through the shared utility, not on this instance's
		// snapShot field.
		com.torsavio.android.utils.Utils.resetContactSnapshots(context, log, documentStore);
	}

	@Override
	public void clearCloudContacts()
			throws DatabaseException {
		 com.torsavio.android.utils.Utils.deleteCloudContacts(context);
	}

	@Override
	public void clear() throws DatabaseException {
		log.verboseFormat(LOG_TAG, "clearing database content");
		dao.clear();
	}

	@Override
	public List<ContentType> getContentTypes() {
		return contentTypes;
	}

	@Override
	public List<SupportedField> getSupportedFields(ContentType type) throws DatabaseException {
		try {
			// Only the vCard and contact-group types pass; any other type ends as a
			// DatabaseException through the catch below. Both types get the same DAO field list.
			if (!(type.getType().equals("text/x-vcard"))
					&& !(type.getType().equals("text/x-f1-mobilecontactgroup")))
			{
				throw new ContentCodecException();
			}
			
			List<DatabaseSupportedField> supportedFields = dao.getSupportedFields();
			return codec.convertFields(supportedFields);
			
		} catch (ContentCodecException e) {
			throw new DatabaseException("failed to format supported fields", e);
		}
	}

	@Override
	public int getSyncedRecordsCount() throws DatabaseException {
		int snapshotSize =0;
		try {
			snapshotSize= snapShot.getSnapshotSize();
		} catch (DataSnapshotException e) {
			throw new DatabaseException("failed to get synced records count", e);
		}
		log.verboseFormat(LOG_TAG, "synced records count is %s", snapshotSize);
		return snapshotSize;
	}

	@Override
	public void close() throws DatabaseException {
		log.verboseFormat(LOG_TAG, "closing database");
		try {
			dao.close();
			// snapShot is cleared after closing so a second close does not close it again;
			// dao.close still runs on every call.
			if (snapShot != null) {
				snapShot.close();
				snapShot = null;
			}
		} catch (DataSnapshotException e) {
			throw new DatabaseException("failed to close data snapshot", e);
		}
	}

	public AndroidDAO getDAO() {
		return dao;
	}
}
