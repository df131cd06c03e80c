/*
 * Fast-sync enumeration over groups that yields changed groups first and then groups deleted since
 * the last sync. Live groups are compared with the version and CRC held in the snapshot, and
 * unchanged groups are skipped. After the DAO is exhausted, the deleted ids are fetched from the
 * snapshot once. They are then returned one per call as items with LUID "g" plus the id and
 * modification 3.
 */
package com.torsavio.android.sync.glue.database;

import android.text.TextUtils;

import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.Iterator;
import java.util.Set;

class AndroidGroupsFastSyncEnum extends AndroidGroupFullSyncEnum {

	AndroidGroupsFastSyncEnum(GroupDatabase database, SnapShot snapShot) {
		super(database, snapShot);
	}

	private Iterator<String> deletedIterator = null;
	private Set<String> deletedGroupIds;
	private DataSnapshotException deletedGroupsError = null;

	@Override
	public boolean hasMoreElements() throws DatabaseException, OperationCancelledException {
		currentItem = null;
		AggregatedDBItem dbItem;

		// Keeps reading until a group's combined modification is not 0, or until the DAO returns
		// null.
		do {
			dbItem = database.getDAO().getNextDBItem();

			if (dbItem == null) {
				dbItem = null;
				break;
			}

			for (DBItem includeItem : dbItem.getDataBaseItemList()) {
				includeItem.setId(dbItem.getId());
				snapShot.cacheGroupItem(dbItem.getId());

				updateItemModification(includeItem, dbItem);

				// 0 = no modification, 1 = added, 2 = modified
				if (EnumUtil.isItemAdded(includeItem))
					dbItem.setModification(1);
				else if (dbItem.modification() == 0
						&& includeItem.modification() != 0)
					dbItem.setModification(2);
			}
		} while (dbItem.modification() == 0);
		currentItem = dbItem;

		if (currentItem == null) {
			if (deletedGroupIds == null) {
				deletedGroupIds = findDeletedGroups();
				if (deletedGroupsError != null)
					throw new DatabaseException("failed to find deleted groups", deletedGroupsError, null);
			}

			if (deletedIterator == null && deletedGroupIds != null)
				deletedIterator = deletedGroupIds.iterator();

			if (deletedIterator != null && deletedIterator.hasNext()) {
				dbItem = new AndroidAggregatedDBItem();
				String findDeletedGroupId = deletedIterator.next();

				// An empty id leaves currentItem null, so this call returns false and moreItems is
				// cleared.
				if (!TextUtils.isEmpty(findDeletedGroupId)) {
					dbItem.setLUID("g" + findDeletedGroupId);
					// mark as deleted
					dbItem.setModification(3);

					currentItem = dbItem;
				}
			}
		}

		if (currentItem == null)
			moreItems = false;

		return currentItem != null;
	}

	private Set<String> findDeletedGroups() {

		Set<String> ids = null;

		try {
			ids = snapShot.findDeletedGroupItems();
		} catch (DataSnapshotException e) {
			deletedGroupsError = e;
		}

		return ids;
	}

	private void updateItemModification(DBItem item, AggregatedDBItem dbItem)
			throws DatabaseException {
		Long crcversion = null;
		String crcversionStr;
		try {
			crcversionStr = snapShot.getGroupCrc(dbItem.getId());
			// The stored text is a long with the source version in the high 32 bits and the CRC in
			// the low 32 bits; "8589934597" gives version 2 and CRC 5.
			if (crcversionStr != null) {
				crcversion = Long.parseLong(crcversionStr);
			}
			if (crcversion == null) {
				// mark as added
				item.setModification(1);
				snapShot.updateGroupCrc(item);
				snapShot.updateGroupSnaphot(dbItem.getId(), String.valueOf(item.getCrc()));
			} else {
				int srcVersion = (int) (crcversion.longValue() >> 32);
				// if version also changed then generate modify command
				if (srcVersion != item.getVersion()) {
					int oldcrc = crcversion.intValue();
					snapShot.updateGroupCrc(item);
					// Even after a version change, the item is marked modified and the snapshot
					// rewritten only when the new CRC differs from the stored low 32 bits.
					if (item.getCrc() != oldcrc) {
						snapShot.addGroupId(dbItem.getId());
						// mark as modified
						item.setModification(2);
						snapShot.updateGroupSnaphot(dbItem.getId(),
								String.valueOf(item.getCrc()));
					}
				}
			}

		} catch (DataSnapshotException e) {
			throw new DatabaseException("failed to check item modification", e, dbItem.getId());
		}
	}

}
