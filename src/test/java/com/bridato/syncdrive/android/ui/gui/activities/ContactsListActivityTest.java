/*
 * Tests the contact picker activity against an in-process contacts provider. setUp sets the
 * application state and registers Contacts under the contacts authority before each test. Each
 * test builds the activity, takes the pick request it queued while being set up, and feeds a
 * result back through the shadow. The first test checks the request's action and URI and the
 * extras the activity returns, and the second checks that a cancelled pick is passed on.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import start.AppGraph;

/**
 * The contact picker the share screens use: the system picker is asked for a contact, and the
 * picked contact's name and email addresses come back; a cancelled pick comes back cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    /** Two contacts; the second has two email addresses. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so the resolver routes queries to it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Email queries are answered before any contact lookup, so an email URI never reaches the
         * path-segment logic below.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A prefix match, so email URIs that carry extra path segments also land here.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA,
                        ContactsContract.CommonDataKinds.Email.TYPE});
                // The contact id is read from the first selection argument. Only "2" has emails,
                // so contact 1 gets an empty cursor.
                if ("2".equals(selectionArgs[0])) {
                    emails.addRow(new Object[]{"ada@example.com", 1});
                    emails.addRow(new Object[]{"ada.lovelace@example.org", 2});
                }
                return emails;
            }
            MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME});
            // For the picked URI ".../contacts/2" the last segment is "2", which yields only Ada's
            // row. Querying the whole contacts URI ends in "contacts", which yields both rows.
            String id = uri.getLastPathSegment();
            if ("1".equals(id) || "contacts".equals(id)) {
                contacts.addRow(new Object[]{"1", "Charles Babbage"});
            }
            if ("2".equals(id) || "contacts".equals(id)) {
                contacts.addRow(new Object[]{"2", "Ada Lovelace"});
            }
            return contacts;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes return null or zero, so the provider's data never changes between queries.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        AppGraph.get(ApiConfigManager.class).setApplicationState(ApplicationState.RUNNING);
        // Registering under ContactsContract.AUTHORITY makes the app's content resolver send both
        // contact and email queries to the Contacts class above.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
    }

    @Test
    public void thePickedContactsNameAndEmailsComeBack() {
        ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        // The activity starts the system picker during setup, so the request is already queued
        // here.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());

        // The reply carries the request's own intent, so the activity gets it as the answer to
        // that request. The data URI picks contact 2, the one with two emails.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "2")));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The extra keys end with a colon, and the lookups must match them exactly.
        assertEquals("Ada Lovelace", shadow.getResultIntent().getStringExtra("name:"));
        assertEquals(Arrays.asList("ada@example.com", "ada.lovelace@example.org"),
                shadow.getResultIntent().getStringArrayListExtra("email:"));
    }

    @Test
    public void aCancelledPickComesBackCancelled() {
        ContactsListActivity activity = Robolectric.buildActivity(ContactsListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();

        // A cancelled pick carries no data intent.
        shadow.receiveResult(pick.intent, Activity.RESULT_CANCELED, null);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }
}
