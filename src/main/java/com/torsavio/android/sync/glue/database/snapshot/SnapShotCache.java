/*
 * Keeps in-memory sync bookkeeping keyed by LUID or id strings: sets of cached contact, raw
 * contact, group and LUID ids, deleted-id sets supplied by callers, an ordered group id list, a
 * photo state per LUID and an IntermediateCache per LUID. Id sets are created lazily on first add;
 * until then their getters return a fresh empty set, except getCachedLuids, which creates and
 * keeps one. No method is synchronized.
 */
package com.torsavio.android.sync.glue.database.snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SnapShotCache {

	private Set<String> contactIdsCache;
	private Set<String> rawContactIdCache;
	private Set<String> deletedContactIds;
	private Set<String> groupIdCache;
	private Set<String> deletedGroupIds;
	private Set<String> deletedRawContactIds;
	private List<String> groupIds;
	private Map<String, Integer> contactPhotoUpdate = new HashMap<String, Integer>();
	/**
	 * The three update methods share one IntermediateCache per LUID, so each touches only its own
	 * field: updateSourceIntermediateCache("a", 10) then updateSourceIntermediatePhotoCache("a",
	 * 20) leaves item CRC 10, photo CRC 20, version 0.
	 */
	private HashMap<String, IntermediateCache> intermediateCache = new HashMap<String, IntermediateCache>();
	private HashSet<String> mLuidCache;

	public void updateContactPhotoState(String luId, Integer state) {
		contactPhotoUpdate.put(luId, state);
	}

	/**
	 * A LUID never stored reads as 4, and one stored with a null state returns null rather than 4.
	 */
	public Integer getContactPhotoState(String luId) {
		if (contactPhotoUpdate.containsKey(luId)) {
			return contactPhotoUpdate.get(luId);
		}
		return Integer.valueOf(4);
	}

	public void cacheContactId(String luid) {
		if (contactIdsCache == null) {
			contactIdsCache = new HashSet<String>();
		}
		contactIdsCache.add(luid);
	}

	public void cacheRawContactId(String luid) {
		if (rawContactIdCache == null) {
			rawContactIdCache = new HashSet<String>();
		}
		rawContactIdCache.add(luid);
	}

	/**
	 * Once created, the live set is returned, so caller changes alter the cache; before that, the
	 * empty set returned is not kept, so additions to it are lost. The raw contact and group
	 * getters behave the same.
	 */
	public Set<String> getContactIdsCache() {
		if (contactIdsCache == null) {
			return new HashSet<String>();
		} else {
			return contactIdsCache;
		}
	}

	public Set<String> getRawContactIdCache() {
		if (rawContactIdCache == null) {
			return new HashSet<String>();
		} else {
			return rawContactIdCache;
		}
	}

	/**
	 * Null until setDeletedContactIds runs; the caller's set is stored as given, not copied.
	 */
	public Set<String> getDeletedContactIds() {
		return deletedContactIds;
	}

	public void setDeletedContactIds(Set<String> deletedContacts) {
		this.deletedContactIds = deletedContacts;
	}

	public Set<String> getDeletedRawContactIds() {
		return deletedRawContactIds;
	}

	public void setDeletedRawContactIds(Set<String> contactDeletList) {
		this.deletedRawContactIds = contactDeletList;
	}

	public void cacheGroupId(String luid) {
		if (groupIdCache == null) {
			groupIdCache = new HashSet<String>();
		}
		groupIdCache.add(luid);
	}

	public Set<String> getGroupIdsCache() {
		if (groupIdCache == null) {
			return new HashSet<String>();
		} else {
			return groupIdCache;
		}
	}

	public Set<String> getDeletedGroupIds() {
		return deletedGroupIds;
	}

	public void setDeletedGroupIds(Set<String> deletedGroups) {
		this.deletedGroupIds = deletedGroups;
	}

	/**
	 * Null until addGroupId runs, unlike the id-set getters; the list keeps insertion order and
	 * duplicates.
	 */
	public List<String> getGroupIds() {
		return groupIds;
	}

	public void addGroupId(String groupId) {
		if (groupIds == null) {
			groupIds = new ArrayList<String>();
		}
		groupIds.add(groupId);
	}

	public void updateSourceIntermediateCache(String luId, long crc) {

		if (intermediateCache.containsKey(luId)) {
			intermediateCache.get(luId).setItemCrC(crc);
		} else {
			IntermediateCache itemprop = new IntermediateCache();
			itemprop.setItemCrC(crc);
			intermediateCache.put(luId, itemprop);
		}

	}

	public void updateSourceIntermediatePhotoCache(String luId, long crc) {

		if (intermediateCache.containsKey(luId)) {
			intermediateCache.get(luId).setPhotoCRC(crc);
		} else {
			IntermediateCache itemprop = new IntermediateCache();
			itemprop.setPhotoCRC(crc);
			intermediateCache.put(luId, itemprop);
		}

	}

	public void updateVersionIntermediateCache(String luId, int version) {

		if (intermediateCache.containsKey(luId)) {
			intermediateCache.get(luId).setVersion(version);
		} else {
			IntermediateCache itemprop = new IntermediateCache();
			itemprop.setVersion(version);
			intermediateCache.put(luId, itemprop);
		}

	}

	/**
	 * An unknown LUID reads as 0, the same as a stored CRC of 0; the photo CRC and version getters
	 * behave alike.
	 */
	public long getItemCrcFromIntermediateCache(String luId) {

		if (intermediateCache.containsKey(luId)) {
			return intermediateCache.get(luId).getItemCrC();
		}
		return 0;
	}

	public long getPhotoCrcFromIntermediateCache(String luId) {

		if (intermediateCache.containsKey(luId)) {
			return intermediateCache.get(luId).getPhotoCRC();
		}
		return 0;
	}

	public int getVersionFromIntermediateCache(String luId) {

		if (intermediateCache.containsKey(luId)) {
			return intermediateCache.get(luId).getVersion();
		}
		return 0;
	}


	public void cacheLuid(String luId) {
		if (mLuidCache == null) {
			mLuidCache = new HashSet<String>();
		}
		mLuidCache.add(luId);
	}

	public Set<String> getCachedLuids() {
		if (mLuidCache == null) {
			mLuidCache = new HashSet<String>();
		}
		return mLuidCache;
	}

}
