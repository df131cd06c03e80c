/*
 * Names the rows of a key/value settings table behind its own content provider authority, and
 * wraps the resolver calls that read, update and track changes to them. Each setting is one row
 * whose NAME column holds a key such as CONTACTS_SYNC and whose VALUE column holds its value.
 * Writes go through updateSettingByName; rows with DIRTY = 1 can be listed and then cleared with
 * resetModifiedSettingsDirtyFlag. getStringSetting and getIntSetting read the VALUE of the first
 * row matching a key and return null when no row matches.
 */
package com.torsavio.android.sync.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Settings {

	private Settings() {
    }

    public static final class SettingsTable implements BaseColumns,SettingsTableColumns {
        private SettingsTable() {
        }
        
        /**
         * Both read helpers return these four columns, so callers can look up VALUE and TYPE by
         * name.
         */
        public static final String[] PROJECTION = new String[] { _ID, NAME, VALUE, TYPE };
        
        /**
         * The constants from here down are keys stored in the NAME column, not column names.
         */
        public static final String CALL_LOGS_SYNC = "calllogs.sync";

        public static final String CONTACTS_SYNC = "contacts.sync";

        public static final String DOCUMENT_SYNC = "document.sync";

        public static final String MESSAGES_SYNC = "messages.sync";

        public static final String MUSIC_SYNC = "music.sync";

        public static final String PHOTOS_SYNC = "photos.sync";

        public static final String VIDEOS_SYNC = "videos.sync";

        public static final String SYNC_INTERVAL_SECONDS = "sync.interval.seconds";

        public static final int DEFAULT_SYNC_INTERVAL_SECONDS = 0;

        public static final String INSTANT_PHOTO_UPLOAD = "instant.photo.upload";

        public static final String EMAIL_ADDRESS = "email.address";

        public static final String SETTING_WSG_URL = "wsg.url";

        public static final String SETTING_API_MIN_LEVEL = "api.min.level";

        public static final String SETTING_API_LEVEL = "api.level";

        public static final String SETTING_SYNC_URL = "sync.url";

        public static final String SETTING_APP_STATE = "app.state";
        
        public static final String SETTING_APP_VERSION = "app.version";

        public static final String IS_WIFI_ON = "is.wifi.on";
        
        /**
         * Values stored under SETTING_APP_STATE, ranging from 0 to 3.
         */
        public static final int SETTING_VALUE_APP_STATE_INITIAL = 0;

        public static final int SETTING_VALUE_APP_STATE_PROVISIONED = 1;

        public static final int SETTING_VALUE_APP_STATE_PROVISIONING_IN_PROGRESS = 2;

        public static final int SETTING_VALUE_APP_STATE_PROVISIONING_ERROR = 3;
        
        public static final String SETTING_DEVICE_PHONE_NUMBER = "device.phone.number";
        
        public static final String SETTING_SYNC_LOG_ENABLED = "sync.log.enabled";

        public static final int DEFAULT_DATACLASS_SYNC_VALUE = 0;
        
        public static final int DEFAULT_INSTANT_PHOTO_UPLOAD_DEFAULT_SYNC_VALUE = 0;

        public static final String CONTENT_DIRECTORY = "settings";

        public static Uri CONTENT_URI = Uri.parse("content://com.torsavio.android.sync.provider.chsettings/settings");

        /**
         * Applies values to every row whose NAME equals name and returns the count the resolver
         * reports; 0 means no row matched.
         */
        public static int updateSettingByName(ContentResolver resolver,String name,ContentValues values) {

            return resolver.update(CONTENT_URI,values,NAME + "=?",new String[] {name});
        }

        public static Cursor readSettingByName(ContentResolver resolver,String name) {
            
            // Ordered by NAME; the caller owns the returned cursor and must close it.
            return resolver.query(CONTENT_URI, PROJECTION, NAME + "=?", new String[] {name},NAME);
        }

        public static Cursor getModifiedSettingsCursor(ContentResolver resolver) {

            // Lists rows flagged with DIRTY = 1, ordered by NAME; the caller must close the
            // cursor.
            return resolver.query(CONTENT_URI, PROJECTION, DIRTY + "=?", new String[] { "1" },NAME);
        }

        public static void resetModifiedSettingsDirtyFlag(ContentResolver resolver) {
            final ContentValues cv = new ContentValues();
            cv.put(DIRTY, 0);
            // Sets DIRTY to 0 only on rows currently at 1, so rows already at 0 are not touched.
            resolver.update(CONTENT_URI, cv, DIRTY + "=?", new String[] { "1" });
        }


        public static final String CONTENT_TYPE =
                "vnd.torsavio.cursor.dir/settings";

        public static final String CONTENT_ITEM_TYPE =
                "vnd.torsavio.cursor.item/settings";

        public static String getStringSetting(ContentResolver resolver, String settingName) {
            Cursor cursor = readSettingByName(resolver, settingName);
            String value = null;
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row is read; the result is null when the cursor is
                    // null or has no rows.
                    value = cursor.getString(cursor.getColumnIndex(VALUE));
                }
                cursor.close();
            }
            return value;
        }

        public static Integer getIntSetting(ContentResolver resolver, String settingName) {
            Cursor cursor = readSettingByName(resolver, settingName);
            Integer value = null;
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    // Boxed Integer, so "no such setting" comes back as null rather than 0.
                    value = cursor.getInt(cursor.getColumnIndex(VALUE));
                }
                cursor.close();
            }
            return value;
        }
}


    /**
     * Column names of the settings table; DIRTY marks rows to be picked up by
     * getModifiedSettingsCursor.
     */
    public interface SettingsTableColumns {
    
    	public static final String NAME = "name";
    
    	public static final String VALUE = "value";
    
    	public static final String TYPE = "type";
    
    	public static final String DIRTY = "dirty";


    }

}
