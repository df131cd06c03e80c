/*
 * Walks the device's raw contacts one at a time in _ID order and turns each into a vCard-typed
 * sync item, reading the full rows in pages. init builds a main cursor over the filtered raw
 * contacts and a list of aggregate contact ids. Each getNextDatabaseItem call advances that cursor
 * and a position counter. moveActivePageToCurrentContact then keeps two page cursors, over raw
 * contact rows and data rows whose ids fall in the current page's range, aligned on the same id.
 * The field readers consume the page cursors in step, so items must be pulled in order after init,
 * and invalidate closes every cursor.
 */
package com.torsavio.android.sync.glue.dao.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.torsavio.android.sync.glue.dao.mapping.MappingManager;
import com.torsavio.android.sync.glue.dao.mapping.MappingProcessor;
import com.torsavio.android.sync.glue.utils.Utils;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.database.DatabaseItemImpl;
import com.minonia.android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RawContactPagedCursor extends ContactPagedCursor {

	private static final String LOG_TAG = RawContactPagedCursor.class
			.getSimpleName();

	/**
	 * Reused pair of bind arguments for the page queries: the first and last raw contact _ID of
	 * the active page, as read from the main cursor.
	 */
	private String[] fActivePageWhereStatementParams;
	private Cursor mRawContactCursor;
	/**
	 * Position of the current raw contact in mRawContactCursor, next to the last position of the
	 * active page; both start at -1, so the first item always opens a new page.
	 */
	private int fCurrentIndex;
	private int fPageEndIndex;
	/**
	 * Row count of mRawContactCursor, used to clamp the page end.
	 */
	private int fPeopleCount;
	/**
	 * Aggregate contact ids that exist when init runs; raw contacts whose contact id is absent
	 * come back as empty items.
	 */
	private List<Integer> mValidContactIds;

	public RawContactPagedCursor(MappingProcessor processor,
			MappingManager manager, Log log, ContactsDAOImpl dao,
			int maxPageSize, Map<String, String> accountToProjection,
			Context context, String whereStatement) {

		super(processor, manager, log, dao, maxPageSize, accountToProjection,
				context, whereStatement);
		fActivePageWhereStatementParams = new String[2];

	}

	/**
	 * Order matters: invalidate closes earlier cursors and zeroes the count, so the count is read
	 * only after the new main cursor exists.
	 */
	public void init() {
		dao.cleanNativeDeletedContacts();
		invalidate();
		createGoogleGroupAssociationList();
		mValidContactIds = getValidContactIds();
		mRawContactCursor = createRawContactCursor();
		fPeopleCount = mRawContactCursor != null ? mRawContactCursor.getCount() : 0;
	}

	private List<Integer> getValidContactIds() {

		Cursor contactCursor = null;
		try {
			final String[] projection = { ContactsContract.Contacts._ID };
			contactCursor = contentResolver.query(
					ContactsContract.Contacts.CONTENT_URI, projection, null,
					null, null);
			// A null cursor leaves the list null, which makes isValidRawContact reject every raw
			// contact.
			if (contactCursor == null) {
				return null;
			}
			List<Integer> validIds = new ArrayList<Integer>();
			log.verboseFormat(LOG_TAG, "valid contact cursor count : "
					+ contactCursor.getCount());
			while (contactCursor.moveToNext()) {
				validIds.add(contactCursor.getInt(0));
			}
			log.verboseFormat(LOG_TAG,
					"getValidContactIds Size: " + validIds.size());
			return validIds;
		} finally {
			if (contactCursor != null) {
				contactCursor.close();
			}
		}
	}

	@Override
	public boolean isInitialized() {
		// True only when init obtained a main cursor and invalidate has not run since.
		return mRawContactCursor != null;
	}

	@Override
	public void invalidateActivePage() {
		fCurrentIndex = -1;
		fPageEndIndex = -1;
		fPeopleCount = 0;

		if (fRawContactActivePageCursor != null) {
			fRawContactActivePageCursor.close();
			fRawContactActivePageCursor = null;
		}
		if (fDataActivePageCursor != null) {
			fDataActivePageCursor.close();
			fDataActivePageCursor = null;
		}
	}

	@Override
	public void invalidate() {
		invalidateActivePage();

		if (mRawContactCursor != null) {
			mRawContactCursor.close();
			mRawContactCursor = null;
		}

		if (mValidContactIds != null) {
			mValidContactIds.clear();
		}
	}

	private Cursor createRawContactCursor() {

		List<String> projection = new ArrayList<String>();

		projection.add(RawContacts._ID);
		projection.add(RawContacts.VERSION);
		projection.add(RawContacts.ACCOUNT_NAME);

		if (favouriteSupported) {
			projection.add(RawContacts.STARRED);
		}
		if (voiceMailSupported) {
			projection.add(RawContacts.SEND_TO_VOICEMAIL);
		}
		// CONTACT_ID goes last, so its index shifts with the optional STARRED and
		// SEND_TO_VOICEMAIL columns; getNextDatabaseItem looks it up by name, while _ID, VERSION
		// and ACCOUNT_NAME stay at 0, 1 and 2.
		projection.add(RawContacts.CONTACT_ID);

		String[] projectionArray = new String[projection.size()];
		projection.toArray(projectionArray);

		// Sorting by _ID makes consecutive positions form an id range that the page queries can
		// select with >= and <=.
		return contentResolver.query(RawContacts.CONTENT_URI, projectionArray,
				contactsWhereStatement, null, RawContacts._ID);
	}

	private boolean moveActivePageToCurrentContact(int id)
			throws DatabaseException {

		boolean isIdFound = false;

		// The page end comes from the current position and is clamped to the last row. For
		// example, with pageSize 50, 120 rows and fCurrentIndex 100, the end is 149, clamped to
		// 119.
		if (fCurrentIndex > fPageEndIndex) {

			// current contact not in current page, create new page
			fPageEndIndex = fCurrentIndex + pageSize;
			fPageEndIndex--; // zero based index value
			if (fPageEndIndex >= fPeopleCount) { // decrease by one for zero
													// based index
				fPageEndIndex = fPeopleCount;
				fPageEndIndex--;
			}

		}

		else if (fRawContactActivePageCursor != null) // we are still within current page, check if id is found
		{
			// The page cursor is only ever advanced, so the scan starts where the previous item
			// left it.
			while (!fRawContactActivePageCursor.isAfterLast()) {
				if ((fRawContactActivePageCursor.getInt(0) == id)) {
					isIdFound = true;
					break;
				}
				fRawContactActivePageCursor.moveToNext();
			}

			if (isIdFound) {
				// id was found in current page, move data cursor to id
				while (!fDataActivePageCursor.isAfterLast()) {
					// Column 2 of the data projection is compared with the raw contact id; the
					// data cursor stops on the first row at or past this contact, ready for
					// populateDataTable.
					if (fDataActivePageCursor.getInt(2) >= id) {
						break;
					}
					fDataActivePageCursor.moveToNext();
				}

			} else {
				// we should never get here
				throw new DatabaseException(
						"active page does not contain contact with id=" + id);
			}
			return true;
		}

		// create active page
		log.verboseFormat(
				LOG_TAG,
				"creating active page: fCurrentIndex is %d ,fPageEndIndex is %d",
				fCurrentIndex, fPageEndIndex);

		// The main cursor is on the current position, so its _ID is the page's lower bound.
		String firstIndex = mRawContactCursor
				.getString(0);

		// The upper bound is the _ID at the page end; an unreachable position aborts the read.
		if (!mRawContactCursor.moveToPosition(fPageEndIndex)) {
			throw new DatabaseException("Cannot create active page: firstIndex="
					+ fCurrentIndex + ", lastIndex=" + fPageEndIndex);
		}

		String lastIndex = mRawContactCursor
				.getString(0);

		fActivePageWhereStatementParams[0] = firstIndex;
		fActivePageWhereStatementParams[1] = lastIndex;

		// Moving back is needed so the next moveToNext continues from the current contact instead
		// of skipping the rest of the page.
		mRawContactCursor.moveToPosition(fCurrentIndex);

		if (fRawContactActivePageCursor != null) {
			try {
				fRawContactActivePageCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		fRawContactActivePageCursor = contentResolver.query(RawContacts.CONTENT_URI, 
				mappingProcessor.getRawContactsProjection(),
				contactsWhereStatement + " and " + RawContacts._ID
						+ ">=? and " + RawContacts._ID + "<=? ",
				fActivePageWhereStatementParams, RawContacts._ID);

		if (fDataActivePageCursor != null) {
			try {
				fDataActivePageCursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		fDataActivePageCursor = contentResolver.query(Data.CONTENT_URI, 
				mappingProcessor.getDataProjection(),
				contactsWhereStatement + " and " + Data.RAW_CONTACT_ID
						+ ">=? and " + Data.RAW_CONTACT_ID + "<=? ",
				fActivePageWhereStatementParams, ContactsContract.Data.RAW_CONTACT_ID);

		// Both page cursors are placed on their first row; because the range starts at the current
		// id, that row is normally this contact.
		if (fDataActivePageCursor != null) {
			fDataActivePageCursor.moveToNext();
		}

		// return true if we moved to the current id successfully
		return fRawContactActivePageCursor != null
				&& fRawContactActivePageCursor.moveToNext();
	}

	public DBItem getNextDatabaseItem() throws DatabaseException {
		DBItem contact = null;
		if (mRawContactCursor == null
				|| mRawContactCursor.moveToNext() == false) {
			return null;
		}

		// Kept in step with the main cursor position so moveActivePageToCurrentContact can tell
		// when the contact lies beyond the active page.
		fCurrentIndex++;

		// read next contact id to add to database item
		int id = mRawContactCursor.getInt(0);
		String accountName = mRawContactCursor
				.getString(2);
		int contactId = mRawContactCursor
				.getInt(mRawContactCursor
						.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

		// this call will update fRawContactActivePageCursor and fDataActivePageCursor
		// cursors
		if (!moveActivePageToCurrentContact(id)) {
			// A failed page move ends the walk: every cursor is closed and null is returned, as at
			// the end of data.
			invalidate();
			return null;
		}

		contact = new DatabaseItemImpl();

		// A raw contact whose aggregate contact is not listed yields an empty item with no id or
		// fields; returning it rather than null lets the caller keep iterating.
		if (!isValidRawContact(contactId)) {
			return contact;
		}

		contact.setContentType("text/x-vcard");

		int version = fRawContactActivePageCursor
				.getInt(1);

		// The reported version is the row's VERSION column plus whatever adjustRawContactVersion
		// adds for this row.
		version += adjustRawContactVersion(fRawContactActivePageCursor);

		contact.setId(Utils.intToString(id));
		contact.setVersion(version);

		// don't synchronize data in the following cases
		if (accountName == null) {
			// A null account name aborts with an exception. Rows of the native write account get
			// the source name F1-NAB. Gmail accounts keep their fields only when
			// isActualGoogleContact accepts the id; otherwise the item is returned with id and
			// version but no fields.
			throw new DatabaseException(
					"Account name cannot be null for contact : " + id);
		} else if (accountName.equals(dao.getNativeWriteAccount()))
			contact.setSourceAccountName("F1-NAB");
		else if (accountName.contains("@gmail.com")) {
			if (!isActualGoogleContact(id)) {
				return contact;
			} else {
				contact.setSourceAccountName(accountName);
			}

		} else
			contact.setSourceAccountName(accountName);

		mappingManager.clearTypesCounter();

		setAccountType(contact.getSourceAccountName());

		// Raw contact columns are read first and the page cursor is moved past this row; the data
		// rows for the id are then appended.
		List<DataBaseField> fields = readRawContactsColumnsByAdjustingCursor();

		fields.addAll(populateDataTable(id));
		
		Utils.appendDefaultNameIfNeededAndAddPhotoField(fields, contact);

		contact.setGroupIds(mappingManager.getGroupIds());
		
		return contact;
	}

	/**
	 * False when the list is null or empty, so a failed or empty contacts query drops the content
	 * of every raw contact.
	 */
	private boolean isValidRawContact(int contactId) {
		return mValidContactIds != null && !mValidContactIds.isEmpty()
				&& mValidContactIds.contains(contactId);
	}

	// returns the fields of the current raw contact from
	// fRawContactActivePageCursor
	private List<DataBaseField> readRawContactsColumnsByAdjustingCursor() {
		String type = MappingManager.getMimeType(
				fRawContactActivePageCursor,
				"raw_contacts");

		List<DataBaseField> fields = mappingManager
				.readAndroidDataToDatabaseField(fRawContactActivePageCursor,
						type, this);

		// move to next entry
		if (!fRawContactActivePageCursor.isAfterLast()) {
			fRawContactActivePageCursor.moveToNext();
		}

		return fields;
	}

}
