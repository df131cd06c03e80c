package com.torsavio.android.sync.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torsavio.android.sync.provider.Dataclasses;
import com.torsavio.android.sync.provider.Settings;

/**
 * Static helpers for the Settings and Dataclasses providers. The class has no instances.
 */
public final class ContentProviderUtils {

    private ContentProviderUtils() {
    }

    /**
     * Remove a key from the given values.
     *
     * @param contentValues - Values to change.
     * @param name          - Key name to remove.
     * @return the same values without the key.
     */
    public static ContentValues excludeCertainContentValue(ContentValues contentValues, String name) {

        // Changes the caller's object in place. The return value is that same object.
        contentValues.remove(name);
        return contentValues;
    }

    /**
     * Create or update a setting in the Settings content provider.
     *
     * @param contentResolver resolver used to access the provider
     * @param name            name of the setting
     * @param val             Do nothing if null, otherwise will store the result of val.toString() in the content provider.
     */
    public static void createOrUpdateSetting(ContentResolver contentResolver, String name, Object val) {
        // A null value is a no-op, so this method cannot clear a setting.
        if (val != null) {
            final ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("value", val.toString());
            // Every write sets type "0" and dirty "1", overwriting these fields on an existing
            // row.
            values.put("type", "0");
            values.put("dirty", "1");

            Cursor cursor1 = Settings.SettingsTable.readSettingByName(contentResolver, name);
            // An existing row is updated by name, otherwise a row is inserted. The cursor is not
            // closed if the update or insert throws.
            if (cursor1 != null && cursor1.moveToFirst()) {
                Settings.SettingsTable.updateSettingByName(contentResolver, name, values);
            } else {
                contentResolver.insert(Settings.SettingsTable.CONTENT_URI, values);
            }
            if (cursor1 != null) {
                cursor1.close();
            }
        }
    }

    /**
     * Upserts the statistics row for a dataclass and account. Any negative argument is left out of
     * the values, so an update keeps the stored column. For example, status 3, time t and -1
     * everywhere else write only last_sync_status, last_sync_time and account_name.
     */
    public static void synchronizeDataclass(ContentResolver contentResolver, String dataclassName, String accountName, int lastSyncStatus, long lastSyncTime, long lastSuccessSyncTime, int syncedItemsCount, int totalItemsCount, int pendingItemsCount) {

        final ContentValues values = new ContentValues();
        if (0 <= lastSyncTime) {
            values.put("last_sync_time", lastSyncTime);
        }
        if (0 <= lastSyncStatus) {
            values.put("last_sync_status", lastSyncStatus);
        }
        if (0 <= syncedItemsCount) {
            values.put("synced_items_count", syncedItemsCount);
        }
        if (0 <= totalItemsCount) {
            values.put("total_items_count", totalItemsCount);
        }
        if (0 <= pendingItemsCount) {
            values.put("pending_items_count", pendingItemsCount);
        }
        if (0 <= lastSuccessSyncTime) {
            values.put("last_success_sync_time", lastSuccessSyncTime);
        }
        if (accountName != null) {
            values.put("account_name", accountName);
        }

        // Look up whether a statistics row already exists.
        final String[] projection = new String[]{"_id"};
        final String selection = "dataclass_name=?and account_name=?";
        final String[] selectionArgs = new String[]{dataclassName, accountName};
        Cursor cursor = null;
        // rowId 0 means no row was found, so a row whose _id is 0 would be inserted again.
        int rowId = 0;

        try {
            cursor = contentResolver.query(Dataclasses.DataclassStatistics.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                // Only the first matching row's id is read.
                if (cursor.moveToNext()) {
                    rowId = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Insert if not found, otherwise update.
        if (rowId == 0) {
            // dataclass_name is put only on insert. An update selects by it instead.
            values.put("dataclass_name", dataclassName);
            contentResolver.insert(Dataclasses.DataclassStatistics.CONTENT_URI, values);
        } else {
            // The update matches by name and account, not by the id found, so every matching row
            // is changed.
            contentResolver.update(Dataclasses.DataclassStatistics.CONTENT_URI, values, "dataclass_name=? and account_name=?", selectionArgs);
        }
    }

    public static void createOrUpdateDataclassSettings(ContentResolver contentResolver,
                                                       String dataclassName, boolean enabled, boolean isSyncAuto, String endPointURL, String accountName) {

        final ContentValues values = new ContentValues();
        final String selection;
        final String[] selectionArgs;

        values.put("dataclass_name", dataclassName);
        values.put("enabled", enabled ? "1" : "0");
        values.put("sync_auto", isSyncAuto ? "1" : "0");
        values.put("sync_url", endPointURL);
        // Settings rows written here are marked clean, unlike createOrUpdateSetting, which marks
        // them dirty.
        values.put("dirty", "0");
        values.put("account_name", accountName);

        // Look up whether a settings row already exists.
        String[] sProjectionIn = new String[]{"_id"};
        selection = "dataclass_name=? and account_name=?";
        selectionArgs = new String[]{dataclassName, accountName};

        int rowId = 0;

        Cursor cursor = contentResolver.query(Dataclasses.DataclassSettings.CONTENT_URI, sProjectionIn, selection, selectionArgs, null);
        if (cursor != null && cursor.moveToNext()) {
            rowId = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        if (cursor != null) {
            cursor.close();
        }

        // insert or update
        if (rowId > 0) {
            //row exist, update it
            contentResolver.update(Dataclasses.DataclassSettings.CONTENT_URI, values, "_id=?", new String[]{Integer.toString(rowId)});
        }
        // Create the new row
        else {
            contentResolver.insert(Dataclasses.DataclassSettings.CONTENT_URI, values);
        }
    }

    /**
     * Reset the dirty flag of a dataclass.
     *
     * @param contentResolver resolver used to access the provider
     * @param dataclassName   name of the dataclass
     */
    public static void resetDataclassDirtyFlag(ContentResolver contentResolver, String dataclassName) {
        final ContentValues values = new ContentValues();
        values.put("dirty", "0");
        // Clears the dirty flag on every row of this dataclass, whatever its account.
        contentResolver.update(Dataclasses.DataclassSettings.CONTENT_URI, values, "dataclass_name=?", new String[]{dataclassName});
    }

    /**
     * @return true if the Settings database has contacts.sync == 1.
     */
    public static boolean isContactsSyncEnabled(Context context) {
        // Only the exact value 1 counts as enabled.
        return 1 == Settings.SettingsTable.getIntSetting(
                context.getContentResolver(), "contacts.sync").intValue();
    }

    /**
     * @return true if the Settings database has app.state == 1.
     */
    public static boolean isCloudAppProvisioned(Context context) {
        // Written as 1 by WsgPostProvisionHandler and as 0 by the PostConfigHandler reset.
        return 1 == Settings.SettingsTable.getIntSetting(context.getContentResolver(), "app.state").intValue();
    }
}
