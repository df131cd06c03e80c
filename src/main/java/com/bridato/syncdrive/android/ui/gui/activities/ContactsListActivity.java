/*
 * Lets a caller pick a contact and returns that contact's display name and email addresses as the
 * activity result. onCreate injects dependencies through the application context. If the stored
 * application state is CRASHED, it marks the app as exiting, cancels notifications and relaunches
 * the launcher entry instead of picking. Otherwise it starts the system contact picker with
 * request code 1. onActivityResult then looks up the picked contact's name and emails and returns
 * them in a Bundle under the keys "name:" and "email:".
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.bridato.syncdrive.android.model.application.NotificationCreator;
import com.bridato.syncdrive.android.model.configuration.ApiConfigManager;
import com.bridato.syncdrive.android.model.configuration.ApplicationState;
import com.bridato.syncdrive.android.model.gui.description.local.LocalDescriptionHelper;
import com.minonia.android.di.Injector;
import com.minonia.android.util.Log;

import java.util.ArrayList;

import javax.inject.Inject;

public class ContactsListActivity extends android.app.ListActivity {
    /**
     * Set by markExiting once the activity is shutting down.
     */
    protected boolean exiting;

    @Inject
    Log mLog;
    @Inject
    LocalDescriptionHelper mLocalDescriptionHelper;
    @Inject
    ApiConfigManager mApiConfigManager;
    @Inject
    NotificationCreator mNotificationCreator;

    /**
     * Collects the picked contact's email addresses; it is only appended to, never cleared, and
     * the list itself is put into the result Bundle.
     */
    private final ArrayList<String> emails = new ArrayList<String>();

    /**
     * Reads every row of contactURI (a single row for a picked contact). For each row's _ID, it
     * queries the Email data table filtered by CONTACT_ID and appends each DATA value to emails.
     * For example, a contact with a work address and a home address adds two entries. If the
     * contact query returns null, emails is left unchanged.
     */
    private static void fillDataForContact(Log log,
            LocalDescriptionHelper localDescrHelper, Uri contactURI, ArrayList<String> emails, Activity activity) {
        log.verboseFormat("gui.activities.ContactsListActivity", "fillDataForContact()");
        Cursor contactCursor = activity.getContentResolver().query(contactURI,
                null, null, null, null);
        if (contactCursor != null) {
            Cursor multiFieldCursor = null;
            while (contactCursor.moveToNext()) {
                String contactId = contactCursor.getString(contactCursor
                        .getColumnIndex(ContactsContract.Contacts._ID));
                // The finally closes the per-contact email cursor even when reading it throws.
                try {
                    multiFieldCursor = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.TYPE},
                            ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                    + "=?",
                            new String[]{contactId}, null);
                    while (multiFieldCursor.moveToNext()) {
                        emails.add(multiFieldCursor.getString(multiFieldCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                    }
                    multiFieldCursor.close();
                } finally {
                    LocalDescriptionHelper.closeCursor(multiFieldCursor);
                }
            }
            LocalDescriptionHelper.closeCursor(contactCursor);
        }
    }

    /**
     * On an application-exit broadcast, finishes the activity. Then, while holding the
     * RootActivity class lock, it marks the activity as exiting and records the EXITING state, so
     * the state change is serialized with other code that locks on that class.
     */
    private class ApplicationExitEventReceiver extends BroadcastReceiver {

        ContactsListActivity activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.mLog.verboseFormat("gui.activities.ContactsListActivity", "ApplicationExitEventReceiver.onReceive");
            activity.finish();
            synchronized (RootActivity.class) {
                activity.markExiting(true);
                activity.mApiConfigManager.setApplicationState(ApplicationState.EXITING);
                activity.finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // acquire library injector
        ((Injector) getApplicationContext()).inject(this);

        boolean finish = false;
        mLog.verboseFormat("gui.activities.ContactsListActivity", "checkIfAppForceCloseOrCrashed.called");
        // A CRASHED state means the previous run did not end normally. The state moves to EXITING,
        // all notifications are cancelled, this activity finishes, and the app's launch intent is
        // started, so the user gets a fresh start instead of the contact picker.
        if (ApplicationState.CRASHED == mApiConfigManager.getApplicationState()) {
            mLog.verboseFormat("gui.activities.ContactsListActivity", "Exiting due to application crash");
            mApiConfigManager.setApplicationState(ApplicationState.EXITING);
            mNotificationCreator.cancelAll();
            mApiConfigManager.setApplicationState(ApplicationState.EXITING);

            markExiting(true);
            if (!isFinishing()) {
                finish();
            }
            // Builds the launch intent for this package and adds the launcher category before
            // starting it.
            final Intent restartIntent = getPackageManager().getLaunchIntentForPackage(
                    getApplicationContext().getPackageName());
            restartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(restartIntent);

            finish = true;
        }

        // Request code 1 is the case handled in onActivityResult.
        if (!finish) {
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, 1);
        }
    }

    /**
     * Logs the ID and display name of every contact on the device; it only writes to the log and
     * has no effect on the result.
     */
    private void listAllData() {
        mLog.verboseFormat("gui.activities.ContactsListActivity", "> listAllData()");
        Cursor contactsCursor = this.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (contactsCursor != null) {
            try {
                while (contactsCursor.moveToNext()) {
                    String id = contactsCursor.getString(contactsCursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactsCursor.getString(contactsCursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    mLog.verboseFormat("gui.activities.ContactsListActivity", "\tID = %s, name= %s", id, name);
                }
            } finally {
                LocalDescriptionHelper.closeCursor(contactsCursor);
            }
        }
        mLog.verboseFormat("gui.activities.ContactsListActivity", "< listAllData()");
    }

    /**
     * Queries only DISPLAY_NAME for the given contact URI and returns the first row's value, or
     * null when the query gives no cursor or no rows.
     */
    private String getDisplayName(Uri contactUri) {
        String displayName = null;
        Cursor c = this.getContentResolver().query(contactUri,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    displayName = c.getString(c
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                }
            } finally {
                LocalDescriptionHelper.closeCursor(c);
            }
        }
        return displayName;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        mLog.verboseFormat("gui.activities.ContactsListActivity", "onActivityResult(requestCode=%d, resultCode=%d)", requestCode,
                resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick, such as the user backing out of the picker, is passed on as
        // RESULT_CANCELED with an empty data intent.
        if (resultCode == RESULT_CANCELED) {
            Intent dataIntent = new Intent();
            setResult(RESULT_CANCELED, dataIntent);
            finish();
            return;
        }
        switch (requestCode) {
            case 1:
                listAllData();
                // For request code 1, the result intent's data is the picked contact's URI, which
                // drives both the email lookup and the name lookup.
                Uri uri = intent.getData();
                String uriString = uri.toString();
                if (uriString != null) {
                    mLog.verboseFormat("gui.activities.ContactsListActivity", "URI = %s", uriString);
                }

                fillDataForContact(mLog, mLocalDescriptionHelper, uri, emails, this);
                Bundle bundle = new Bundle();
                String sdisplayName = getDisplayName(uri);
                // The keys carry a trailing colon. A missing name or an empty email list leaves
                // that key out of the Bundle, so a contact with no emails returns only "name:".
                if (sdisplayName != null) {
                    bundle.putString("name:", sdisplayName);
                }
                if (!emails.isEmpty()) {
                    bundle.putStringArrayList("email:", emails);
                }
                Intent dataIntent = new Intent();
                dataIntent.putExtras(bundle);
                setResult(RESULT_OK, dataIntent);
                finish();

                break;

            // Any other request code leaves the activity running without setting a result.
            default:
                break;
        }
    }

    /**
     * Sets exiting to true; it is synchronized on this instance because both onCreate and the exit
     * receiver call it.
     */
    public final synchronized void markExiting(boolean forceExit) {
        exiting = true;
    }
}
