/*
 * Keeps the contact sync snapshot between sessions. It holds three maps. A two-way aggregate map
 * goes from LUID to contact id. A source-level map keeps, per raw contact, its CRC, photo CRC,
 * version, source id and LUID. A group map goes from group id to CRC. All three are loaded from
 * the DocumentStore when the single instance is built and written back in close(). During a
 * session, items pass through the intermediate cache and cache* methods; findDeletedItems and
 * findDeletedGroupItems compare the snapshot with what was cached, and commitRecords removes those
 * deletions. A derived map from raw contact id to a "luid-sourceId" key is rebuilt at load, and
 * most lookups go through it.
 */
package com.torsavio.android.sync.glue.database.snapshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsavio.android.GlobalPrefs;
import com.torsavio.android.dsp.SimpleDb.DataStoreKeys;
import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.sync.glue.dao.contacts.ContactsDAOImpl;
import com.torsavio.android.sync.glue.database.ContactDatabase;
import com.torsavio.android.sync.glue.database.CrcCalculator;
import com.torsavio.android.utils.Utils;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DataBaseField;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.utils.ExceptionUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.gson.reflect.TypeToken;
import com.minonia.android.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the snapshot contract and the store key constants together; only instance creation is
 * synchronized, and the collections below are plain unsynchronized maps, sets and lists.
 */
public class DataSnapShotImpl implements DataStoreKeys, SnapShot {

    /**
     * Uses the interface's simple name, so log lines from this class appear under the SnapShot
     * tag.
     */
    private static final String LOG_TAG = SnapShot.class.getSimpleName();

    /**
     * Compared with an item's source account name; items from this account, or any item on a GED
     * device or tablet, get photo CRC tracking.
     */
    public static final String F1_NAB_FOR_NATIVE = "F1-NAB";
    /**
     * Marks an aggregate entry whose contact id was null: it is stored as "null" + luid, so each
     * LUID gets a distinct value, as the BiMap requires, and getMCIDFromAggregateSnapshot reads it
     * back as null.
     */
    private static final String NULL_PREFIX = "null";
    /**
     * Joins luid and source id into the raw-to-source key; getSourceId splits at the first hyphen,
     * which is the real boundary only while luids contain none.
     */
    private static final String DELIMITER = "-";

    /**
     * LUID to contact id; a BiMap so callers can also look up a LUID by contact id, which requires
     * every value to be unique.
     */
    private BiMap<String, String> aggregateSnapShot;
    /**
     * Keyed by raw contact id and persisted under "sst".
     */
    private Map<String, RawContactSnapShotInfo> sourceLevelSnapShot;
    /**
     * Raw contact id to "luid-sourceId"; not persisted itself, but rebuilt from
     * sourceLevelSnapShot at load and then updated as items arrive.
     */
    private BiMap<String, String> rawContactToSourceIdMap;
    private Map<String, String> groupSnapShot;
    /**
     * Contact ids recorded through saveContactId; calculateContactDeletes never reports them as
     * deleted.
     */
    private List<String> singleCloudContactIds;
    /**
     * These raw contact ids are added to the raw delete set even when they were seen this session;
     * the setter replaces the whole set.
     */
    private Set<String> cloudRawContactIdForDelete = new HashSet<String>();
    /**
     * Persisted; on close, LUIDs still left in luidList are merged into this set before it is
     * written.
     */
    private Set<String> luidsToBeDeleted;
    private Log log;
    private DocumentStore store;
    private SnapShotCache snapShotCache;
    private CrcCalculator crcCalculator;
    private Context context;
    private boolean isGEDDevice;

    private static DataSnapShotImpl instance;

    /**
     * Raw contact id to {version, "crc_photoCrc"}; only popluateRawToSourceMap fills it, so it
     * reflects the snapshot as loaded.
     */
    private Map<String, String[]> rawContactIdCrcMap;
    private Set<String> forceSyncContactsLuid;

    /**
     * Dedupe keys (CRC text plus account name) seen this session; not persisted, and set to null
     * on close.
     */
    private Set<String> dataFieldsCRCList;
    /**
     * LUIDs added during the session; removeSuccessLuid takes them out, and any left at close go
     * into luidsToBeDeleted.
     */
    private Set<String> luidList;
    /**
     * Raw contact ids that updateSourceLevelSnapShot found to repeat an earlier dedupe key.
     */
    private List<String> mDuplicateRawContactList;
    private boolean isClientContactsDedupe;
    private final ExceptionUtil exceptionUtil;

    /**
     * Last generated LUID, persisted as "lastLuidValue"; getNextGeneratedLuid pre-increments it.
     */
    int luid;

