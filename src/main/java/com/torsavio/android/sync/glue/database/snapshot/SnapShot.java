/*
 * Declares what a snapshot store offers the contact and group database code: an anchor, CRC
 * calculation and lookup for items and photos, per-LUID intermediate caching, deleted-item
 * detection, LUID, group and raw contact id bookkeeping, and commit, close and reset. Fourteen
 * methods declare DataSnapshotException; the rest declare no checked exception, so their failures
 * can surface only as unchecked exceptions. commitRecords takes a ContactDatabase, tying
 * implementations to that class.
 */
package com.torsavio.android.sync.glue.database.snapshot;

import com.torsavio.android.sync.glue.database.ContactDatabase;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SnapShot {
	/**
	 * The anchor is read as a String but written through setAnchor as an int, so the two sides use
	 * different types.
	 */
	public String getAnchor();

	public int getSnapshotSize() throws DataSnapshotException;
	
	public void updateSourceIntermediateCache(DBItem item, String luid);

	public void updateSourceIntermediatePhotoCache(DBItem item, String luid);

	/**
	 * Returns a boxed Long, unlike the primitive long of calculateCRC, so an implementation can
	 * answer null; getPhotoCrcFromSnapshot has the same shape.
	 */
	public Long getItemCrcFromSnapshot(DBItem item, String luid)
			throws DataSnapshotException;

	public Set<String> findDeletedGroupItems() throws DataSnapshotException;

	public Set<String> findDeletedItems() throws DataSnapshotException;

	public Long getPhotoCrcFromSnapshot(DBItem item, String luid)
			throws DataSnapshotException;

	public long calculateCRC(DBItem item) throws DataSnapshotException;

	public long calculatePhotoCrc(DBItem item) throws DataSnapshotException;

	/**
	 * Carries the item, its source id, a group list string, an added flag, the newListCol flag and
	 * a version number in one call.
	 */
	public void updateSourceLevelSnapShot(DBItem item, String sourceId,
			String groupList, boolean isAdded, boolean newListCol, int versionNo)
			throws DataSnapshotException;

	public void updateSourceLevelSnapShotForTablet(String sourceId);

	public void updateGroupSnaphot(String groupId, String modifiedRawContactIds);

	public void close() throws DataSnapshotException;

	public void reset() throws DataSnapshotException;

	public void updateCRCList(String sourceId);

	public Set<String> getCRCList();

	public void commitRecords(ContactDatabase contactdatabase);

	public List<String> getDuplicateRawContactIds();

	public void setAnchor(int anchor);

	public void cacheLuid(String luid);

	public Set<String> getCachedLuids();

	public void removeSuccessLuid(String string);

	public List<String> getGroupIds();

	public RawContactSnapShotInfo getRawContactSnapshotInfo(String luid);

	public void deleteFromGroup(String groupSourceId)
			throws DataSnapshotException;

	public void deleteFromAggregate(String mcid)
			throws DataSnapshotException;

	public void deleteFromSource(String luid) throws DataSnapshotException;

	public void updateGroupCrc(DBItem item)
			throws DataSnapshotException;

	public boolean isExistingLUID(String sourceId);

	public void cacheContactItem(String sourceId);

	public void cacheRawContactItem(String sourceId);

	public void cacheGroupItem(String source);

	public int getContactPhotoState(String sourceId);

	public void updateLuidsToBeDeleted(Set<String> luidsToBeDeleted);

	public Set<String> getLuidsToBeDeleted();

	public String getMCIDFromAggregateSnapshot(String mcid);

	public String getRawContactId(String mcid, String sourceId);

	public void deleteRawContactsFromSourceMap(String mcid);

	public List<String> getAllRawContactsIdsBasedOnLuid(String mcid);

	public String getLUIDFromAggregateSnapshot(String mcid);

	public void updateAggregateSnapShot(String mcid, String luId);

	public void setCloudRawContactIdForDelete(Set<String> contactDeletList);

	public List<String> getSingleCloudContactIds();

	public void removeFromSingleCloudContactIds(String mcID);

	public String getGroupCrc(String sourceId);

	public void updateVersionIntermediateCache(String sourceId, int version);

	public String getSourceId(String luid); 

	public void addLUIDToList(String luid);

	public String getNextGeneratedLuid();
	
	public void saveContactId(String id);

	/**
	 * Each key maps to a String array rather than a single value.
	 */
	public Map<String, String[]> getRawContactIdCrcMap();
	
	/**
	 * Force-sync LUIDs are added and removed one at a time and read back as a Set through the
	 * methods below.
	 */
	public void addLuidToForceSyncContacts(String luid);
	
	public Set<String> getForceSyncContactsLuid();
	
	public void removeLuidFromForceSyncContacts(String luid);

	public void addGroupId(String groupId);
}
