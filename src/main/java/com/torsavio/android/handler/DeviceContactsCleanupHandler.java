/*
 * Removes duplicate raw contacts from the device address book, but only when the dedupe flag in
 * the "Account_props" store is "true" and the device is not a tablet. handleEventInternal checks
 * that gate and loads the notification threshold. removeDuplicateContacts then scans raw contacts
 * newest first, fingerprints each one with computeContactHash over its data rows, and collects the
 * raw contact IDs to drop. deleteRawContacts removes those IDs through applyDeleteBatch and
 * applyBatch in provider batches. The contentResolver and deleteThreshold fields are set at the
 * start of each handled event, and the other methods depend on them. The newest raw contact ID is
 * kept in the "DocumentStore" store, so an event that finds no newer raw contact skips the scan.
 */
package com.torsavio.android.handler;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.android.dsp.SimpleDb.DataStoreKeys;
import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.sync.glue.dao.accounts.SupportedAccountsService;
import com.torsavio.android.sync.glue.utils.CursorBuilder;
import com.torsavio.dsp.framework.ServiceReference;
import com.torsavio.dsp.service.event.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class DeviceContactsCleanupHandler extends AbstractWsgHandler
		implements
			DataStoreKeys {

	private static final String TAG = DeviceContactsCleanupHandler.class
			.getSimpleName();
	/**
	 * Set from the Context service at the start of each event; every query and batch in this class
	 * goes through it.
	 */
	private ContentResolver contentResolver;
	/**
	 * Percentage of phone raw contacts that the number of queued deletions must reach to trigger
	 * the delete notification broadcast; it is loaded per event with a default of 20.
	 */
	private long deleteThreshold;

	public DeviceContactsCleanupHandler() {
		super(null);
	}

	@Override
	protected void handleEventInternal(Event event, ServiceReference ref)
			throws Exception {
		Context context = (Context) bundleContext.getService(Context.class.getName());
		contentResolver = context.getContentResolver();
		
		// Any value other than "true" (case ignored) ends the event without touching contacts,
		// including the "false" default used when the key is absent; tablets are skipped the same
		// way.
		String dedupeAllowedVal = Treasure.open(
				androidContext, "Account_props").getString("deviceContactsDedupeAllowed", "false");
		log.debug(TAG, "Dedupe shared preference value before calulating duplicate contacts :: "+dedupeAllowedVal);
		if(!"true".equalsIgnoreCase(dedupeAllowedVal) || GlobalPrefs.isTablet(bundleContext)){
			return;
		}
		
		deleteThreshold = getDocumentStore().getLong("contactsDeleteNotificationThreshold", 20);
		// Remove duplicate contacts.
		
		try {
			// Any exception from the scan or the deletion is printed and swallowed, so the event
			// itself completes normally.
			removeDuplicateContacts();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private SharedPreferenceDocumentStore getDocumentStore() {
		return Treasure.open(androidContext, "DocumentStore");
	}

	/**
	 * Query non-deleted raw contacts with the given selection criteria.
	 * 
	 * @param selection account selection
	 * @return cursor with account name, raw contact id and contact id, newest first.
	 */
	private Cursor queryRawContacts(String selection) {
		String[] projection = {RawContacts.ACCOUNT_NAME, RawContacts._ID, RawContacts.CONTACT_ID};

		// The deleted = 0 condition is joined to the caller's clause with AND, so selection must
		// be a complete SQL condition. Rows come back by ID descending, and
		// removeDuplicateContacts relies on that order.
		return contentResolver.query(RawContacts.CONTENT_URI, projection,
				selection + " AND " + RawContacts.DELETED + "= ?",
				new String[]{"0"}, RawContacts._ID + " DESC");
	}

	/**
	 * Two raw contacts count as duplicates when their data hash plus account name match. A raw
	 * contact with a null contact ID is neither kept in the map nor queued for deletion. Each map
	 * value is {photo flag, raw contact ID, contact ID} for the raw contact currently kept under
	 * that key.
	 */
	private void removeDuplicateContacts() {
		String whereStmtSupportedAccounts = getDocumentStore().getString(
				"whereStmtSupportedAccountTypes", "");
		log.debug(TAG, " whereStmtAccountTypes " + whereStmtSupportedAccounts);
		// A stored where clause takes precedence; an empty one falls back to a clause built from
		// the supported accounts service, with the cloud account included.
		Cursor rawContactCursor = queryRawContacts(!TextUtils
				.isEmpty(whereStmtSupportedAccounts)
				? whereStmtSupportedAccounts
				: buildContactsWhereClause(false));
		boolean saveCurrentContact = false;
		ContentResolver contentResolver = this.contentResolver;
		// The -1 default means a first run scans whenever any raw contact exists.
		long saveLastRawContactId = getDocumentStore().getLong("storeLastRawcontactId",-1);

		// Only run when a raw contact newer than the stored one exists.
		if (rawContactCursor.moveToFirst()) {
			String rawContactId = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts._ID));
			log.debug(TAG, rawContactId+"contacts :: Integer.valueOf(lastRawContactId) > saveLastRawContactId " + saveLastRawContactId);
            // Because rows are sorted by ID descending, the first row holds the highest ID. That
            // ID is stored before the scan, so the next event scans again only if a newer raw
            // contact exists. Example: with 120 stored, a newest ID of 125 scans and stores 125,
            // while a newest ID of 120 skips.
            if(Integer.valueOf(rawContactId) > saveLastRawContactId){
   				      getDocumentStore().putLong("storeLastRawcontactId", Integer.valueOf(rawContactId));
 				      saveCurrentContact = true;
            }
		}
		if(saveCurrentContact){
			Map<String, String[]> crcMap = new HashMap<>();
			String[] crcAndRawContactIdArr;
			List<String> crcAndRawContactIdList = new ArrayList<String>();
			// The cursor is still on the first row here, so a do-while is used to include that
			// row.
			do {
				String rawContactId = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts._ID));
				String accountName = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
				String contactId = rawContactCursor.getString(rawContactCursor.getColumnIndex(RawContacts.CONTACT_ID));
				// Raw contacts without an account share the "F1_NAB" bucket, so they are compared
				// only with each other.
				accountName = accountName == null ? "F1_NAB" : accountName;
				
				long customeHash = 0;
				Cursor dataCursor = contentResolver.query(Data.CONTENT_URI,
						null, Data.RAW_CONTACT_ID + " = ?",
						new String[]{rawContactId}, null);
				// Becomes true once any data row of this raw contact has a non-null photo blob.
				boolean isPhotoExists = false;
				try {
				while (dataCursor != null && dataCursor.moveToNext()) {
					if(isPhotoExists == false){
						isPhotoExists = dataCursor
						.getBlob(dataCursor.getColumnIndex(Photo.PHOTO)) != null;
					}
					// Each data row's contribution is added to a running sum, so the hash does not
					// depend on row order.
					customeHash = computeContactHash(dataCursor, customeHash);
				}
				} finally {
				closeCursor(dataCursor);
				}
				log.debug(TAG, "CRC :: "+customeHash);
				// Example: hash 12345 in account "a" gives the key "12345a"; the same data in
				// account "b" gives "12345b" and is not matched.
				String key = customeHash + accountName;

				// Compare current contact with contacts in contacts Map, if
				// duplicate contact exists remove it.
				if (crcMap != null && !crcMap.isEmpty()
						&& crcMap.containsKey(key) && contactId != null) {
					crcAndRawContactIdArr = crcMap.get(key);
					// A matching contact ID means the provider has joined both raw contacts into
					// one aggregate. If that aggregate takes its display name from the current raw
					// contact, the current one is kept and the previously kept one is queued. The
					// continue then moves to the next row through the loop condition.
					if(crcAndRawContactIdArr[2].equals(contactId)){
						Cursor contactResultCursor = contentResolver.query(Contacts.CONTENT_URI,new String[] {Contacts.NAME_RAW_CONTACT_ID}, ContactsContract.Contacts._ID + "= ?", new String[] { contactId },ContactsContract.Contacts._ID + " DESC");
						if(contactResultCursor != null && contactResultCursor.moveToFirst()){
							String rawConactIdDB = contactResultCursor.getString(contactResultCursor.getColumnIndex(Contacts.NAME_RAW_CONTACT_ID));
							if(rawConactIdDB.equals(rawContactId)){
								log.debug(TAG, "Dedupe Contact :: rawContactIdDB match rawContactId " + rawConactIdDB);
								crcAndRawContactIdList.add(crcAndRawContactIdArr[1]);
				            	crcMap.remove(key);
				    			crcMap.put(key, new String[]{"true",rawContactId,contactId});
				    	    	closeCursor(contactResultCursor);
				    	    	continue;
							}
						}
						closeCursor(contactResultCursor);
					}
					// In this case a photo decides. The current raw contact replaces a kept one
					// that has no photo; in every other case the current one is queued. Example:
					// kept {"false", 130, 7} and a current 128 with a photo gives 130 queued and
					// {"true", 128, 7} kept.
					log.debug(TAG, "Dedupe ContactId not match to existing ContactID or RawcontactID not linked ");
					
					if(isPhotoExists){
						if("false".equalsIgnoreCase(crcAndRawContactIdArr[0])){
			            	crcAndRawContactIdList.add(crcAndRawContactIdArr[1]);
			            	crcMap.remove(key);
			    			crcMap.put(key, new String[]{"true",rawContactId,contactId});
	            		} else {
	            			crcAndRawContactIdList.add(rawContactId);
	            		}
	            	} else{
	            		crcAndRawContactIdList.add(rawContactId);
	            	}
					
				} else if ((crcMap != null)&&(contactId != null)) {
					// The first raw contact seen for a key becomes the kept one, with its photo
					// flag stored as the string "true" or "false".
					crcMap.put(key, new String[]{String.valueOf(isPhotoExists),rawContactId,contactId});
				}
			} while (rawContactCursor.moveToNext());
            log.debug(TAG, "contacts :: final CRC Map "+crcMap);
			log.debug(TAG, "contacts final  :: raw contact Ids to be delete :: " + crcAndRawContactIdList);
			log.debug(TAG, "contacts   :: total count :: "+rawContactCursor.getCount());
			
			//get count of raw contacts outside the cloud account
			String supportedAccountsWithoutCloud = getDocumentStore().getString("whereStmtSupportedAccountWithoutCloud", "");
			Cursor accountWithoutCloudCursor  = queryRawContacts(!TextUtils.isEmpty(supportedAccountsWithoutCloud)
					? supportedAccountsWithoutCloud
					: buildContactsWhereClause(true));
			int phoneContactsCount = 0;
			if(accountWithoutCloudCursor != null){
				phoneContactsCount = accountWithoutCloudCursor.getCount();
				accountWithoutCloudCursor.close();
			}

			// delete the list in chunks of 490.
			deleteRawContacts(crcAndRawContactIdList, phoneContactsCount);
			crcMap.clear();
			closeCursor(rawContactCursor);
			crcAndRawContactIdList.clear();
		} else {
			log.debug(TAG, "Duplicate check already finished, no new contacts added");
			closeCursor(rawContactCursor);
		}
	}

	/**
	 * @return where statement for the supported accounts, without the cloud
	 *         account if requested
	 */
	private String buildContactsWhereClause(boolean withoutNapster) {
		final SupportedAccountsService supportedAcService = (SupportedAccountsService) bundleContext.getService(SupportedAccountsService.class.getName());		
		Map<String, String> accounts= new HashMap<String, String>();
	    //get all supported accounts
		accounts.putAll(supportedAcService.getSupportedAccounts());
        if(withoutNapster){
		   accounts.remove("Cloud");
		}
		
		return CursorBuilder.getContactsWhereStatement(accounts);
	}

	/**
	 * Adds String.hashCode of selected data1 to data9 values of the current data row to customHash
	 * and returns the sum. Rows of the Google contact_misc mime type add nothing. The skipped
	 * columns are: data1 of a structured name, every column of a group membership, data2 of phone,
	 * email and postal rows, and data4 of phone rows.
	 */
	private long computeContactHash(Cursor cursor, long customHash) {
		String data;
		String mimeType;
		for (int i = 1; 9 >= i; i++) {
			mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));

			// Skip the Google custom mimetype.
			if (mimeType
					.equalsIgnoreCase("vnd.com.google.cursor.item/contact_misc")) {
				log.debug(TAG, "mimeType :: GOOGLE_CUSTOM_MIMETYPE skipped");
				continue;
			}

			// Ignore selected columns for the name, group membership, phone,
			// email and address mimeTypes.
			if (1 == i
					&& (mimeType
							.equalsIgnoreCase(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
					|| mimeType
							.equalsIgnoreCase(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
					|| (2 == i
							&& (mimeType
									.equalsIgnoreCase(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) || mimeType
									.equalsIgnoreCase(CommonDataKinds.Email.CONTENT_ITEM_TYPE) || mimeType
									.equalsIgnoreCase(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)))
					|| (4 == i && mimeType
							.equalsIgnoreCase(CommonDataKinds.Phone.CONTENT_ITEM_TYPE))) {
				continue;
			}

			data = cursor.getString(cursor.getColumnIndex("data" + i));

			// Remove all non-digits for the phone number data to compute the
			// correct hashCode
			if (1 == i
					&& mimeType
							.equalsIgnoreCase(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
				// Phone numbers are reduced to digits, and an 11-digit number with a leading 1
				// loses that digit, so neither formatting nor that prefix changes the hash.
				// Example: "+1 (555) 123-4567" becomes "15551234567", then "5551234567".
				data = data.replaceAll("[^0-9]", "");

				if (11 == data.length() && data.startsWith("1")) {
					data = data.substring(1);
				}
			}

			// Null and empty values add nothing to the sum.
			if (!TextUtils.isEmpty(data)) {
				customHash += data.hashCode();
			}
		}
		return customHash;
	}

	/**
	 * Builds one delete operation per queued raw contact ID and applies them in batches of at most
	 * 490. After all batches it sends the local broadcast "contacts_delete_notification" when the
	 * queued count reaches deleteThreshold percent of phoneContactsCount.
	 */
	private void deleteRawContacts(List<String> contactResult, int phoneContactsCount) {
		ArrayList<ContentProviderOperation> contacts = new ArrayList<>();

		final int batchSize = 490;
		try {
			for (final String rawContactId : contactResult) {
				log.debug(TAG, "Deleting duplicate contact (raw contact id) : " + rawContactId);
				// A full batch is applied before the next operation is added, and the list is
				// emptied whatever the result, so each batch holds at most 490 operations.
				// Example: 1000 IDs give batches of 490, 490 and 20.
				if (batchSize == contacts.size()) {
					if ((0 != contacts.size() && applyDeleteBatch(contacts))) {
						contacts.clear();
					} else {
						contacts.clear();
					}
				}
				final ContentProviderOperation.Builder builder = ContentProviderOperation
						.newDelete(RawContacts.CONTENT_URI.buildUpon()
								.build());

				builder.withSelection(RawContacts._ID + " = ? ",
						new String[]{rawContactId});

				contacts.add(builder.build());
			}

			if ((0 != contacts.size()) && applyDeleteBatch(contacts)) {
				contacts.clear();
			}
			// The percentage uses the queued count, not the provider results. Example: 30 queued
			// out of 100 phone contacts is 30%, which meets the default threshold of 20. A phone
			// count of zero sends nothing.
			if(phoneContactsCount > 0 && ((((float)contactResult.size()/(float)phoneContactsCount)*100) >= deleteThreshold)){
			    log.debug(TAG, "Sending the broadcast");
		    	Intent intent = new Intent("contacts_delete_notification");
		    	LocalBroadcastManager.getInstance(androidContext).sendBroadcast(intent);
		    }
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies one batch and clears it; returns false when applyBatch yields null results, which
	 * happens after applyBatch logs a provider failure.
	 */
	private boolean applyDeleteBatch(ArrayList<ContentProviderOperation> batch) {
		try {
			ContentProviderResult[] deleteResult = applyBatch(batch);
			batch.clear();

			if (null == deleteResult) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}

		return true;
	}

	/**
	 * Sends all operations to the contacts authority in one applyBatch call and logs the time
	 * taken and the results. Returns null when the call throws RemoteException or
	 * OperationApplicationException.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> contacts) {
		ContentProviderResult[] results = null;
		long now = System.currentTimeMillis();
		try {
	        results = contentResolver.applyBatch(
	                ContactsContract.AUTHORITY, contacts);
	        final String msg = "ContentResolver.applyBatch() : query=" + contacts.size() + ",contacts=" + contacts.size() + ",time=" + (System.currentTimeMillis()-now) + " ms";
	        log.debug(TAG, msg);
        	log.debug(TAG, "results :"+ Arrays.toString(results));			
		} catch (RemoteException | OperationApplicationException e) {
			log.error(TAG,     "some exception occured in deleting contacts");
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * Closes a cursor that may be null, and prints any exception from close instead of throwing
	 * it.
	 */
	private static void closeCursor(final Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
