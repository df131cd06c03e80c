/*
 * Checks the settings provider declared in the manifest, using ContentProviderUtils to write and
 * Settings.SettingsTable.getStringSetting to read. Settings are read back as strings. A fresh
 * database already holds some default rows. An insert on an item URI throws
 * IllegalArgumentException. Without the cloud permission, this provider returns null from insert
 * rather than throwing.
 */
package com.torsavio.android.sync.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.torsavio.android.sync.utils.ContentProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CHSettingsProviderTest {

    private static final String CLOUD_PERMISSION = "com.brinotix.mediamanager.CLOUD_PERMISSION";

    @Test
    public void settingsAreCreatedUpdatedAndReadThroughTheManifestProvider() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CLOUD_PERMISSION);
        ContentResolver resolver = app.getContentResolver();

        // a default row is updated, a new one inserted
        ContentProviderUtils.createOrUpdateSetting(resolver, "app.state", 2);
        ContentProviderUtils.createOrUpdateSetting(resolver, "contacts.last.count", 7);

        // The int 2 written above is read back as the string "2".
        assertEquals("2", Settings.SettingsTable.getStringSetting(resolver, "app.state"));
        assertEquals("7", Settings.SettingsTable.getStringSetting(resolver, "contacts.last.count"));
        // "photos.sync" is never written in this test, so "0" comes from a default row.
        assertEquals("0", Settings.SettingsTable.getStringSetting(resolver, "photos.sync"));

        try {
            // The trailing "/3" makes this an item URI, which the provider rejects for insert.
            resolver.insert(Uri.parse("content://com.torsavio.android.sync.provider.chsettings/settings/3"), new ContentValues());
            fail("an item uri takes no insert");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deletingOneSettingKeepsTheOthers() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CLOUD_PERMISSION);
        ContentResolver resolver = app.getContentResolver();
        ContentProviderUtils.createOrUpdateSetting(resolver, "app.state", 1);
        ContentProviderUtils.createOrUpdateSetting(resolver, "contacts.last.count", 7);

        // The selection removes only the row whose name matches, so "app.state" keeps its value of
        // 1.
        resolver.delete(Settings.SettingsTable.CONTENT_URI, "name='contacts.last.count'", null);

        assertNull(Settings.SettingsTable.getStringSetting(resolver, "contacts.last.count"));
        assertEquals("1", Settings.SettingsTable.getStringSetting(resolver, "app.state"));
    }

    @Test
    public void aCallerWithoutThePermissionCannotInsert() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", "x");
        values.put("value", "1");
        // Without the permission the insert yields null, and the read below shows no row was
        // stored.
        assertNull(resolver.insert(Settings.SettingsTable.CONTENT_URI, values));
        assertNull(Settings.SettingsTable.getStringSetting(resolver, "x"));
    }
}
