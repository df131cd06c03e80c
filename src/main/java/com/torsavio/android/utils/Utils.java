package com.torsavio.android.utils;

import android.content.Context;
import android.provider.ContactsContract;

import com.torsavio.android.dsp.SimpleDb.DocumentStore;
import com.torsavio.android.dsp.session.SessionManagerImpl;
import com.torsavio.android.sync.glue.database.snapshot.DataSnapShotImpl;
import com.torsavio.android.sync.glue.utils.AccountConstants;
import com.torsavio.android.sync.utils.ContentProviderUtils;
import com.torsavio.syncml.sdk.lss.DataSnapshotException;
import com.minonia.android.util.Log;

/**
 * Helpers of the contacts sync that look at the app's own state: the GED flag of the session, the
 * cloud app's state, the contacts snapshots and the cloud account's contacts.
 */
public final class Utils {

    private Utils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Whether the device is a GED device, as GED detection stored it in the session.
     */
    public static boolean isGedDevice(Context context) {
        return new SessionManagerImpl(context).getBoolean("is_Device_GED", false);
    }

    /**
     * Whether the cloud app is provisioned (settings app.state 1).
     */
    public static boolean isCloudEnabled(Context context) {
        return ContentProviderUtils.isCloudAppProvisioned(context);
    }

    /**
     * Forgets the contacts snapshots, so the next sync compares every contact again (slow sync).
     */
    public static void resetContactSnapshots(Context context, Log log, DocumentStore documentStore) {
        try {
            DataSnapShotImpl.getInstance(context, log, documentStore).reset();
        } catch (DataSnapshotException e) {
            log.verboseWithThrowable("Utils", "contacts snapshot reset failed", e);
        }
    }

    /**
     * Removes the contacts of the cloud account from the device.
     */
    public static void deleteCloudContacts(Context context) {
        context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                        .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[] {AccountConstants.CLOUD_ACCOUNT_TYPE});
    }
}
