/*
 * The tests reach the share cache provider only through the application's ContentResolver, using
 * the shares URI from CsDbSchema and a members URI under the com.minonia.cscontentprovider
 * authority. They insert shares and members, query whole lists, single ids and selections, delete
 * and update, and apply batches. changesOf registers an observer on the whole authority, and each
 * test that needs it idles the main looper before reading the count.
 */
package com.bridato.syncdrive.android.model.cs.db.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.minonia.mockable.android.net.UriUtils;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The share cache provider, as the manifest declares it and SyncDrive injects it, through the app's content resolver. */
@RunWith(RobolectricTestRunner.class)
public class CsContentProviderTest {

    /**
     * Every share is inbound. Its last_modified_date decides where it falls in the default listing
     * order.
     */
    private static ContentValues share(String uid, String modified) {
        ContentValues v = new ContentValues();
        v.put("share_uid", uid);
        v.put("direction", "inbound");
        v.put("last_modified_date", modified);
        return v;
    }

    /**
     * A member points to its share through share_uid, so the selection below can list the members
     * of one share.
     */
    private static ContentValues member(String uid, String shareUid) {
        ContentValues v = new ContentValues();
        v.put("_uid", uid);
        v.put("share_uid", shareUid);
        v.put("membership_status", "INVITED");
        return v;
    }

    @Test
    public void sharesAndMembersAreStoredListedAndDeletedWithOneNotification() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        CsDbSchema schema = new CsDbSchema(new UriUtils());
        Uri shares = new CsDbSchema.Shares(schema).getContentUri();
        Uri members = Uri.parse("content://com.minonia.cscontentprovider/members");

        resolver.insert(shares, share("101", "2026-01-01T10:00:00Z"));
        // 102 has the later modified date, so it comes first in the listing below.
        resolver.insert(shares, share("102", "2026-03-01T10:00:00Z"));
        resolver.insert(shares, new ContentValues()); // nothing to store: skipped
        // bulkInsert returns the number of rows stored: both members.
        assertEquals(2, resolver.bulkInsert(members,
                new ContentValues[] {member("m1", "101"), member("m2", "101")}));

        try (Cursor c = resolver.query(shares, new String[] {"share_uid"}, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("102", c.getString(0)); // newest change first
        }
        // A share uid appended to the shares URI selects that one share.
        try (Cursor c = resolver.query(Uri.withAppendedPath(shares, "101"), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = resolver.query(members, null, "share_uid = ?", new String[] {"101"}, null)) {
            assertEquals(2, c.getCount());
        }

        // The observer is registered after the inserts, so only the changes from here on are
        // counted.
        final int[] changes = changesOf(resolver);
        assertEquals(1, resolver.delete(Uri.withAppendedPath(shares, "102"), null, null));
        // 102 is already gone, so the second delete removes nothing and returns 0.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(shares, "102"), null, null));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The two delete calls, one of which removed nothing, end with a single counted change.
        assertEquals(1, changes[0]);

        // an id URI is no update target: logged, nothing changed
        ContentValues viewed = new ContentValues();
        viewed.put("is_viewed", 1);
        assertEquals(0, resolver.update(Uri.withAppendedPath(shares, "101"), viewed, null, null));
        // The same values through the base URI with a selection on share_uid update share 101.
        assertEquals(1, resolver.update(shares, viewed, "share_uid = ?", new String[] {"101"}));

        try {
            // A path the provider does not know throws IllegalArgumentException, and the message
            // names the path.
            resolver.query(Uri.parse("content://com.minonia.cscontentprovider/unknown"), null, null, null, null);
            fail("unknown path");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("unknown"));
        }
    }

    @Test
    public void deletingOneShareWithAnOrSelectionKeepsTheOtherShares() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri shares = new CsDbSchema.Shares(new CsDbSchema(new UriUtils())).getContentUri();
        resolver.insert(shares, share("201", "2026-01-01T10:00:00Z"));
        resolver.insert(shares, share("202", "2026-02-01T10:00:00Z"));

        // The OR selection alone matches both shares. The count of 1 and the surviving 202 show
        // that the id in the URI limits the delete.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(shares, "201"),
                "direction = ? OR direction = ?", new String[] {"outbound", "inbound"}));
        try (Cursor c = resolver.query(shares, new String[] {"share_uid"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("202", c.getString(0));
        }
    }

    @Test
    public void storingAShareNotifiesTheShareListsAndAnEmptyBatchDoesNothing() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri shares = new CsDbSchema.Shares(new CsDbSchema(new UriUtils())).getContentUri();
        // The observer is registered before the insert, so the insert's notification is counted.
        final int[] changes = changesOf(resolver);

        assertNotNull(resolver.insert(shares, share("301", "2026-01-01T10:00:00Z")));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, changes[0]);

        // An empty batch gives an empty result array.
        assertEquals(0, resolver.applyBatch("com.minonia.cscontentprovider", new ArrayList<>()).length);
    }

    @Test
    public void aBatchMarkedSynchronousStoresItsOperations() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri shares = new CsDbSchema.Shares(new CsDbSchema(new UriUtils())).getContentUri();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(
                Uri.parse("content://com.minonia.cscontentprovider/SYNCHRONOUS")).build());
        batch.add(ContentProviderOperation.newInsert(shares).withValues(share("401", "2026-01-01T10:00:00Z")).build());

        // Two operations go in but one result comes back. The query below confirms the share
        // itself was stored.
        assertEquals(1, resolver.applyBatch("com.minonia.cscontentprovider", batch).length);
        try (Cursor c = resolver.query(shares, new String[] {"share_uid"}, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /** how many times the provider has told its observers of a change since this call */
    private static int[] changesOf(ContentResolver resolver) {
        // The count lives in a one-element array so the anonymous observer can increment it and
        // the caller can read it. Passing true counts changes to any path under the authority.
        final int[] changes = {0};
        resolver.registerContentObserver(Uri.parse("content://com.minonia.cscontentprovider"), true,
                new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        return changes;
    }
}
