/*
 * Builds a Transfer from a hand-filled TransferRecord, snapshots it under a user key, loads that
 * key back into the store's records, and rebuilds a Transfer from the first loaded record. The
 * round trip must carry source device type 8 and target device type 0x8000 unchanged. Both
 * Transfers are built from the same MediaItem, so only the record's fields are under test.
 */
package com.altarel.IMP.transfermanager.persistence;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * A download's saved state (the cloud's item to the player's sandbox) read back as the next
 * sign-in restores it.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonTransferStoreTest {

    @Test
    public void aSavedDownloadKeepsBothDeviceTypes() {
        // as the SDK's host does before any transfer
        AppContext.getInstance().setApplication(RuntimeEnvironment.getApplication());
        MediaItem item = new MediaItem();
        item.setPersistentID("p1");
        item.setGlobalPersistentID("g1");
        JsonTransferStore store = new JsonTransferStore();
        // TransferRecord is an inner class, so an instance is created through the store object.
        TransferRestorer.TransferRecord saved = store.new TransferRecord();
        saved.persistentId = "p1";
        saved.globalPersistentId = "g1";
        saved.sourceDevice = "cloud";
        saved.targetDevice = "sandbox";
        // The source and target types are given distinct values, so a round trip that swapped them
        // would fail the comparisons below.
        saved.sourceDeviceType = 8;
        saved.targetDeviceType = 0x8000;
        Transfer download = Transfer.restoreTransfer(saved, item);

        store.snapshot(Collections.singletonList(download), "user1");
        store.load("user1");

        // Reads the record that load put into the store's records, not the one built above.
        assertEquals("the item's device type", 8, store.records.get(0).getSourceDeviceType());
        Transfer restored = Transfer.restoreTransfer(store.records.get(0), item);
        assertEquals(download.getTargetDeviceType(), restored.getTargetDeviceType());
        assertEquals(download.getSourceDeviceType(), restored.getSourceDeviceType());
    }
}
