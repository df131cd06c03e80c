/*
 * Exercises the dataclass statistics and settings provider through the ContentResolver, under an
 * application whose inject fills the provider's "log" field with a proxy that does nothing. The
 * first test writes statistics for two accounts and checks one row per account, then writes
 * settings twice for one account and checks a single row. The second test builds a version-2
 * dataclasses.db by hand before the provider first opens it, and checks that opening it fills
 * account_name from the stored phone number. The third test checks that an insert without the
 * cloud permission throws SecurityException.
 */
package com.torsavio.android.sync.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;
import com.torsavio.android.sync.utils.ContentProviderUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = CHDataclassesProviderTest.InjectingApp.class)
public class CHDataclassesProviderTest {

    /** The program's application injects the provider; this one hands it a silent log. */
    public static class InjectingApp extends Application implements Injector {
        @Override
        public void inject(Object object) {
            try {
                // getDeclaredField searches only the object's own class, not its superclasses. Any
                // reflective failure is rethrown unchecked, so a target without a "log" field
                // fails the test at injection.
                Field log = object.getClass().getDeclaredField("log");
                log.setAccessible(true);
                // The proxy answers false for boolean methods, 0 for int methods and null for
                // every other call.
                log.set(object, Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] {Log.class},
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void statisticsAndSettingsAreKeptPerDataclassAndAccount() {
        Application app = RuntimeEnvironment.getApplication();
        // Writes through the provider need this permission, as the last test shows by omitting it.
        shadowOf(app).grantPermissions("com.brinotix.mediamanager.CLOUD_PERMISSION");
        ContentResolver resolver = app.getContentResolver();

        // Traced to the first assertions: the third call's status 3 and time 300 replace this
        // row's values, while its -1 arguments keep the synced count of 3 written here.
        ContentProviderUtils.synchronizeDataclass(resolver, "contacts", "15550001", 0, 100L, 100L, 3, 5, 2);
        // A second account name gives a second statistics row, hence the row count of 2.
        ContentProviderUtils.synchronizeDataclass(resolver, "contacts", "15550002", 0, 200L, 200L, 1, 1, 0);
        // a second sync of the first account updates its row; -1 keeps the stored counts
        ContentProviderUtils.synchronizeDataclass(resolver, "contacts", "15550001", 3, 300L, -1, -1, -1, -1);
        // Both settings calls name the same dataclass and account, so they leave one row, and the
        // second call's false leaves enabled at 0.
        ContentProviderUtils.createOrUpdateDataclassSettings(resolver, "contacts", true, false, "http://127.0.0.1/sync", "15550001");
        ContentProviderUtils.createOrUpdateDataclassSettings(resolver, "contacts", false, false, "http://127.0.0.1/sync", "15550001");

        try (Cursor c = resolver.query(Dataclasses.DataclassStatistics.CONTENT_URI,
                new String[] {"account_name", "last_sync_status", "last_sync_time", "synced_items_count"}, null, null, "account_name")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("15550001", c.getString(0));
            assertEquals(3, c.getInt(1));
            assertEquals(300L, c.getLong(2));
            assertEquals(3, c.getInt(3));
        }
        try (Cursor c = resolver.query(Dataclasses.DataclassSettings.CONTENT_URI, new String[] {"enabled"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void anUpgradeSetsThePhoneNumberOnTheContactsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the phone number is stored before the query below first
        // opens the provider.
        app.getSharedPreferences("system_session", Context.MODE_PRIVATE).edit().putString("phoneNumber", "15550001").commit();
        // a dataclasses.db of version 2, written before this process's provider opens it
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dataclasses.db"), null);
        db.execSQL("CREATE TABLE dataclasses (_id INTEGER PRIMARY KEY AUTOINCREMENT, 'name' TEXT NOT NULL UNIQUE ON CONFLICT REPLACE)");
        db.execSQL("CREATE TABLE dataclass_settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, dataclass_name TEXT NOT NULL,"
                + " 'account_name' TEXT, 'sync_schedule_rule' TEXT, 'sync_url' TEXT, sync_auto INTEGER, enabled INTEGER, dirty INTEGER NOT NULL DEFAULT 1)");
        db.execSQL("CREATE TABLE dataclass_stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, dataclass_name TEXT NOT NULL, 'account_name' TEXT,"
                + " last_sync_time INTEGER, last_sync_status INTEGER, last_success_sync_time INTEGER, total_items_count INTEGER,"
                + " synced_items_count INTEGER, pending_items_count INTEGER, last_update_time INTEGER)");
        // This row has no account_name; the upgrade is expected to fill it.
        db.execSQL("INSERT INTO dataclass_stats (dataclass_name, last_sync_status) VALUES ('contacts', 0)");
        // Stamping version 2 makes the provider's database helper run its upgrade when it opens
        // this file.
        db.setVersion(2);
        db.close();

        try (Cursor c = app.getContentResolver().query(Dataclasses.DataclassStatistics.CONTENT_URI,
                new String[] {"account_name"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The account name now equals the phone number written to "system_session".
            assertEquals("15550001", c.getString(0));
        }
    }

    @Test
    public void writesNeedTheCloudPermission() {
        ContentValues values = new ContentValues();
        values.put("name", "contacts");
        try {
            // No permission is granted in this test, so the insert must throw before fail is
            // reached.
            RuntimeEnvironment.getApplication().getContentResolver().insert(Dataclasses.Dataclass.CONTENT_URI, values);
            fail("insert without the permission");
        } catch (SecurityException expected) {
        }
    }
}
