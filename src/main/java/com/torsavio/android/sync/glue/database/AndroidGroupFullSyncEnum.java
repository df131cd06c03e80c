/*
 * Full-sync enumeration over groups. Each hasMoreElements call reads from the DAO until it finds a
 * group with sub-items, records that group's CRC and snapshot entry, and marks it added;
 * nextElement hands back that group. Once the DAO returns null, moreItems stays false and later
 * calls return false without reading again.
 */
package com.torsavio.android.sync.glue.database;

import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseEnumeration;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

class AndroidGroupFullSyncEnum implements DatabaseEnumeration {

	SnapShot snapShot;
	boolean moreItems;

	AggregatedDBItem currentItem;
	
	GroupDatabase database;

	AndroidGroupFullSyncEnum(GroupDatabase database, SnapShot snapShot) {
		this.database = database;
		this.snapShot = snapShot;
		this.moreItems = true;
	}

	@Override
	public boolean hasMoreElements() throws DatabaseException, OperationCancelledException {
		currentItem = null;

		if (moreItems)
			currentItem = fetchNextGroup();

		return currentItem != null;
	}

	@Override
	public AggregatedDBItem nextElement() throws Exception {
		return currentItem;
	}

	private AggregatedDBItem fetchNextGroup() throws DatabaseException {
		AggregatedDBItem dbItem = database.getDAO().getNextDBItem();
		while ((dbItem != null) && dbItem.getDataBaseItemList().isEmpty())
			dbItem = database.getDAO().getNextDBItem();

		// A null group ends the enumeration; empty groups are skipped.
		if (dbItem == null) {
			dbItem = null;
			moreItems = false;
		} else {
			try {
				DBItem item = dbItem.getDataBaseItemList().get(0);
				// The first sub-item takes the group's id, so the snapshot's CRC and cache entries
				// are keyed by that id.
				item.setId(dbItem.getId());
				snapShot.updateGroupCrc(item);
				snapShot.updateGroupSnaphot(dbItem.getId(), String.valueOf(item.getCrc()));
				snapShot.cacheGroupItem(dbItem.getId());
			} catch (DataSnapshotException e) {
				e.printStackTrace();
			}

			// mark as added
			dbItem.setModification(1);
		}
        return dbItem;
	}
}
