/*
 * Walks the aggregated contacts that the DAO hands out for a full sync and records each one in the
 * snapshot. hasMoreElements pulls and prepares the next item, and nextElement returns that same
 * item, so each nextElement call needs an earlier hasMoreElements that returned true. A contact
 * with sub-items is marked added (1) and given a fresh LUID from the snapshot. Each of its raw
 * items has its CRC, source, version and, unless photos are off, its photo written to the
 * snapshot's intermediate caches.
 */
package com.torsavio.android.sync.glue.database;

import android.content.Context;

import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.android.utils.Utils;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.List;

public class AndroidDBFullSyncEnum implements DatabaseEnumeration {
	protected boolean isPhotoDisabled;
	protected BaseDatabase fDatabase;
	protected AggregatedDBItem fFetchedItem;
	protected SnapShot snapShot;

	public AndroidDBFullSyncEnum(BaseDatabase database, SnapShot snapShot, Context context){
		this.fDatabase = database;
		this.snapShot = snapShot;
		// Set from Utils.isCloudEnabled; when that returns true, updateSnapShotsForSource skips
		// the photo cache.
		this.isPhotoDisabled = Utils.isCloudEnabled(context);
	}
	@Override
	public boolean hasMoreElements() throws DatabaseException, OperationCancelledException {
		fFetchedItem = null;
		fFetchedItem = constructAggregateDBItem();
		return (fFetchedItem != null);
	}

	@Override
	public AggregatedDBItem nextElement() throws DatabaseException, OperationCancelledException {
		// An item with no sub-items is returned only when its modification is 3 (deleted);
		// otherwise this call returns null.
		if (!fFetchedItem.getDataBaseItemList().isEmpty())
		{
			return fFetchedItem;
		}
		else if (3 == fFetchedItem.modification()) // deleted
		{
			return fFetchedItem;
		}
		 
		return null;
	}
	
	private AggregatedDBItem constructAggregateDBItem() throws DatabaseException {
		AggregatedDBItem fetchedItem = null;
		
		fetchedItem = getNextContact();
		if (fetchedItem != null)
		{
			// Items with an empty sub-item list are passed back as fetched, with no LUID and no
			// snapshot writes.
			if (!fetchedItem.getDataBaseItemList().isEmpty())
			{
				// mark as added
				fetchedItem.setModification(1);
				String generateLuid = snapShot.getNextGeneratedLuid();
				fetchedItem.setLUID(generateLuid);
				try {
					updateSnapShots(fetchedItem);
				} catch (DataSnapshotException e) {
					throw new DatabaseException("failed to update snapshot", e, fetchedItem.getId());
				}
			}
		}
			
		return fetchedItem;
	}
	
	private void updateSnapShots(AggregatedDBItem fetchedItem) throws DataSnapshotException
	{
		List<DBItem> fields = fetchedItem.getDataBaseItemList();
		String luid = fetchedItem.getLUID();
		// If several raw items carry a photo, the aggregate keeps the photo of the last one in the
		// list.
		for (DBItem field : fields ) {
			updateSnapShotsForSource(field, luid);
			if (field.isPhotoExists())
			{
				fetchedItem.setPhotoBinary(field.getPhotoField().getBinaryValue());
			}
		}
		
		// Update Cache
		snapShot.cacheContactItem(fetchedItem.getId());
		
		snapShot.addLUIDToList(luid);
	}

	private void updateSnapShotsForSource(DBItem field, String luid) throws DataSnapshotException {
		addToCRCListToFilterDuplicates(field);
		snapShot.updateSourceIntermediateCache(field, luid);
		snapShot.updateVersionIntermediateCache(field.getId(), field.getVersion());
		
		if (!isPhotoDisabled)
			snapShot.updateSourceIntermediatePhotoCache(field, luid);
		
		// mark as added
		field.setModification(1);
		snapShot.cacheRawContactItem(field.getId());
		
		field.setSourceId(field.getId());
	}
	
	private void addToCRCListToFilterDuplicates(DBItem field)
			throws DataSnapshotException {
		// The duplicate key joins the CRC and the account name as text: CRC 12345 and account
		// "work" give "12345work", and a null account name becomes "null" in the key.
		long checkSumCalc = snapShot.calculateCRC(field);
		field.setCrc(checkSumCalc);
		String checkSumId = checkSumCalc + field.getSourceAccountName(); 
		snapShot.updateCRCList(checkSumId);
	}
	private AggregatedDBItem getNextContact() throws DatabaseException {
		
		return fDatabase.getDAO().getNextDBItem();
	}
}
