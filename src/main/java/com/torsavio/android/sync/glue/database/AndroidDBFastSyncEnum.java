/*
 * Lists the contacts that changed since the last snapshot for an incremental sync, building on the
 * parent's fDatabase, snapShot, fFetchedItem and isPhotoDisabled. Each hasMoreElements call
 * fetches one item in a fixed order. Added or modified aggregates are read from the DAO cursor
 * first; once that cursor runs out, deletes follow for aggregates the snapshot reports missing,
 * then for bad or duplicate LUIDs. In a check-only run, meaning not an actual sync while
 * client_check_only_real_modifications is true, it instead only answers whether anything changed
 * and fetches no item. Modification codes are 0 unchanged, 1 add, 2 replace and 3 delete; raw
 * contacts also use 6 and 7 for photo changes.
 */
package com.torsavio.android.sync.glue.database;

import android.content.Context;

import com.torsavio.android.dsp.SimpleDb.SharedPreferenceDocumentStore;
import com.torsavio.android.dsp.SimpleDb.Treasure;
import com.torsavio.android.sync.glue.database.snapshot.RawContactSnapShotInfo;
import com.torsavio.android.sync.glue.database.snapshot.SnapShot;
import com.torsavio.android.utils.Utils;
import com.torsavio.syncml.sdk.OperationCancelledException;
import com.torsavio.syncml.sdk.database.AggregatedDBItem;
import com.torsavio.syncml.sdk.database.DBItem;
import com.torsavio.syncml.sdk.database.DatabaseException;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.torsavio.syncml.sdk.utils.ExceptionUtil;
import com.minonia.android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AndroidDBFastSyncEnum extends AndroidDBFullSyncEnum {
    /**
     * Filled once, on the first call that finds the cursor exhausted; the iterator below keeps its
     * place across hasMoreElements calls.
     */
    private Set<String> deletedIds;

    private Iterator<String> deletedIdsIterator;

    protected Log log;

    private boolean mIsActualSync;

    /**
     * Set only for an actual sync; constructDeleteItemForBadLuid takes entries out one per call.
     */
    private Set<String> luidsTobeDeleted;
    private static final String LOG_TAG = AndroidDBFastSyncEnum.class
            .getSimpleName();
    /**
     * LUIDs in this set are reported as replaced once any of their raw contacts is processed,
     * whatever their checksums say.
     */
    private Set<String> forceSyncContactsLuid;
    /**
     * Boolean.valueOf gives true only for the text "true" in any letter case, so the stored
     * default "true" turns the check-only mode on.
     */
    private boolean mCheckOnlyRealModifications;
    private Context androidContext;
    /**
     * On such a device photo CRCs are compared for every account, not only F1-NAB.
     */
    private boolean isGEDDevice = false;
    ExceptionUtil exceptionUtil;

    public AndroidDBFastSyncEnum(BaseDatabase db, SnapShot snapShot,
            Context context, boolean isActualSync, Log log) {
        super(db, snapShot, context);

        this.log = log;
        mIsActualSync = isActualSync;
        // check if device is GED
        isGEDDevice = Utils.isGedDevice(context);
        // Outside an actual sync both sets stay null, which turns off the bad-LUID deletes and
        // forced replaces.
        if (mIsActualSync) {
            luidsTobeDeleted = snapShot.getLuidsToBeDeleted();
            forceSyncContactsLuid = snapShot.getForceSyncContactsLuid();
        }
        SharedPreferenceDocumentStore simpleDB = Treasure.open(context, "DocumentStore");
        mCheckOnlyRealModifications = Boolean
                .valueOf(simpleDB
                        .getString("client_check_only_real_modifications", "true"));
        androidContext = context;
        exceptionUtil = ExceptionUtil.getInstance();
    }

    @Override
    public boolean hasMoreElements() throws DatabaseException,
            OperationCancelledException {
        // Cleared first so a call that finds nothing never leaves the previous item in place.
        fFetchedItem = null;
        if (!mIsActualSync && mCheckOnlyRealModifications) {
            boolean isThereAnyAdditionsOrModifications = false;
            try {
                isThereAnyAdditionsOrModifications = isThereAnyContactActuallyModified();
            } catch (Exception e) {
                log.warn(LOG_TAG,
                        "exception during isThereAnyContactActuallyModified "
                                + e.getMessage());
                ExceptionUtil.reportException(e, androidContext);
            } finally {
                // Because the return is in finally, an exception is logged and reported and the
                // answer stays false.
                return isThereAnyAdditionsOrModifications;
            }

        } else {
            fFetchedItem = constructModifiedAggregateDBItem();
            // Reading deleted Items from Snapshot , if no other updated items
            // are found
            if (fFetchedItem == null) {
                // Deleted ids are worked out only after the cursor is exhausted, when every
                // surviving aggregate has already cached its LUID and can be skipped.
                ensureDeletedItemsArePopulated();
                fFetchedItem = constructDeletedItem();
            }

            // Reading if there is any LUID with empty SoucrceIDs ( Including
            // BAD LUIDs ).
            if (fFetchedItem == null) {
                fFetchedItem = contructDeleteItemForBadLuid();
            }

            if (fFetchedItem != null) {
                return true;
            }
            return false;
        }

    }

    private AggregatedDBItem constructModifiedAggregateDBItem()
            throws DatabaseException {
        AggregatedDBItem dbItem;
        // Loops past aggregates that have no raw contacts, were already handled, or turn out
        // unchanged, and returns null only when the DAO cursor ends.
        while (true) {
            dbItem = fDatabase.getDAO().getNextDBItemWithoutFields();
            if (dbItem == null) {
                return null;
            }
            String aggregateID = dbItem.getId();
            if (dbItem.getDataBaseItemList().isEmpty()) {
                continue;
            }
            String LUID = null;
            if (aggregateID != null) {
                // A null LUID means the snapshot has never seen this aggregate, so it is treated
                // as an add below.
                LUID = snapShot.getLUIDFromAggregateSnapshot(aggregateID);
                // LUID will be present in Cached Luids.If it is an overwritten
                // LUID
                if ((LUID != null)
                        && snapShot.getCachedLuids().contains(LUID)) {
                    // Skip this aggregateId, which has been already cached
                    continue;
                }

                snapShot.cacheContactItem(aggregateID);
            }

            determineIfAddOrMod(dbItem, LUID);
            // check where the checksum has changed and then send it for update
            // or
            // add operation.
            if (dbItem.modification() != 0) {
                break;
            }
        }
        return dbItem;
    }

    private boolean isThereAnyContactActuallyModified() {
        // Entries are id to {version, "crc_photoCrc"}; each raw contact found unchanged is
        // removed, so whatever is left at the end was not found by the cursor.
        Map<String, String[]> rawContactIds = snapShot.getRawContactIdCrcMap();
        DBItem dbItem;

        try {
            while (true) {

                dbItem = fDatabase.getDAO()
                        .getNextDBItemUsingRawContactCursor();
                if (dbItem == null) {
                    break;
                }
                String aggregateID = dbItem.getId();
                // Raw contacts without a source account are not compared at all.
                if (dbItem.getSourceAccountName() != null) {
                    if (rawContactIds.get(aggregateID) == null) {
                        return true;
                    }

                    // Check if ContactVersion is same
                    String snapshotRawContVersion = rawContactIds
                            .get(aggregateID)[0];
                    // Same version as the snapshot means unchanged without computing any CRC.
                    String DBRawContVersion = String.valueOf(dbItem
                            .getVersion());
                    if ((snapshotRawContVersion != null)
                            && snapshotRawContVersion
                                    .equals(DBRawContVersion)) {
                        rawContactIds.remove(aggregateID);
                        continue;
                    }

                    long crc = snapShot.calculateCRC(dbItem);
                    long photoCrc = 0;
                    if ("F1-NAB".equals(dbItem.getSourceAccountName())
                            || isGEDDevice) {
                        if (dbItem.getPhotoField() != null) {
                            photoCrc = snapShot.calculatePhotoCrc(dbItem);
                        }
                    }
                    // For example, a field CRC of 12345 with no photo CRC gives "12345_0", which
                    // has to equal the stored text exactly.
                    String crcString = (new StringBuilder()).append(crc)
                            .append("_").append(photoCrc).toString();
                    if (rawContactIds.get(aggregateID)[1] != null
                            && rawContactIds.get(aggregateID)[1]
                                    .equals(crcString)) {
                        rawContactIds.remove(aggregateID);
                        continue;
                    }
                    return true;
                }
            }
        } catch (DatabaseException | DataSnapshotException e) {
            log.warn(LOG_TAG,
                    "exception during isThereAnyContactActuallyModified "
                            + e.getMessage());
            ExceptionUtil.reportException(e, androidContext);
        }

        // Leftover snapshot entries mean raw contacts disappeared, so the answer is true; after a
        // caught exception, entries not yet checked also lead here and give true.
        if (!rawContactIds.isEmpty()) {
            return true;
        }
        return false;
    }

    private void determineIfAddOrMod(AggregatedDBItem dbItem, String LUID)
            throws DatabaseException {
        // A blank LUID counts the same as a missing one.
        if ((LUID == null) || (LUID.trim().isEmpty())) {
            contactIsAdded(dbItem);
        } else {
            contactIsModified(dbItem, LUID);
        }
    }

    private void ensureDeletedItemsArePopulated() {
        if (deletedIds == null) {
            // getMissingItems returns null on failure, in which case it is tried again on the next
            // call.
            deletedIds = getMissingItems();
        }

        if (deletedIdsIterator == null && deletedIds != null) {
            deletedIdsIterator = deletedIds.iterator();
        }
    }

    private AggregatedDBItem constructDeletedItem() {
        // These handles deleted items.

        if (deletedIdsIterator != null) {
            String aggregateID;
            String LUID;
            // Skips ids whose LUID is already cached, meaning it was sent as an add or
            // modification or as an earlier delete in this run.
            do {

                if (!deletedIdsIterator.hasNext()) {
                    return null;
                }

                aggregateID = deletedIdsIterator.next();
                LUID = snapShot.getLUIDFromAggregateSnapshot(aggregateID);

            } while (snapShot.getCachedLuids().contains(LUID));

            AggregatedDBItem deletedAggregatedDBItem = new AndroidAggregatedDBItem();
            deletedAggregatedDBItem.setLUID(LUID);
            // Caching the LUID stops the same delete from being produced twice.
            snapShot.cacheLuid(LUID);
            deletedAggregatedDBItem.setModification(3);
            return deletedAggregatedDBItem;
        } else {
            return null;
        }
    }

    private AggregatedDBItem contructDeleteItemForBadLuid() {

        if (luidsTobeDeleted != null) {
            log.verboseFormat(LOG_TAG, "Dedupe or BadLuid to delete :: "
                    + luidsTobeDeleted);
            if (luidsTobeDeleted.iterator().hasNext()) {

                AggregatedDBItem deletedAggregatedDBItem = new AndroidAggregatedDBItem();
                // Each call takes one entry and removes it, so the set empties one delete at a
                // time.
                String LUID = luidsTobeDeleted.iterator().next();
                deletedAggregatedDBItem.setLUID(LUID);
                deletedAggregatedDBItem.setModification(3);
                luidsTobeDeleted.remove(LUID);

                return deletedAggregatedDBItem;
            }
        }
        return null;
    }

    private Set<String> getMissingItems() {
        Set<String> missingItems = null;
        try {
            missingItems = snapShot.findDeletedItems();
        } catch (DataSnapshotException e) {
            // A failure is only printed; the caller gets null and no deletes are produced this
            // time.
            e.printStackTrace();
        }
        return missingItems;
    }

    private void contactIsAdded(AggregatedDBItem dbItem)
            throws DatabaseException {

        String LUID = snapShot.getNextGeneratedLuid();
        dbItem.setModification(1);
        // The LUID is set before the source loop because that loop stores each raw contact under
        // dbItem.getLUID().
        dbItem.setLUID(LUID);
        snapShot.cacheLuid(LUID);
        updateSnapShotForEachSource(dbItem);
        snapShot.addLUIDToList(dbItem.getLUID());
    }

    private void updateSnapShotForEachSource(AggregatedDBItem dbItem)
            throws DatabaseException {

        // Every raw contact is loaded in full and recorded as a new source under this LUID; when
        // several have photos, the last one's bytes end up on the aggregate.
        for (DBItem contactItem : dbItem.getDataBaseItemList()) {
            fDatabase.getDAO().fillDatabaseItemFields(contactItem,
                    dbItem.getId());
            contactItem.setSourceId(contactItem.getId());
            snapShot.updateSourceIntermediateCache(contactItem, dbItem.getLUID());
            snapShot.updateVersionIntermediateCache(contactItem.getId(),
                    contactItem.getVersion());
            if(!isPhotoDisabled){
                snapShot.updateSourceIntermediatePhotoCache(contactItem, dbItem.getLUID());
                if (contactItem.isPhotoExists()) {
                    dbItem.setPhotoBinary(contactItem
                            .getPhotoField().getBinaryValue());
                }
            }
            snapShot.cacheRawContactItem(contactItem.getId());
            contactItem.setModification(1);
        }
    }

    private void contactIsModified(AggregatedDBItem dbItem, String LUID)
            throws DatabaseException {
        dbItem.setLUID(LUID);
        DBItem contactItem;

        List<DBItem> contactItems = dbItem.getDataBaseItemList();

        /*
         * if a source found in snapshot isn't found in contactItems, the
         * contact is marked as modified.
         */
        List<String> sources = snapShot
                .getAllRawContactsIdsBasedOnLuid(LUID);

        for (int i = 0; i < contactItems.size(); ++i) {

            contactItem = contactItems.get(i);
            addOrModifyContactItem(contactItem, dbItem.getId(), LUID);
            snapShot.cacheRawContactItem(contactItem.getId());
            if (sources != null) {
                sources.remove(contactItem.getId());
            }

            boolean forceSyncContact = false;
            if (forceSyncContactsLuid != null
                    && forceSyncContactsLuid.contains(LUID)) {
                forceSyncContact = true;
            }

            // The first change found sets the aggregate to replace; later raw contacts still go
            // through the checks so their caches and photo data are updated.
            if (isItemModified(dbItem, contactItem) || forceSyncContact) {
                dbItem.setModification(2);
                snapShot.cacheLuid(LUID);

            }

        }

        // A source that disappeared makes the aggregate a replace even when every remaining raw
        // contact is unchanged.
        if (sources != null && !sources.isEmpty()) {
            dbItem.setModification(2);
            snapShot.cacheLuid(LUID);
            return;
        }

    }

    private boolean isItemModified(AggregatedDBItem dbItem, DBItem contactItem) {
        boolean delFlag = false;
        int modification = contactItem.modification();

        /*
         * if photo got updated ,we need to mark the photo status as
         * PHOTO_DELETED.
         * This is important because we have photoStatus.delete==6 and
         * ItemStatus.delete==3
         */
        if (6 == modification
                || 7 == modification) {
            dbItem.setPhotoStatus(6);
        } 
        else if ((1 == modification || 2 == modification) 
                && contactItem.isPhotoExists()) {
                dbItem.setPhotoBinary(contactItem.getPhotoField().getBinaryValue());       
        }

        // Returns true only while the aggregate is still 0 and the raw code is non-zero and not 7;
        // for example, a raw 7 changes only the photo status and leaves the aggregate at 0.
        if ((dbItem.modification() == 0)
                && (modification != 0)) {
            if (7 != modification) {
                delFlag = true;
            }
        }

        return delFlag;
    }

    private void addOrModifyContactItem(DBItem contactItem,
            String aggregateId, String LUID) throws DatabaseException {
        Long crcSnapshotItem;
        try {
            crcSnapshotItem = snapShot.getItemCrcFromSnapshot(contactItem,
                    LUID);
            // No CRC, or a CRC of 0, means this raw contact is new under this LUID.
            if (crcSnapshotItem == null || 0 == crcSnapshotItem) {
                contactSourceAdded(contactItem, aggregateId, LUID);
            } else {
                contactSourceModified(contactItem, crcSnapshotItem,
                        aggregateId, LUID);
            }
        } catch (DataSnapshotException e) {
            // The error id joins the LUID and raw contact id, for example "L5_42".
            throw new DatabaseException("failed to check item modification", e,
                    LUID + "_" + contactItem.getId());
        }

    }

    protected void contactSourceModified(DBItem contactItem,
            Long snapshotItemCrc, String aggregateId, String LUID)
            throws DatabaseException, DataSnapshotException {

        contactItem
                .setSourceId(snapShot.getSourceId(contactItem.getId()));

        List<String> groupIds = snapShot.getGroupIds();
        RawContactSnapShotInfo rawContactSnapshotInfo = snapShot
                .getRawContactSnapshotInfo(contactItem.getId());
        int snapshotVersion = rawContactSnapshotInfo.getVersion();
        long snapshotRawCrc = rawContactSnapshotInfo.getCrc();
        int contactItemVersion = contactItem.getVersion();
        snapShot.updateVersionIntermediateCache(contactItem.getId(),
                contactItemVersion);

        // Check if ContactVersion is same
        if ((snapshotVersion == contactItemVersion)
                && (groupIds == null || groupIds.isEmpty())) {
            // Photo does not affect item version,so photo comparison for
            // photo status update, so check for a difference in photo
            if (!isPhotoDisabled && ("F1-NAB".equals(contactItem.getSourceAccountName())||isGEDDevice)) {
                long photoCrc = snapShot.getPhotoCrcFromSnapshot(
                        contactItem, LUID);
                // A non-zero photo CRC from the snapshot marks the raw contact 7, which
                // isItemModified turns into photo status 6.
                if (0 != photoCrc) {
                    contactItem.setModification(7);
                }
            }
        } else {
            fDatabase.getDAO().fillDatabaseItemFields(contactItem,
                    aggregateId);
            snapShot.updateSourceIntermediateCache(contactItem, LUID);

            // Check if GroupName changed for F1-NAB Sources
            boolean isGroupNameModified = false;
            // Uses the fields just loaded by fillDatabaseItemFields, which include the raw
            // contact's group ids.
            isGroupNameModified = isGroupNameModified(groupIds, contactItem);
            long rawCrc = contactItem.getCrc();
            if (!isPhotoDisabled) {
                snapShot.updateSourceIntermediatePhotoCache(contactItem, LUID);
            }
            // A changed field CRC or group match gives replace (2), unless the raw contact is
            // already marked 6.
            if (((rawCrc != snapshotRawCrc) || (isGroupNameModified))
                    && (contactItem.modification() != 6)) {
                contactItem.setModification(2);
            } else {

                if (contactItem.getSourceAccountName() != null
                        && contactItem.getSourceAccountName().contains("@gmail.com")) {

                    // For a Gmail account whose CRC is unchanged, on a device that is not GED, the
                    // loaded fields are dropped from the raw contact.
                    if (rawCrc == snapshotRawCrc && !isGEDDevice) {
                        contactItem.setFields(null);
                    }

                }

            }
        }
    }

    private boolean isGroupNameModified(List<String> groupIds,
            DBItem contactItem) {
        // Only F1-NAB sources count; true as soon as any snapshot group id is among the contact's
        // groups, for example snapshot ["g1"] and contact ["g1","g2"].
        if ("F1-NAB".equals(contactItem.getSourceAccountName())) {
            List<String> existingGroups = contactItem.getGroupIds();
            if (groupIds != null && !groupIds.isEmpty()) {
                for (String str : groupIds) {
                    if (existingGroups != null
                            && existingGroups.contains(str)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void contactSourceAdded(DBItem contactItem, String aggregateId, String LUID)
            throws DatabaseException {

        // A new source uses its own raw contact id as source id and records the same caches as
        // updateSnapShotForEachSource, then is marked 1.
        contactItem.setSourceId(contactItem.getId());
        fDatabase.getDAO().fillDatabaseItemFields(contactItem, aggregateId);
        snapShot.updateSourceIntermediateCache(contactItem, LUID);
        snapShot.updateVersionIntermediateCache(contactItem.getId(),
                contactItem.getVersion());
        if(!isPhotoDisabled)
            snapShot.updateSourceIntermediatePhotoCache(contactItem, LUID);
        contactItem.setModification(1);
    }

}