    private DataSnapShotImpl(Context context, Log log, DocumentStore store) {
        this.log = log;
        this.store = store;
        this.context = context;
        this.isGEDDevice = Utils.isGedDevice(this.context);
        // log and store must already be assigned here, because every loader reads the store and
        // popluateRawToSourceMap writes to the log.
        initSnapShots();
        snapShotCache = new SnapShotCache();
        crcCalculator = new CrcCalculator();
        // Defaults to "0", so the first LUID handed out on a fresh store is "1"; a non-numeric
        // stored value makes parseInt throw out of the constructor.
        luid = Integer.parseInt(store.getString("lastLuidValue", "0"));
        initSingleCloudContactIds();
        dataFieldsCRCList = new HashSet<String>();
        luidList = new HashSet<String>();
        mDuplicateRawContactList = new ArrayList<String>();
        try {
            // Boolean.valueOf yields true only for "true" in any case, so any other stored text
            // turns dedupe off; if reading fails, the field stays false.
            isClientContactsDedupe = Boolean.valueOf(this.store.getString("clientContactsDedupe", "true"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        exceptionUtil = ExceptionUtil.getInstance();
    }

    /**
     * After the first call the arguments are ignored until close() sets instance back to null.
     */
    public static synchronized SnapShot getInstance(Context context, Log log, DocumentStore store) {
        if (instance == null) {
            instance = new DataSnapShotImpl(context, log, store);
        }
        return instance;
    }

    /**
     * The source snapshot must be loaded before popluateRawToSourceMap, which is built from it.
     */
    private void initSnapShots() {
        initAggregateSnapShot();
        initSourceSnapShot();
        initGroupSnapShot();
        loadLuidsToBeDeleted();
        loadForceSyncContactsLuid();
        popluateRawToSourceMap(sourceLevelSnapShot);
    }

    private void loadLuidsToBeDeleted() {
        luidsToBeDeleted = store.getObject("contactsToBeDeleted", HashSet.class);
        if (luidsToBeDeleted == null) {
            luidsToBeDeleted = new HashSet<String>();
        }
    }

    private void loadForceSyncContactsLuid() {
        forceSyncContactsLuid = store.getObject("forceSyncContactsLuid", HashSet.class);
        if (forceSyncContactsLuid == null) {
            forceSyncContactsLuid = new HashSet<String>();
        }
    }

    /**
     * Returns the live set, so callers' changes go straight into what close() persists.
     */
    @Override
    public Set<String> getLuidsToBeDeleted() {
        return luidsToBeDeleted;
    }

    @Override
    public Set<String> getForceSyncContactsLuid() {
        return forceSyncContactsLuid;
    }

    @Override
    public void addLuidToForceSyncContacts(String luid) {
        forceSyncContactsLuid.add(luid);
    }

    @Override
    public void removeLuidFromForceSyncContacts(String luid) {
        forceSyncContactsLuid.remove(luid);
    }
    
    /**
     * Merges into the existing set; a null argument makes addAll throw NullPointerException.
     */
    @Override
    public void updateLuidsToBeDeleted(Set<String> luids) {
        luidsToBeDeleted.addAll(luids);
    }

    private void initGroupSnapShot() {
        groupSnapShot = store.getObject("gst", HashMap.class);
        if (groupSnapShot == null) {
            groupSnapShot = new HashMap<String, String>();
        }
    }

    private void initSourceSnapShot() {
        // The TypeToken passes the full generic type HashMap<String, RawContactSnapShotInfo> to
        // the store; the other loaders pass only a raw class.
        Type theType = new TypeToken<HashMap<String, RawContactSnapShotInfo>>() {
        }.getType();
        sourceLevelSnapShot = (Map) store.getObject("sst", theType);
        if (sourceLevelSnapShot == null) {
            sourceLevelSnapShot = new HashMap<String, RawContactSnapShotInfo>();
        }
    }

    private void initAggregateSnapShot() {
        aggregateSnapShot = store.getObject("agst", HashBiMap.class);
        if (aggregateSnapShot == null) {
            aggregateSnapShot = HashBiMap.create();
        }
    }

    private void initSingleCloudContactIds() {
        singleCloudContactIds = store.getObject("cloudContactIds", ArrayList.class);
        if (singleCloudContactIds == null) {
            singleCloudContactIds = new ArrayList<String>();
        }
    }

    /**
     * Rebuilds both derived maps from scratch. For example, raw contact 10 with luid "3" and
     * source id "55" maps to "3-55". forcePut means that if two raw contacts yield the same key,
     * the one iterated later keeps it.
     */
    private void popluateRawToSourceMap(Map<String, RawContactSnapShotInfo> sourceLevelSnapShot) {
        log.verboseFormat(LOG_TAG, "Populating the RawContact Id to Source Id Map");
        rawContactToSourceIdMap = HashBiMap.create();
        rawContactIdCrcMap = new HashMap<String, String[]>();
        if (sourceLevelSnapShot != null && !sourceLevelSnapShot.isEmpty()) {
            for (Map.Entry<String, RawContactSnapShotInfo> entry : sourceLevelSnapShot.entrySet()) {
                RawContactSnapShotInfo snapShotInfo = entry.getValue();
                String rawContactId = entry.getKey();
                String sourceId = snapShotInfo.getSourceId();
                String luid = snapShotInfo.getLuid();

                String sourceIdValue = getSourceIdSnapshotKey(sourceId, luid);
                rawContactToSourceIdMap.forcePut(rawContactId, sourceIdValue);
                // For example, version 4, CRC 123 and photo CRC 0 become {"4", "123_0"}.
                rawContactIdCrcMap.put(rawContactId, new String[] { String.valueOf(snapShotInfo.getVersion()), snapShotInfo.getCrc() + "_" + snapShotInfo.getPhotoCrc() });
            }
        }
    }

    /**
     * Scans every key value for the prefix luid + "-", so luid "1" matches "1-55" but not "12-55";
     * returns null, not an empty list, when the map is empty.
     */
    @Override
    public List<String> getAllRawContactsIdsBasedOnLuid(String luid) {
        String prefix = luid + DELIMITER;
        List<String> rawContactIds = null;
        if (rawContactToSourceIdMap != null && !rawContactToSourceIdMap.isEmpty()) {
            rawContactIds = new ArrayList<String>();
            for (String sourceIdValue : rawContactToSourceIdMap.values()) {
                if (sourceIdValue.startsWith(prefix)) {
                    // Values are unique in the BiMap, so the inverse view gives back exactly the
                    // raw contact id that owns this key.
                    rawContactIds.add(rawContactToSourceIdMap.inverse().get(sourceIdValue));
                }
            }
        }
        return rawContactIds;
    }

    private String getSourceIdSnapshotKey(String sourceId, String luid) {
        return luid + DELIMITER + sourceId;
    }

    /**
     * An empty luid fails checkArgument with IllegalArgumentException, and a null luid fails on
     * isEmpty; a non-null mcid uses forcePut, which drops any other LUID already mapped to the
     * same mcid.
     */
    @Override
    public void updateAggregateSnapShot(String luid, String mcid) {
        Preconditions.checkArgument(!luid.isEmpty(), "Key value cannot be null for AggregateSnapshot");
        if (mcid == null) {
            // A plain put is enough here, because only this luid can produce the value "null" +
            // luid.
            aggregateSnapShot.put(luid, NULL_PREFIX + luid);
        } else {
            aggregateSnapShot.forcePut(luid, mcid);
        }
    }

    /**
     * Resolves the CRC from the intermediate cache first. If that gives 0, it uses the stored
     * snapshot CRC when compareCrc is set, or a fresh calculation otherwise. An item missing from
     * the snapshot under compareCrc is skipped with no entry written. A cached version of 0 falls
     * back to the item's own version.
     */
    @Override
    public void updateSourceLevelSnapShot(DBItem item, String luid, String mcid, boolean compareCrc, boolean compareSearchKey, int modification)
            throws DataSnapshotException {
        if (item.getId() == null || item.getId().isEmpty()) {
            return;
        }

        String rawContactId = item.getId();
        Long crc = snapShotCache.getItemCrcFromIntermediateCache(rawContactId);
        Long photoCrc = snapShotCache.getPhotoCrcFromIntermediateCache(rawContactId);
        int version = snapShotCache.getVersionFromIntermediateCache(rawContactId);
        if (version == 0) {
            version = item.getVersion();
        }

        if (0L == crc) {
            if (compareCrc) {
                RawContactSnapShotInfo rsi = sourceLevelSnapShot.get(rawContactId);
                if (rsi != null) {
                    crc = sourceLevelSnapShot.get(rawContactId).getCrc();
                } else {
                    log.verboseFormat(LOG_TAG, "Bad contact - missing in source level snapshot: " + rawContactId);
                    return;
                }
            } else {
                crc = calculateCRC(item);
            }
        }

        // Photo CRC is filled in only for the native account, GED devices or tablets, and only
        // when the intermediate cache gave 0.
        if ((F1_NAB_FOR_NATIVE.equals(item.getSourceAccountName()) || this.isGEDDevice || GlobalPrefs.isTablet(this.context)) && 0L == photoCrc) {
            // When updateSourceIntermediatePhotoCache finds an unchanged photo, it sets
            // modification 6 and nulls the photo field, so the CRC cannot be recomputed from the
            // item.
            if (compareCrc && 6 == modification) {
                // Keep the photo CRC already stored in the snapshot
                RawContactSnapShotInfo cachedRawContactSnapShotInfo = sourceLevelSnapShot.get(rawContactId);
                photoCrc = cachedRawContactSnapShotInfo != null ? cachedRawContactSnapShotInfo.getPhotoCrc() : photoCrc;
            } else if (item.getPhotoField() != null) {
                photoCrc = calculatePhotoCrc(item);
            }
        }

        try {
            // Dedupe runs only when the "smSyncMode" value in the "system_session" preferences
            // equals 201, which is also the default when the value is absent.
            SharedPreferences mSyncPreference = this.context.getSharedPreferences("system_session", Context.MODE_PRIVATE);
            int mSyncMode = mSyncPreference.getInt("smSyncMode", 201);
            log.verboseFormat(LOG_TAG, "isAddItem: " + compareSearchKey + " - Sync Mode :" + mSyncMode + " - Client Dedupe :" + isClientContactsDedupe + " - AccountName :" + item.getSourceAccountName());
            // A null account name throws inside this try; the catch below swallows it, so dedupe
            // is skipped but the snapshot entry is still written.
            if (compareSearchKey && 201 == mSyncMode && isClientContactsDedupe && !item.getSourceAccountName().equals("Cloud")) {
                long start = System.currentTimeMillis();
                // For example, CRC 987 and account "Phone" give the key "987Phone"; the first item
                // with a key is kept, and later ones are listed as duplicates but still get
                // snapshot entries below.
                String addItemCrc = crc + item.getSourceAccountName();
                log.verboseFormat(LOG_TAG, "Dedupe AddItemCrc : " + addItemCrc);
                // Check for Dedupe
                if (dataFieldsCRCList.contains(addItemCrc)) {
                    log.verboseFormat(LOG_TAG, "Duplicate contact to delete: " + rawContactId);
                    mDuplicateRawContactList.add(rawContactId);
                } else {
                    dataFieldsCRCList.add(addItemCrc);
                }
                log.verboseFormat(LOG_TAG, "Time taken to detect dedupe :" + (System.currentTimeMillis() - start));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // rawContactToSourceIdMap is not updated here; updateSourceIntermediateCache maintains it.
        RawContactSnapShotInfo sourceLevelSnapShotInfo = new RawContactSnapShotInfo(crc, item.getSourceId(), luid, mcid, photoCrc, version);
        sourceLevelSnapShot.put(rawContactId, sourceLevelSnapShotInfo);
    }

    /**
     * Takes the first raw contact id matching the LUID, where HashBiMap iteration order decides
     * which is first. It writes a snapshot entry from the intermediate cache, maps the LUID to
     * that id in the aggregate map, and drops the LUID from luidList. It does nothing when no id
     * matches.
     */
    @Override
    public void updateSourceLevelSnapShotForTablet(String luid) {
        List<String> sourceIds = getAllRawContactsIdsBasedOnLuid(luid);
        if (sourceIds != null && !sourceIds.isEmpty()) {
            String sourceId = sourceIds.get(0);
            Long crc = snapShotCache.getItemCrcFromIntermediateCache(sourceId);
            Long photoCrc = snapShotCache.getPhotoCrcFromIntermediateCache(sourceId);
            int version = snapShotCache.getVersionFromIntermediateCache(sourceId);
            RawContactSnapShotInfo sourceLevelSnapShotInfo = new RawContactSnapShotInfo(crc, sourceId, sourceId, luid, photoCrc, version);
            sourceLevelSnapShot.put(sourceId, sourceLevelSnapShotInfo);
            updateAggregateSnapShot(luid, sourceId);
            removeSuccessLuid(luid);
        }
    }

    /**
     * forcePut removes any other raw contact id already holding the same key, which keeps the
     * inverse lookups unambiguous.
     */
    private void updateRawToSourceMap(String rawContactId, String sourceIdRepresentation) {
        rawContactToSourceIdMap.forcePut(rawContactId, sourceIdRepresentation);
    }

    /**
     * Live list; it is null after close().
     */
    @Override
    public List<String> getDuplicateRawContactIds() {
        return mDuplicateRawContactList;
    }

    @Override
    public Map<String, String[]> getRawContactIdCrcMap() {
        return rawContactIdCrcMap;
    }

    /**
     * Inverse lookup from contact id to LUID; an empty mcid throws IllegalArgumentException, and a
     * null one throws on isEmpty.
     */
    @Override
    public String getLUIDFromAggregateSnapshot(String mcid) {
        Preconditions.checkArgument(!mcid.isEmpty(), "MCID cannot be null");

        String matchingLuid = null;
        if (aggregateSnapShot != null) {
            matchingLuid = aggregateSnapShot.inverse().get(mcid);
        }
        return matchingLuid;
    }

    /**
     * Placeholder values are read back as null; for example, luid "7" stored as "null7" returns
     * null.
     */
    @Override
    public String getMCIDFromAggregateSnapshot(String luid) {
        String matchingMcid = null;
        if (aggregateSnapShot != null && !aggregateSnapShot.isEmpty()) {
            matchingMcid = aggregateSnapShot.get(luid);
            matchingMcid = (matchingMcid != null && matchingMcid.startsWith(NULL_PREFIX)) ? null : matchingMcid;
        }
        return matchingMcid;
    }

    /**
     * Rebuilds the "luid-sourceId" key and finds its owner through the inverse view.
     */
    @Override
    public String getRawContactId(String sourceId, String luid) {
        String rawContactId = null;
        if (rawContactToSourceIdMap != null && !rawContactToSourceIdMap.isEmpty()) {
            String sourceIdRepresentation = getSourceIdSnapshotKey(sourceId, luid);
            rawContactId = rawContactToSourceIdMap.inverse().get(sourceIdRepresentation);
        }
        return rawContactId;
    }

    /**
     * Strips the luid prefix: "3-55" becomes "55". A key built with a null luid starts with
     * "null-" and yields null, and a value without a hyphen is returned whole.
     */
    @Override
    public String getSourceId(String contactId) {
        String matchingSourceId = null;
        if (rawContactToSourceIdMap != null && !rawContactToSourceIdMap.isEmpty()) {
            matchingSourceId = rawContactToSourceIdMap.get(contactId);
            if (matchingSourceId != null && !matchingSourceId.startsWith(NULL_PREFIX)) {
                // Don't alter the null entries
                if (matchingSourceId.contains(DELIMITER)) {
                    int delimiterIndex = matchingSourceId.indexOf(DELIMITER);
                    matchingSourceId = matchingSourceId.substring(delimiterIndex + DELIMITER.length());
                }
            } else {
                matchingSourceId = null;
            }
        }
        return matchingSourceId;
    }

    @Override
    public void cacheContactItem(String luid) {
        snapShotCache.cacheContactId(luid);
    }

    @Override
    public void cacheLuid(String luid) {
        snapShotCache.cacheLuid(luid);
    }

    @Override
    public void cacheRawContactItem(String sourceId) {
        snapShotCache.cacheRawContactId(sourceId);
    }

    @Override
    public void cacheGroupItem(String groupId) {
        snapShotCache.cacheGroupId(groupId);
    }

    /**
     * Persists every stored collection, merging luidList into the delete set first so it is
     * included, and only then clears memory. rawContactIdCrcMap and cloudRawContactIdForDelete are
     * not written.
     */
    @Override
    public void close() throws DataSnapshotException {
        store.putObject("agst", aggregateSnapShot);
        store.putObject("sst", sourceLevelSnapShot);
        store.putObject("gst", groupSnapShot);
        store.putString("lastLuidValue", String.valueOf(luid));
        store.putObject("cloudContactIds", singleCloudContactIds);
        store.putObject("forceSyncContactsLuid", forceSyncContactsLuid);
        if (luidList != null && !luidList.isEmpty()) {
            luidsToBeDeleted.addAll(luidList);
            luidList.clear();
        }
        store.putObject("contactsToBeDeleted", luidsToBeDeleted);
        // Passing false keeps the LUID counter; the counter was already written above.
        clearSnapshots(false);
        if (mDuplicateRawContactList != null) {
            mDuplicateRawContactList.clear();
            mDuplicateRawContactList = null;
        }
        if (luidsToBeDeleted != null) {
            luidsToBeDeleted.clear();
        }
        if (forceSyncContactsLuid != null) {
            this.forceSyncContactsLuid.clear();
            this.forceSyncContactsLuid = null;
        }
        // Dereferencing the list
        if (dataFieldsCRCList != null) {
            dataFieldsCRCList.clear();
            dataFieldsCRCList = null;
        }
        // The next getInstance builds a new object and reloads everything from the store.
        instance = null;
    }

    @Override
    public int getSnapshotSize() throws DataSnapshotException {

        ensureAggregateSnapShotIsOpen();

        return aggregateSnapShot.size();
    }

    /**
     * Wipes every key in the store, including the anchor and "lastLuidValue", and resets the
     * in-memory counter to 0; the instance itself stays.
     */
    @Override
    public void reset() throws DataSnapshotException {
        store.clear();
        clearSnapshots(true);
    }

    /**
     * Raw contact deletions are computed too but kept only in the cache, where
     * adjustSourceSnapshot later picks them up; only contact ids are returned.
     */
    @Override
    public Set<String> findDeletedItems() throws DataSnapshotException {
        calculateContactDeletes();
        calculateRawContactDeletes();
        return snapShotCache.getDeletedContactIds();
    }

    @Override
    public Set<String> findDeletedGroupItems() throws DataSnapshotException {
        calculateGroupDeletes();
        return snapShotCache.getDeletedGroupIds();
    }

    /**
     * For example, snapshot contact ids {A, B, C}, cached {A} and single-cloud {C} give the
     * deleted set {B}.
     */
    private void calculateContactDeletes() {
        log.verboseFormat(LOG_TAG, "calculateContactDeletes :", aggregateSnapShot.values().size());
        Set<String> deletedContactIds = new HashSet<String>(aggregateSnapShot.values());
        deletedContactIds.removeAll(snapShotCache.getContactIdsCache());
        if (singleCloudContactIds != null && !singleCloudContactIds.isEmpty()) {
            deletedContactIds.removeAll(singleCloudContactIds);
        }
        snapShotCache.setDeletedContactIds(deletedContactIds);
    }

    /**
     * Raw contact ids in the map but not seen this session, plus every forced cloud id, whether it
     * was seen or not.
     */
    private void calculateRawContactDeletes() {
        log.verboseFormat(LOG_TAG, "calculateRawContactDeletes :", rawContactToSourceIdMap.keySet().size());
        Set<String> deletedRawContactIds = new HashSet<String>(rawContactToSourceIdMap.keySet());
        deletedRawContactIds.removeAll(snapShotCache.getRawContactIdCache());
        if (!this.cloudRawContactIdForDelete.isEmpty()) {
            deletedRawContactIds.addAll(this.cloudRawContactIdForDelete);
        }
        snapShotCache.setDeletedRawContactIds(deletedRawContactIds);
    }

    /**
     * Uses group ids, the map keys, not the CRC values.
     */
    private void calculateGroupDeletes() {
        log.verboseFormat(LOG_TAG, "calculateGroupDeletes :", groupSnapShot.values().size());
        Set<String> deletedGroupIds = new HashSet<String>(groupSnapShot.keySet());
        deletedGroupIds.removeAll(snapShotCache.getGroupIdsCache());
        snapShotCache.setDeletedGroupIds(deletedGroupIds);
    }

    /**
     * Rebuilds the key from the item id's current source id plus the given luid. For example, id
     * 10 mapped to "3-55" finds "3-55" with luid "3" and returns the stored CRC, but returns 0
     * with luid "4".
     */
    @Override
    public Long getItemCrcFromSnapshot(DBItem item, String luid) throws DataSnapshotException {

        ensureSourceSnapShotIsOpen();

        if (item != null && item.getId() != null) {

            String sourceId = item.getId();
            String sourceIdRepresentation = getSourceIdSnapshotKey(getSourceId(sourceId), luid);
            if (rawContactToSourceIdMap.containsValue(sourceIdRepresentation)) {
                RawContactSnapShotInfo snapShotInfo = sourceLevelSnapShot.get(sourceId);
                if (snapShotInfo != null) {
                    return snapShotInfo.getCrc();
                }
            }
        }

        return 0L;
    }

    /**
     * Checks only for null; clearSnapshots empties these maps rather than nulling them, so an
     * empty map passes.
     */
    private void ensureSourceSnapShotIsOpen() throws DataSnapshotException {
        if (sourceLevelSnapShot == null) {
            throw new DataSnapshotException("Source SnapShot is null");
        }
    }

    private void ensureGroupeSnapShotIsOpen() throws DataSnapshotException {
        if (groupSnapShot == null) {
            throw new DataSnapshotException("Source SnapShot is null");
        }

    }

    /**
     * The key is rebuilt from the stored entry's own source id and LUID; the photo CRC is returned
     * only while that key is still in the raw-to-source map, and 0 otherwise.
     */
    @Override
    public Long getPhotoCrcFromSnapshot(DBItem item, String luid) throws DataSnapshotException {

        ensureSourceSnapShotIsOpen();
        String sourceId = null;
        if (item != null && item.getId() != null) {
            RawContactSnapShotInfo snapShotInfo = sourceLevelSnapShot.get(item.getId());
            if (snapShotInfo != null) {
                sourceId = getSourceIdSnapshotKey(snapShotInfo.getSourceId(), snapShotInfo.getLuid());
                if (sourceId != null) {
                    if (rawContactToSourceIdMap.containsValue(sourceId)) {
                        return snapShotInfo.getPhotoCrc();
                    }
                }
            }

        }

        return 0L;
    }

    @Override
    public String getAnchor() {
        return store.getString("anchor", "0");
    }

    /**
     * Stored as text, and getAnchor returns it as text with "0" as the default.
     */
    @Override
    public void setAnchor(int anchor) {
        store.putString("anchor", String.valueOf(anchor));
    }

    @Override
    public void updateGroupSnaphot(String groupId, String crc) {
        groupSnapShot.put(groupId, crc);
    }

    @Override
    public String getGroupCrc(String groupId) {
        return groupSnapShot.get(groupId);
    }

    /**
     * The key is a contact id, a value in the map, so removing it through the inverse view also
     * drops its LUID entry; empty keys are skipped.
     */
    @Override
    public void deleteFromAggregate(String key) throws DataSnapshotException {
        ensureAggregateSnapShotIsOpen();
        if (!com.torsavio.android.sync.glue.utils.Utils.isEmpty(key)) {
            aggregateSnapShot.inverse().remove(key);
        }
    }

    private void ensureAggregateSnapShotIsOpen() throws DataSnapshotException {
        if (aggregateSnapShot == null) {
            throw new DataSnapshotException("Source SnapShot is null");
        }
    }

    /**
     * Leaves rawContactToSourceIdMap as it is; deleteRawContactsFromSourceMap removes that side.
     */
    @Override
    public void deleteFromSource(String key) throws DataSnapshotException {
        ensureSourceSnapShotIsOpen();
        sourceLevelSnapShot.remove(key);
    }

    @Override
    public void deleteFromGroup(String key) throws DataSnapshotException {
        ensureGroupeSnapShotIsOpen();
        groupSnapShot.remove(key);
    }

    /**
     * Sets the CRC on the item only; the group snapshot is changed through updateGroupSnaphot.
     */
    @Override
    public void updateGroupCrc(DBItem dbItem) throws DataSnapshotException {

        long crc = crcCalculator.calculateGroupCRC(dbItem, 0L);
        dbItem.setCrc(crc);
    }

    /**
     * Acts on the delete sets recorded by findDeletedItems and findDeletedGroupItems, so those
     * must run first in the session.
     */
    @Override
    public void commitRecords(ContactDatabase cdb) {

        adjustGroupSnapshot();
        adjustAggregateSnapshot(cdb);
        adjustSourceSnapshot();
    }

    private void adjustSourceSnapshot() {
        Set<String> deletedRawList = snapShotCache.getDeletedRawContactIds();
        if (deletedRawList != null && !deletedRawList.isEmpty()) {
            for (String rawContactId : deletedRawList) {
                log.verboseFormat(LOG_TAG, "adjustSourceSnapshot>>>>raw-contactId:" + rawContactId);
                sourceLevelSnapShot.remove(rawContactId);
            }
        }
    }

    private void adjustAggregateSnapshot(ContactDatabase cdb) {

        Set<String> deletedIdsCache = snapShotCache.getDeletedContactIds();
        if (deletedIdsCache != null && !deletedIdsCache.isEmpty()) {

            try {

                // The DAO must be a ContactsDAOImpl; any other type throws ClassCastException,
                // which the catch below does not cover.
                ContactsDAOImpl tempContactsDAO = (ContactsDAOImpl) (cdb.getDAO());

                for (String contactId : deletedIdsCache) {
                    log.verboseFormat(LOG_TAG, "adjustAggregateSnapshot--contactId:" + contactId);
                    // Snapshot entries are removed only after the batch delete succeeds. The
                    // exception is only printed.
                    tempContactsDAO.addToDeleteBatchAfterSizeCheck(contactId);
                }
                tempContactsDAO.executeDeleteBatch();
                // If the batch throws, this loop is skipped and the ids stay in the snapshot, so
                // the next findDeletedItems reports them again.
                for (String contactId : deletedIdsCache) {
                    aggregateSnapShot.inverse().remove(contactId);
                }

            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
    }

    private void adjustGroupSnapshot() {

        Set<String> deletedIdsCache = snapShotCache.getDeletedGroupIds();
        if (deletedIdsCache != null && !deletedIdsCache.isEmpty()) {

            for (String groupId : deletedIdsCache) {
                log.verboseFormat(LOG_TAG, "adjustGroupSnapshot--groupId:" + groupId);
                groupSnapShot.remove(groupId);
            }
        }
    }

    /**
     * Defaults the source id to the raw contact id, records the key and caches the CRC. For
     * example, item 10 with no source id and luid "3" maps to "3-10". A CRC failure is logged
     * after the map has already been updated.
     */
    @Override
    public void updateSourceIntermediateCache(DBItem item, String luid) {
        try {
            String sourceId = item.getId();
            if (item.getSourceId() == null) {
                item.setSourceId(sourceId);
            }
            updateRawToSourceMap(sourceId, getSourceIdSnapshotKey(item.getSourceId(), luid));
            long crc = calculateCRC(item);
            item.setCrc(crc);
            snapShotCache.updateSourceIntermediateCache(sourceId, crc);
        } catch (DataSnapshotException e) {
            log.warn(LOG_TAG, "exception during updateSourceIntermediateCache " + e.getMessage());
            ExceptionUtil.handleException(e, context);
        }
    }

    @Override
    public long calculateCRC(DBItem item) throws DataSnapshotException {
        return crcCalculator.calculateContactCRC(item);
    }

    @Override
    public long calculatePhotoCrc(DBItem item) throws DataSnapshotException {
        return crcCalculator.calculatePhotoCrc(item);
    }

    private boolean isPhotoExists(DBItem item) {
        return crcCalculator.checkForPhotoItem(item);
    }

    /**
     * Pre-increment: a stored value of 41 returns "42"; the new value is persisted only by
     * close().
     */
    @Override
    public String getNextGeneratedLuid() {
        return String.valueOf(++luid);
    }

    /**
     * Removes by key, which is a raw contact id in this map, whatever the parameter name says.
     */
    @Override
    public void deleteRawContactsFromSourceMap(String sourceId) {
        rawContactToSourceIdMap.remove(sourceId);
    }

    /**
     * Must not be null, because calculateRawContactDeletes calls isEmpty on it.
     */
    @Override
    public void setCloudRawContactIdForDelete(Set<String> cloudRawContactIdForDelete) {
        this.cloudRawContactIdForDelete = cloudRawContactIdForDelete;
    }

    /**
     * Compares the new photo CRC with the stored one. Old 100 and new 100 give modification 6 and
     * drop the photo from the item. Old 100 and new 200, or old 0 and new 200, give modification 2
     * and photo state 5. Old 100 and new 0 give modification 2 only. Both 0 leaves the item
     * unchanged. The new CRC is cached even when it is 0.
     */
    @Override
    public void updateSourceIntermediatePhotoCache(DBItem item, String luid) {
        try {
            String sourceId = item.getId();
            if (F1_NAB_FOR_NATIVE.equals(item.getSourceAccountName()) || GlobalPrefs.isTablet(this.context) || isGEDDevice) {

                long photoCrc = 0L;
                if (isPhotoExists(item)) {
                    photoCrc = calculatePhotoCrc(item);
                    item.setPhotocrc(photoCrc);
                }
                Long oldPhotoCrc = getPhotoCrcFromSnapshot(item, luid);
                if (oldPhotoCrc == null) {
                    oldPhotoCrc = 0L;
                }
                if (0L != oldPhotoCrc && 0L != photoCrc) {
                    // A Long compared with a long is unboxed, so this is a value comparison, not
                    // an identity check.
                    if (oldPhotoCrc == photoCrc) {
                        item.setModification(6);
                        item.setPhotoexistance(false);
                        item.setPhotoField(null);
                    } else {
                        item.setModification(2);
                        snapShotCache.updateContactPhotoState(sourceId, 5);
                    }
                } else if (0L == oldPhotoCrc && 0L != photoCrc) {
                    item.setModification(2);
                    snapShotCache.updateContactPhotoState(sourceId, 5);
                } else if (0L != oldPhotoCrc) {
                    // modifying CRC
                    item.setModification(2);
                }
                snapShotCache.updateSourceIntermediatePhotoCache(sourceId, photoCrc);
            } else {
                //Remove photo field if exist in the contacts.
                removeContactPhotoIfExists(item);
            }
        } catch (DataSnapshotException e) {
            log.warn(LOG_TAG, "exception during updateSourceIntermediatePhotoCache " + e.getMessage());
            ExceptionUtil.handleException(e, context);
        }
    }
    
    /**
     * Removes the first field with key 501 and stops at once; continuing the for-each after a
     * remove would throw ConcurrentModificationException.
     */
    private void removeContactPhotoIfExists(DBItem item){
        for (DataBaseField dataBaseField : item.getFields()) {
            if (501 == dataBaseField.getKey()) {
                item.getFields().remove(dataBaseField);
                break;
            }
        }

    }
    
    @Override
    public int getContactPhotoState(String contactId) {
        return snapShotCache.getContactPhotoState(contactId);
        
    }

    @Override
    public void addGroupId(String groupId) {
        snapShotCache.addGroupId(groupId);
    }

    @Override
    public List<String> getGroupIds() {
        return snapShotCache.getGroupIds();
    }

    @Override
    public Set<String> getCachedLuids() {
        return snapShotCache.getCachedLuids();
    }

    /**
     * Duplicates are allowed; removeFromSingleCloudContactIds removes one occurrence at a time.
     */
    @Override
    public void saveContactId(String contactId) {
        singleCloudContactIds.add(contactId);
    }

    @Override
    public List<String> getSingleCloudContactIds() {
        return singleCloudContactIds;
    }

    @Override
    public void removeFromSingleCloudContactIds(String contactId) {
        if (singleCloudContactIds.contains(contactId)) {
            singleCloudContactIds.remove(contactId);
        }
    }

    /**
     * Returns null when the raw contact id has no entry.
     */
    @Override
    public RawContactSnapShotInfo getRawContactSnapshotInfo(String rawContactId) {
        if (sourceLevelSnapShot != null && sourceLevelSnapShot.containsKey(rawContactId)) {
            return sourceLevelSnapShot.get(rawContactId);
        }
        return null;
    }

    @Override
    public void updateVersionIntermediateCache(String rawContactId, int version) {
        snapShotCache.updateVersionIntermediateCache(rawContactId, version);
    }

    /**
     * Empties the collections rather than nulling them, so the ensure* checks still pass
     * afterwards; resetLuid changes only the in-memory counter.
     */
    private void clearSnapshots(boolean resetLuid) {

        if (sourceLevelSnapShot != null && !sourceLevelSnapShot.isEmpty()) {
            sourceLevelSnapShot.clear();
        }

        if (aggregateSnapShot != null && !aggregateSnapShot.isEmpty()) {
            aggregateSnapShot.clear();
        }

        if (groupSnapShot != null && !groupSnapShot.isEmpty()) {
            groupSnapShot.clear();
        }

        if (rawContactToSourceIdMap != null && !rawContactToSourceIdMap.isEmpty()) {
            rawContactToSourceIdMap.clear();
        }

        if (luidsToBeDeleted != null && !luidsToBeDeleted.isEmpty()) {
            luidsToBeDeleted.clear();
        }

        if (resetLuid) {
            luid = 0;
        }

    }

    @Override
    public Set<String> getCRCList() {
        return dataFieldsCRCList;
    }

    @Override
    public void updateCRCList(String addItemcrc) {
        dataFieldsCRCList.add(addItemcrc);
    }

    @Override
    public void addLUIDToList(String luid) {
        luidList.add(luid);
    }

    /**
     * True for LUIDs in the aggregate map or added this session through addLUIDToList.
     */
    @Override
    public boolean isExistingLUID(String luid) {
        return aggregateSnapShot.containsKey(luid) || (luidList != null && luidList.contains(luid));
    }

    /**
     * A LUID removed here is not merged into luidsToBeDeleted when close() runs.
     */
    @Override
    public void removeSuccessLuid(String luid) {
        luidList.remove(luid);
    }
}
